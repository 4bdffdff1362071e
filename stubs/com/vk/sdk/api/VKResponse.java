/*
 * Stand-in for the VK SDK response: the JSON answer and, for a photo upload, the saved photos.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;
    public Object parsedModel;
}
