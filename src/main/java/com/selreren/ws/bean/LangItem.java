/*
 * Holds one language option read from JSON, along with UI selection and animation state.
 */
package com.selreren.ws.bean;

import org.json.JSONObject;

public class LangItem {

    public String name;
    public String code;

    public boolean isSelected;
    public float animationProgress = 1;

    public LangItem(JSONObject json) {
        this.name = json.optString("label");
        this.code = json.optString("code");
    }
}
