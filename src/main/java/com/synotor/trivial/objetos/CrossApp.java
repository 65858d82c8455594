/*
 * A plain holder of an id, an image, a url and a name; a new instance starts with id -1 and empty
 * strings.
 */
package com.synotor.trivial.objetos;

public class CrossApp {
   public int id;
   public String img;
   public String url;
   public String name;

   public CrossApp()
   {
       this.id = -1;
       this.img = "";
       this.url = "";
       this.name = "";
   }
}
