/*
 * Stand-in for the VK SDK photo list.
 */
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKPhotoArray extends ArrayList<VKPhoto> {
}
