/*
 * Keeps image files in an app folder on external storage, under Android/data/<package
 * name>/<folder>, and checks the APK assets for fallbacks. copyLogoImg writes a raw resource once
 * and returns the file. downloadImg returns a cached local path, an assets URI, an empty string or
 * null, depending on the case. checkIfInAssets reloads the asset listings into static fields on
 * each call.
 */
package com.synotor.trivial.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.synotor.trivial.classes.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class FileCopy {
	  /**
	   * Eager singleton, although every other method is static and needs no instance.
	   */
	  private static final FileCopy instance = new FileCopy();
	  
	  /**
	   * These three fields are overwritten by each checkIfInAssets call.
	   */
	  static List<String> mapList = null;
	  static List<String> imagesList = null;
	  static AssetManager assetManager;

	  // Private constructor prevents instantiation from other classes
	  private FileCopy() { }

	  /**
	   * FileCopy is a singleton class
	   */
	  
	  public static FileCopy Instance() {
	    return instance;
	  }
	 
	  /**
	   * Copies the raw resource id only when logo.png is absent; otherwise the existing file is
	   * returned and id is ignored. The File is returned even if the copy failed.
	   */
	  public static File copyLogoImg(Context ctx, int id){
		    InputStream in = null;
		    FileOutputStream out = null;
		    
		    File file = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+App.getContext().getPackageName()+"/icone/logo.png");
		    File pasta = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+App.getContext().getPackageName()+"/icone/");
		    
		    if(!file.exists()){
		    	
		    	if(!pasta.exists()){
		    		pasta.mkdirs();
		    	}
		    	
		    	


		    try {
		      out = new FileOutputStream(file);
		      in = ctx.getResources().openRawResource(id);
		      byte[] buff = new byte[1024];
		      int read = 0;
		      while ((read = in.read(buff)) != -1) {
		        out.write(buff, 0, read);
		      }
		    } catch (FileNotFoundException e) {
		      Log.e("OMG", "can't copy", e);
		    } catch (IOException e) {
		      Log.e("OMG", "can't copy", e);
		    } finally {
		      // Both streams are closed in finally so the handles are released even after a failed
		      // copy.
		      if (in != null) {
		        try { in.close();    } catch (IOException ignored) { }
		      }
		      if (out != null) {
		        try { out.close();   } catch (IOException ignored) { }
		      }
		    }
		    }

		    return file;
	  }
	  
	  static public String downloadImg(String url, String folder) {
		  return downloadImg(url, folder, true);
	  }
	  
	  /**
	   * The file name is the URL's last "/" segment; for example, ".../img/cat.png" with folder
	   * "thumbs" maps to .../thumbs/cat.png.
	   */
	  static public String downloadImg(String url, String folder, boolean download) {
		  File file;
		  
		  String urlParts[] = url.split("/");
		  String fileName = urlParts[urlParts.length-1];
		  
		  file = new File(Environment.getExternalStorageDirectory() +"/Android/data/"+App.getContext().getPackageName()+"/" + folder + "/" + fileName);
		  File pasta = new File(Environment.getExternalStorageDirectory() +"/Android/data/"+App.getContext().getPackageName()+"/" + folder + "/");
		  
		  if(!pasta.exists()){
			  pasta.mkdirs();
	    	}
		  
		   // A file already on disk is returned before any network access, so it is never
		   // refreshed.
		   if(file.exists()){
			   return file.getAbsolutePath();
		   }
		   
		   if(!download){
		    	if(checkIfInAssets(fileName)){
					return "assets://imagens/"+fileName;
				}
		    	else{
		    		return "";
		    	}
		    }
		   
		  try {
	            URL returnUrl = new URL(url);
	            HttpURLConnection conn = (HttpURLConnection) returnUrl.openConnection();
	            conn.setDoInput(true);
	            // Only the connect timeout is set, at 10 seconds.
	            conn.setConnectTimeout(10*1000);
	            conn.connect();
	            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	            // Free bytes equal available blocks times block size; if that is less than
	            // Content-Length, null is returned rather than "". An unknown length of -1 always
	            // passes.
	            double sdAvailSize = (double)stat.getAvailableBlocks() *(double)stat.getBlockSize();
	            
	            if(sdAvailSize < conn.getContentLength()){
	            	return null;
	            }

	            	InputStream is = conn.getInputStream();
	            	FileOutputStream fOut = new FileOutputStream(file.getAbsolutePath());
		            byte[] buffer = new byte[4096];
		            int byteRead = -1;
		            while((byteRead = is.read(buffer)) != -1) {
		                	fOut.write(buffer, 0, byteRead);
			        }
			        fOut.flush();
			        fOut.close();
	            
	        }
	        catch (Exception e) {
	        	e.printStackTrace();
	        	// Every download=false call has already returned, so this branch always deletes
	        	// the partial file and the method returns "".
	        	if(download){
	        		file.delete();
	        		file = null;
	        	}
	        	
	        }
		  
		return file == null ? "" : file.getAbsolutePath();
		
	}
	  /**
	   * True when the name appears at the assets root or in the "imagens" asset folder; both
	   * listings are read again on every call.
	   */
	  public static boolean checkIfInAssets(String desp){
			
			assetManager = App.getContext().getAssets();
			try {
				mapList = Arrays.asList(assetManager.list(""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				imagesList = Arrays.asList(assetManager.list("imagens"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			if(mapList.contains(desp)){
				return true;
			}
			else if(imagesList != null && imagesList.contains(desp)){
				return true;
			}
			else{
				return false;
			}
	  }
	  
}
