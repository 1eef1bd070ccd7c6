/*
 * Each SessionTracker posts one session move to the server as soon as it is constructed. The JSON
 * body holds a token, type, move and facebook_id, and is sent through the shared Volley queue. A
 * reply whose "response" is not "OK" shows a toast, while network errors are only logged.
 */
package com.valterix.ganalana.Managers;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SessionTracker {

    public String type;
    public String move;



    /**
     * The request goes out from the constructor, so each instance records exactly one move unless
     * reportSession is called again.
     */
    public SessionTracker(String type, String move) {
        this.type = type;
        this.move = move;
        reportSession();
    }


    //Sends this session move to the server.
    public void reportSession() {

        Map<String, String> postObject = new HashMap<String, String>();
        // If building a field throws, the keys added before it are kept, and the partial body is
        // still posted.
        try {
            postObject.put("token", Singleton.getInstance().generateToken());
            postObject.put("type", this.type);
            postObject.put("move", this.move);
            postObject.put("facebook_id", User.getInstance().facebook_id);
        } catch (Exception e) { e.printStackTrace(); }

        String url = Constants.BASE_URL + "data_models/" + "lana_session";

        // The JSON body makes this a POST, which Volley sends asynchronously.
        JsonObjectRequest jr =
                new JsonObjectRequest(url,
                        new JSONObject(postObject),
                        reportSessionSuccess(),
                        globalFailure());

        VolleyManager.getInstance(Singleton.getInstance().context)
                .getRequestQueue().add(jr);
    }





    private Response.Listener<JSONObject> reportSessionSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // A missing "response" key throws inside get and is only printed, so no toast
                    // appears.
                    if(!result.get("response").equals("OK")) {
                        Toast.makeText(Singleton.getInstance().context,
                                Singleton.getInstance().context.getResources().getString(R.string.somethingwentwrong),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
    }



    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike EventTracker, a failed session report shows nothing to the user.
                Log.d("Session","Session Tracker Error");
            }
        };

    }

}
