/*
 * Each EventTracker posts a single analytics event to the server as soon as it is constructed. The
 * JSON body carries a token, the event type, the payload and the user's facebook_id. The request
 * goes through the shared Volley queue. A reply whose "response" is not "OK", or a network error,
 * shows a short toast.
 */
package com.valterix.ganalana.Managers;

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

public class EventTracker {

    public String type;
    public String payload;

    /**
     * Constructing the object sends the request, so calling reportEvent again on the same instance
     * posts a duplicate event.
     */
    public EventTracker(String type, String payload) {
        this.type = type;
        this.payload = payload;
        reportEvent();
    }


    //Sends this event to the server.
    public void reportEvent() {

        Map<String, String> postObject = new HashMap<String, String>();
        // If any put throws, for example while generating the token, the map keeps the keys added
        // before the failure, and the request is still sent.
        try {
            postObject.put("token", Singleton.getInstance().generateToken());
            postObject.put("type", this.type);
            postObject.put("payload", this.payload);
            postObject.put("facebook_id", User.getInstance().facebook_id);
        } catch (Exception e) { e.printStackTrace(); }

        String url = Constants.BASE_URL + "data_models/" + "lana_track_event";

        // A non-null JSON body makes Volley's JsonObjectRequest send a POST.
        JsonObjectRequest jr =
                new JsonObjectRequest(url,
                        new JSONObject(postObject),
                        reportEventSuccess(),
                        globalFailure());

        // Volley sends the request asynchronously and delivers both callbacks on the main thread,
        // where the toasts are shown.
        VolleyManager.getInstance(Singleton.getInstance().context)
                .getRequestQueue().add(jr);
    }





    private Response.Listener<JSONObject> reportEventSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // A body with no "response" key throws inside get and is only printed. A
                    // non-string value, such as a boolean, never equals "OK" and shows the toast.
                    if (!result.get("response").equals("OK")) {
                        Toast.makeText(Singleton.getInstance().context,
                                Singleton.getInstance().context.getResources().getString(R.string.somethingwentwrong),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The general connection error text is shown with " globalFailure" appended.
                Toast.makeText(Singleton.getInstance().context,Singleton.getInstance().context.getResources().getString(R.string.generalconnectionerror) + " globalFailure",Toast.LENGTH_SHORT).show();
            }
        };

    }

}
