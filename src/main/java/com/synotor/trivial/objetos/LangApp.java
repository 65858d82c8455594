/*
 * A plain holder of a name string and a URL string.
 */
package com.synotor.trivial.objetos;

public class LangApp {

    public String Name;
    public String URL;
}
