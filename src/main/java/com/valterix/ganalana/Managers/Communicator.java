/*
 * Holds the app's OkHttp WebSockets, each paired with its own WSManager listener, in static
 * fields, so every Communicator instance sees the same connections and state. WSManager pushes
 * each incoming text through setMessage and then setStatus. setStatus reads the static message,
 * suppresses an immediate repeat of a question or response, and calls every registered
 * CommunicatorListener. Opening a socket clears its matching reconnect flag on Singleton, which
 * WSManager sets again when a socket closes or fails. All three setListener variants add to one
 * shared list, so each listener hears messages from every socket.
 */
package com.valterix.ganalana.Managers;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class Communicator {

    /**
     * Each socket field is replaced by its establish method and set to null by its cancel method.
     */
    public static WebSocket webSocket;
    public static WebSocket chat_webSocket;
    public static WebSocket practice_chat_webSocket;
    public static WebSocket duel_webSocket;

    public static Context context;
    public static Communicator _instance;
    private static String message = "";
    private static String status;
    private static String lastOne = "";


    private static OkHttpClient client;
    public static WSManager listener;
    private static WSManager chat_listener;
    private static WSManager practice_chat_listener;
    private static WSManager duel_listener;

    private static OkHttpClient chat_client;
    private static OkHttpClient practice_chat_client;
    private static OkHttpClient duel_client;



    /**
     * Connection state comes from the listener's isConnected flag, which WSManager updates in its
     * callbacks, not from the socket object itself.
     */
    public boolean isWSOpen() {
        return listener != null && listener.isConnected;
    }

    public boolean isWSChatOpen() {
        return chat_listener != null && chat_listener.isConnected;
    }

    public boolean isPracticeWSChatOpen() {
        return practice_chat_listener != null && practice_chat_listener.isConnected;
    }

    public boolean isDuelWSChatOpen() {
        return duel_listener != null && duel_listener.isConnected;
    }






    /**
     * Each call creates a fresh client and listener. isWSOpen therefore reads the new listener,
     * whose flag stays false until onOpen fires.
     */
    public void establishWS() {
        client = new OkHttpClient();
        Request request = new Request.Builder().url(Constants.WS_URL).build();
        listener = new WSManager();
        webSocket = client.newWebSocket(request, listener);
        Singleton.getInstance().mustReconnectWS = false;
    }

    public void establishChatWS() {
        chat_client = new OkHttpClient();
        Request request = new Request.Builder().url(Constants.CHAT_WS_URL).build();
        chat_listener = new WSManager();
        chat_webSocket = chat_client.newWebSocket(request, chat_listener);
        Singleton.getInstance().mustReconnectWSChat = false;
    }

    public void establishPracticeChatWS() {
        practice_chat_client = new OkHttpClient();
        Request request = new Request.Builder().url(Constants.CHAT_WS_PRACTICE_URL).build();
        practice_chat_listener = new WSManager();
        practice_chat_webSocket = practice_chat_client.newWebSocket(request, practice_chat_listener);
        Singleton.getInstance().mustReconnectWSPracticeChat = false;
    }




    /**
     * The flag is cleared first, and a new socket is built only when the listener reports it is
     * not connected; for example, after onFailure has set isConnected to false.
     */
    public void reEstablishWSIfNeeded() {
        Singleton.getInstance().mustReconnectWS = false;
        if(!this.isWSOpen()) { this.establishWS(); }
    }

    public void reEstablishChatWSIfNeeded() {
        Singleton.getInstance().mustReconnectWSChat = false;
        if(!this.isWSChatOpen()) { this.establishChatWS(); }
    }

    public void reEstablishPracticeChatWSIfNeeded() {
        Singleton.getInstance().mustReconnectWSPracticeChat = false;
        if(!this.isPracticeWSChatOpen()) { this.establishPracticeChatWS(); }
    }




    /**
     * After cancel the field is null, so a later sendWS throws a NullPointerException, which
     * sendWS catches and prints, and the message is dropped.
     */
    public void cancelWS() {
        if(webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
    }

    public void cancelWS_chat() {
        if(chat_webSocket != null) {
            chat_webSocket.cancel();
            chat_webSocket = null;
        }
    }

    public void cancelPracticeWS_chat() {
        if(practice_chat_webSocket != null) {
            practice_chat_webSocket.cancel();
            practice_chat_webSocket = null;
        }
    }




    /**
     * Any exception, including a null socket, is printed and swallowed, so callers get no signal
     * that the send failed.
     */
    public void sendWS(String message) {
        try {
            webSocket.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void sendWS_chat(String message) {
        try {
            chat_webSocket.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendWS_practice_chat(String message) {
        try {
            practice_chat_webSocket.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }







    //singleton
    public static Communicator getInstance() {
        // All state is static, so this shared instance mainly gives callers a common handle for
        // the listener list and the helper methods.
        if (_instance == null) {
            _instance = new Communicator();
        }
        return _instance;
    }








    public interface CommunicatorListener {

        void communicatorStatusChanged();
    }

    /**
     * mListener is the backing list, and every add and remove goes through the synchronized
     * wrapper mListenerSync, which notifyStateChange copies from.
     */
    private ArrayList<CommunicatorListener> mListener;
    private List<CommunicatorListener> mListenerSync;

    /**
     * Both lists are created lazily on the first registration. contains uses equals, so
     * registering the same listener twice keeps a single entry.
     */
    public void setListener(CommunicatorListener listener) {
        if (mListener == null) {
            mListener = new ArrayList<CommunicatorListener>();
            mListenerSync = Collections.synchronizedList(mListener);
        }

        if (!mListenerSync.contains(listener)) {
            mListenerSync.add(listener);
        }



    }



    /**
     * This is the same list as setListener, so a listener registered here is also called for
     * messages from the main socket.
     */
    public void setListener_chat(CommunicatorListener listener) {
        if (mListener == null) {
            mListener = new ArrayList<CommunicatorListener>();
            mListenerSync = Collections.synchronizedList(mListener);
        }

        if (!mListenerSync.contains(listener)) {
            mListenerSync.add(listener);
        }

    }

    public void setListener_practice_chat(CommunicatorListener listener) {
        if (mListener == null) {
            mListener = new ArrayList<CommunicatorListener>();
            mListenerSync = Collections.synchronizedList(mListener);
        }

        if (!mListenerSync.contains(listener)) {
            mListenerSync.add(listener);
        }

    }







    /**
     * Before any registration mListenerSync is null, so removing is a no-op.
     */
    public void removeListener(CommunicatorListener listener) {
        if (mListenerSync != null) {
            mListenerSync.remove(listener);
        }
    }

    public void removeListener_chat(CommunicatorListener listener) {
        if (mListenerSync != null) {
            mListenerSync.remove(listener);
        }
    }

    public void removeListener_practice_chat(CommunicatorListener listener) {
        if (mListenerSync != null) {
            mListenerSync.remove(listener);
        }
    }








    /**
     * Both lists are dropped rather than cleared, and the next setListener builds new ones.
     */
    public void removeAllListeners() {
        mListener = null;
        mListenerSync = null;
    }

    // SET
    public void setMessage(String message) {
        // message is static and is read by setStatus, so it must be set before setStatus is called
        // for the same incoming text.
        this.message = message;
    }

    // GET
    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores the status, then notifies every listener unless the stored message is a "question" or
     * "response" equal to lastOne, the last question or response received. Messages that are not
     * JSON, or have no "type", throw JSONException and are still forwarded.
     */
    public void setStatus(String status) {
        Communicator.status = status;
        Log.d("communicator","communicator received "+status);
        Log.d("communicator","listeners:"+mListener);
        boolean notifies = true;

        //THIS FILTERS SO MESSAGES GET FORWARDED ONLY IF THEY'RE NOT DUPES.
        try { //we don't care if it's not a json
            // Example: the question {"type":"question","id":1} arrives, then a chat message, then
            // the same question again. The chat type never updates lastOne, so the second question
            // still equals lastOne and is not forwarded. A message with no "type" key makes
            // getString throw, which leaves notifies true.
            JSONObject oMsg = new JSONObject(Communicator.message);
            String type = oMsg.getString("type");
            if (type.equals("question") || type.equals("response")) {
                if (Communicator.message.equals(lastOne)) { //we already sent this. refuse to forward.
                    notifies = false;
                }
                lastOne = Communicator.message;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (notifies) {
            notifyStateChange();
        }

    }


    private void notifyStateChange() {
        if (mListenerSync != null) {
            // Listeners run synchronously on the calling thread. For WSManager callbacks that is
            // the OkHttp socket thread. They run over a copy, so one may add or remove listeners.
            for (CommunicatorListener listener : new ArrayList<CommunicatorListener>(mListenerSync)) {
                listener.communicatorStatusChanged();
            }
        }
    }


    /**
     * The timer runs for 5000 ms, with ticks every 1000 ms that do nothing. When it finishes, it
     * opens a new main socket only if the current listener is not connected.
     */
    public void triggerPingCountdown() {
        Log.d("communicator","starting countdown");
        new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if(!isWSOpen()) {
                    establishWS();
                }
            }
        }.start();
    }


    /**
     * The chat socket gets the same five-second check, using isWSChatOpen and establishChatWS.
     */
    public void triggerChatPingCountdown() {
        Log.d("communicator","starting countdown");
        new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if(!isWSChatOpen()) {
                    establishChatWS();
                }
            }
        }.start();
    }


}
