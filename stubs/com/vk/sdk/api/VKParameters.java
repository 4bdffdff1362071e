/*
 * Stand-in for the VK SDK request parameters: names and values in turn.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
    public static VKParameters from(Object... namesAndValues) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            parameters.put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
        return parameters;
    }
}
