/*
 * Shows the screen a player reaches after a wrong answer ends their game: it reports the result
 * and offers to share a referral code for an extra life. onCreate reads the question index and the
 * lives-used text from the launching Intent and sends an eoc message over the socket through
 * Communicator, then styles the views. Each onResume plays the wrong-answer clip into the static
 * media field, which onPause or the completion listener stops and releases. Tapping yes opens a
 * share chooser, logs the share, adds one extra life locally and on the server, and closes the
 * screen; tapping no just closes it.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.Managers.SessionTracker;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EliminatedActivity extends AppCompatActivity {
    TextView textBeenEliminated;
    TextView textRememberToWatch;
    TextView textNo;
    TextView textYes;

    String tag = "Lana";
    Typeface roboto;
    Typeface robotoCondensed;

    /**
     * Index of the question the player was on, taken from the q_order extra; it is 0 when the
     * extra is absent and is sent as q_index.
     */
    int q_order;
    /**
     * Text appended after "Lives used in: " in show_data. getStringExtra returns null when the
     * extra is missing, so this field can hold null and the payload then reads "Lives used in:
     * null".
     */
    String usedLivesTracker = "";
    /**
     * Static, so one player reference is shared by every instance of this activity; responseSound
     * sets it, and onPause or the completion listener stops, releases and nulls it.
     */
    static MediaPlayer media ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_eliminated);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            q_order = getIntent().getIntExtra("q_order", 0);
        } catch (Exception e){
            e.printStackTrace();
            q_order = 0;
        }
        try {
            usedLivesTracker = getIntent().getStringExtra("usedLivesTracker");
        } catch (Exception e){
            e.printStackTrace();
            usedLivesTracker = "";
        }

        // Sent before the layout is built, each time the activity is created, so a recreated
        // activity sends the eoc message again.
        send_eoc2();
        Log.d("CommunicatorE", Integer.toString(q_order));
        prepareLayout();

    }
    @Override
    public void onPause(){
        super.onPause();
        try {
            // If the completion listener has already released the player, media is null here; the
            // NullPointerException is caught and only printed.
            media.stop();
            media.release();
            media = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // The old player was released and nulled in onPause, so only the reference is cleared here
        // and the clip plays again on every return to this screen.
        media = null;
        responseSound("wrong");
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textBeenEliminated = (TextView) findViewById(R.id.textBeenEliminated);
        textBeenEliminated.setTypeface(roboto);
        textRememberToWatch = (TextView) findViewById(R.id.textRememberToWatch);
        textRememberToWatch.setTypeface(robotoCondensed);

        textYes = (TextView) findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);


        textNo = (TextView) findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);

    }

    public void yesClicked(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        // The text is head + " '<code>' " + tail; for example, code AbCd65 gives head + " 'AbCd65'
        // " + tail.
        String textToUseA = getResources().getString(R.string.shareTextHead);
        String refCode = getRefCode();
        String textToUseB = " '" + refCode + "' ";
        String textToUseC = getResources().getString(R.string.shareTextTail);
        String textToUseMid = textToUseA + textToUseB;


        String finalString = textToUseMid + textToUseC;

        // An empty code, meaning no usable user data, replaces the whole text with the generic
        // shareText resource, so a pair of empty quotes is never shared.
        if (getRefCode().equals("")) {
            finalString = getResources().getString(R.string.shareText);
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
        sendIntent.putExtra(Intent.EXTRA_TEXT, finalString);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        // The event is logged as soon as the chooser is shown; whether the user finishes sharing
        // is not known here.
        new EventTracker("share", "");
        // The life is granted when the chooser opens, before finish closes this screen. The
        // chooser was already started as its own activity, so finishing here does not cancel it.
        getLives();
        finish();

    }

    public void noClicked(View view){
        finish();
    }

    /**
     * Builds a referral code from the user's name plus the last two characters of facebook_id,
     * with every space removed; for example, name "Ab Cd" and id "98765" give "AbCd65". A null id,
     * or one shorter than two characters, throws inside the try, and the method then returns "".
     */
    public String getRefCode(){
        String refCode = "";
        try {
            int size = User.getInstance().facebook_id.length();
            String facebook_end = User.getInstance().facebook_id.substring(size -2);

            String refCodeBase = User.getInstance().name + facebook_end;
            refCode = refCodeBase.replaceAll(" ", "");
        } catch (Exception e) {

        }

        return refCode;
    }

    public void send_eoc(){
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("show_id", Integer.toString(Singleton.getInstance().show_id) );
            params.put("q_index", Integer.toString(this.q_order));
            params.put("extra_life", Integer.toString(User.getInstance().livesUsedInShow));
            params.put("is_winner", "N");
            params.put("show_data", "Lives used in: " + this.usedLivesTracker);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String endpoint = "data_models/lana_send_eoc";

        final String urlFull = Constants.BASE_URL + endpoint;

        JsonObjectRequest jsonRequest = null;
        jsonRequest = new JsonObjectRequest(urlFull, new JSONObject(params), sendEOCSuccess(), globalFailure());


        int socketTimeout = 3000;// 3 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.5f);
        jsonRequest.setRetryPolicy(policy);

        VolleyManager volleyManager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue requestQueue = volleyManager.getRequestQueue();


        requestQueue.add(jsonRequest);


    }

    /**
     * Builds the eoc payload with numeric values written as strings and type "eoc", then passes
     * its JSON text to Communicator.sendWS. Because sendWS sits inside the try, an exception while
     * building the payload skips the send and is only printed.
     */
    public void send_eoc2(){

        JSONObject result = new JSONObject();
        try {
            result.put("token", Singleton.getInstance().generateTokenEOC());
            result.put("username", User.getInstance().username);
            result.put("show_id", Integer.toString(Singleton.getInstance().show_id) );
            result.put("q_index", Integer.toString(this.q_order));
            result.put("extra_life", Integer.toString(User.getInstance().livesUsedInShow));
            result.put("is_winner", "N");
            result.put("show_data", "Lives used in: " + this.usedLivesTracker);
            result.put("type", "eoc");
            Communicator.getInstance().sendWS(result.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Plays the right or wrong clip into the static media field. Any other name leaves media null,
     * so setOnCompletionListener throws; the exception is caught and nothing plays.
     * MediaPlayer.create returns a player that is already prepared, so start() is called directly,
     * and the prepared listener starts a player only if it is not already playing.
     */
    public void responseSound(final String sound){
        try {
            media = null;
            if (sound.equals("right")) {
                media = MediaPlayer.create(this, R.raw.right);
            }
            if (sound.equals("wrong")) {
                media = MediaPlayer.create(this, R.raw.wrong);
            }

            media.setOnCompletionListener(completeListenerCD);

            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            media.start();
        } catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Releases the shared player once a clip ends and nulls the field, so a later onPause finds
     * null.
     */
    MediaPlayer.OnCompletionListener completeListenerCD = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            try{
                media.stop();
                media.release();
                media = null;


            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    private Response.Listener<JSONObject> sendEOCSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Object resultString = response.get("response");
                    if (resultString.equals("OK")) {

                    } else {

                        new SessionTracker("Error", "EliminatedActivity" );

                    }
                } catch (Exception e){
                    e.printStackTrace();
                }


            }
        };
    };
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT).show();
                noClicked(null);

            }
        };
    };
    /**
     * Raises the local extra_lives by one and persists it with saveUser, then sends a lives
     * request of 1 over the socket. The local count is changed and saved before the message goes
     * out.
     */
    public void getLives(){
        JSONObject result = new JSONObject();
        try {
            result.put("token", Singleton.getInstance().generateToken());
            result.put("username", User.getInstance().username);
            result.put("lives", 1);
            result.put("type", "lives");
            User.getInstance().extra_lives = User.getInstance().extra_lives + 1;
            User.getInstance().saveUser();

            Communicator.getInstance().sendWS(result.toString());

        } catch (Exception e){
            e.printStackTrace();
        }

    }

}
