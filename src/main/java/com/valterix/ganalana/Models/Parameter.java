/*
 * Holds one named parameter read from a JSON object with the string keys p_name, p_field and
 * p_value. When the name is profanity_list, the value is also stored under the profanity_list key
 * in the private "com.valterix.ganalana" preferences, using the context held by the global
 * Singleton.
 */
package com.valterix.ganalana.Models;

import android.content.Context;
import android.content.SharedPreferences;

import com.valterix.ganalana.globals.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

public class Parameter {
    public String p_name;
    public String p_field;
    public String p_value;

    /**
     * If any key is missing, the JSONException is printed and swallowed. Fields after that key
     * stay null, and the profanity step is skipped because it runs last.
     */
    public Parameter(JSONObject jsonObj) {
        try {
            this.p_name = jsonObj.getString("p_name");
            this.p_field = jsonObj.getString("p_field");
            this.p_value = jsonObj.getString("p_value");

            if(this.p_name.equals("profanity_list")) {
                make_profanity_list_persistent(this.p_value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Parameter() {
        try {
            this.p_name = "";
            this.p_field = "";
            this.p_value = "";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously. Any exception from getting the context or the preferences is
     * printed and dropped, so the value may not be stored.
     */
    public void make_profanity_list_persistent(String _p_value) {
        try {

            Context context = Singleton.getInstance().context;
            SharedPreferences sharedPref = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("profanity_list", _p_value);

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
