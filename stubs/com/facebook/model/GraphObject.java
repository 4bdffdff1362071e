/*
 * Stand-in for the Facebook SDK 3 class of this name: only what SnAPI calls.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public Object getProperty(String name) {
        return json.opt(name);
    }
}
