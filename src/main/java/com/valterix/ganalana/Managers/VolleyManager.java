/*
 * Lazily creates a single Volley request queue and hands it to every caller, so all requests share
 * one queue and its threads.
 */
package com.valterix.ganalana.Managers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the process.
 */
public class VolleyManager {

    private static VolleyManager _instance;
    private final RequestQueue requestQueue;

    private VolleyManager(Context context) {
        // The application context is kept, so the queue never holds on to the activity that asked
        // first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads cannot build two queues; only the first caller's context is
     * used.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new VolleyManager(context);
        }
        return _instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
