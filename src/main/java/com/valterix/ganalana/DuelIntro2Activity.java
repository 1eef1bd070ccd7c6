/*
 * Waits for a duel opponent, then counts down into DuelIntro3Activity. onCreate builds the views
 * and a banner ad, starts a 60 s limit timer in cdt and posts a duel_playrequest. If the reply
 * already names both players with subtype start, moveToGame runs; otherwise cdtPR polls
 * duel_readytostart every 5 s, bounded by MAX_ATTEMPTS. moveToGame swaps cdt for a countdown of
 * wait_time plus 5 s, and when it ends openGame passes the duel and opponent data on. When
 * Singleton.comm calls communicatorStatusChanged, a "start" message also leads to moveToGame, and
 * the waiting music lives in a static MediaPlayer that is released on pause and recreated on
 * resume.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CommunicatorListener so that communicatorStatusChanged can handle start messages that
 * arrive through Singleton.comm.
 */
public class DuelIntro2Activity extends AppCompatActivity implements Communicator.CommunicatorListener {

    Typeface roboto;
    Typeface robotoCondensed;
    Typeface robotoRegular;

    TextView textHeader1, textHeader2, textOpponent;

    ProgressBar spinningWheel;

    String tag = "Lana";

    /**
     * cdtPR is the 5 s poll timer; its onFinish sets it to null, so onResume restarts only a poll
     * that has not fired yet.
     */
    CountDownTimer cdtPR;
    /**
     * IamPlayer is "1" or "2", depending on which side of the start data matches the user's
     * username.
     */
    String duel_id, IamPlayer;

    AdView adViewDuels;

    String opponentName;
    String opponentUsername;

    /**
     * waitTime is in seconds from the server's wait_time. moveToGame counts waitTime*1000+5000 ms,
     * so 0 gives a 5 s countdown.
     */
    int width, height, waitTime;

    ImageView imageOpponent;

    /**
     * cdt first holds the 60 s limit, then moveToGame replaces it with the pre-game countdown.
     */
    CountDownTimer cdt;
    TextView textCountdown;

    final int MAX_ATTEMPTS = 6;
    /**
     * attemptsForStart counts the polls already fired. Each onFinish queues askIfReady and then
     * increments it, so the count is updated before that poll's reply arrives.
     */
    int attemptsForStart;

    String typeOfGame;

    @Override
    public void onPause() {
        super.onPause();
        try{
            media.stop();
            media.release();
            media = null;

            Singleton.comm.removeAllListeners();
        }
        catch (Exception e){e.printStackTrace();}

        try{
            // cancel leaves cdtPR non-null, which is what lets onResume start the same poll again.
            cdtPR.cancel();
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Both branches end in playMusic; the else drops the old reference so playMusic
            // creates a new player.
            if(media==null) {
                playMusic();
            }else {
                media = null;
                playMusic();
            }
        }
        catch (Exception e){e.printStackTrace();}

        // A poll that onPause cancelled before it fired starts again; a fired one is null.
        if(cdtPR!=null){
            cdtPR.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag,"onCreate");
        setContentView(R.layout.activity_duel_intro2);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            typeOfGame = getIntent().getStringExtra("typeOfGame");
        }catch (Exception e){e.printStackTrace(); typeOfGame="friendly";}

        // Reset so the countdown is 5 s unless a reply supplies wait_time.
        waitTime=0;

        // prepareLayout must run before the timer and the request, because their callbacks use
        // textCountdown, textOpponent and spinningWheel.
        prepareLayout();

        getDimensions();

        setMyeExpiration();

