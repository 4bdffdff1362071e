/*
 * Stand-in for the Facebook SDK 3 Request: only what SnAPI calls. No network is asked; the
 * answer is computed from the request and delivered on the main thread. A session that is not
 * open gets error 190 (invalid token), a post without publish_actions error 200; posts and
 * photos get new ids, a user read answers that user, friends an empty list.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    private static int lastId;
    private final Session session;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method;
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putParcelable("picture", image);
        return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final Response response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private Response answer() {
        if (session == null || !session.isOpened())
            return new Response(null, new FacebookRequestError(190, "Error validating access token"));
        try {
            JSONObject json = new JSONObject();
            if (method == HttpMethod.POST) {
                if (!session.getPermissions().contains("publish_actions"))
                    return new Response(null, new FacebookRequestError(200, "Permissions error"));
                json.put("id", Session.USER_ID + "_" + (++lastId));
            } else if (graphPath.endsWith("/friends")) {
                json.put("data", new JSONArray());
            } else {
                String id = graphPath.equals("/me") ? Session.USER_ID : graphPath.substring(1);
                json.put("id", id).put("picture", new JSONObject().put("data",
                        new JSONObject().put("url", "https://graph.facebook.com/" + id + "/picture?type=square")));
            }
            return new Response(new GraphObject(json), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(-1, e.getMessage()));
        }
    }
}
