package com.dzbook.bean;

import org.json.JSONObject;

/**
 * The pay plugin's config, handed on to the plugin as it came.
 */
public class PayDexBeanInfo {
    private JSONObject json;

    public PayDexBeanInfo(JSONObject json) {
        this.json = json;
    }

    public String toJSONString() {
        // The member's JSON text as the server sent it.
        return json.toString();
    }
}
