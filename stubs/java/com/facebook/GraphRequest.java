// Stand-in for the Facebook SDK's Graph request: answers from the account of the access token it
// is given (see com.facebook.login.LoginManager for that account's JSON), never from a network.
// Paths: "me" -> {id, name, email}; "me/friends" -> {data: friends};
// "me/invitable_friends" -> {data: [{id, name, picture: {data: {url}}}]}. Parameters are ignored.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object = response.getJSONObject();
                callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /** The stand-in answers every entry with every field, so limit and fields change nothing. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers on the calling thread and hands the answer to the callback before returning. */
    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /** Answers later on the main thread, as the SDK does. */
    public void executeAsync() {
        // The SDK runs the request on a background task and only calls back on the main thread;
        // here the whole answer is built on the main thread too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                executeAndWait();
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            // Errors in this stub are a bare FacebookException with only a message, whereas the
            // SDK's response reports a FacebookRequestError that carries Graph error codes.
            return new GraphResponse(null, new FacebookException("No access token: not logged in"));
        }
        JSONObject account = accessToken.account;
        // Only the three paths below are answered, with or without a leading slash; every other
        // path ends in the unknown-path error, where the real Graph API serves many more.
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me")) {
                JSONObject me = new JSONObject();
                me.put("id", account.getString("id"));
                me.put("name", account.optString("name"));
                if (account.has("email")) {
                    me.put("email", account.getString("email"));
                }
                return new GraphResponse(me, null);
            }
            if (path.equals("me/friends")) {
                JSONArray friends = account.optJSONArray("friends");
                return new GraphResponse(new JSONObject().put("data", friends == null ? new JSONArray() : friends), null);
            }
            if (path.equals("me/invitable_friends")) {
                JSONArray invitable = account.optJSONArray("invitable_friends");
                JSONArray data = new JSONArray();
                for (int i = 0; invitable != null && i < invitable.length(); i++) {
                    JSONObject friend = new JSONObject(invitable.getJSONObject(i).toString());
                    Object picture = friend.opt("picture");
                    if (picture instanceof String) {
                        friend.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
                    }
                    data.put(friend);
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException("Bad account JSON: " + e.getMessage()));
        }
        return new GraphResponse(null, new FacebookException("Unknown Graph path: " + graphPath));
    }
}