        sendPlayRequest2();
    }

    public void disconnectStuff(){

        try {
            Singleton.comm.removeAllListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void communicatorStatusChanged() {
        // getStatus and getMessage read the shared Communicator's current state, not a copy passed
        // in.
        Communicator comm= Singleton.comm;
        String status = comm.getStatus();

        if(status.equals("listened")) {//Si estamos escuchando socket
            try{
                //Creo mensaje tipo texto con respuesta JSON
                String raw_json = Singleton.comm.getMessage();
                // A parse failure or a missing key throws JSONException, which is caught below,
                // and the message is ignored.
                JSONObject jo = new JSONObject(raw_json);


                String type = jo.getString("type");
                if(type.equals("start")){

                    // valid becomes false only when both player keys exist and neither matches the
                    // user's username; a start message lacking either key still reaches
                    // moveToGame.
                    boolean valid=true;

                    if(jo.has("player1") && jo.has("player2")){
                        duel_id = jo.getString("duel_id");
                        // If the user is player1, the opponent's name and username come from the
                        // player2 fields, and the reverse below.
                        if(User.getInstance().username.equals(jo.getString("player1") )){
                            opponentName = jo.getString("player2name");
                            opponentUsername = jo.getString("player2");
                            IamPlayer="1";
                            valid=true;
                        }
                        else if(User.getInstance().username.equals(jo.getString("player2") )){
                            opponentName = jo.getString("player1name");
                            opponentUsername = jo.getString("player1");
                            IamPlayer="2";
                            valid=true;
                        }
                        else {
                            valid=false;
                        }
                    }
                    if(valid){
                        // moveToGame changes views and timers, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                moveToGame();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void prepareLayout(){
        // Three faces: condensed bold, Roboto bold for the header and countdown, and Roboto
        // regular for the second header.
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        imageOpponent = (ImageView)findViewById(R.id.imageOpponent);

        textHeader1 = (TextView)findViewById(R.id.textHeader1);
        textHeader2 = (TextView)findViewById(R.id.textHeader2);
        textOpponent = (TextView)findViewById(R.id.textOpponent);
        textHeader1.setTypeface(roboto);
        textHeader2.setTypeface(robotoRegular);

        textCountdown = (TextView)findViewById(R.id.textCountdown);
        textCountdown.setTypeface(roboto);

        spinningWheel = (ProgressBar)findViewById(R.id.spinningWheel);

        adViewDuels = (AdView)findViewById(R.id.adViewDuels);
        // The banner is made visible and its request is sent as soon as the layout is ready.
        adViewDuels.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewDuels.loadAd(adRequest);
    }

    public void getDimensions(){
        // Stores the default display size in pixels into width and height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    }


    public void connectStuff(){
    }

    /**
     * static, so one player is shared by every instance of this activity; null means no player
     * exists.
     */
    static MediaPlayer media;
    /**
     * Playback ends after a single run, and this listener stops, releases and nulls the player so
     * the next playMusic creates a fresh one.
     */
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener(){
        public void onCompletion(MediaPlayer arg0) {
            try{
                media.stop();
                media.release();
                media = null;
            }
            catch (Exception e){e.printStackTrace();}
        }
    };

    public void playMusic(){

        try {

            if (media==null) {
                media = MediaPlayer.create(this, R.raw.waiting4opponent);
            }

            // Volume is half on both channels. MediaPlayer.create returns a prepared player, so
            // playback starts at once, and only if it is not already playing.
            if(!media.isPlaying()) {
                media.setOnCompletionListener(completeListener);
                media.setVolume(0.5f, 0.5f);
                media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (!mp.isPlaying()) {
                            mp.start();
                        }
                    }
                });
                media.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }








    public void setMyeExpiration(){// Close the screen if no game starts within a minute
        // 60000 ms with 1000 ms ticks that do nothing; moveToGame cancels and replaces it once a
        // rival is found.
        cdt = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                closeMe();
            }
        };
        cdt.start();
    }

    /**
     * Each step is caught on its own, so finish() runs even when media or cdtPR is null. cdt, the
     * 60 s limit or the pre-game countdown, is never null here.
     */
    public void closeMe() {
        try {
            media.stop();
            media.release();
            media = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            cdt.cancel();
            cdtPR.cancel();
        }
        catch (Exception e){e.printStackTrace();}
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back runs the same cleanup as the timers instead of only finishing.
        closeMe();
    }


    public void moveToGame(){

        // Three lines: opponentFound1, opponentFound2 and the opponent's display name.
        textOpponent.setText(getResources().getString(R.string.opponentFound1)+"\n"+getResources().getString(R.string.opponentFound2)+"\n"+opponentName);
        textHeader1.setText(getResources().getString(R.string.getReady));
        textHeader2.setText(getResources().getString(R.string.weareabouttostart));

        // Load the opponent's picture, falling back to no transform if the circle one fails
        boolean valid = false;
        try {
            // The picture URL is built from opponentUsername, and Picasso loads it asynchronously
            // into imageOpponent.
            String thePicturePlace = "https://graph.facebook.com/" + opponentUsername + "/picture?type=normal";

            Picasso.with(getApplicationContext())
                    .load(thePicturePlace)
                    .transform(new CircleTransform())
                    .into(imageOpponent);
            valid = true;
        }
        catch(Exception e){e.printStackTrace(); valid = false;}
        // The plain load runs only when setting up the transformed request throws at once; a
        // download error later does not reach here.
        if(!valid){
            Picasso.with(getApplicationContext())
                    .load("https://graph.facebook.com/" + opponentUsername + "/picture?type=normal")
                    .into(imageOpponent);
        }

        //Start Countdown, in place of the 60 s limit, now that a rival is found
        cdt.cancel();
        // Example: wait_time 10 gives 15000 ms. Each tick shows the whole seconds left, rounded
        // down by the integer division.
        cdt = new CountDownTimer(waitTime*1000+5000, 1000) {

            public void onTick(long millisUntilFinished) {
                int secondsUntilFinished = (int) (millisUntilFinished / 1000);
                textCountdown.setText(Integer.toString(secondsUntilFinished));
            }
            public void onFinish() {
                // Wrapped in try because the static player may already be null after a pause or a
                // completed track.
                try{media.stop();}
                catch (Exception e){e.printStackTrace();}
                openGame();
            }
        };
        cdt.start();
        // The visible countdown replaces the spinner.
        textCountdown.setVisibility(View.VISIBLE);
        spinningWheel.setVisibility(View.INVISIBLE);


    }

    public void openGame(){
        // Sends both opponent fields, duel_id, IamPlayer and typeOfGame; finish keeps this waiting
        // screen out of the back stack.
        Intent i = new Intent(getApplicationContext(),DuelIntro3Activity.class);
        i.putExtra("opponentUsername",opponentUsername);
        i.putExtra("opponentName",opponentName);
        i.putExtra("duel_id",duel_id);
        i.putExtra("IamPlayer",IamPlayer);
        i.putExtra("typeOfGame",typeOfGame);
        startActivity(i);
        finish();
    }


    /**
     * The params are put in order, so if one put throws, the later keys are skipped and the
     * request is sent with what was already put.
     */
    public void sendPlayRequest2(){
        String url;
        // Post params to be sent to the server
        HashMap<String, String> params = new HashMap<String, String>();

        //Agregamos los datos requeridos
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("name", User.getInstance().name);
            params.put("type","playrequest");
            params.put("typeofgame",typeOfGame);

        } catch (Exception e) {
            e.printStackTrace();
        }

        url = Constants.BASE_URL + "data_models/duel_playrequest";
        // A JsonObjectRequest with a non-null body is sent by Volley as a POST, with the params as
        // its JSON body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                url, new JSONObject(params),
                playrequestSuccess(), globalFailure());

        // Volley grows the timeout by 1.5 times itself after each try: 3000, 7500, 18750 and 46875
        // ms across the first try and 3 retries.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(3000,
                3,
                1.5f));

        // Adding the request to the queue
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjReq);
    }

    private Response.Listener<JSONObject> playrequestSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without "response" throws here; the exception is caught and no poll
                    // is scheduled.
                    if (response.get("response").equals("OK")) {

                        String subtype;

                        subtype = response.getString("subtype");

                        // duel_id is stored whenever the reply carries it, so later askIfReady
                        // polls can send it.
                        if(response.has("duel_id")) {
                            duel_id = response.getString("duel_id");
                        }

                        // Only a reply with both player keys and subtype start goes to the game at
                        // once; any other OK reply starts polling.
                        if(response.has("player1") && response.has("player2") && subtype.equals("start")){
                            if(response.has("wait_time")){
                                waitTime = response.getInt("wait_time");
                            }
                            duel_id = response.getString("duel_id");
                            if(User.getInstance().username.equals(response.getString("player1"))){
                                opponentName = response.getString("player2name");
                                opponentUsername = response.getString("player2");
                                IamPlayer="1";
                            }
                            else if(User.getInstance().username.equals(response.getString("player2") )){
                                opponentName = response.getString("player1name");
                                opponentUsername = response.getString("player1");
                                IamPlayer="2";
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    moveToGame();
                                }
                            });
                        }
                        else {


                            // Resets the count for this poll sequence, so the check below passes
                            // and the first poll is always scheduled.
                            attemptsForStart = 0;
                            if (attemptsForStart < MAX_ATTEMPTS) {
                                cdtPR = new CountDownTimer(5000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }
                                    public void onFinish() {
                                        // Nulls itself first so onResume will not restart a timer
                                        // that has already fired.
                                        cdtPR = null;
                                        askIfReady();
                                        attemptsForStart++;
                                    }
                                };
                                cdtPR.start();

                            }else {
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.noRival),Toast.LENGTH_SHORT).show();
                                closeMe();
                            }
                        }
                    } else {
                        // A non-OK reply schedules no poll, so the screen waits for the 60 s limit
                        // or the back button.
                        Toast.makeText(getApplicationContext(), "Something failed sending", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Posts the same user fields plus the duel_id from the play request to duel_readytostart; its
     * reply goes to askIfReadySuccess.
     */
    public void askIfReady(){
        String url;
        // Post params to be sent to the server
        HashMap<String, String> params = new HashMap<String, String>();

        //Agregamos los datos requeridos
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("name", User.getInstance().name);
            params.put("type","playrequest");
            params.put("typeofgame","friendly");
            params.put("duel_id",duel_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        url = Constants.BASE_URL + "data_models/duel_readytostart";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                url, new JSONObject(params),
                askIfReadySuccess(), globalFailure());

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(3000,
                3,
                1.5f));

        // Adding the request to the queue
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjReq);

    }

    private Response.Listener<JSONObject> askIfReadySuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.get("response").equals("OK")) {

                        String subtype;

                        subtype = response.getString("subtype");
                        // subtype start alone is enough here; missing player keys throw, are
                        // caught below, and end the polling.
                        if(subtype.equals("start")) {
                            if(response.has("wait_time")){
                                waitTime = response.getInt("wait_time");
                            }

                            if(User.getInstance().username.equals(response.getString("player1"))){
                                opponentName = response.getString("player2name");
                                opponentUsername = response.getString("player2");
                                IamPlayer="1";
                            }
                            else if(User.getInstance().username.equals(response.getString("player2") )){
                                opponentName = response.getString("player1name");
                                opponentUsername = response.getString("player1");
                                IamPlayer="2";
                            }
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    moveToGame();
                                }
                            });
                        }
                        else {

                            // The count is not reset here, so it builds up across polls. Example:
                            // after the sixth poll fires, the count is 6, and the next non-start
                            // reply shows noRival and closes the screen.
                            if (attemptsForStart < MAX_ATTEMPTS) {
                                cdtPR = new CountDownTimer(5000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }
                                    public void onFinish() {
                                        cdtPR = null;
                                        askIfReady();
                                        attemptsForStart++;
                                    }
                                };
                                cdtPR.start();

                            }else {
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.noRival),Toast.LENGTH_SHORT).show();
                                closeMe();
                            }

                        }
                    } else {
                        // As with the play request, no further poll is scheduled after a non-OK
                        // reply.
                        Toast.makeText(getApplicationContext(), "Something failed sending", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    // ----- FAIL LISTENERS ----------------------------------------------------------------------
    private Response.ErrorListener globalFailure() {
        // Runs once Volley's retries are used up. It only shows a toast and schedules no poll, so
        // waiting then ends through the 60 s limit or the back button.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
