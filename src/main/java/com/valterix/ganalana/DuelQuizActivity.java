/*
 * Runs one screen of a two-player timed quiz duel, from the first question passed in through the
 * intent to the hand-off to the winners screen. Each question gets a countdown. When it ends, the
 * chosen answer is posted to the server and the next question is requested. If the server is not
 * ready, the request is repeated on a 2-second timer until the question arrives or the opponent is
 * treated as gone. Replies update shared fields such as q_order_local, questionData and
 * rightResponseGlobal, which the result display, the per-question score marks and the next
 * countdown then read. Alongside the quiz, a chat socket carries rate-limited messages, and sound
 * and ads run beside it; lifecycle callbacks tear these down and build them again.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valterix.ganalana.Managers.ChatArrayAdapter;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.ProfanityManager;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the communicator listener and the rewarded-ad listener, so socket status changes and
 * ad events both arrive as callbacks on this activity.
 */
public class DuelQuizActivity extends AppCompatActivity implements Communicator.CommunicatorListener
        , RewardedVideoAdListener {

    /**
     * Stops and frees the sound player, then cancels the watchdog and popup timers. Each step has
     * its own try, so a null field or a player in the wrong state throws without skipping the
     * steps after it. activityIsForeground is cleared first. A question countdown that ends while
     * paused therefore shows 0 but posts no answer, and a commFailed message opens no failure
     * screen.
     */
    public void onPause() {
        super.onPause();
        activityIsForeground = false;

        try {
            media.stop();
            media.release();
            media = null;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try{
            WDTimer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            cdtPopup.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * disconnectStuff runs after the stream calls, even when they fail or there is no stream;
     * onRestart connects again.
     */
    public void onStop(){
        super.onStop();
        try {
            mediaStream.stop();
            mediaStream.release();
            mediaStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectStuff();

        // Detaching both listener roles means socket messages that arrive while stopped reach no
        // handler here; connectStuff in onRestart registers only the chat role again.
        Singleton.comm.removeListener(this);
        Singleton.comm.removeListener_practice_chat(this);

    }

    /**
     * The chat that onStop disconnected is connected again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        connectStuff();
    }

    /**
     * Undoes onPause. media was released there, so the reference is cleared, and the watchdog
     * cancelled there is started anew. The chat timestamps are set 20 and 10 seconds in the past,
     * so tooFastChatter lets the first two messages after a resume through. The ad instance is
     * fetched again and reloaded if no ad is ready.
     */
    public void onResume() {
        super.onResume();

        mRewardedVideoAd.resume(this);
        activityIsForeground=true;
        media=null;
        Singleton.suscribedToCurrentShow=true;
        launchWatchDog();
        msg_1ago=Calendar.getInstance();
        msg_2ago=Calendar.getInstance();
        msg_2ago.add(Calendar.SECOND,-20);
        msg_1ago.add(Calendar.SECOND,-10);
        initializeRewardedVideoAd(1);
    }


    /**
     * Reads the duel from the intent, builds the screen and starts the first question. Order
     * matters: prepareLayout binds every view that initialStatus, changeStatus and
     * populateQuestion touch, and it also sets numberOfQuestions, which populateQuestion prints.
     * Any exception in the main block is only logged, so an unparsable questionData leaves the
     * screen with no question and no countdown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");
        super.onCreate(savedInstanceState);
        activityIsForeground=true;
        setContentView(R.layout.activity_duel_quiz);


        singleton = Singleton.getInstance();
        singleton.context = getApplicationContext();

        try {
            // getStringExtra returns null for any key the caller did not put. IamPlayer decides
            // which avatar slot holds the user and whether the next question is fetched at once or
            // after 3 seconds.
            questionData = getIntent().getStringExtra("questionData");
            opponentUsername = getIntent().getStringExtra("opponentUsername");
            opponentName = getIntent().getStringExtra("opponentName");
            duel_id = getIntent().getStringExtra("duel_id");
            IamPlayer = getIntent().getStringExtra("IamPlayer");
            typeOfGame = getIntent().getStringExtra("typeOfGame");
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            correctResponses = 0;

            user = User.getInstance();



            listOfChatMessages = new ArrayList<ChatCell>();
            listChat = (ListView) findViewById(R.id.listChat);
            try {

                // An empty string fails to parse inside deserializeChat, adds nothing and skips
                // the adapter setup. A missing extra ends in an exception that the catch below
                // turns into an empty list.
                String listOfMessagesS = getIntent().getStringExtra("listOfChatMessages");

                deserializeChat(listOfMessagesS);
                if (!listOfMessagesS.equals("")) {
                    updateChatList();
                }
            } catch (Exception e) {
                listOfChatMessages = new ArrayList<ChatCell>();
            }

            // Both lists hold only question ids. sendResponse4 records each id it answers, and
            // fetchNextQuestion records each id it moves past; questionTreated reads the second
            // list to decide whether an end-of-duel reply is handled.
            listOfTreatedQuestions =new ArrayList<oneQuestion>();
            listOfSentResponses =new ArrayList<oneQuestion>();

            // Counts questions on this device, starting at 1 for the question in the intent; each
            // accepted reply increments it before the next question is shown.
            q_order_local=1;

            prepareLayout();


            // The audio stream plays only when the socket URL constant contains the text 3000.
            // Otherwise mediaStream stays null, and onStop's release attempt on it is caught.
            if(Constants.WS_URL.contains("3000")){
                playStream();
            }

            initializeRewardedVideoAd(1);
            connectStuff();
            initialStatus();
            changeStatus("question", 0);


            // q_id is read here and again in populateQuestion. A questionData without an integer
            // id throws and skips both populateQuestion and startCountdown.
            JSONObject jsonObject = new JSONObject(questionData);
            q_id = jsonObject.getInt("id");

            populateQuestion(new JSONObject(questionData));
            startCountdown();
            // colorRightResponses and changeStatus check for the playing status before greening
            // the right answer.
            User.getInstance().setStatus("playing");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears every listener of the communicator, opens the practice chat socket and registers this
     * activity for chat messages only; only tryReconnection sets the general listener. Failures
     * are logged, so the screen can run without chat.
     */
    public void connectStuff(){


        try {
            Communicator.getInstance().removeAllListeners();
            Singleton.comm.establishPracticeChatWS();
            Singleton.comm.setListener_practice_chat(this);

        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Hides all ten per-question score marks, which treatInjuryBar reveals one pair at a time, and
     * loads both avatars. The counter text set here is replaced when populateQuestion runs right
     * after it in onCreate.
     */
    public void initialStatus() {


        imageP1Q1.setVisibility(View.INVISIBLE);
        imageP1Q2.setVisibility(View.INVISIBLE);
        imageP1Q3.setVisibility(View.INVISIBLE);
        imageP1Q4.setVisibility(View.INVISIBLE);
        imageP1Q5.setVisibility(View.INVISIBLE);
        imageP2Q1.setVisibility(View.INVISIBLE);
        imageP2Q2.setVisibility(View.INVISIBLE);
        imageP2Q3.setVisibility(View.INVISIBLE);
        imageP2Q4.setVisibility(View.INVISIBLE);
        imageP2Q5.setVisibility(View.INVISIBLE);

        textQuestionNr.setText("1/5");

        loadUserImages();
    }

    /**
     * When IamPlayer is "1", the user's picture goes to imagePlayer1 and the opponent's to
     * imagePlayer2; for any other value the two slots are swapped. Each URL is built from a
     * username and asks for the small size. Picasso loads asynchronously, so the catch only sees
     * errors thrown while a request is being built.
     */
    public void loadUserImages(){

        // once a circular load fails, every later picture is also loaded without the transform
        boolean pictureLoadedOK=true;

            if(IamPlayer.equals("1")){

                try{
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            opponentUsername + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer2);
                }catch (Exception e){
                    e.printStackTrace();
                    pictureLoadedOK=false;
                }
                if(!pictureLoadedOK){
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            opponentUsername + "/picture?type=small").into(imagePlayer2);
                }

                try{
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            User.getInstance().username + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer1);
                }catch (Exception e){
                    e.printStackTrace();
                    pictureLoadedOK=false;
                }
                if(!pictureLoadedOK){
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            User.getInstance().username + "/picture?type=small").into(imagePlayer1);
                }



            }else{

                try{
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            opponentUsername + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer1);
                }catch (Exception e){
                    e.printStackTrace();
                    pictureLoadedOK=false;
                }
                if(!pictureLoadedOK){
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            opponentUsername + "/picture?type=small").into(imagePlayer1);
                }

                try{
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            User.getInstance().username + "/picture?type=small").transform(new CircleTransform()).into(imagePlayer2);
                }catch (Exception e){
                    e.printStackTrace();
                    pictureLoadedOK=false;
                }
                if(!pictureLoadedOK){
                    Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +
                            User.getInstance().username + "/picture?type=small").into(imagePlayer2);
                }



            }


    }


    /**
     * Linear scan that compares q_id only. A null list or no match gives false, and duplicate
     * entries change nothing.
     */
    public boolean questionTreated(oneQuestion question) {

        Boolean alreadyTreated = false;

        if (listOfTreatedQuestions != null) {

            for (int i = 0; i < listOfTreatedQuestions.size(); i++) {
                if (listOfTreatedQuestions.get(i).q_id == question.q_id) {
                    alreadyTreated = true;
                }
            }
        }

        return alreadyTreated;

    }

    /**
     * The same scan over the ids that sendResponse4 has posted; true if any entry matches.
     */
    public boolean responseAlreadySent(oneQuestion question) {

        Boolean alreadySent = false;

        if (listOfSentResponses != null) {

            for (int i = 0; i < listOfSentResponses.size(); i++) {
                if (listOfSentResponses.get(i).q_id == question.q_id) {
                    alreadySent = true;
                }
            }
        }

        return alreadySent;

    }

    /**
     * Leaving takes two presses within 3 seconds. The first press only sets the flag and shows a
     * warning, and the posted runnable clears the flag 3000 ms later. The second press detaches
     * the chat listener, cancels the chat socket and finishes the screen.
     */
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Singleton.comm.removeListener_practice_chat(this);
            Singleton.comm.cancelPracticeWS_chat();
            super.onBackPressed();
            finish();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.ifYouQuit), Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 3000);
    }




    /**
     * The icon sends only while the chat input is shown, which hideChatClicked toggles; while chat
     * is hidden, a tap does nothing.
     */
    public void dialogClicked(View view) {
        if (editJoin.getVisibility() == View.VISIBLE) {
            imageDialog.setImageResource(R.drawable.icondialog);
            sendMessage2Chat();
        }
    }

    /**
     * Hides the keyboard, builds the chat message from the input and the current user, and sends
     * it over the chat socket only if the profanity score is below 1 and the rate limit allows it.
     * Because && short-circuits, a message refused for profanity never reaches tooFastChatter and
     * uses no rate slot. The input is cleared in every case, including a blocked message or a
     * failed JSON build.
     */
    public void sendMessage2Chat() {

        imageDialog.setImageResource(R.drawable.icondialog);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        JSONObject jsonToSend = new JSONObject();


        try {
            jsonToSend.put("comment", editJoin.getText().toString());
            jsonToSend.put("username", User.getInstance().username);
            jsonToSend.put("name", User.getInstance().name);
            jsonToSend.put("token", "YOUR_CHAT_TOKEN");
            jsonToSend.put("type", "chat");

            if ((new ProfanityManager().check_sentence(editJoin.getText().toString())) < 1 && !tooFastChatter()) {
                Singleton.comm.sendWS_practice_chat(jsonToSend.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        editJoin.setText("");
    }

    /**
     * Appends one ChatCell per array element to listOfChatMessages without clearing the list
     * first. Text that is not a JSON array is logged and leaves the array empty, so nothing is
     * added. An element whose read or ChatCell construction throws JSONException is skipped, and
     * the loop goes on.
     */
    public void deserializeChat(String comments_json) {
        //Variables para el control de comentarios
        JSONArray arrayComments = new JSONArray();
        JSONObject currentObject;
        try {
            arrayComments = new JSONArray(comments_json); //transformamos el string a JsonArray
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < arrayComments.length(); i++) {
            try {
                currentObject = (JSONObject) arrayComments.get(i);
                ChatCell exCell = new ChatCell(currentObject);
                listOfChatMessages.add(exCell);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }


    }


    /**
     * Toggles between the chat being shown and the mood image being shown, so after each call
     * exactly one of listChat and imageMood is visible. changeStatus and failedTreatmentInitial
     * test listChat's visibility to decide whether to touch the mood image.
     */
    public void hideChatClicked(View view) {
        if (listChat.getVisibility() == View.VISIBLE) {
            imageHideChat.setImageResource(R.drawable.emojichatoff);
            listChat.setVisibility(View.INVISIBLE);
            imageDialog.setVisibility(View.INVISIBLE);
            editJoin.setVisibility(View.INVISIBLE);
            imageMood.setVisibility(View.VISIBLE);
        } else {
            imageHideChat.setImageResource(R.drawable.emojichaton);
            listChat.setVisibility(View.VISIBLE);
            imageDialog.setVisibility(View.VISIBLE);
            editJoin.setVisibility(View.VISIBLE);
            imageMood.setVisibility(View.INVISIBLE);
        }

    }



    /**
     * Allows at most two messages in any 6-second span. It measures from the message two back, and
     * only an accepted message shifts the pair. With onResume's start values: a send at t=0
     * measures 20 s and passes (pair t-10, t); one at t=1 measures 11 s and passes (pair t, t+1);
     * one at t=2 measures 2 s and is refused with a toast. The millisecond gap is truncated to
     * whole seconds, so 5.9 s counts as 5 and is refused.
     */
    public boolean tooFastChatter() {
        boolean isTooFast = false;
        Calendar msg_now = Calendar.getInstance();
        long timeDiffInSeconds = (msg_now.getTimeInMillis() - msg_2ago.getTimeInMillis()) / 1000;
        if (timeDiffInSeconds < 6) {
            isTooFast = true;
            Toast.makeText(getApplicationContext(), "Uff, chateas demasiado rápido. ", Toast.LENGTH_SHORT).show();
        } else {
            msg_2ago = msg_1ago;
            msg_1ago = msg_now;
        }
        return isTooFast;

    }

    /**
     * Requests an ad for the fixed ad unit with a default request.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build());
    }

    public void onRewardedVideoAdLoaded() {

    }

    public void onRewardedVideoAdOpened() {
    }

    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Records that a reward was earned by setting effectPending.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        effectPending=true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Each failed load immediately starts another load.
        loadRewardedVideoAd();
    }

    /**
     * Only level 1 does anything. It fetches the rewarded-ad instance for this activity, routes
     * its callbacks here and starts a load when no ad is ready. Both onCreate and onResume call
     * it, so the first resume after creation repeats the setup.
     */
    public void initializeRewardedVideoAd(int level) {
        if(level==1){
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            if(!mRewardedVideoAd.isLoaded()){
                loadRewardedVideoAd();
            }
        }

    }



    /**
     * Binds every view field, sets fonts and wires the touch handlers; every other UI method
     * assumes this has run. numberOfQuestions comes from the total_questions_for_duels parameter
     * and falls back to 6 when that parameter is missing or not an integer.
     */
    public void prepareLayout() {
        Log.d(tag, "prepareLayout");
        getDimension();

        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        CFOneTwoTrees = Typeface.createFromAsset(getAssets(),
                "fonts/CFOneTwoTrees-Regular.ttf");

        try{
            numberOfQuestions= Integer.parseInt(Singleton.getInstance().getParam("total_questions_for_duels").p_value);
        }catch (Exception e){
            e.printStackTrace();
            numberOfQuestions=6;
        }



        tappedResponse = 0;

        layoutQuiz = (RelativeLayout) findViewById(R.id.layoutQuiz);


        textHeader = (TextView) findViewById(R.id.textHeader);
        textHeader.setTypeface(robotoBold);

        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoBold);
        textQuestionNr.setText("1/"+Integer.toString(numberOfQuestions));

        textQuestion = (TextView) findViewById(R.id.textQuestion);
        textQuestion.setTypeface(robotoCondensed);

        textR1Bgnd = (TextView) findViewById(R.id.textR1Bgnd);
        textR1Bgnd.setTypeface(robotoCondensed);
        textR1 = (TextView) findViewById(R.id.textR1);
        textR1.setTypeface(robotoCondensed);
        textNumberResponses1 = (TextView) findViewById(R.id.textNumberResponses1);
        textNumberResponses1.setTypeface(robotoCondensedBold);
        imagePassFail1 = (ImageView) findViewById(R.id.imagePassFail1);


        textR2Bgnd = (TextView) findViewById(R.id.textR2Bgnd);
        textR2Bgnd.setTypeface(robotoCondensed);
        textR2 = (TextView) findViewById(R.id.textR2);
        textR2.setTypeface(robotoCondensed);
        textNumberResponses2 = (TextView) findViewById(R.id.textNumberResponses2);
        textNumberResponses2.setTypeface(robotoCondensedBold);
        imagePassFail2 = (ImageView) findViewById(R.id.imagePassFail2);


        textR3Bgnd = (TextView) findViewById(R.id.textR3Bgnd);
        textR3Bgnd.setTypeface(robotoCondensed);
        textR3 = (TextView) findViewById(R.id.textR3);
        textR3.setTypeface(robotoCondensed);
        textNumberResponses3 = (TextView) findViewById(R.id.textNumberResponses3);
        textNumberResponses3.setTypeface(robotoCondensedBold);
        imagePassFail3 = (ImageView) findViewById(R.id.imagePassFail3);


        textMessage = (TextView) findViewById(R.id.textMessage);
        textMessage.setTypeface(robotoCondensed);
        imageMood = (ImageView) findViewById(R.id.imageMood);

        textCountDown = (TextView) findViewById(R.id.textCountDown);
        textCountDown.setTypeface(robotoCondensedBold);
        textCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);

        imageWhiteSquare = (ImageView) findViewById(R.id.whiteSquare);

        layoutDialogTransparent = (RelativeLayout) findViewById(R.id.layoutDialogTransparent);
        layoutDialogWhite = (RelativeLayout) findViewById(R.id.layoutDialogWhite);

        textMain = (TextView) findViewById(R.id.textMain);

        textYes = (TextView) findViewById(R.id.textYes);

        textNo = (TextView) findViewById(R.id.textNo);


        // The banner ad is requested once, when the layout is prepared.
        adViewDuel = (AdView) findViewById(R.id.adViewDuels);
        adRequest = new AdRequest.Builder().build();
        adViewDuel.loadAd(adRequest);

        imageHideChat = (ImageView) findViewById(R.id.imageHideChat);
        imageHideChat.setVisibility(View.VISIBLE);
        imageHideChat.setImageResource(R.drawable.emojichaton);



        // Each answer has a background view and a text view with the same handler. A tap on either
        // highlights that answer in olive, greys the other two and records 1, 2 or 3 in
        // tappedResponse. The last tap before the countdown ends is what sendResponse4 posts; the
        // calculating state makes all six views unclickable.
        textR1Bgnd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR1.setTextColor(Color.WHITE);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                tappedResponse = 1;


            }

        });

        textR1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR1.setTextColor(Color.WHITE);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                tappedResponse = 1;

            }

        });

        textR2Bgnd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR2.setTextColor(Color.WHITE);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                tappedResponse = 2;
            }

        });

        textR2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR2.setTextColor(Color.WHITE);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                tappedResponse = 2;
            }

        });

        textR3Bgnd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR3.setTextColor(Color.WHITE);
                tappedResponse = 3;
            }

        });

        textR3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);

                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);

                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                textR3.setTextColor(Color.WHITE);
                tappedResponse = 3;
            }

        });

        imageDialog = (ImageView) findViewById(R.id.imageDialog);
        imageDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogClicked(view);
            }
        });

        editJoin = (EditText) findViewById(R.id.editJoin);
        editJoin.setTypeface(robotoCondensed);
        editJoin.setImeOptions(EditorInfo.IME_ACTION_SEND);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        editJoin.clearFocus();

        // A key-down on Enter sends the message and consumes the event; key-up and other keys
        // return false, so the field still handles them.
        editJoin.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // if the event is a key down event on the enter button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // perform action on key press
                    sendMessage2Chat();
                    return true;
                }
                return false;
            }
        });

        // Shows the send icon while the input holds any text and the dialog icon when it is empty.
        editJoin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (editJoin.getText().toString().equals("")) {
                    imageDialog.setImageResource(R.drawable.icondialog);
                } else {
                    imageDialog.setImageResource(R.drawable.iconsend);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Returning true consumes every long press, so the field's default long-press handling,
        // such as the text selection menu, does not appear.
        editJoin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        last_question = 0;

        explanationLayout = (RelativeLayout) findViewById(R.id.explanationLayout);
        textExplanation = (TextView) findViewById(R.id.textExplanation);
        imageExplanation = (ImageView) findViewById(R.id.imageExplanation);
        // Hidden at start; treatExplanation shows it after a question and
        // startExplanationCountdown or startCountdown hides it again.
        explanationLayout.setVisibility(View.GONE);


        imageP1Q1 = (ImageView) findViewById(R.id.imageP1Q1);
        imageP1Q2 = (ImageView) findViewById(R.id.imageP1Q2);
        imageP1Q3 = (ImageView) findViewById(R.id.imageP1Q3);
        imageP1Q4 = (ImageView) findViewById(R.id.imageP1Q4);
        imageP1Q5 = (ImageView) findViewById(R.id.imageP1Q5);
        imageP2Q1 = (ImageView) findViewById(R.id.imageP2Q1);
        imageP2Q2 = (ImageView) findViewById(R.id.imageP2Q2);
        imageP2Q3 = (ImageView) findViewById(R.id.imageP2Q3);
        imageP2Q4 = (ImageView) findViewById(R.id.imageP2Q4);
        imageP2Q5 = (ImageView) findViewById(R.id.imageP2Q5);


        imagePlayer1 = (ImageView) findViewById(R.id.imagePlayer1);
        imagePlayer2 = (ImageView) findViewById(R.id.imagePlayer2);


    }

    /**
     * Stores the display size in pixels as reported by Display.getSize, which leaves out system
     * decorations such as the navigation bar.
     */
    public void getDimension() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }


    /**
     * Streams the URL from the audio_stream1 parameter, preparing it asynchronously and starting
     * playback in onPrepared; completeListenerStream releases the player when the stream ends. A
     * missing parameter or a bad URL is logged, and nothing plays.
     */
    public void playStream() {

        try{
            String audio_stream=Singleton.getInstance().getParam("audio_stream1").p_value;
            mediaStream = null;
            mediaStream = new MediaPlayer();
            mediaStream.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaStream.setDataSource(audio_stream);
            mediaStream.setOnCompletionListener(completeListenerStream);
            mediaStream.setVolume(1.0f, 1.0f);
            mediaStream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            mediaStream.prepareAsync();

        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Plays the right or wrong sound chosen by status. Any other status leaves media null, so the
     * next call throws and the catch swallows it, and nothing plays. MediaPlayer.create returns a
     * player that is already prepared, which is why start() is called directly.
     */
    public void responseSound(String status) {

        try {

            media = null;

            if (status.equals("right")) {
                media = MediaPlayer.create(this, R.raw.right);
            }

            if (status.equals("wrong")) {
                media = MediaPlayer.create(this, R.raw.wrong);
            }

            media.setOnCompletionListener(completeListenerCD);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            media.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the countdown sound at 80% volume alongside each question's timer; completeListenerCD
     * releases the player when it finishes, and onPause stops it early.
     */
    public void playCountdown() {

        try {

            media = null;
            media = MediaPlayer.create(this, R.raw.ganalanacountdown);
            media.setOnCompletionListener(completeListenerCD);
            media.setVolume(0.8f, 0.8f);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            media.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plays the cheering clip at 70% volume. completeListener releases it on completion and starts
     * playLoop, so the cheering is followed by the looping track until something stops media.
     */
    public void playMusic() {

        try {
            media = null;
            media = MediaPlayer.create(this, R.raw.ganalanapplcheering);
            media.setOnCompletionListener(completeListener);
            media.setVolume(0.7f, 0.7f);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            media.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A looping player never reports completion, so this one has no completion listener; only
     * onPause or afterContest stops it.
     */
    public void playLoop() {


        try {
            media = null;
            media = MediaPlayer.create(this, R.raw.ganalanaloop);
            media.setLooping(true);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            media.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the question area between three named states; any other name changes nothing.
     * question resets all three answers to grey and clickable and hides the result marks.
     * calculating shows the calculating message and locks the answers. responseGiven reveals the
     * pass and fail marks, colours the answers by comparing rightResponse with tappedResponse,
     * then clears tappedResponse.
     */
    public void changeStatus(String status, int rightResponse) {
        Log.d(tag, "changeStatus");
        if (status.equals("question")) {
            explanationLayout.setVisibility(View.INVISIBLE);

            textQuestion.setVisibility(View.VISIBLE);
            textR1.setVisibility(View.VISIBLE);
            textR2.setVisibility(View.VISIBLE);
            textR3.setVisibility(View.VISIBLE);

            textR1Bgnd.setVisibility(View.VISIBLE);
            textR2Bgnd.setVisibility(View.VISIBLE);
            textR3Bgnd.setVisibility(View.VISIBLE);

            imagePassFail1.setVisibility(View.INVISIBLE);
            imagePassFail2.setVisibility(View.INVISIBLE);
            imagePassFail3.setVisibility(View.INVISIBLE);
            textMessage.setVisibility(View.INVISIBLE);
            textNumberResponses1.setVisibility(View.INVISIBLE);
            textNumberResponses2.setVisibility(View.INVISIBLE);
            textNumberResponses3.setVisibility(View.INVISIBLE);


            if(listChat.getVisibility()==View.INVISIBLE){
                imageMood.setVisibility(View.VISIBLE);
                imageMood.setImageResource(R.drawable.emoji_thinking);
            }



            textR1.setTextColor(Color.BLACK);
            textR2.setTextColor(Color.BLACK);
            textR3.setTextColor(Color.BLACK);

            textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
            textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
            textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);

            textR1.setClickable(true);
            textR1Bgnd.setClickable(true);
            textR2.setClickable(true);
            textR2Bgnd.setClickable(true);
            textR3.setClickable(true);
            textR3Bgnd.setClickable(true);

        }

        if (status.equals("calculating")) {
            textQuestion.setVisibility(View.VISIBLE);

            textR1.setVisibility(View.VISIBLE);
            textR2.setVisibility(View.VISIBLE);
            textR3.setVisibility(View.VISIBLE);

            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(getResources().getString(R.string.calculating));

            if(listChat.getVisibility()==View.INVISIBLE){
                imageMood.setVisibility(View.VISIBLE);
                imageMood.setImageResource(R.drawable.sand_clock);
            }

            textR1.setClickable(false);
            textR1Bgnd.setClickable(false);
            textR2.setClickable(false);
            textR2Bgnd.setClickable(false);
            textR3.setClickable(false);
            textR3Bgnd.setClickable(false);

        }


        if (status.equals("responseGiven")) {

            failedTreatmentInitial(rightResponse);

            Log.d("communicatorQ","Rightresponse:"+Integer.toString(rightResponse)+
                    "  Chosen:"+Integer.toString(tappedResponse)+"  Status:"+
                    User.getInstance().getStatus());

            // tappedResponse is 0 when no answer was tapped, so an unanswered question counts as
            // right only if rightResponse is also 0. A right answer while the status is playing
            // shows the smiling face; any other status shows the thinking face.
            if (rightResponse == tappedResponse) {

                if (User.getInstance().getStatus().equals("playing")) {

                    if(listChat.getVisibility()==View.INVISIBLE){
                        imageMood.setImageResource(R.drawable.emoji_smiling);
                    }




                }else {
                    if(listChat.getVisibility()==View.INVISIBLE){
                        imageMood.setImageResource(R.drawable.emoji_thinking);
                    }
                }

                colorRightResponses(rightResponse);
                // Playing is restored only after colouring, so colorRightResponses sees the status
                // as it was before this answer.
                User.getInstance().setStatus("playing");


            } else {

                failedTreatmentFinal(rightResponse);

            }

            // Cleared here and in backToInitialStatus only, so sendResponse4 and the
            // fetchNextQuestion that follows both send the tap of the question just closed.
            tappedResponse = 0;
        }
    }


    /**
     * Marks the right answer with the pass icon and the other two with the fail icon, greying the
     * wrong ones. For answer 1 the right button always turns green; for answers 2 and 3 it turns
     * green only while the user status is playing. A value outside 1 to 3 changes nothing.
     */
    public void colorRightResponses(int rightResponse) {

        Log.d(tag, "colorRightResponses");


        switch (rightResponse) {


            case 1:

                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
                textR1.setTextColor(Color.WHITE);
                textNumberResponses1.setTextColor(Color.WHITE);
                imagePassFail1.setImageResource(R.drawable.q_passg);

                imagePassFail2.setImageResource(R.drawable.q_fail);
                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);
                textNumberResponses2.setTextColor(Color.BLACK);

                imagePassFail3.setImageResource(R.drawable.q_fail);
                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                textNumberResponses3.setTextColor(Color.BLACK);


                break;

            case 2:

                imagePassFail1.setImageResource(R.drawable.q_fail);
                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);
                textNumberResponses1.setTextColor(Color.BLACK);


                imagePassFail2.setImageResource(R.drawable.q_passg);
                if (User.getInstance().getStatus().equals("playing")) {

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
                    textR2.setTextColor(Color.WHITE);
                    textNumberResponses2.setTextColor(Color.WHITE);

                }


                imagePassFail3.setImageResource(R.drawable.q_fail);
                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR3.setTextColor(Color.BLACK);
                textNumberResponses3.setTextColor(Color.BLACK);

                break;

            case 3:


                imagePassFail1.setImageResource(R.drawable.q_fail);
                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR1.setTextColor(Color.BLACK);
                textNumberResponses1.setTextColor(Color.BLACK);


                imagePassFail2.setImageResource(R.drawable.q_fail);
                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                textR2.setTextColor(Color.BLACK);
                textNumberResponses2.setTextColor(Color.BLACK);

                imagePassFail3.setImageResource(R.drawable.q_passg);
                if (User.getInstance().getStatus().equals("playing")) {

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
                    textR3.setTextColor(Color.WHITE);
                    textNumberResponses3.setTextColor(Color.WHITE);

                }

                break;


        }


    }

    /**
     * Hides the chat list, input and send icon without showing the mood image, unlike
     * hideChatClicked, and tints the chat toggle icon.
     */
    public void disableChat() {
        listChat.setVisibility(View.INVISIBLE);
        editJoin.setVisibility(View.INVISIBLE);
        imageDialog.setVisibility(View.INVISIBLE);
        imageHideChat.setColorFilter(4);

    }

    /**
     * Leaves the question, the counter, the three answers with their backgrounds, the marks, the
     * counts, the message and the mood image all hidden.
     */
    public void disableCore() {

        textR1.setVisibility(View.VISIBLE);
        textR2.setVisibility(View.VISIBLE);
        textR3.setVisibility(View.VISIBLE);

        imagePassFail1.setVisibility(View.INVISIBLE);
        imagePassFail2.setVisibility(View.INVISIBLE);
        imagePassFail3.setVisibility(View.INVISIBLE);
        textMessage.setVisibility(View.INVISIBLE);
        textNumberResponses1.setVisibility(View.INVISIBLE);
        textNumberResponses2.setVisibility(View.INVISIBLE);
        textNumberResponses3.setVisibility(View.INVISIBLE);
        imageMood.setVisibility(View.INVISIBLE);
        textR1.setVisibility(View.INVISIBLE);
        textR2.setVisibility(View.INVISIBLE);
        textR3.setVisibility(View.INVISIBLE);
        textR1Bgnd.setVisibility(View.INVISIBLE);
        textR2Bgnd.setVisibility(View.INVISIBLE);
        textR3Bgnd.setVisibility(View.INVISIBLE);
        textQuestion.setVisibility(View.INVISIBLE);
        textQuestionNr.setVisibility(View.INVISIBLE);

    }


    /**
     * Sets the user status to initial and saves it, resets the answer area to the question state,
     * and detaches both listener roles so no more socket messages reach this screen.
     */
    public void backToInitialStatus() {

        User.getInstance().setStatus("initial");
         User.getInstance().saveUser();
        changeStatus("question", 0);
        tappedResponse = 0;


        Singleton.comm.removeListener(this);
        Singleton.comm.removeListener_practice_chat(this);

    }

    /**
     * Waits 1 second, then calls tryReconnection. The tick period is whatever the shared interval
     * field holds at that moment, which has no effect because onTick is empty.
     */
    public void tryDelayedReconnection() {

        CountDownTimer ReconnectionTimer = new CountDownTimer(1000, interval) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                tryReconnection();

            }
        };
        ReconnectionTimer.start();

    }

    /**
     * Counts failures in the static Singleton.reconnectionAttempts. While the count is 0 to 4, it
     * opens the connection-failed screen, increments the count and retries after 1 second, so from
     * a count of 0 five failures each get a retry. The sixth failure resets the count to 0, shows
     * a toast and closes the task, or only this activity below Lollipop.
     */
    public void openCommFailed() {


        if (Singleton.reconnectionAttempts <= 4) {

            Intent intent1 = new Intent(this,
                    CommFailedActivity.class);
            startActivity(intent1);

            (Singleton.reconnectionAttempts)++;
            tryDelayedReconnection();


        } else {

            runOnUiThread(new Runnable() {
                public void run() {
                    Singleton.reconnectionAttempts = 0;
                    Toast toast2 = Toast.makeText(getApplicationContext(), getResources().getString(R.string.rebooting), Toast.LENGTH_SHORT);
                    toast2.show();

                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }

        }

    }

    /**
     * Reads questionDataPrev, the question just answered, which the reply handlers saved before
     * replacing questionData. Nothing is shown when that question has no explanation or an empty
     * one. Otherwise the text is set and any picture is loaded, circular first and plain if
     * building that request throws. The overlay is then shown for 7 seconds.
     */
    public void treatExplanation(JSONObject explanationTree) {

        try {
            JSONObject jsonTree = new JSONObject(questionDataPrev);

            if (jsonTree.has("explanation") && !jsonTree.getString("explanation").equals("")) {
                textExplanation.setText(jsonTree.getString("explanation"));

                if (jsonTree.has("explanation_pic") && !jsonTree.getString("explanation_pic").equals("")) {

                    boolean pictureLoadedOK = false;
                    try {
                        Picasso.with(getApplicationContext()).load(jsonTree.getString("explanation_pic")).transform(new CircleTransform()).into(imageExplanation);
                        pictureLoadedOK = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!pictureLoadedOK) {
                        Picasso.with(getApplicationContext()).load(jsonTree.getString("explanation_pic")).into(imageExplanation);
                    }
                }
                startExplanationCountdown();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Works on the UI thread. It creates and attaches a ChatArrayAdapter over listOfChatMessages
     * when there is none or the list view's adapter is empty, then redraws the list and notifies
     * the adapter.
     */
    public void updateChatList() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    if (chatAdapter == null || listChat.getAdapter().getCount() == 0) {
                        chatAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.cell_chat, listOfChatMessages);
                        listChat.setAdapter(chatAdapter);
                    }
                    listChat.invalidate();
                    chatAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Shows the calculating-results text in the message line.
     */
    public void enableWaitingMessage() {
        textMessage.setText(getResources().getString(R.string.calculatingResults));
        textMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the downloading-questions text before hiding the line, so that text is what appears if
     * the line is later made visible without new text.
     */
    public void disableWaitingMessage() {
        textMessage.setText(getResources().getString(R.string.downloadingQuestions));
        textMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * True only when q_order equals numberOfQuestions exactly; with the default of 6, q_order 6
     * gives true and 7 gives false.
     */
    public boolean isLastQuestion(int q_order) {
        if (numberOfQuestions == q_order) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts only the plain space character, not tabs or other whitespace; for example, "a b  c"
     * gives 3.
     */
    public int countBlanks(String inputText) {
        int blanks = 0;
        for (int i = 0; i < inputText.length(); i++) {
            if (inputText.charAt(i) == ' ') {
                blanks++;
            }

        }
        return blanks;
    }

    /**
     * Fills the question text, the three answer texts and the counter from a question object. The
     * counter shows q_order_local, the local count. q_index keeps the server's q_order for the
     * token and the answer post, and q_id and show_id are kept for sendResponse4. A missing key
     * stops at that point: earlier fields are already set, and later ones keep their old values.
     */
    public void populateQuestion(JSONObject question) {

        Log.d("communicatorQ", "populateQuestion. JSON:" + question.toString());

        try {


            Log.d("communicatorQ", "populateQuestion1. JSON:" + question.toString());

            textQuestion.setText(question.getString("q_text"));
            adjustQuestionText(question.getString("q_text"));

            Log.d("communicatorQ", "populateQuestion2. JSON:" + question.toString());

            textR1.setText(question.getString("response1"));
            Log.d("communicatorQ", "populateQuestion3. JSON:" + question.toString());
            textR2.setText(question.getString("response2"));
            textR3.setText(question.getString("response3"));

            Log.d("communicatorQ", "populateQuestion4. JSON:" + question.toString());

            // With q_order_local 2 and numberOfQuestions 6, the counter reads 2/6.
            textQuestionNr.setText(Integer.toString(q_order_local) + "/" + Integer.toString(numberOfQuestions));

            q_index = question.getInt("q_order");
            q_id = question.getInt("id");
            show_id = question.getInt("show_id");


        } catch (Exception e) {
            e.printStackTrace();
            Log.d("communicatorQ", "populateException" + e.toString());
        }


    }

    /**
     * Shrinks the question font by length in characters: 51–64 gives 21 sp, 65–74 gives 18, 75–89
     * gives 16, 90–109 gives 15, and 110 or more gives 14. For example, a 70-character question
     * gets 18 sp. A question of 50 characters or fewer sets nothing, so it keeps the size that the
     * previous question or the layout left.
     */
    public void adjustQuestionText(String newQuestion) {

        int length = newQuestion.length();

        if (length > 50 && length < 65) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }

        if (length > 64 && length < 75) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        if (length > 74 && length < 90) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        if (length > 89 && length < 110) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        if (length > 109) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

    }


    /**
     * Runs the per-question timer for Singleton.PARAM_QUESTION_TIME milliseconds with one-second
     * ticks and starts the countdown sound alongside it. interval is shared with other timers, so
     * it is reset to 1000 here before this timer is built.
     */
    public void startCountdown() {
        Log.d("communicator", "starting countdown");

        int start_countdown_in = 1;

            try {
            // The 30000 ms fallback applies only if reading the parameter throws.
            start_countdown_in=Singleton.PARAM_QUESTION_TIME;
        } catch (Exception e) {
            e.printStackTrace();
            start_countdown_in = 30000;
        }

        interval = 1000;



        CountDownTimer startCDT = new CountDownTimer(start_countdown_in, interval) {

            public void onTick(long millisUntilFinished) {

                // The cast applies before the division, so milliseconds are truncated to whole
                // seconds; a tick at 29 999 ms shows 29. The number is shown only when it is not
                // above the configured question time in seconds.
                if ((int) millisUntilFinished / 1000 <= singleton.PARAM_QUESTION_TIME / 1000) {
                    textCountDown.setText(Integer.toString((int) millisUntilFinished / 1000));
                }


                // Vibrates on every tick whose truncated seconds are 3 or fewer.
                if ((int) millisUntilFinished / 1000 <= 3) {
                    vibrate();
                }

                // sendPing runs on the tick whose truncated seconds value is 9.
                if ((int) millisUntilFinished / 1000 == 9) {

                    sendPing();
                }


                try {
                    // Hides the explanation overlay on each tick whose seconds are a multiple of
                    // 3, so an explanation still open from the previous question closes within
                    // about 3 seconds of the new countdown.
                    if ((int) millisUntilFinished / 1000 % 3 == 0) {
                        explanationLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Shows 0 and locks the answers behind the calculating message. The answer is posted
            // only while the activity is in the foreground; a screen paused at this moment shows
            // the lock but sends nothing.
            public void onFinish() {

                textCountDown.setText(Integer.toString(0));
                changeStatus("calculating", 0);


                if (activityIsForeground) {

                    sendResponse4();



                }

            }
        };
        startCDT.start();
        playCountdown();



    }

    /**
     * Posts the answer for the current question as a JSON body to duel_treat_response. chosen is
     * tappedResponse, which is 0 when nothing was tapped, and q_order is the server's q_index, not
     * the local count. The id is recorded in listOfSentResponses before the request is queued, so
     * it counts as sent even if the request then fails.
     */
    public void sendResponse4() {

        Map<String, String> paramResponse = new HashMap<String, String>();

        try {

            paramResponse.put("token", Singleton.getInstance().generateToken());
            paramResponse.put("unencoded", Singleton.getInstance().generateTokenForQuestionRaw(q_index));
            paramResponse.put("chosen", Integer.toString(tappedResponse));
            paramResponse.put("username", user.username);
            paramResponse.put("show_id", Integer.toString(show_id));
            paramResponse.put("q_order", Integer.toString(q_index));
            paramResponse.put("type", "resp");
            paramResponse.put("version", "3");
            paramResponse.put("duel_id", duel_id);


        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = Constants.BASE_URL + "data_models/duel_treat_response";
        JsonObjectRequest responseRequest = new JsonObjectRequest(url, new JSONObject(paramResponse), sendResponseSuccess(), globalFailure());

        // Volley's DefaultRetryPolicy starts at 3000 ms and grows each timeout by 1.5 times itself
        // over 3 retries: 3000, 7500, 18 750 and 46 875 ms. globalFailure fires once these
        // attempts are used up, or on an error that Volley does not retry.
        responseRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                3,
                1.5f));

        oneQuestion question = new oneQuestion(q_id);
        listOfSentResponses.add(question);

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(responseRequest);
    }

    /**
     * On an OK reply, resets the not-ready retry count and asks for the next question: at once
     * when IamPlayer is "1", after a 3-second timer otherwise. Any other response value shows a
     * toast. A reply without a response key throws and is only logged.
     */
    private Response.Listener<JSONObject> sendResponseSuccess() {

        return new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                try {

                    if (response.get("response").equals("OK")) {

                        attemptsForCurrentQuestion=0;

                        if(IamPlayer.equals("1")){
                            fetchNextQuestion();

                        }else{
                            // This local WDTimer hides the field of the same name, so onPause does
                            // not cancel it; fetchNextQuestion runs 3 seconds later even if the
                            // screen has been paused.
                            CountDownTimer WDTimer = new CountDownTimer(3000, 1000) {
                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    fetchNextQuestion();
                                }
                            };
                            WDTimer.start();

                        }




                    } else {
                        Toast.makeText(getApplicationContext(), "Something failed sending", Toast.LENGTH_SHORT).show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Asks duel_form_next_question for question q_order_local + 1 and repeats the chosen answer;
     * with q_order_local 1 it requests order 2. The id of the question being left is added to
     * listOfTreatedQuestions before the request is queued. The reply goes to
     * fetchNextQuestionSuccess, which shows the next question, ends the duel or starts polling
     * getAwaitedQuestion.
     */
    public void fetchNextQuestion() {
         Map<String, String> paramQuestion = new HashMap<String, String>();

        try {

            paramQuestion.put("token", Singleton.getInstance().generateToken());
            paramQuestion.put("unencoded", Singleton.getInstance().generateTokenForQuestionRaw(q_index));
            paramQuestion.put("chosen", Integer.toString(tappedResponse));
            paramQuestion.put("username", user.username);
            paramQuestion.put("show_id", Integer.toString(show_id));
            paramQuestion.put("q_order", Integer.toString(q_order_local + 1));
            paramQuestion.put("type", "resp");
            paramQuestion.put("version", "3");
            paramQuestion.put("duel_id", duel_id);

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = Constants.BASE_URL + "data_models/duel_form_next_question";
        JsonObjectRequest responseRequest = new JsonObjectRequest(url, new JSONObject(paramQuestion), fetchNextQuestionSuccess(), globalFailure());

        responseRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                3,
                1.5f));

        oneQuestion question = new oneQuestion(q_id);
        listOfTreatedQuestions.add(question);

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(responseRequest);

    }

    /**
     * Decides what a next-question reply leads to. A response value other than OK shows a toast,
     * and a missing response or subtype key throws and is only logged. The ready branch first
     * resets ignoreResponse to false; the block that follows may set it to true and so keep the
     * reply off the next-question path.
     */
    private Response.Listener<JSONObject> fetchNextQuestionSuccess() {

        return new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                try {

                    if (response.get("response").equals("OK")) {

                        if(response.getString("subtype").equals("ready")){
                            ignoreResponse=false;

                            if(response.has("duel_id")){
                                // A reply for a different duel sets ignoreResponse, so nothing
                                // more is done with it.
                                if(!duel_id.equals(response.getString("duel_id"))){
                                    ignoreResponse=true;
                                }else{
                                        // The question just played moves to questionDataPrev so
                                        // treatExplanation can show its explanation, and the reply
                                        // becomes the next questionData. A reply without an
                                        // integer id keeps the old q_id.
                                        questionDataPrev=questionData;
                                        questionData = response.toString();
                                        try{
                                            q_id = response.getInt("id");
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }


                                    // correct_for_pre is the right answer of the question just
                                    // closed; it is kept in rightResponseGlobal for the result
                                    // display. Score marks are set only when both players' answers
                                    // are present and non-empty, and before q_order_local moves
                                    // on, so they land on the slot of the question just answered.
                                    if(response.has("correct_for_pre")){
                                        rightResponseGlobal=response.getInt("correct_for_pre");

                                        if(response.has("responsep1") &&
                                                response.has("responsep2") &&
                                                !response.getString("responsep1").equals("") &&
                                                !response.getString("responsep2").equals("")){
                                            treatInjuryBar(response.getInt("correct_for_pre"),
                                                    response.getString("responsep1"),
                                                    response.getString("responsep2"));

                                        }

                                    }

                                    if (response.has("type")){

                                        // An end reply always blocks the next-question path. It is
                                        // shown only if its id is not among the ids
                                        // fetchNextQuestion has moved past; then the count goes up
                                        // and the last result is shown before the winners screen.
                                        if(response.getString("type").equals("end")) {

                                            oneQuestion question = new oneQuestion(q_id);

                                            ignoreResponse = true;

                                            if (!questionTreated(question)) {
                                                q_order_local++;

                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        processResponseAndEnd(rightResponseGlobal, response);
                                                    }
                                                });

                                            }
                                        }
                                    }



                                }
                            }

                            // Reached for a matching reply that is not an end. It is also reached
                            // for a ready reply with no duel_id, which skips the block above and
                            // so reuses the previous rightResponseGlobal and questionData.
                            if(!ignoreResponse){

                                    q_order_local++;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            processResponseAndNextQ(rightResponseGlobal, response);
                                        }
                                    });

                            }

                        }else{

                            // Not ready: the reply's duel id is adopted and getAwaitedQuestion is
                            // retried after 2 seconds. The count is incremented before the check,
                            // so with MAX_ATTEMPTS 7 there are 7 retries, and the 8th not-ready
                            // reply in a row calls opponentQuit. Only an OK answer post resets the
                            // count.
                            if(response.has("duel_id")){
                                duel_id=response.getString("duel_id");
                            }

                            //Not ready -> wait and retry

                            attemptsForCurrentQuestion++;



                            if(attemptsForCurrentQuestion<=MAX_ATTEMPTS ){

                                new CountDownTimer(2000, 1000) {
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        getAwaitedQuestion();
                                    }
                                }.start();

                            }else{
                                opponentQuit();
                            }


                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "FALLO", Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Polls duel_awaited_question for question q_order_local + 1, sending only the token, user,
     * order, version and duel id. Unlike fetchNextQuestion, it sends no answer and records nothing
     * in listOfTreatedQuestions. Each not-ready reply schedules another call from its handler.
     */
    public void getAwaitedQuestion() {
        Map<String, String> paramQuestion = new HashMap<String, String>();

        try {

            paramQuestion.put("token", Singleton.getInstance().generateToken());
            paramQuestion.put("unencoded", Singleton.getInstance().generateTokenForQuestionRaw(q_index));
            paramQuestion.put("username", user.username);

            paramQuestion.put("q_order", Integer.toString(q_order_local + 1));
            paramQuestion.put("version", "3");
            paramQuestion.put("duel_id", duel_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/duel_awaited_question";
        JsonObjectRequest responseRequest = new JsonObjectRequest(url, new JSONObject(paramQuestion), awaitedQuestionSuccess(), globalFailure());

        responseRequest.setRetryPolicy(new DefaultRetryPolicy(3000,
                3,
                1.5f));


        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(responseRequest);

    }

    /**
     * Handles a polled reply like fetchNextQuestionSuccess, with two differences: the end check
     * tests for type being present and equal to end in one condition, and the next-question path
     * also adopts the reply's duel_id. An end reply here is skipped only when fetchNextQuestion
     * already moved past that id, since this path adds no ids.
     */
    private Response.Listener<JSONObject> awaitedQuestionSuccess() {

        return new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                try {

                    if (response.get("response").equals("OK")) {

                        if(response.getString("subtype").equals("ready")){
                            ignoreResponse=false;

                            if(response.has("duel_id")){
                                if(!duel_id.equals(response.getString("duel_id"))){
                                    ignoreResponse=true;
                                }else{

                                    questionDataPrev=questionData;
                                    questionData = response.toString();
                                    try{
                                        q_id = response.getInt("id");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    if(response.has("correct_for_pre")){
                                        rightResponseGlobal=response.getInt("correct_for_pre");

                                        if(response.has("responsep1") &&
                                                response.has("responsep2") &&
                                                !response.getString("responsep1").equals("") &&
                                                !response.getString("responsep2").equals("")){
                                            treatInjuryBar(response.getInt("correct_for_pre"),
                                                    response.getString("responsep1"),
                                                    response.getString("responsep2"));

                                        }

                                    }


                                    if(response.has("type") && response.getString("type").equals("end")){

                                        oneQuestion question=new oneQuestion(q_id);

                                        ignoreResponse=true;

                                        if(!questionTreated(question)){
                                            q_order_local++;

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    processResponseAndEnd(rightResponseGlobal,response);
                                                }
                                            });

                                        }
                                    }



                                }
                            }

                            if(!ignoreResponse){

                                //Start new question
                                if(response.has("duel_id")){
                                    duel_id=response.getString("duel_id");
                                }

                                    q_order_local++;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            processResponseAndNextQ(rightResponseGlobal,response);
                                        }
                                    });

                            }


                        }else{

                            //Not ready -> wait and retry
                            if(response.has("duel_id")){
                                duel_id=response.getString("duel_id");
                            }

                            // Shares attemptsForCurrentQuestion with fetchNextQuestionSuccess, so
                            // not-ready replies from both handlers count toward the same 7-retry
                            // limit.
                            attemptsForCurrentQuestion++;


                            if(attemptsForCurrentQuestion<=MAX_ATTEMPTS){

                                new CountDownTimer(2000, 1000) {
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        getAwaitedQuestion();
                                    }
                                }.start();

                            }else{
                                opponentQuit();
                            }


                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Builds an end-of-duel result locally, without asking the server, and opens the winners
     * screen with it. The user is named winner, the loser fields are empty and correct_for_pre is
     * 1. When q_order_local is 1 or 2, forfeit becomes forfeitBefore1 and winner_username becomes
     * itisatie; from 3 on, forfeit stays forfeit. q_id is sent as a string.
     */
    public void opponentQuit(){

        try{

            JSONObject jsonResponse=new JSONObject();
            jsonResponse.put("loser_name", "");
            jsonResponse.put("loser_username", "");
            jsonResponse.put("correct_for_pre", 1);
            jsonResponse.put("winner_username", User.getInstance().username);
            jsonResponse.put("winner_name", User.getInstance().name);
            jsonResponse.put("typeOfGame", typeOfGame);
            jsonResponse.put("type", "end");
            jsonResponse.put("response", "OK");
            jsonResponse.put("duel_id", duel_id);
            jsonResponse.put("q_id", Integer.toString(q_id));
            jsonResponse.put("forfeit", "forfeit");

            if(q_order_local>2){
                jsonResponse.put("forfeit", "forfeit");
            }else{
                jsonResponse.put("forfeit", "forfeitBefore1");
                jsonResponse.put("winner_username","itisatie");
            }

            openWinner(jsonResponse);


        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the pair of marks for the question numbered q_order_local: a circle for each player
     * whose answer equals the right one, a cross otherwise. Only positions 1 to 5 have marks, so a
     * sixth question shows none. Non-integer answers raise a caught NumberFormatException, and
     * nothing is marked. Example: right answer 2, player one 2, player two 3, at q_order_local 1,
     * gives a circle on imageP1Q1 and a cross on imageP2Q1.
     */
    public void treatInjuryBar(int currentRightResponse, String responseP1, String responseP2){

        try{

            int rP1=Integer.parseInt(responseP1);
            int rP2=Integer.parseInt(responseP2);

            if(q_order_local==1){

                imageP1Q1.setVisibility(View.VISIBLE);
                imageP2Q1.setVisibility(View.VISIBLE);

                if(currentRightResponse==rP1){
                    imageP1Q1.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP1Q1.setImageResource(R.drawable.duel_cross);
                }

                if(currentRightResponse==rP2){
                    imageP2Q1.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP2Q1.setImageResource(R.drawable.duel_cross);
                }

            }

            if(q_order_local==2){

                imageP1Q2.setVisibility(View.VISIBLE);
                imageP2Q2.setVisibility(View.VISIBLE);

                if(currentRightResponse==rP1){
                    imageP1Q2.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP1Q2.setImageResource(R.drawable.duel_cross);
                }

                if(currentRightResponse==rP2){
                    imageP2Q2.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP2Q2.setImageResource(R.drawable.duel_cross);
                }

            }

            if(q_order_local==3){

                imageP1Q3.setVisibility(View.VISIBLE);
                imageP2Q3.setVisibility(View.VISIBLE);

                if(currentRightResponse==rP1){
                    imageP1Q3.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP1Q3.setImageResource(R.drawable.duel_cross);
                }

                if(currentRightResponse==rP2){
                    imageP2Q3.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP2Q3.setImageResource(R.drawable.duel_cross);
                }

            }

            if(q_order_local==4){

                imageP1Q4.setVisibility(View.VISIBLE);
                imageP2Q4.setVisibility(View.VISIBLE);

                if(currentRightResponse==rP1){
                    imageP1Q4.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP1Q4.setImageResource(R.drawable.duel_cross);
                }

                if(currentRightResponse==rP2){
                    imageP2Q4.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP2Q4.setImageResource(R.drawable.duel_cross);
                }

            }

            if(q_order_local==5){

                imageP1Q5.setVisibility(View.VISIBLE);
                imageP2Q5.setVisibility(View.VISIBLE);

                if(currentRightResponse==rP1){
                    imageP1Q5.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP1Q5.setImageResource(R.drawable.duel_cross);
                }

                if(currentRightResponse==rP2){
                    imageP2Q5.setImageResource(R.drawable.duel_circle);
                }else{
                    imageP2Q5.setImageResource(R.drawable.duel_cross);
                }

            }



        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Shared error listener for the three server requests; it shows a toast with the text
     * globalFailure appended and does nothing else.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
            }
        };
    }



     /**
      * Called from the question timer when 9 seconds are left; assembles a ping object holding the
      * username, the type ping and the duel id.
      */
     public void sendPing(){

         JSONObject jsonToSend = new JSONObject();

         try {

             jsonToSend.put("username", user.username);
             jsonToSend.put("type", "ping");
             jsonToSend.put("duel_id", duel_id);

         } catch (Exception e) {
             e.printStackTrace();
         }

     }






    /**
     * Shows the explanation overlay and hides it after 7 seconds. It sets the shared interval to
     * 3000, which stays in force until the next timer method resets it. startCountdown's hiding on
     * multiples of 3 seconds can close the overlay sooner.
     */
    public void startExplanationCountdown(){

        interval = 3000;
        explanationLayout.setVisibility(View.VISIBLE);
        CountDownTimer explanationCDT = new CountDownTimer(7000, interval) {

            public void onTick(long millisUntilFinished) {


            }

            public void onFinish() {
                explanationLayout.setVisibility(View.INVISIBLE);
            }
        };
        explanationCDT.start();
    }



    /**
     * Checks every 5 seconds for 20 minutes, up to 240 ticks, whether the chat socket must be
     * reopened. The timer is kept in WDTimer so onPause can cancel it, and onResume starts a new
     * one.
     */
    public void launchWatchDog() {


        WDTimer = new CountDownTimer(1200000, 5000) {

            public void onTick(long millisUntilFinished) {
                checkConnectivity();
            }

            public void onFinish() {


            }
        };
        WDTimer.start();

    }


    /**
     * Reopens the practice chat socket only when the shared Singleton flag asks for it.
     */
    public void checkConnectivity() {

        if (Singleton.mustReconnectWSPracticeChat) {
            Singleton.comm.reEstablishPracticeChatWSIfNeeded();
        }


    }


    /**
     * One 500 ms pulse; Android O and later take a VibrationEffect, and older versions take the
     * plain millisecond call.
     */
    public void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);

        }
    }

    /**
     * Plays the cheering-then-loop music and, after millisProvided ms, calls afterContest. The
     * user is saved once, on the tick where elapsed whole seconds reach 5; with 20000 ms, the tick
     * at 15 999 ms gives 20 − 15 = 5.
     */
    public void endCountdown(int millisProvided) {
        Log.d("communicator", "starting generic countdown");

        interval = 1000;


        playMusic();


        CountDownTimer startCDT = new CountDownTimer(millisProvided, interval) {

            public void onTick(long millisUntilFinished) {

                miliSeconsToEnd = millisUntilFinished;
                if ((millisProvided / 1000) - ((int) millisUntilFinished / 1000) == 5) {

                    User.getInstance().saveUser();
                }

            }

            public void onFinish() {
                afterContest();


            }
        };

        startCDT.start();

    }

    /**
     * Returns to the main screen. It resets status and UI, detaches both listener roles, closes
     * the chat socket, opens MainActivity, stops the music, and finishes every activity in the
     * affinity, or only this one if that call throws.
     */
    public void afterContest() {

        backToInitialStatus();
        Intent intent = new Intent(this, MainActivity.class);
        Singleton.comm.removeListener(this);
        Singleton.comm.removeListener_practice_chat(this);
        Singleton.comm.cancelPracticeWS_chat();


        startActivity(intent);
        try {
            media.stop();
            media.release();
            media = null;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finishAffinity();
        } catch (Exception e) {
            finish();
        }

    }

    /**
     * Reopens the chat socket, clears all listeners and registers this activity in both roles;
     * unlike connectStuff, it also sets the general listener that communicatorStatusChanged
     * depends on.
     */
    public void tryReconnection() {

        Singleton.comm.establishPracticeChatWS();
        Singleton.comm.removeAllListeners();
        Singleton.comm.setListener(this);
        Singleton.comm.setListener_practice_chat(this);

    }

    /**
     * First step of responseGiven in every case. It replaces that one placeholder question text
     * with another, shows the question, hides the calculating message, shows the mood image if
     * chat is hidden, and makes all three pass or fail icons visible so the colouring that follows
     * can be seen.
     */
    public void failedTreatmentInitial(int rightResponse) {

        if (textQuestion.getText().toString().equals("Pregunta en camino...")) {
            textQuestion.setText("Respuestas...");

        }

        textQuestion.setVisibility(View.VISIBLE);
        textMessage.setVisibility(View.INVISIBLE);
        if(listChat.getVisibility()==View.INVISIBLE){
            imageMood.setVisibility(View.VISIBLE);
        }

        imagePassFail1.setVisibility(View.VISIBLE);
        imagePassFail2.setVisibility(View.VISIBLE);
        imagePassFail3.setVisibility(View.VISIBLE);

    }

    /**
     * Handles a wrong or missing answer. It sets the tired face while chat is hidden and the
     * thinking face otherwise. All three answers are first reset to grey with the fail icon; then
     * the right one gets the pass icon and the tapped one turns maroon. The reset must come first,
     * or it would wipe both. Example: right answer 1, tap 3 gives pass on grey for answer 1 and
     * fail on maroon for answer 3; with no tap, nothing is maroon.
     */
    public void failedTreatmentFinal(int rightResponse) {

        if(listChat.getVisibility()==View.INVISIBLE){
            imageMood.setImageResource(R.drawable.emoji_tired);
        }else{
            imageMood.setImageResource(R.drawable.emoji_thinking);
        }


        imagePassFail1.setImageResource(R.drawable.q_fail);
        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textNumberResponses1.setTextColor(Color.BLACK);

        imagePassFail2.setImageResource(R.drawable.q_fail);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textNumberResponses2.setTextColor(Color.BLACK);

        imagePassFail3.setImageResource(R.drawable.q_fail);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textNumberResponses3.setTextColor(Color.BLACK);

        switch (rightResponse) {

            case 1:
                imagePassFail1.setImageResource(R.drawable.q_passg);
                break;
            case 2:
                imagePassFail2.setImageResource(R.drawable.q_passg);
                break;
            case 3:
                imagePassFail3.setImageResource(R.drawable.q_passg);
                break;
        }

        switch (tappedResponse) {

            case 1:
                textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR1.setTextColor(Color.WHITE);
                textNumberResponses1.setTextColor(Color.WHITE);
                break;
            case 2:
                textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR2.setTextColor(Color.WHITE);
                textNumberResponses2.setTextColor(Color.WHITE);
                break;
            case 3:
                textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR3.setTextColor(Color.WHITE);
                textNumberResponses3.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Clears all communicator listeners and closes the chat socket; a failure is logged so that
     * onStop still finishes.
     */
    public void disconnectStuff(){
        try{
            Singleton.comm.removeAllListeners();

            Singleton.comm.cancelPracticeWS_chat();
        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Called by the communicator on status changes; only the listened status, which carries a
     * message, is handled. The message must be JSON with a type field. chat and commFailed are
     * acted on, other types are ignored, and parse failures are logged.
     */
    @Override
    public void communicatorStatusChanged() {


        if (Singleton.comm.getStatus().equals("listened")) {

            try {

                Log.d("communicatorQ", "communicatorStatusChanged: " + Singleton.comm.getMessage());

                final String message = Singleton.comm.getMessage();
                final JSONObject jsonMessage = new JSONObject(message);

                String type = jsonMessage.getString("type");

                if (type.equals("chat")) {

                    // List and adapter changes happen on the UI thread. A chat cell is dropped if
                    // Singleton already holds it or its comment is empty. Otherwise it is also
                    // stored in Singleton, and the local list keeps only the last 10, so the 11th
                    // message removes the oldest.
                    runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                ChatCell aCell = new ChatCell(jsonMessage);
                                if (!Singleton.getInstance().isRepeated(aCell)) {


                                    if (!aCell.comment.equals("")) {
                                        Singleton.getInstance().addMessage(aCell);
                                        listOfChatMessages.add(aCell);

                                        if (listOfChatMessages.size() > 10) {
                                            listOfChatMessages.remove(0);
                                        }


                                        if (chatAdapter == null || listChat.getAdapter().getCount() == 0) {
                                            chatAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.cell_chat, listOfChatMessages);
                                            listChat.setAdapter(chatAdapter);
                                        }
                                        listChat.invalidate();
                                        chatAdapter.notifyDataSetChanged();
                                    }


                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    });
                }

                if (type.equals("commFailed")) {
                    // Only a foreground screen opens the failure screen and counts the attempt.
                    if (activityIsForeground) {
                        openCommFailed();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Shows the result of the last question, then opens the winners screen with the server's end
     * reply after 4 seconds.
     */
    public void processResponseAndEnd(int rightResponse, JSONObject jsonTree) {

        final JSONObject json = jsonTree;
        changeStatus("responseGiven", rightResponse);
        interval = 1000;
        CountDownTimer explanationCDT = new CountDownTimer(4000, interval) {

            public void onTick(long millisUntilFinished) {
                miliSeconsToEnd = millisUntilFinished;


            }

            public void onFinish() {



                openWinner(json);

            }
        };
        explanationCDT.start();

    }

    /**
     * Shows the result of the question just closed for 6 seconds and brings up that question's
     * explanation on the tick showing 3 seconds left. It then resets to the question state, fills
     * in the new question from the same reply and starts its countdown.
     */
    public void processResponseAndNextQ(int rightResponse, JSONObject jsonTree) {

        final JSONObject json = jsonTree;
        changeStatus("responseGiven", rightResponse);
        interval = 1000;
        CountDownTimer explanationCDT = new CountDownTimer(6000, interval) {

            public void onTick(long millisUntilFinished) {
                miliSeconsToEnd = millisUntilFinished;
                if (((int) millisUntilFinished / 1000) == 3) {

                    treatExplanation(json);
                }


            }

            public void onFinish() {

                changeStatus("question", 0);

                populateQuestion(json);
                startCountdown();

            }
        };
        explanationCDT.start();


    }

    /**
     * Passes the result object, as its string form under inputData, to the winners screen and
     * finishes this screen, so back does not return to the duel.
     */
    public void openWinner(JSONObject json){

        Intent intent = new Intent(this, DuelWinnersActivity.class);
        intent.putExtra("inputData", json.toString());
        startActivity(intent);

        finish();

    }


    /**
     * global variables
     */
    AdRequest adRequest;
    User user;
    ArrayList<ChatCell> listOfChatMessages;
    ListView listChat;
    /**
     * Static, so it is shared by every instance of this activity. Each play method overwrites it,
     * and the completion listeners, onPause and afterContest stop whatever it holds at that
     * moment.
     */
    static MediaPlayer media;
    int correctResponses;
    private FirebaseAnalytics mFirebaseAnalytics;
    Typeface robotoCondensed;
    Typeface robotoCondensedBold;
    /**
     * Static. It is true from onCreate or onResume until onPause, and it gates the answer post at
     * the end of each countdown and the opening of the failure screen.
     */
    static boolean activityIsForeground;
    Typeface roboto;
    Typeface robotoBold;
    Typeface CFOneTwoTrees;
    RelativeLayout layoutQuiz;
    TextView textHeader;
    TextView textQuestionNr;
    TextView textQuestion;
    TextView textR1;
    TextView textR2;
    TextView textR3;
    TextView textNumberResponses1;
    TextView textNumberResponses2;
    TextView textNumberResponses3;
    ImageView imagePassFail1;
    ImageView imagePassFail2;
    ImageView imagePassFail3;
    TextView textR1Bgnd;
    TextView textR2Bgnd;
    TextView textR3Bgnd;
    TextView textMessage;
    ImageView imageMood;
    TextView textCountDown;
    long miliSeconsToEnd;
    ImageView imageWhiteSquare;
    RelativeLayout layoutDialogWhite;
    RelativeLayout layoutDialogTransparent;

    TextView textMain;
    TextView textYes;
    TextView textNo;
    CountDownTimer cdtPopup;
    ImageView imageHideChat;
    ImageView imageDialog;
    EditText editJoin;
    /**
     * 0 for no choice, 1 to 3 for the highlighted answer.
     */
    int tappedResponse;
    /**
     * Send times of the last two accepted chat messages, newest in msg_1ago; tooFastChatter reads
     * and shifts them.
     */
    Calendar msg_1ago;
    Calendar msg_2ago;
    ChatArrayAdapter chatAdapter;
    AdView adViewDuel;
    String share;
    RelativeLayout explanationLayout;
    TextView textExplanation;
    ImageView imageExplanation;
    int last_question;
    ImageView imageP1Q1;
    ImageView imageP1Q2;
    ImageView imageP1Q3;
    ImageView imageP1Q4;
    ImageView imageP1Q5;
    ImageView imageP2Q1;
    ImageView imageP2Q2;
    ImageView imageP2Q3;
    ImageView imageP2Q4;
    ImageView imageP2Q5;
    ImageView imagePlayer1;
    ImageView imagePlayer2;

    /**
     * Right answer of the question just closed, taken from correct_for_pre; it lives in a field
     * because the reply handlers pass it on through runnables.
     */
    int rightResponseGlobal;
    /**
     * Consecutive not-ready replies for the awaited question; compared against MAX_ATTEMPTS.
     */
    int attemptsForCurrentQuestion;
    Animation blinker;
    int choice1;
    int choice2;
    int choice3;
    int difference;
    JSONObject inputParam;



    boolean doubleBackToExitPressedOnce = false;
    boolean userInListOfWinners;
    int currentRuleState;
    Singleton singleton;
    /**
     * JSON text of the question on screen; questionDataPrev holds the one before it, for its
     * explanation.
     */
    String questionData;
    String questionDataPrev;
    String opponentUsername;
    String opponentName;


    /**
     * Static stream player; completeListenerStream and onStop release it and set it to null.
     */
    static MediaPlayer mediaStream;

    /**
     * Tick period shared by several timers. Each timer reads it when built, so whichever method
     * set it last decides the period of the next timer built without resetting it.
     */
    int interval;
    /**
     * Reset to false for every ready reply; true keeps that reply off the next-question path.
     */
    boolean ignoreResponse=false;
    int MAX_WINNERS_SURVIVAL_MODE = 0;
    int SUDDEN_DEATH_SURVIVAL_MODE = 0;
    /**
     * Number of 2-second retries allowed before opponentQuit.
     */
    final int MAX_ATTEMPTS=7;
    String duel_id;
    /**
     * "1" for the first player; it picks the avatar slots and the immediate rather than delayed
     * next-question fetch.
     */
    String IamPlayer;
    String typeOfGame;
    String amount_won;


    //Rewarded videos
    private RewardedVideoAd mRewardedVideoAd;
    boolean effectPending;


    //Media section
    MediaPlayer.OnCompletionListener completeListenerCD = new MediaPlayer.OnCompletionListener() {

        // Releases whatever media holds, which after playCountdown or responseSound is the player
        // that just finished.
        @Override
        public void onCompletion(MediaPlayer arg0) {
            try {
                media.stop();
                media.release();
                media = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //Media section
    MediaPlayer.OnCompletionListener completeListenerStream = new MediaPlayer.OnCompletionListener() {

        // Releases the stream player when the stream ends; onStop does the same early.
        @Override
        public void onCompletion(MediaPlayer arg0) {
            try {
                mediaStream.stop();
                mediaStream.release();
                mediaStream = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    String tag = "CommunicatorQ";
    int screenWidth;
    int screenHeight;
    /**
     * Total questions expected in the duel, shown as the denominator of the counter and compared
     * by isLastQuestion.
     */
    int numberOfQuestions;
    /**
     * Server id of the current question; q_index is its server order, and q_order_local is the
     * on-screen count starting at 1.
     */
    int q_id;
    int q_index;
    int q_order_local;
    int show_id;




    ArrayList<oneQuestion> listOfTreatedQuestions;
    ArrayList<oneQuestion> listOfSentResponses;
    /**
     * Watchdog timer from launchWatchDog, cancelled in onPause.
     */
    CountDownTimer WDTimer;



    /**
     * Chains the cheering clip into the loop: the finished player is released first, then playLoop
     * assigns a new player to media.
     */
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            try {
                media.stop();
                media.release();
                media = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            playLoop();



        }
    };

    /**
     * Holds only a question id, and the two lists compare entries by q_id, not by identity. The
     * class is inner rather than static, so each instance also holds a reference to the activity.
     */
    public class oneQuestion{
        public oneQuestion(int id){
            q_id=id;

        }
        int q_id;
    }




}
