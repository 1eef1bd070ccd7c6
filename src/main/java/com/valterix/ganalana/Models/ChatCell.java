package com.valterix.ganalana.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message: who sent it and what it says. uuid tells repeated broadcasts apart.
 */
public class ChatCell {

    public String name = "";
    public String comment = "";
    public String username = "";
    public String uuid = "";

    public ChatCell() {
    }

    public ChatCell(JSONObject json) throws JSONException {
        this.name = json.getString("name");
        this.comment = json.getString("comment");
        this.username = json.getString("username");
        this.uuid = json.optString("uuid", "");
    }
}
