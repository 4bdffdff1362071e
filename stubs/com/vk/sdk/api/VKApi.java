/*
 * Stand-in for the VK SDK method groups: only the methods SnAPI calls.
 */
package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static Wall wall() {
        return new Wall();
    }

    /**
     * Unlike the VK SDK, which first uploads the image, this stub only builds a
     * photos.saveWallPhoto request.
     */
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        return new VKRequest("photos.saveWallPhoto", VKParameters.from("photo", image, "user_id", userId, "group_id", groupId));
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }

    public static class Wall {
        public VKRequest post(VKParameters parameters) {
            return new VKRequest("wall.post", parameters);
        }
    }
}
