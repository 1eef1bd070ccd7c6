/*
 * Shows the pre-duel intro screen and then hands off to the quiz screen. The local user and the
 * opponent are placed left or right according to the "IamPlayer" extra, their pictures are loaded,
 * a bell sound plays and gloves, avatars and a "fight" image are animated. onCreate runs the setup
 * in a fixed order and ends by starting a countdown, 1 s for player "1" and 4 s otherwise. The
 * quiz opens on a matching "question" message from the Communicator, or on the HTTP reply to the
 * question-1 request sent when the countdown ends. openQuiz cancels the timer, frees the shared
 * static player and removes the communicator listeners before forwarding the duel extras and
 * questionData.
 */
package com.valterix.ganalana;

import android.animation.ObjectAnimator;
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

public class DuelIntro3Activity extends AppCompatActivity implements Communicator.CommunicatorListener{
    Typeface roboto;
    Typeface robotoCondensed;
    Typeface robotoRegular;
    String tag = "Lana";
    /**
     * Static, so one bell player is shared by every instance of this screen; playMusic builds a
     * new one only while this is null.
     */
    static MediaPlayer media;

    ImageView imagePlayer1;
    ImageView imagePlayer2;
    ImageView imageGloveLeft;
    ImageView imageGloveRight;
    ImageView imageVS;
    ImageView imageFight;

    TextView textPlayer1;
    TextView textPlayer2;
    TextView textHeader1;
    TextView textHeader2;

    /**
     * Screen size in pixels, filled by getDimensions and read by animate to size the glove slide.
     */
    int width;
    int height;

    /**
     * Created in sendReady; onDestroy and openQuiz cancel it so the question request is not sent
     * after the screen is left.
     */
    CountDownTimer cdt;

