/*
 * Stand-in for the VK SDK request: only what SnAPI calls. No network is asked; the answer is
 * computed from the method and its parameters and delivered on the main thread. Without a
 * token from VKSdk.authorize every request fails with error 5. users.get answers the asked user
 * or the signed-in one, friends.get an empty list, wall.post and a photo upload new ids.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKPhoto;
import com.vk.sdk.api.model.VKPhotoArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    private static int lastId;
    public int attempts;
    private final String method;
    private final VKParameters parameters;

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        final VKResponse response = new VKResponse();
        VKError error = null;
        try {
            response.json = answer(response);
        } catch (JSONException e) {
            error = new VKError(-1, e.getMessage());
        }
        if (VKSdk.getAccessToken() == null) error = new VKError(5, "User authorization failed: no access_token passed.");
        final VKError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure != null) listener.onError(failure);
                else listener.onComplete(response);
            }
        });
    }

    private JSONObject answer(VKResponse response) throws JSONException {
        Object result;
        if (method.equals("users.get")) {
            Object uid = parameters.get("user_id");
            String id = uid == null ? VKSdk.USER_ID : uid.toString();
            result = new JSONArray().put(new JSONObject().put("id", Integer.parseInt(id)).put("first_name", "User")
                    .put("last_name", id).put("photo_50", "https://vk.com/images/camera_50.png"));
        } else if (method.equals("friends.get")) {
            result = new JSONObject().put("count", 0).put("items", new JSONArray());
        } else if (method.equals("photos.saveWallPhoto")) {
            VKPhoto photo = new VKPhoto(Integer.parseInt(VKSdk.USER_ID), ++lastId);
            VKPhotoArray photos = new VKPhotoArray();
            photos.add(photo);
            response.parsedModel = photos;
            result = new JSONArray().put(new JSONObject().put("id", photo.id).put("owner_id", photo.owner_id));
        } else {
            result = new JSONObject().put("post_id", ++lastId);
        }
        return new JSONObject().put("response", result);
    }
}
