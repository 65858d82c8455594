package com.synotor.trivial.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.synotor.trivial.classes.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the game's web API. Each call is an HTTP POST of the keys and values as form fields
 * to the server address (manifest meta-data com.synotor.trivial.SERVER_URL) followed by the
 * method name. Every failure ends in null (or false), never in an exception.
 */
public class ExternalAccess {
    private static final String TAG = "ExternalAccess";
    private static final String SERVER_URL_KEY = "com.synotor.trivial.SERVER_URL";
    private static final int TIMEOUT = 15000;

    /**
     * Forbid external access
     */
    private ExternalAccess() {
    }

    /**
     * @return the server's answer as an object, or null when the call or its answer fails
     */
    public static JSONObject sendData(String method, String[] keys, String[] values) {
        try {
            return new JSONObject(new String(post(method, keys, values, null, null), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, method, e);
            return null;
        }
    }

    /**
     * @return the server's answer as an array, or null when the call or its answer fails
     */
    public static JSONArray downloadData(String method, String[] keys, String[] values) {
        try {
            return new JSONArray(new String(post(method, keys, values, null, null), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, method, e);
            return null;
        }
    }

    /**
     * Saves the answer's bytes to destination. They are written beside it first and take its
     * place only when the whole answer arrived, so a failed or cancelled download leaves the
     * file as it was.
     *
     * @return <code>true</code> when the file was replaced; <code>false</code> on any error or
     * when task is cancelled
     */
    public static boolean downloadFile(String method, File destination, AsyncTask task, String[] keys, String[] values) {
        File temp = new File(destination.getPath() + ".download");
        try {
            post(method, keys, values, temp, task);
            if (task != null && task.isCancelled()) {
                temp.delete();
                return false;
            }
            destination.delete();
            return temp.renameTo(destination);
        } catch (Exception e) {
            Log.e(TAG, method, e);
            temp.delete();
            return false;
        }
    }

    private static String getServerUrl() throws PackageManager.NameNotFoundException {
        Context context = App.getContext();
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_URL_KEY);
    }

    /**
     * Posts the fields and reads the answer, into file when it is given (then null is returned)
     * or into the returned bytes. Stops reading once task is cancelled.
     */
    private static byte[] post(String method, String[] keys, String[] values, File file, AsyncTask task) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keys.length && i < values.length; i++) {
            if (i > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + method).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream request = connection.getOutputStream();
            request.write(data);
            request.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + method);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = file == null ? new ByteArrayOutputStream() : new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1 && (task == null || !task.isCancelled())) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return file == null ? ((ByteArrayOutputStream) out).toByteArray() : null;
        } finally {
            connection.disconnect();
        }
    }
}