    String opponentUsername;
    String opponentName;
    String duel_id;
    String IamPlayer;
    String typeOfGame;
    /**
     * Raw JSON of question 1, set either from a socket "question" message or from the HTTP reply,
     * and passed on to the quiz screen.
     */
    String questionData;
    AdView adViewDuels;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_duel_intro3);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // prepareLayout, populateData and sendReady call equals on typeOfGame and IamPlayer, so
        // the launching intent is expected to supply both.
        try{
            opponentUsername = getIntent().getStringExtra("opponentUsername");
            opponentName = getIntent().getStringExtra("opponentName");
            duel_id = getIntent().getStringExtra("duel_id");
            IamPlayer = getIntent().getStringExtra("IamPlayer");
            typeOfGame = getIntent().getStringExtra("typeOfGame");

        }catch (Exception e){
            e.printStackTrace();
        }

        // Order matters: views are bound before populateData writes to them, the width is measured
        // before animate reads it, and the countdown starts last.
        connectStuff();
        prepareLayout();
        populateData();
        getDimensions();
        animate();
        sendReady();

    }

    @Override
    public void onResume(){
        super.onResume();

        // A leftover reference is dropped, so each resume builds a fresh bell player through
        // playMusic.
        try{
            if(media==null) {
                playMusic();
            }else{
                media = null;
                playMusic();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    @Override
    public void onPause(){
        super.onPause();

        // Releases the player and clears the static so a later resume starts from scratch; if the
        // completion listener already cleared it, the null dereference is caught and logged.
        try{
            media.stop();
            media.release();
            media = null;
        }catch (Exception e ){
            e.printStackTrace();
        }

    }

    @Override
    public void onStop(){
        super.onStop();

        // Errors from a player that is already released or null are caught and logged.
        try{
            media.stop();
            media.release();
        }catch (Exception e ){
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy(){
        // Leaving before the countdown ends asks for no question and opens no duel.
        cdt.cancel();
        super.onDestroy();
    }

    /**
     * Called from openQuiz just before the next screen starts, so socket messages stop reaching
     * this screen.
     */
    public void disconnectStuff(){

        try{
            Singleton.comm.removeAllListeners();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void playMusic(){


        try{
            // The bell is loaded from R.raw.boxingbell only when no player exists, and started
            // only if it is not already playing.
            if(media ==null) {
                media = MediaPlayer.create(this, R.raw.boxingbell);
            }

            if(!media.isPlaying()){
                media.setOnCompletionListener(completeListener);
                // Left and right volume are both set to 70%.
                media.setVolume(0.7f, 0.7f);
                media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {
                        if (!player.isPlaying()) {
                            player.start();
                        }
                    }
                });
                media.start();
            }



        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Releases the player once the bell finishes and clears the static, so the next playMusic call
     * creates a new one.
     */
    MediaPlayer.OnCompletionListener completeListener= new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                media.stop();
                media.release();
                media = null;

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    public void prepareLayout(){


        robotoCondensed = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        roboto = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Bold.ttf");
        robotoRegular = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");


        imagePlayer1 = (ImageView)findViewById(R.id.imagePlayer1);
        imagePlayer2 = (ImageView)findViewById(R.id.imagePlayer2);
        imageGloveLeft = (ImageView)findViewById(R.id.imageGloveLeft);
        imageGloveRight = (ImageView)findViewById(R.id.imageGloveRight);
        imageVS = (ImageView)findViewById(R.id.imageVS);
        imageFight = (ImageView)findViewById(R.id.imageFight);

        textHeader1 = (TextView)findViewById(R.id.textHeader1);
        textHeader2 = (TextView)findViewById(R.id.textHeader2);
        textPlayer1 = (TextView)findViewById(R.id.textPlayer1);
        textPlayer2 = (TextView)findViewById(R.id.textPlayer2);
        textHeader1.setTypeface(roboto);
        textHeader2.setTypeface(robotoRegular);
        textPlayer1.setTypeface(robotoRegular);
        textPlayer2.setTypeface(robotoRegular);

        // Only "friendly" and "5" change the second header; any other type keeps the layout's own
        // text.
        if(typeOfGame.equals("friendly")){
            textHeader2.setText(getResources().getString(R.string.friendly));
        }
        if(typeOfGame.equals("5")){
            textHeader2.setText(getResources().getString(R.string.bet5));
        }


        adViewDuels = (AdView)findViewById(R.id.adViewDuels);
        adViewDuels.setVisibility(View.VISIBLE);

        AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                        .build();
        adViewDuels.loadAd(adRequest);

    }

    public void populateData(){

        // Player "1" is the local user on the left (imagePlayer1/textPlayer1); any other value
        // puts the local user on the right.
        if(IamPlayer.equals("1")){
            //i am at the left, opponentName at the right
            textPlayer2.setText(opponentName);
            textPlayer1.setText(User.getInstance().name);

            boolean transformed = true;
            // Pictures come from the Graph API URL built from the username; if the circle-cropped
            // load throws, the same URL is loaded again without the transform.
            try{
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + opponentUsername + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer2);
            }catch (Exception e){
                e.printStackTrace();
                transformed = false;
            }
            if(!transformed){
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + opponentUsername + "/picture?type=small").into(imagePlayer2);
            }

            try{
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + User.getInstance().username + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer1);
            }catch (Exception e){
                e.printStackTrace();
                transformed = false;
            }
            if(!transformed){
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + User.getInstance().username + "/picture?type=small").into(imagePlayer1);
            }


        }else{
            //i am at the right, opponentName at the left
            textPlayer1.setText(opponentName);
            textPlayer2.setText(User.getInstance().name);

            boolean transformed = true;
            try{
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + opponentUsername + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer1);
            }catch (Exception e){
                e.printStackTrace();
                transformed = false;
            }
            if(!transformed){
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + opponentUsername + "/picture?type=small").into(imagePlayer1);
            }

            try{
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + User.getInstance().username + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer2);
            }catch (Exception e){
                e.printStackTrace();
                transformed = false;
            }
            if(!transformed){
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + User.getInstance().username + "/picture?type=small").into(imagePlayer2);
            }


        }
    }

    /**
     * Display.getSize gives the app window size in pixels, stored for animate.
     */
    public void getDimensions(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        width = size.x;
        height = size.y;


    }

    public void animate(){


        // The gloves slide toward each other; with width 1080 the left one moves 540 - 216 = 324
        // px right and the right one 324 px left, over 900 ms.
        ObjectAnimator aGloveLeft = ObjectAnimator.ofFloat(imageGloveLeft, "translationX", width/2f - (width/5f));
        ObjectAnimator aGloveRight = ObjectAnimator.ofFloat(imageGloveRight, "translationX", -(width/2f) + (width/5f));

        aGloveLeft.setDuration(900);
        aGloveRight.setDuration(900);
        aGloveLeft.start();
        aGloveRight.start();

        // Both avatars grow from 1x to 7x their size over 800 ms, running alongside the gloves.
        ObjectAnimator aPlayer1X = ObjectAnimator.ofFloat(imagePlayer1, "scaleX", 1f, 7f);
        aPlayer1X.setDuration(800);
        ObjectAnimator aPlayer1Y = ObjectAnimator.ofFloat(imagePlayer1, "scaleY", 1f, 7f);
        aPlayer1Y.setDuration(800);
        aPlayer1X.start();
        aPlayer1Y.start();

        ObjectAnimator aPlayer2X = ObjectAnimator.ofFloat(imagePlayer2, "scaleX", 1f, 7f);
        aPlayer2X.setDuration(800);
        ObjectAnimator aPlayer2Y = ObjectAnimator.ofFloat(imagePlayer2, "scaleY", 1f, 7f);
        aPlayer2Y.setDuration(800);
        aPlayer2X.start();
        aPlayer2Y.start();

        ObjectAnimator aFightX = ObjectAnimator.ofFloat(imageFight, "scaleX", 1f, 7f);
        aFightX.setDuration(300);

        ObjectAnimator aFightY = ObjectAnimator.ofFloat(imageFight, "scaleY", 1f, 7f);
        aFightY.setDuration(300);

        // The 900 ms delay starts the "fight" zoom as the 900 ms glove slide ends; it then grows
        // 1x to 7x in 300 ms.
        aFightX.setStartDelay(900);
        aFightY.setStartDelay(900);
        aFightX.start();
        aFightY.start();

    }

    /**
     * Asks the shared Communicator to bring its practice chat socket back up if needed; any error
     * is only logged.
     */
    public void connectStuff(){

        try{
            Singleton.comm.reEstablishPracticeChatWSIfNeeded();

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void communicatorStatusChanged() {

        // Only a "listened" status carries a message to read; other statuses are ignored, as are
        // message types other than "question".
        if(Singleton.comm.getStatus().equals("listened")){
            try{
                String inputData = Singleton.comm.getMessage();
                JSONObject jo = new JSONObject(inputData);
                String type= jo.getString("type");


                if(type.equals("question")){
                    boolean proceed = true;
                    // A question for another duel_id is dropped; one for this duel is kept as
                    // questionData. A question without a duel_id field still opens the quiz,
                    // carrying whatever questionData already holds.
                    if (jo.has("duel_id")) {
                        if (!duel_id.equals(jo.getString("duel_id"))) {
                            proceed = false;

                        }else{
                            questionData = jo.toString();
                        }
                    }
                    if(proceed) {
                        openQuiz();
                    }
 }


            }catch (JSONException e){
                e.printStackTrace();
            }

        }


    }

    public void openQuiz(){

        // The countdown would still fetch question 1, whose reply opens the quiz again.
        cdt.cancel();
        // The static player is cleared even when it was already null, so the next screen's state
        // does not see a stale instance.
        try{
            if(media!=null) {
                media.stop();
                media.release();
            }
            media = null;
        }catch (Exception e){
            e.printStackTrace();
        }


        Intent intent = new Intent(getApplicationContext(), DuelQuizActivity.class);
        intent.putExtra("opponentUsername", opponentUsername);
        intent.putExtra("opponentName", opponentName);
        intent.putExtra("duel_id", duel_id);
        intent.putExtra("IamPlayer", IamPlayer);
        intent.putExtra("questionData", questionData);
        intent.putExtra("typeOfGame", typeOfGame);

        // Listeners are removed before the quiz starts, and finish keeps this screen out of the
        // back stack.
        disconnectStuff();
        startActivity(intent);
        finish();

    }


    public void sendReady(){
            // Player "1" waits 1000 ms before asking for question 1, any other player 4000 ms;
            // with a 1000 ms tick only onFinish does work.
            int time = 4000;
            if (IamPlayer.equals("1")) {
                time = 1000;
            }

            cdt = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }
                @Override
                public void onFinish() {
                    fetchNextQuestion();

                }
            };
            cdt.start();
    }

    public void fetchNextQuestion() {
        // Asks the server for question 1 of this duel; the duel id is sent both as "duel_id" and
        // as "id".
        Map<String,String> params = new HashMap<>();

        // If building a token throws, the error is logged and the request still goes out with only
        // the entries put so far.
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("unencoded", Singleton.getInstance().generateTokenForQuestionRaw(1));
            params.put("username", User.getInstance().username);
            params.put("show_id", "");
            params.put("q_order", Integer.toString(1));
            params.put("type", "resp");
            params.put("version", "3");
            params.put("duel_id", duel_id);
            params.put("id", duel_id);

        }catch (Exception e){
            e.printStackTrace();
        }


        String url = Constants.BASE_URL + "data_models/duel_form_next_question";
        // With a JSON body Volley sends a POST; the policy allows up to three retries from a 3000
        // ms timeout, lengthened by the 1.5 backoff multiplier each time.
        JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),fetchNextQuestionSuccess(),globalFailure());
        req.setRetryPolicy(new DefaultRetryPolicy(3000,3,1.5f));
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    private Response.Listener<JSONObject> fetchNextQuestionSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An "OK" reply opens the quiz only if it also carries duel_id; an "OK"
                    // without it does nothing, and any other value shows a toast.
                    if(response.get("response").equals("OK")){

                        if(response.has("duel_id")){
                            questionData = response.toString();
                            openQuiz();
                        }

                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    /**
     * Network or server failures only show a toast; the screen stays and no new request is made.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();

            }
        };
    }

}
