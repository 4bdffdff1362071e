/*
 * Stand-in for the VK SDK photo model: the fields SnAPI reads.
 */
package com.vk.sdk.api.model;

public class VKPhoto {
    public int owner_id;
    public int id;

    public VKPhoto(int ownerId, int id) {
        this.owner_id = ownerId;
        this.id = id;
    }
}
