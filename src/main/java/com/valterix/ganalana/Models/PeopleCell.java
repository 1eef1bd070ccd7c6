package com.valterix.ganalana.Models;

import com.valterix.ganalana.globals.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a leaderboard or a list of winners: the player and the amount shown beside them.
 */
public class PeopleCell {

    public String username = "";
    public String name = "";
    public String amount = "";
    public int position;

    public PeopleCell() {
    }

    public PeopleCell(JSONObject json) throws JSONException {
        this.username = json.getString("username");
        this.name = json.getString("name");
        this.amount = Utils.formatCurrency(json.getString("amount_won"));
    }
}
