/*
 * Turns OkHttp socket callbacks into Communicator updates. Any incoming text containing "type" is
 * stored with setMessage and announced with setStatus. A close or failure clears isConnected, sets
 * every reconnect flag on Singleton and sends a synthetic commFailed message through the same
 * path, so listeners hear about it. onOpen resets the reconnection attempt counter.
 */
package com.valterix.ganalana.Managers;

import android.util.Log;

import com.valterix.ganalana.globals.Singleton;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communicator creates one instance per socket, each with its own isConnected flag. getInstance
 * lazily creates a separate instance.
 */
public class WSManager extends WebSocketListener {

    /**
     * Set true on open or whenever a message containing "pong" arrives, and false on closing or
     * failure; Communicator's is…Open checks read this flag.
     */
    public boolean isConnected = false;

    private static final int NORMAL_CLOSURE_STATUS = 1000;

    private static WSManager _instance;

    public static WSManager getInstance() {
        if (_instance == null) {
            _instance = new WSManager();
        }
        return _instance;
    }


    private String tag = "communicatorWS";

    //WSManager should just be a wrapper and deal with msgs
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        try {
            this.isConnected = true;
            Log.d(tag, "CONNECTED");

            // A successful open resets the Singleton reconnection attempt count to 0.
            Singleton.getInstance().reconnectionAttempts = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //on every message from server
    @Override
    public void onMessage(WebSocket webSocket, String text) {

        // This is a plain substring test, not a JSON check: any text containing "type" anywhere
        // passes, and setStatus then handles duplicates and non-JSON input.
        if (text.contains("type")) { //only messages carrying a type get through
            //everytime a msg comes in, notify the listener.
            Communicator.getInstance().setMessage(text);
            Communicator.getInstance().setStatus("listened");
            // Any passing message containing "pong" marks the socket connected again, even after a
            // failure had cleared the flag.
            if (text.contains("pong")) {
                this.isConnected = true;
            }
        }


    }

    //relaying any errors to the listener
    public void commFailed() {
        // Sends {"type":"commFailed"} through setStatus. That type is neither question nor
        // response, so repeated failures are never suppressed as duplicates.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "commFailed");
            Communicator.getInstance().setMessage(jsonObject.toString());
            Communicator.getInstance().setStatus("listened");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d(tag, "CLOSING: " + reason);
        // Replies to the server's close frame with status 1000 so that the closing handshake
        // completes.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        new EventTracker("WebsocketClosed",reason);
        this.isConnected = false;
        // The listener does not know which socket it serves, so a close on any socket marks all
        // four for reconnection.
        Singleton.getInstance().mustReconnectWS = true;
        Singleton.getInstance().mustReconnectWSChat = true;
        Singleton.getInstance().mustReconnectWSPracticeChat = true;
        Singleton.getInstance().mustReconnectDuel = true;
        this.commFailed();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {

        try {
            // On failure the socket is not closed and no event is reported; only the state is
            // reset and listeners are told.
            this.isConnected = false;
            Singleton.getInstance().mustReconnectWS = true;
            Singleton.getInstance().mustReconnectWSChat = true;
            Singleton.getInstance().mustReconnectWSPracticeChat = true;
            Singleton.getInstance().mustReconnectDuel = true;
            Log.d(tag, "FAILING: " + t.getMessage());
            this.commFailed();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
