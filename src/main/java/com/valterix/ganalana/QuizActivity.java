package com.valterix.ganalana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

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
import com.pollfish.constants.UserProperties;
import com.pollfish.main.PollFish;
import com.valterix.ganalana.Managers.ChatArrayAdapter;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.ProfanityManager;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.ChatCell;
import com.valterix.ganalana.Models.Explosion;
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.PeopleCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizActivity extends AppCompatActivity implements Communicator.CommunicatorListener , RewardedVideoAdListener {

    /**
     * Cached Singleton instance; startCountdown reads the question time through it, while the rest
     * of the class calls Singleton.getInstance() directly.
     */
    Singleton singleton;
    /**
     * Log tag for this activity's lifecycle and status traces; several calls log under other
     * literal tags instead.
     */
    String tag = "CommunicatorQ";

    /**
     * Shared player for one-shot sounds and contest music. It is static, so it outlives the
     * activity instance. Both effect completion listeners, onPause and afterContest stop and
     * release it and set it to null, so any code that touches it must expect null, which is why
     * every use sits inside a try block.
     */
    static MediaPlayer media;
    /**
     * Player for the network audio stream started by playStream; released in onStop or by
     * completeListenerStream when the stream ends.
     */
    static MediaPlayer mediaStream;

    RelativeLayout layoutQuiz;

    RelativeLayout explanationLayout;
    TextView textExplanation;
    ImageView imageExplanation;

    ImageView ImageHeart;

    /**
     * Amount per correct answer, as text, copied from the "share" field of a winners message in
     * moneyForAll mode and left empty in other modes. changeStatus multiplies it by
     * correctResponses, so "0.50" with 8 right answers gives the formatted value of 4.0.
     */
    String share;

    ImageView imageEyes;
    ImageView imageLifeLost;
    ImageView imageHideChat;
    ImageView imageWhiteSquare;
    ImageView imageMood;

    ImageView imageLife1;
    ImageView imageLife2;
    ImageView imageLife3;

    TextView textSuddenDeath;


    TextView textWatchers;
    TextView textHeader;
    TextView textQuestionNr;
    TextView textNumberOfLives;

    TextView textQuestion;
    TextView textR1;
    TextView textR1Bgnd;
    TextView textR2;
    TextView textR2Bgnd;
    TextView textR3;
    TextView textR3Bgnd;
    TextView textMessage;

    TextView textNumberResponses1;
    TextView textNumberResponses2;
    TextView textNumberResponses3;

    ImageView imagePassFail1;
    ImageView imagePassFail2;
    ImageView imagePassFail3;


    TextView textCountDown;
    TextView textDownloadingQuestions;

    TextView textCongratsToWinners;
    ListView ListOfQuizWinners;
    ImageView imageWinnersFace;

    TextView textWinner1;
    TextView textWinner2;
    TextView textWinner3;

    TextView textRule0;
    TextView textRule1;
    TextView textGetMoreLives;

    TextView textMain;
    TextView textYes;
    TextView textNo;

    ImageView imageStar1;
    ImageView imageStar2;
    ImageView imageStar3;
    ImageView imageStar4;
    ImageView imageStar5;
    ImageView imageStar6;
    ImageView imageStar7;
    ImageView imageStar8;
    ImageView imageStar9;
    ImageView imageStar10;
    ImageView imageStar11;
    ImageView imageStar12;
    ImageView imageStar13;
    ImageView imageStar14;

    /**
     * Winners built from the winners message with repeated usernames dropped; it backs
     * PeopleArrayAdapter and the single-champion view.
     */
    ArrayList<PeopleCell> listOfGuys;


    /**
     * Answers this player got right in this show; the response handler adds one for each matching
     * answer, and moneyForAll winnings are share times this count.
     */
    int correctResponses;

    /**
     * Connectivity watchdog; launchWatchDog and launchWatchDogListos both store their timer here,
     * and onPause cancels whichever was stored last.
     */
    CountDownTimer WDTimer;

    Typeface CFOneTwoTrees;

    Typeface roboto;
    Typeface robotoCondensed;
    Typeface robotoCondensedBold;
    Typeface robotoBold;

    JSONObject inputParam;
    PeopleArrayAdapter peopleAdapter;

    /**
     * Option the player picked for the current question: 0 for none, 1 to 3 for the answers. The
     * click listeners set it, the countdown end sends it only when it is not 0, and it returns to
     * 0 after each response is handled or a lives screen opens, so each new question starts with
     * no choice.
     */
    int tappedResponse;
    /**
     * How many players picked each option, copied from listOfR in the last response message and
     * shown by failedTreatmentInitial; an option absent from listOfR stays 0.
     */
    int choice1;
    int choice2;
    int choice3;

    /**
     * True for three seconds after a first back press; a second press inside that window leaves
     * the show.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set when the player joins during a question they never saw, so the response to that question
     * is skipped instead of eliminating them; every question message clears it.
     */
    boolean ignoreResponse = false;

    /**
     * Show id and question index from the latest question message; q_index drives sudden death,
     * last-question checks, life tracking and the answer payload.
     */
    int show_id;
    int q_index;
    /**
     * Tick length in milliseconds used by most CountDownTimers here; each timer-creating method
     * assigns it just before building its timer, while tryDelayedReconnection and
     * displayAndShutEmbeddedPopup take whatever value was set last.
     */
    int interval = 1000;
    /**
     * Milliseconds left in the after-contest countdown, refreshed on each tick; startFromPosition
     * derives a seek position from it.
     */
    long miliSeconsToEnd;
    /**
     * Total questions in the show, taken from Singleton total_questions with 10 as fallback;
     * isLastQuestion compares q_index with it and the header shows "index/total".
     */
    int numberOfQuestions;

    int screenWidth;
    int screenHeight;

    /**
     * Survival settings parsed in initializeSurvival; they stay 0 in other modes. Any q_index
     * above SUDDEN_DEATH_SURVIVAL_MODE is sudden death, where lives are refused and the small
     * hearts give way to the sudden-death banner.
     */
    int MAX_WINNERS_SURVIVAL_MODE = 0;
    int SUDDEN_DEATH_SURVIVAL_MODE = 0;

    /**
     * Questions whose response was already handled; the response handler checks it so a repeated
     * response message for the same q_index is acted on once.
     */
    ArrayList<oneQuestion> listOfTreatedQuestions;
    AdView adViewQuiz;


    EditText editJoin;
    ListView listChat;
    ImageView imageDialog;
    /**
     * Chat lines on screen; the chat handler keeps at most 10, dropping the oldest first.
     */
    ArrayList<ChatCell> listOfChatMessages;
    ChatArrayAdapter chatAdapter;

    User user;
    /**
     * Prize text for the winners screen; the winners loop leaves the last row's formatted amount
     * here, and moneyForAll replaces it with share times correctResponses.
     */
    String amount_won;
    Animation blinker;
    /**
     * Question at which this player was eliminated, or 0. On the winners screen, 0 together with
     * userInListOfWinners selects the winning text, and a positive value is named as the round in
     * the elimination text.
     */
    int last_question;
    /**
     * Set when the winners message contains this player's username.
     */
    boolean userInListOfWinners;
    /**
     * Local late-start flag, kept after the Singleton flag is consumed at the first question;
     * while true the small hearts stay hidden and the winners screen shows the late-arrival text.
     */
    boolean userStartedLate;
    /**
     * Explosion settings: FRAME_RATE is the delay in milliseconds between frames, NUM_PARTICLES
     * the particle count, LIFETIME the fade-out time of the original image in milliseconds.
     */
    private static final int FRAME_RATE = 30;
    private static final int NUM_PARTICLES = 8;
    private static final int LIFETIME = 200;
    /**
     * Questions at which lives were spent, each appended as a space plus the q_index, so " 3 7"
     * means lives at questions 3 and 7 and countBlanks returns 2. It goes to the elimination
     * screen, to UseLifeActivity as a count and into the end-of-contest data.
     */
    String usedLivesTracker;
    /**
     * Current particle explosion; explode builds a new one only when none exists or the previous
     * one is dead.
     */
    private Explosion mExplosion;
    private View mFX;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Makes launchEliminated open EliminatedActivity at most once per activity instance, because
     * several paths (response handling, popup, lives results) can each try to eliminate.
     */
    boolean eliminatedAlreadylaunched;

    RelativeLayout layoutDialogTransparent;
    RelativeLayout layoutDialogWhite;

    UserProperties pollfishUserProperties;
    /**
     * When true, moreLivesEndClicked offers a survey instead of the video screen; it is set false
     * in prepareLayout and after a survey is shown.
     */
    boolean thereisSurvey;

    /**
     * Set when the rewarded video grants its reward, so the extra-life animation plays once the
     * video closes.
     */
    boolean effectPending;
    private RewardedVideoAd mRewardedVideoAd;
    AdRequest adRequest;
    /**
     * Number of questions found skipped by checkIfSkippedQuestion; yesClicked spends exactly this
     * many lives.
     */
    int difference;

    /**
     * Timer that accepts the embedded popup on the player's behalf; onPause and both popup
     * handlers cancel it, and it stays null until a popup is first shown, which the surrounding
     * try blocks absorb.
     */
    CountDownTimer cdtPopup;


    /**
     * Ends a one-shot sound: stops and releases the shared static player rather than the mp
     * argument, then clears the field so later code sees no player.
     */
    MediaPlayer.OnCompletionListener completeListenerCD = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                media.stop();
                media.release();
                media = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Same cleanup for the audio stream player when the stream reaches its end.
     */
    MediaPlayer.OnCompletionListener completeListenerStream = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                mediaStream.stop();
                mediaStream.release();
                mediaStream = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Ends the cheering track from playMusic and then starts the looping track, so the
     * after-contest music continues until onPause or afterContest releases the loop.
     */
    MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                media.stop();
                media.release();
                media = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            playLoop();
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // Marks the activity as background first, so a commFailed message no longer opens the
        // failure screen; then effect audio stops and both timers are cancelled. Each step has its
        // own try because any of these fields may be null and one failure must not skip the rest.
        // Cancelling cdtPopup drops a pending automatic acceptance of the skipped-questions popup.
        activityIsForeground =false;

        try {
            media.stop();
            media.release();
            media = null;
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            WDTimer.cancel();
        }
        catch (Exception e) { e.printStackTrace(); }

        try {
            cdtPopup.cancel();
        }
        catch (Exception e) { e.printStackTrace(); }

    }


    @Override
    public void onStop() {
        super.onStop();
        // The stream is released here rather than in onPause, so it keeps playing while the screen
        // is only partly covered and stops once the activity is no longer visible.
        try {
            mediaStream.stop();
            mediaStream.release();
            mediaStream = null;
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override


    public void onResume() {


        super.onResume();
        // Passes resume to the rewarded video object, which initializeRewardedVideoAd in onCreate
        // must already have created.
        mRewardedVideoAd.resume(this);


        activityIsForeground = true;
        // Re-opens whichever socket the Singleton flags mark as needing it, before the listeners
        // are attached below.
        if ( Singleton.mustReconnectWS ) {
            Singleton.comm.reEstablishWSIfNeeded();
        }

        if ( Singleton.mustReconnectWSChat ) {
            Singleton.comm.reEstablishChatWSIfNeeded();
        }


        // Clearing every listener first makes this activity the only receiver on both the main and
        // the chat socket, so a screen left behind no longer reacts to show messages.
        Singleton.comm.removeAllListeners();
        Singleton.comm.setListener(this);
        Singleton.comm.setListener_chat(this);


        // Drops the reference only; onPause already stopped and released the player.
        media = null;
        initiatePollfish();
        // Sends the session start only if not yet subscribed; the flag is then forced true, so
        // later resumes never resend it.
        initiateServerSession();

        Singleton.suscribedToCurrentShow = true;

        // A fresh twenty-minute watchdog on each resume; the previous one was cancelled in
        // onPause.
        this.launchWatchDog();

        // Seeds the chat rate limiter as if lines had been sent 25 and 10 seconds ago, so the
        // first real line passes tooFastChatter (25 seconds is above its 6-second gap).
        msg_1ago = Calendar.getInstance();
        msg_2ago = Calendar.getInstance();
        msg_2ago.add(Calendar.SECOND, -25 );

        msg_1ago.add(Calendar.SECOND, -10 );

        // In moneyForAll the counter beside the big heart is refreshed from User each time the
        // screen comes back to the front.
        if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
            textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));
        }

        // Gets the rewarded video object again and loads an ad if none is loaded.
        initializeRewardedVideoAd(1);
    }

    public void initiateServerSession() {
        // Sends the "session"/"start" message on the main socket at most once while
        // Singleton.suscribedToCurrentShow is false. The flag is set only after sendWS returns, so
        // an exception before that leaves it false. Both branches of the hasData check put the
        // same username.
        if (! Singleton.suscribedToCurrentShow ) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", Singleton.getInstance().generateToken());

                if (User.getInstance().hasData()) {
                    jsonObj.put("username", User.getInstance().username);
                } else {
                    jsonObj.put("username", User.getInstance().username);
                }
                jsonObj.put("show_id", Integer.toString(Singleton.getInstance().show_id));
                jsonObj.put("type", "session");
                jsonObj.put("move", "start");

                Singleton.comm.sendWS(jsonObj.toString());
                Singleton.suscribedToCurrentShow = true;

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(tag, "onCreate");
        // Builds the screen for one show. The order matters: the question count and user data are
        // fetched first, chat history from the intent is restored before the layout, survival
        // parameters are parsed before prepareLayout because the rules text and late-start checks
        // read them, and the watcher count is written only after prepareLayout has bound
        // textWatchers.
        super.onCreate(savedInstanceState);
        activityIsForeground = true;
        setContentView(R.layout.activity_quiz);
        singleton = Singleton.getInstance();
        Singleton.context = getApplicationContext();
        try {
            // The inputParam extra carries JSON; if it is missing or invalid, inputParam stays
            // null and prepareLayout's read of total_questions falls into its catch.
            inputParam = new JSONObject(getIntent().getStringExtra("inputParam"));
        } catch (Exception e) {
            e.printStackTrace();
            numberOfQuestions = 10;
        }
        try {
            // The Singleton count replaces any value set above.
            numberOfQuestions =  Singleton.getInstance().total_questions;
        }
        catch (Exception e) {
            numberOfQuestions = 10;
        }
        usedLivesTracker = "";
        correctResponses = 0;

        // Starts the asynchronous refresh of user data; the lives label changes only when the
        // reply arrives.
        this.get_basic_data();

        user = User.getInstance();
        // Lives spent are counted per show, so each quiz screen starts from zero.
        User.getInstance().livesUsedInShow = 0;

        listOfChatMessages = new ArrayList<>();
        listChat = (ListView) findViewById(R.id.listChat);

        try {
            // Chat lines handed over by the previous screen as a JSON array string; a missing or
            // malformed extra ends in the catch with an empty list, and an empty string skips the
            // list refresh.
            String chatSerialized = this.getIntent().getStringExtra("listOfChatMessages") ;
            this.deserializeChat(chatSerialized);
            if (! chatSerialized.equals("") ) {
                this.updateChatList();
            }
        }
        catch (Exception e) {
            listOfChatMessages = new ArrayList<>();
        }

        eliminatedAlreadylaunched = false;
        listOfTreatedQuestions = new ArrayList<oneQuestion> ();

        initializeSurvival();
        prepareLayout();
        try {
            // Viewer count handed over by the previous screen; later "viewers" fields in socket
            // messages overwrite it.
            textWatchers.setText(this.getIntent().getStringExtra("watchers")) ;
        }
        catch (Exception e) {
            textWatchers.setText("--");
        }

        eliminatedAlreadylaunched = false;
        listOfTreatedQuestions = new ArrayList<oneQuestion> ();

        // The audio stream starts only when the WebSocket address contains "3000".
        if ( Constants.WS_URL.contains("3000")) {
            playStream();
        }

        Singleton.mustInitiatePollfish = true;

        userStartedLate = false;

        // First ad setup; onResume repeats it each time the screen returns.
        initializeRewardedVideoAd(1);

    }



    public void prepareLayout() {
        // Binds every view, loads fonts, wires listeners, picks the heart display for the mode,
        // and finally chooses between the rules ticker and late-start handling. It must run after
        // initializeSurvival and before onResume, which writes to textNumberOfLives.
        Log.d(tag, "prepareLayout");
        getDimension();

        // Fonts are created once here from assets and reused by the setTypeface calls below and by
        // the winners adapter.
        robotoCondensed = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
        robotoCondensedBold = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Bold.ttf");
        roboto = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Regular.ttf");
        robotoBold = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Bold.ttf");
        CFOneTwoTrees = Typeface.createFromAsset(getAssets(),  "fonts/CFOneTwoTrees-Regular.ttf");



        try {
            // inputParam is null when the intent had no valid JSON; the catch then uses 10, and
            // the next block replaces the value with the Singleton count in any case.
            numberOfQuestions =  inputParam.getInt("total_questions");
        } catch (Exception e) {
            e.printStackTrace();
            numberOfQuestions = 10;
        }

        try {
            numberOfQuestions =  Singleton.getInstance().total_questions;
        }
        catch (Exception e) {
            numberOfQuestions = 10;
        }


        tappedResponse = 0;

        layoutQuiz = (RelativeLayout) findViewById(R.id.layoutQuiz);

        imageLifeLost = (ImageView) findViewById(R.id.imageLifeLost);
        imageLifeLost.setVisibility(View.INVISIBLE);

        imageEyes = (ImageView) findViewById(R.id.imageEyes);

        textWatchers = (TextView) findViewById(R.id.textWatchers);
        textWatchers.setTypeface(robotoBold);


        textHeader = (TextView) findViewById(R.id.textHeader);
        textHeader.setTypeface(robotoBold);


        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoBold);
        // Header shown before the first question arrives; populateQuestion rewrites it for each
        // question.
        textQuestionNr.setText("1" + "/" + Integer.toString(numberOfQuestions) );

        textNumberOfLives = (TextView) findViewById(R.id.textNumberOfLives);
        textNumberOfLives.setTypeface(robotoBold);
        textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives) );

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

        textCongratsToWinners = (TextView) findViewById(R.id.textCongratsToWinners);
        textCongratsToWinners.setTypeface(robotoCondensedBold);
        textCongratsToWinners.setVisibility(View.INVISIBLE);

        textRule0 = (TextView) findViewById(R.id.textRule0);
        textRule0.setTypeface(robotoCondensedBold);

        textRule1 = (TextView) findViewById(R.id.textRule1);
        textRule1.setTypeface(robotoCondensed);

        textDownloadingQuestions = (TextView) findViewById(R.id.textDownloadingQuestions);
        textDownloadingQuestions.setTypeface(robotoCondensedBold);


        imageWhiteSquare = (ImageView) findViewById(R.id.whiteSquare);

        ListOfQuizWinners =  (ListView) findViewById(R.id.ListOfQuizWinners);
        ListOfQuizWinners.setVisibility(View.INVISIBLE);

        imageWinnersFace = (ImageView) findViewById(R.id.imageWinnersFace);
        imageWinnersFace.setVisibility(View.INVISIBLE);

        layoutDialogTransparent = (RelativeLayout) findViewById(R.id.layoutDialogTransparent);
        layoutDialogWhite = (RelativeLayout) findViewById(R.id.layoutDialogWhite);

        textMain = (TextView) findViewById(R.id.textMain);
        textYes = (TextView) findViewById(R.id.textYes);
        textNo = (TextView) findViewById(R.id.textNo);
        // The embedded yes/no popup starts hidden; checkIfSkippedQuestion is what shows it.
        disableEmbeddedPopup();



        adViewQuiz= (AdView)findViewById(R.id.adViewQuiz);

        // leemos y cargamos nuestro anuncio dentro del AdView
        adRequest = new AdRequest.Builder()
                .build();

        // Banner ad load; populateQuestion hides the banner when a question carries a sponsor.
        adViewQuiz.loadAd(adRequest);


        textGetMoreLives = (TextView) findViewById(R.id.textGetMoreLives);
        textGetMoreLives.setTypeface(robotoCondensed);
        // This button goes to the rewarded video path; moreLivesEndClicked holds the survey or
        // video-screen path.
        textGetMoreLives.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreLivesEndNewClicked(null);
            }
        });

        imageStar1 = (ImageView) findViewById(R.id.imageStar1);
        imageStar2 = (ImageView) findViewById(R.id.imageStar2);
        imageStar3 = (ImageView) findViewById(R.id.imageStar3);
        imageStar4 = (ImageView) findViewById(R.id.imageStar4);
        imageStar5 = (ImageView) findViewById(R.id.imageStar5);
        imageStar6 = (ImageView) findViewById(R.id.imageStar6);
        imageStar7 = (ImageView) findViewById(R.id.imageStar7);
        imageStar8 = (ImageView) findViewById(R.id.imageStar8);
        imageStar9 = (ImageView) findViewById(R.id.imageStar9);
        imageStar10 = (ImageView) findViewById(R.id.imageStar10);
        imageStar11 = (ImageView) findViewById(R.id.imageStar11);
        imageStar12 = (ImageView) findViewById(R.id.imageStar12);
        imageStar13 = (ImageView) findViewById(R.id.imageStar13);
        imageStar14 = (ImageView) findViewById(R.id.imageStar14);

        imageHideChat = (ImageView) findViewById(R.id.imageHideChat);
        imageHideChat.setVisibility(View.VISIBLE);
        imageHideChat.setImageResource(R.drawable.emojichaton);



        // Shows the rules panel and hides the question area; the rule sequence starts at 1 here
        // and activateRulesTicker advances it.
        changeRulesStatus(true);


        // Each answer has a background view and a text view, and tapping either selects it. Only a
        // "playing" user can choose: the chosen option turns olive with white text and the other
        // two grey with black text, and a later tap before the countdown ends simply overwrites
        // tappedResponse. An eliminated user gets a toast, and any other status (watching,
        // preeliminated, initial) is ignored.
        textR1Bgnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR1.setTextColor( Color.WHITE );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR2.setTextColor( Color.BLACK );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR3.setTextColor( Color.BLACK );

                    tappedResponse = 1;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }

            }
        });


        textR1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR1.setTextColor( Color.WHITE );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR2.setTextColor( Color.BLACK );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR3.setTextColor( Color.BLACK );

                    tappedResponse = 1;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Same selection rule, for option 2.
        textR2Bgnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR1.setTextColor( Color.BLACK );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR2.setTextColor( Color.WHITE );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR3.setTextColor( Color.BLACK );

                    tappedResponse = 2;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }
            }
        });


        textR2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR1.setTextColor( Color.BLACK );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR2.setTextColor( Color.WHITE );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR3.setTextColor( Color.BLACK );

                    tappedResponse = 2;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Same selection rule, for option 3.
        textR3Bgnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR1.setTextColor( Color.BLACK );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR2.setTextColor( Color.BLACK );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR3.setTextColor( Color.WHITE );

                    tappedResponse=3;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }
            }
        });

        textR3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( User.getInstance().getStatus().equals("playing") ) {
                    textR1Bgnd.setBackgroundResource( R.drawable.roundbutton_qgrey);
                    textR1.setTextColor( Color.BLACK );

                    textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
                    textR2.setTextColor( Color.BLACK );

                    textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
                    textR3.setTextColor( Color.WHITE );

                    tappedResponse = 3;
                }
                else if ( User.getInstance().getStatus().equals("eliminated") ) {
                    Toast.makeText(getApplicationContext(),  getResources().getString(R.string.eliminated), Toast.LENGTH_SHORT).show();
                }
            }
        });

        imageDialog = (ImageView) findViewById(R.id.imageDialog);
        // The dialog icon sends the typed chat line, but dialogClicked acts only while the input
        // box is visible.
        imageDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogClicked(v);
            }
        });


        editJoin = (EditText) findViewById(R.id.editJoin);
        editJoin.setTypeface(robotoCondensed);

        // The soft keyboard stays hidden until the user taps the box; a key-down Enter sends the
        // line and consumes the key.
        editJoin.setImeOptions(EditorInfo.IME_ACTION_SEND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editJoin.clearFocus();
        editJoin.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                //If the keyevent is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    sendMessage2Chat();

                    return true;
                }
                return false;
            }
        });


        // The icon shows "send" while text is typed and returns to the dialog icon when the box is
        // empty.
        editJoin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if ( editJoin.getText().toString().equals("")) {
                    imageDialog.setImageResource(R.drawable.icondialog);
                }
                else {
                    imageDialog.setImageResource(R.drawable.iconsend);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Returning true consumes the long press, so the text box's own long-press handling does
        // not run.
        editJoin.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });


        textWinner1 = (TextView) findViewById(R.id.textWinner1);
        textWinner2 = (TextView) findViewById(R.id.textWinner2);
        textWinner3 = (TextView) findViewById(R.id.textWinner3);

        textWinner1.setTypeface(robotoCondensedBold);
        textWinner2.setTypeface(robotoCondensedBold);
        textWinner3.setTypeface(robotoCondensedBold);

        textWinner1.setVisibility(View.INVISIBLE);
        textWinner2.setVisibility(View.INVISIBLE);
        textWinner3.setVisibility(View.INVISIBLE);

        // Nobody has been eliminated or found in the winners list yet.
        last_question = 0;
        userInListOfWinners = false;

        imageLife1 = (ImageView) findViewById(R.id.imageLife1);
        imageLife2 = (ImageView) findViewById(R.id.imageLife2);
        imageLife3 = (ImageView) findViewById(R.id.imageLife3);

        imageExtraLife = (ImageView) findViewById(R.id.imageExtraLife);



        textSuddenDeath = (TextView) findViewById(R.id.textSuddenDeath);
        textSuddenDeath.setTypeface(CFOneTwoTrees);
        textSuddenDeath.setVisibility(View.INVISIBLE);


        // Posts the heart update to the UI thread; it runs again below once the mode is known.
        updateLittleHearts();


        explanationLayout = (RelativeLayout) findViewById(R.id.explanationLayout);
        textExplanation = (TextView) findViewById(R.id.textExplanation);
        imageExplanation = (ImageView) findViewById(R.id.imageExplanation);
        // The explanation panel stays hidden until treatExplanation's delayed timer shows it.
        explanationLayout.setVisibility(View.GONE);

        thereisSurvey = false;


        ImageHeart = (ImageView) findViewById(R.id.ImageHeart);



        // moneyForAll shows one big heart with a lives counter; other modes show up to three small
        // hearts for lives still usable in this show.
        if (Singleton.getInstance().mode.equals("moneyForAll") ) {
            disableLittleHearts();
            this.enableLivesHeart();
        }
        else {
            updateLittleHearts();
            disableLivesHeart();
        }

        // Late-join handling reads Singleton.subStatus, the show phase already reached. Any phase
        // other than initial, introduction, commencement, question and response means the show is
        // too far along, so only the apology text is shown; initial, introduction or commencement
        // means the player is in time and plays normally after the rules; question or response
        // means the player may pay lives to enter, by mode.
        if (  Singleton.userStartedLate ) {

            if ( (!Singleton.subStatus.equals("initial")) && (!Singleton.subStatus.equals("introduction")) && (!Singleton.subStatus.equals("commencement"))
                    && (!Singleton.subStatus.equals("question")) && (!Singleton.subStatus.equals("response")) ) {
                // The rules ticker is not started on this path, so the apology text stays in the
                // rules panel.
                lateStartStatus();
                User.getInstance().livesUsedInShow = 0;
            }
            else if (  (!Singleton.subStatus.equals("question")) && (!Singleton.subStatus.equals("response"))  )   {
                Singleton.userStartedLate = false;
                User.getInstance().setStatus("playing");
                userStartedLate = false;
                activateRulesTicker();
            }
            else {
                if (Singleton.getInstance().mode.equals("moneyForAll")) {
                    treatAlreadyStartedMoneyForAll();
                }
                else {
                    treatAlreadyStartedWinnersTakeAll();
                }

            }

        }
        else {
            // Normal start: the rules ticker runs from rule 1.
            activateRulesTicker();
        }
    }

    public void initializeSurvival() {
        // Reads the survival limits from server parameters; both must parse as integers, because
        // there is no fallback here.
        if ( Singleton.getInstance().mode.equals("survival")) {
            MAX_WINNERS_SURVIVAL_MODE = Integer.parseInt(Singleton.getInstance().getParam("max_winners_survival").p_value);
            SUDDEN_DEATH_SURVIVAL_MODE = Integer.parseInt(Singleton.getInstance().getParam("sudden_death_survival").p_value);
        }
    }




    public void treatAlreadyStartedMoneyForAll() {

        // Entry while a question or its response is running in moneyForAll. Joining is offered
        // when the ongoing question number is at most the player's lives and below the "max_lives"
        // limit, which maxLivesForShow_alternate reads for an empty mode. Example: question 3, 5
        // lives, limit 12 opens LateStartUsingLivesActivity, and a "joinGame" result then costs 3
        // lives. Otherwise the player only watches with both heart displays hidden.
        if (  Singleton.subStatus.equals("question") ) {
            // The player never saw this question, so its response must not count against them.
            ignoreResponse = true;
        }

        if ( ( Singleton.ongoing_question <= User.getInstance().extra_lives) && (Singleton.ongoing_question < maxLivesForShow_alternate("")) ){
            // Marks the ongoing question as received, so skipped-question checks measure from
            // here.
            Singleton.lastQuestionReceived = Singleton.ongoing_question;
            enableLivesHeart();
            this.openLateStartUsingLives();
        }
        else {
            lateStartStatus();
            User.getInstance().livesUsedInShow = 0;
            userStartedLate = true;
            Singleton.userStartedLate = true;
            disableLivesHeart();
            disableLittleHearts();
        }

    }


    public void treatAlreadyStartedWinnersTakeAll() {

        // Same as the moneyForAll case, but the limit is the mode's own lives parameter and the
        // question number may equal it: question 3 with 3 lives and a limit of 3 still offers
        // joining. The hearts are not touched on the watch-only path.
        if (  Singleton.subStatus.equals("question") ) {
            ignoreResponse = true;
        }

        if (( Singleton.ongoing_question <= User.getInstance().extra_lives) && (Singleton.ongoing_question <= this.maxLivesForShow()) ){
            this.openLateStartUsingLives();
        }
        else {
            lateStartStatus();
            User.getInstance().livesUsedInShow = 0;
            userStartedLate = true;
            Singleton.userStartedLate = true;
        }

    }



    public void endServerSession() {
        // Sends the "session"/"end" message on the main socket; unlike initiateServerSession it
        // neither checks nor changes suscribedToCurrentShow.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", Singleton.getInstance().generateToken());

            if ( User.getInstance().hasData() ) {
                jsonObj.put("username", User.getInstance().username);
            }
            else {
                jsonObj.put("username", User.getInstance().username);
            }
            jsonObj.put("show_id", Integer.toString(Singleton.getInstance().show_id));
            jsonObj.put("type", "session");
            jsonObj.put("move", "end");

            Singleton.comm.sendWS(jsonObj.toString());

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }



    public void initiatePollfish() {
        // Initialises the survey SDK in custom mode with the user's properties and hides it at
        // once; it is shown later only from the survey popup result or a survey choice in
        // onActivityResult.
        pollfishUserProperties = this.getPollfishUsefulData();

        PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder("POLLFISH_API_KEY_PLACEHOLDER")
                .userProperties(pollfishUserProperties)
                .customMode(true);
        PollFish.initWith(this, paramsBuilder.build());
        PollFish.hide();
    }


    public UserProperties getPollfishUsefulData() {
        // Gender is mapped to the codes "2" for male and "1" for female; any other value leaves it
        // unset, and the social id is passed only when it is not empty.
        UserProperties userProperties = new UserProperties();

        if ( User.getInstance().gender.equals("male")) {
            userProperties.setGender("2");
        }
        if ( User.getInstance().gender.equals("female")) {
            userProperties.setGender("1");
        }

        if ( ! User.getInstance().facebook_id.equals("") ) {
            userProperties.setFacebookId(User.getInstance().facebook_id);
        }
        return userProperties;
    }


    public void preLoadTest() {
        // Appends four fixed sample chat lines from two test usernames to the chat list.
        ChatCell chatCell = new  ChatCell();

        chatCell.comment = "Welcome MFs!!";
        chatCell.name = "Usuario an\u00f3nimo";
        chatCell.username = "1000000000000001";
        listOfChatMessages.add(chatCell);

        chatCell = new  ChatCell();
        chatCell.comment = "What do you mean by MFs??";
        chatCell.name = "Pablo Demo";
        chatCell.username = "1000000000000002";
        listOfChatMessages.add(chatCell);

        chatCell = new  ChatCell();
        chatCell.comment = "Find it out you moron! \uD83C\uDF7B";
        chatCell.name = "Usuario an\u00f3nimo";
        chatCell.username = "1000000000000001";
        listOfChatMessages.add(chatCell);

        chatCell = new  ChatCell();
        chatCell.comment = "\uD83D\uDD95\uD83D\uDD95 Really?? That is so childish. Grow up man, calling people names in a public chat is a crime. You'd better watch your back";
        chatCell.name = "Pablo Demo";
        chatCell.username = "1000000000000002";
        listOfChatMessages.add(chatCell);
    }



    public void getDimension() {     // get screen dimensions
        // Screen size in pixels, used by the falling-star animation and as the explosion origin.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }


    public void playStream() {

        // Plays the URL stored in the audio_stream1 parameter. prepareAsync keeps the network
        // preparation off the UI thread, and playback begins in onPrepared; any failure, such as a
        // missing parameter or an unreachable URL, is only printed.
        try {

            String stream1 =  Singleton.getInstance().getParam("audio_stream1").p_value;
            mediaStream = null;
            mediaStream = new MediaPlayer();
            mediaStream.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaStream.setDataSource(stream1);
            mediaStream.setOnCompletionListener(completeListenerStream);
            mediaStream.setVolume(1,1);

            mediaStream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });
            mediaStream.prepareAsync();
        }
        catch (Exception e) {    e.printStackTrace();   }

    }

    public void responseSound(String choice) {



        // Plays the "right" or "wrong" effect. MediaPlayer.create returns an already prepared
        // player, so the direct start() begins playback. Any other choice leaves media null, the
        // next call throws, and the catch skips the sound.
        try {
            media = null;
            if (choice.equals("right")) {
                media = MediaPlayer.create(this, R.raw.right);
            }
            if (choice.equals("wrong")) {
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
        }
        catch (Exception e) {    e.printStackTrace();   }

    }


    public void playCountdown() {

        try {
            // Releases any player still held before creating the countdown sound, so the shared
            // field never strands a second player here; volume is 0.8 of full on both channels.
            if (media != null) {
                media.release();
            }
            media = null;
            media = MediaPlayer.create(this, R.raw.ganalanacountdown);
            media.setOnCompletionListener(completeListenerCD);
            media.setVolume(0.8f,0.8f);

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
        catch (Exception e) {    e.printStackTrace();   }

    }

    public void playMusic() {

        // Cheering music at 0.7 volume; completeListener chains it into playLoop when it ends.
        try {
            media = null;
            media = MediaPlayer.create(this, R.raw.ganalanapplcheering);
            media.setOnCompletionListener(completeListener);
            media.setVolume(0.7f,0.7f);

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
        catch (Exception e) {    e.printStackTrace();   }

    }

    public void playLoop() {

        // Looping background track; it keeps playing until onPause or afterContest releases the
        // shared player.
        try {
            media=null;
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

        }
        catch (Exception e) {    e.printStackTrace();   }

    }


    public void startFromPosition() {

        // Seeks the shared player to 305000 minus the time left in the after-contest countdown;
        // with 300000 ms left that is position 5000 ms.
        try {
            int position = (int) ( 305000 - miliSeconsToEnd );
            media.seekTo(position);
            media.start();
        }
        catch (Exception e) {    e.printStackTrace();   }
    }


    public void changeRulesStatus(boolean state) {
        // true shows the rules panel, hides the question area and restarts the rules at 1; false
        // hides the rules as GONE, so they stop taking space, and shows the countdown and answer
        // buttons. The mood face is shown only while the chat list is hidden, the same rule used
        // throughout this class.
        if (state) {
            textRule0.setVisibility(View.VISIBLE);
            textRule1.setVisibility(View.VISIBLE);
            textDownloadingQuestions.setVisibility(View.INVISIBLE);
            textCountDown.setVisibility(View.INVISIBLE);
            imageWhiteSquare.setVisibility(View.INVISIBLE);
            textR1Bgnd.setVisibility(View.INVISIBLE);
            textR2Bgnd.setVisibility(View.INVISIBLE);
            textR3Bgnd.setVisibility(View.INVISIBLE);
            textQuestion.setVisibility(View.INVISIBLE);


            imageMood.setVisibility(View.INVISIBLE);
            this.disableStars();

            textQuestionNr.setVisibility(View.INVISIBLE);
            textHeader.setVisibility(View.INVISIBLE);
            imageHideChat.setVisibility(View.VISIBLE);

            currentRuleState = 1;
            showNextRule();

        } else {
            textRule0.setVisibility(View.GONE);
            textRule1.setVisibility(View.GONE);
            textDownloadingQuestions.setVisibility(View.GONE);
            textCountDown.setVisibility(View.VISIBLE);
            imageWhiteSquare.setVisibility(View.VISIBLE);
            textR1Bgnd.setVisibility(View.VISIBLE);
            textR2Bgnd.setVisibility(View.VISIBLE);
            textR3Bgnd.setVisibility(View.VISIBLE);

            if ( listChat.getVisibility() == View.INVISIBLE ) {
                imageMood.setVisibility(View.VISIBLE);
            }

            textQuestionNr.setVisibility(View.VISIBLE);
            textHeader.setVisibility(View.VISIBLE);

        }
    }



    public void lateStartStatus() {
        // Rules-panel texts for a player who arrived too late to play.
        textRule0.setText( getResources().getString(R.string.weAreSorry) );
        textRule1.setText( getResources().getString(R.string.gameStarted) ) ;
    }


    public void awaitingQuestionStatus() {
        // Rules-panel texts shown after a paid late join, until the next question hides the panel.
        textRule0.setText( getResources().getString(R.string.joining) );
        textRule1.setText( getResources().getString(R.string.awating) ) ;
    }



    public void changeStatus( String state, int rightResponse ){

        // Switches the screen to the state named by state. rightResponse means the number of
        // winners for "listOfWinners" and the correct option (1 to 3, or 0 when unknown) for every
        // other state. Each state is a separate if and the names differ, so one call runs one
        // block; an unknown name changes nothing.
        Log.d(tag, "changeStatus");

        if ( state.equals("listOfWinners") ) {
            // Winners screen: the question area, waiting text, sudden-death banner and explanation
            // go away, and the chat moves below the more-lives button.
            this.disableCore();
            this.disableWaitingMessage();
            this.setChatBelowButton();
            textSuddenDeath.setVisibility(View.INVISIBLE);
            explanationLayout.setVisibility(View.INVISIBLE);

            textCongratsToWinners.setVisibility(View.VISIBLE);
            ListOfQuizWinners.setVisibility(View.VISIBLE);
            imageMood.setVisibility(View.INVISIBLE);
            imageMood.setImageResource(R.drawable.emoji_party);

            textGetMoreLives.setVisibility(View.VISIBLE);

            textCountDown.setText(amount_won) ;
            textCountDown.setVisibility(View.INVISIBLE);

            textWinner1.setVisibility(View.VISIBLE);
            textWinner2.setVisibility(View.VISIBLE);
            textWinner3.setVisibility(View.VISIBLE);

            // Winner texts are written in layers, later rules overriding earlier ones: winner
            // count and prize; then the won or eliminated text; then the single-winner,
            // late-arrival and no-winner texts; and in moneyForAll a per-player total replaces
            // everything. Example: one winner who is this player first gets the "won" text, then
            // the single-winner lines with q_index and the prize.
            if (rightResponse>0) {
                textWinner2.setText( Integer.toString(rightResponse) + " " + getResources().getString(R.string.winners) );
                textWinner3.setText(amount_won + " " + getResources().getString(R.string.forEachWinner)   ) ;
            }


            // last_question stays 0 for a player never eliminated, so with the username in the
            // winners list this is a win, and the rating popup may open.
            if ( ( last_question == 0 ) && (userInListOfWinners) ) {
                textWinner1.setText( getResources().getString(R.string.uWon) );
                this.showRateDialogIfProceeds();


            }
            else {
                // Otherwise an elimination text, naming the round when last_question is known; the
                // late-arrival block below overwrites it for a late watcher.
                String questionNr = getResources().getString(R.string.uWereEliminated);
                if ( last_question > 0 ) {
                    questionNr = questionNr + " " +  getResources().getString(R.string.inRound) + " " + Integer.toString(last_question) ;
                }
                questionNr = questionNr + getResources().getString(R.string.udidntwin);
                textWinner1.setText(questionNr);
                textWinner2.setText( "");
                textWinner3.setText( "");

            }

            if ( rightResponse>0 ) {
                textWinner2.setText( Integer.toString(rightResponse) + " " + getResources().getString(R.string.winners) );
                textWinner3.setText(amount_won + " " + getResources().getString(R.string.forEachWinner)) ;

            }
            // Exactly one winner: the count line becomes the question number where the prize was
            // won, and the headline is cleared because oneChampionCase writes its own.
            if (rightResponse == 1) {
                textWinner2.setText(getResources().getString(R.string.uWonInQuestion) + " " +  q_index );
                textWinner3.setText("\u00a1" + amount_won +"!") ;
                textCongratsToWinners.setText( "" );
            }
            // A late arrival never played, so their texts only point to the winners list.
            if ( userStartedLate ) {
                textWinner1.setText( "" );
                textWinner2.setText( getResources().getString(R.string.uWereLate) );
                textWinner3.setText( getResources().getString(R.string.listOfWinners) );
            }
            // With zero winners outside moneyForAll, the winner texts are hidden and the
            // no-winners layout is used.
            if ( (rightResponse==0 ) && (!Singleton.getInstance().mode.equals("moneyForAll"))  ) { //No winners
                noWinnersState();
            }

            if ( Singleton.getInstance().mode.equals("moneyForAll") ) {

                // share comes from the winners message; if it is empty or not numeric the parse
                // fails and amount_won keeps the last winners-row amount. Example: "0.50" with 8
                // correct answers gives 4.0, which Utils.formatCurrency formats.
                try {
                    double dbShare = Double.parseDouble(share);
                    double dbWinnings =  dbShare * correctResponses;
                    amount_won = Utils.formatCurrency(Double.toString(dbWinnings));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                textWinner1.setText("");
                textWinner2.setText( "\u00a1Todos Ganan!");
                textWinner3.setText("Has ganado " + amount_won ) ;
            }



            // Lives spent in this show are cleared and saved before leaving.
            User.getInstance().livesUsedInShow = 0;
            User.getInstance().saveUser();

            // Both timers run for the after-contest period: endCountdown starts the music and ends
            // in afterContest, while the stars fall for the same length of time.
            endCountdown( Singleton.PARAM_AFTERCONTEST_PERIOD);
            animationCountdown(Singleton.PARAM_AFTERCONTEST_PERIOD);

            imageHideChat.setVisibility(View.INVISIBLE);
            textHeader.setVisibility(View.INVISIBLE);
            textSuddenDeath.setVisibility(View.INVISIBLE);

        }

        if ( state.equals("question") ) {

            // New question: the rules go away, the answers return to grey and clickable, and
            // results, counts and winners are hidden.
            explanationLayout.setVisibility(View.INVISIBLE);
            changeRulesStatus(false);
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

            if ( listChat.getVisibility() == View.INVISIBLE ) {
                imageMood.setVisibility(View.VISIBLE);
                imageMood.setImageResource(R.drawable.emoji_thinking);
            }


            textR1.setTextColor( Color.BLACK );
            textR2.setTextColor( Color.BLACK );
            textR3.setTextColor( Color.BLACK );

            textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
            textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
            textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);

            // Clicks are enabled again here after the "calculating" state disabled them.
            textR1.setClickable(true);
            textR1Bgnd.setClickable(true);
            textR2.setClickable(true);
            textR2Bgnd.setClickable(true);
            textR3.setClickable(true);
            textR3Bgnd.setClickable(true);

            textCongratsToWinners.setVisibility(View.INVISIBLE);
            ListOfQuizWinners.setVisibility(View.INVISIBLE);
        }

        // Countdown over: the answers stay visible but stop taking taps, so the choice already
        // sent cannot change.
        if ( state.equals("calculating") ) {
            textQuestion.setVisibility(View.VISIBLE);
            textR1.setVisibility(View.VISIBLE);
            textR2.setVisibility(View.VISIBLE);
            textR3.setVisibility(View.VISIBLE);

            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText( getResources().getString(R.string.calculating) );
            if ( listChat.getVisibility() == View.INVISIBLE ) {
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

        // preeliminated shows the counts and marks the correct and chosen options while
        // UseLifeActivity decides; eliminated does the same and also shows the elimination message
        // and clears the choice.
        if ( state.equals("preeliminated") ) {
            failedTreatmentInitial(rightResponse);
            failedTreatmentFinal(rightResponse);
        }

        if ( state.equals("eliminated") ) {
            failedTreatmentInitial(rightResponse);
            failedTreatmentFinal(rightResponse);
            textMessage.setVisibility(View.VISIBLE);

            textMessage.setText( getResources().getString(R.string.eliminated) );
            imageMood.setVisibility(View.INVISIBLE);

            tappedResponse = 0;
        }


        if ( state.equals("responseGiven") ) {

            // Shows the result of the question, except to a late watcher. On a match the correct
            // option turns green only for a playing user, and on the last question the winner
            // message is sent on the socket; the status is then set to "playing", which also ends
            // a "preeliminated" state. Without a match the failed colouring is used.
            if (!Singleton.userStartedLate) {

                failedTreatmentInitial(rightResponse);
                Log.d("communicatorQ", "Rightresponse:" + Integer.toString(rightResponse) + "  Chosen:" + Integer.toString(tappedResponse) + "  Status:" + User.getInstance().getStatus());
                if (rightResponse == tappedResponse) {
                    if (User.getInstance().getStatus().equals("playing")) {
                        if (listChat.getVisibility() == View.INVISIBLE) {
                            imageMood.setImageResource(R.drawable.emoji_smiling);
                        }
                        // A right answer on the last question is what makes this player a winner.
                        if (this.isLastQuestion(q_index)) {
                            this.send_winner_eoc2();
                        }
                    } else {
                        if (listChat.getVisibility() == View.INVISIBLE) {
                            imageMood.setImageResource(R.drawable.emoji_thinking);
                        }
                    }
                    colorRightResponses(rightResponse);
                    User.getInstance().setStatus("playing");
                } else {
                    failedTreatmentFinal(rightResponse);
                }
                // Clears the choice so it cannot carry over into the next question.
                tappedResponse = 0;
            }
        }
    }

    public void colorRightResponses(int rightResponse) {
        // Colours the options for a correct answer: the correct one gets the pass icon, plus a
        // green background only for a playing user, and the other two get fail icons on grey. A
        // value outside 1 to 3 changes nothing.
        Log.d(tag, "colorRightResponses");
        switch (rightResponse) {
            case 1:
                if (User.getInstance().getStatus().equals("playing")) {
                    textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
                    textR1.setTextColor(Color.WHITE);
                    textNumberResponses1.setTextColor(Color.WHITE);
                }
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
     * Heart image enlarged by giveLifeEffect after a rewarded video.
     */
    ImageView imageExtraLife;


    public void setChatBelowButton() {
        // Moves the chat list below the more-lives button on the winners screen by adding a BELOW
        // rule to its existing layout params and asking for a new layout.
        RelativeLayout.LayoutParams LayoutParams = (RelativeLayout.LayoutParams)listChat.getLayoutParams();
        LayoutParams.addRule(RelativeLayout.BELOW,R.id.textGetMoreLives);
        listChat.setLayoutParams(LayoutParams);
        listChat.requestLayout();
    }



    public boolean livesLeftForShow(JSONObject responseRaw ) {
        // Whether another life may be used in this show. The limit is the lives parameter for the
        // current mode (max_lives_moneyforall, max_lives_survival, or max_lives for winnersTakeAll
        // and an empty mode), or 12 when its value does not parse. Example: with a limit of 3 the
        // result is true while livesUsedInShow is 0, 1 or 2, and false at 3. In survival past
        // sudden death a non-empty alive_list makes the result false.
        Parameter param = new Parameter();

        String paramName = "";
        if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
            paramName = "max_lives_moneyforall";
        }
        if ( Singleton.getInstance().mode.equals("survival") ) {
            paramName = "max_lives_survival";
        }

        if ( Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")) {
            paramName = "max_lives";
        }

        param = Singleton.getInstance().getParam(paramName);

        int limitLives = 12;
        try {
            limitLives = Integer.parseInt(param.p_value);
        }
        catch (Exception e) {  e.printStackTrace();  }
        boolean result = true;

        if ( User.getInstance().livesUsedInShow < limitLives ) {
            result = true;
        }
        else {
            result = false;
        }

        if ( Singleton.getInstance().mode.equals("survival") ) {
            try {
                if (q_index > SUDDEN_DEATH_SURVIVAL_MODE) {
                    if (responseRaw.has("alive_list")) {
                        if (responseRaw.getJSONArray("alive_list").length() > 0) {
                            result = false;
                        }
                    }
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }


    public int numberOfLivesLeftForShow() {
        // Lives still usable in this show, the same limit minus livesUsedInShow; a limit of 3 with
        // 1 used gives 2, which goes to UseLifeActivity as "livesLeft". It is negative when more
        // lives were counted as used than the limit allows.
        Parameter param = new Parameter();

        String paramName = "";
        if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
            paramName = "max_lives_moneyforall";
        }

        if ( Singleton.getInstance().mode.equals("survival") ) {
            paramName = "max_lives_survival";
        }

        if ( Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")) {
            paramName = "max_lives";
        }

        param = Singleton.getInstance().getParam(paramName);

        int limitLives = 12;
        try {
            limitLives = Integer.parseInt(param.p_value);
        }
        catch (Exception e) {  e.printStackTrace();  }

        return limitLives - User.getInstance().livesUsedInShow ;
    }

    public int maxLivesForShow( ) {
        // Same lookup, returning the limit itself, 12 when the value does not parse.
        Parameter param = new Parameter();

        String paramName = "";
        if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
            paramName = "max_lives_moneyforall";
        }

        if ( Singleton.getInstance().mode.equals("survival") ) {
            paramName = "max_lives_survival";
        }

        if ( Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")) {
            paramName = "max_lives";
        }

        param = Singleton.getInstance().getParam(paramName);

        int limitLives = 12;
        try {
            limitLives = Integer.parseInt(param.p_value);
        }
        catch (Exception e) {  e.printStackTrace();  }

        return limitLives ;
    }


    public int maxLivesForShow_alternate( String mode ) {
        // Same lookup for an explicit mode name; an empty name reads max_lives, and an unknown
        // name leaves the parameter name empty.
        Parameter param = new Parameter();

        String paramName = "";
        if ( mode.equals("moneyForAll") ) {
            paramName = "max_lives_moneyforall";
        }

        if ( mode.equals("survival") ) {
            paramName = "max_lives_survival";
        }

        if ( mode.equals("winnersTakeAll") || mode.equals("")) {
            paramName = "max_lives";
        }

        param = Singleton.getInstance().getParam(paramName);

        int limitLives = 12;
        try {
            limitLives = Integer.parseInt(param.p_value);
        }
        catch (Exception e) {  e.printStackTrace();  }

        return limitLives ;
    }

    /**
     * Row view cache for PeopleArrayAdapter; a recycled row keeps its holder in its tag, so
     * findViewById runs only when a row is inflated.
     */
    public static class ViewHolder {
        TextView textName;
        TextView textAmount;
        TextView textPosition;
        ImageView imagePicture;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Handles results by request code: 1 from UseLifeActivity, 2 from the survey popup, 3 from
        // the late-join screen, 4 from a more-lives choice screen, 5 from BuyInSequence. Each
        // handler reads the "result" extra, and a screen closed without RESULT_OK changes nothing
        // except for code 2.
        Log.d(tag, "onActivityResult");

        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                String result=data.getStringExtra("result");
                int rightResponse =  data.getIntExtra("rightResponse",0);
                // Using a life: one extra life is spent, the player is "playing" again,
                // livesUsedInShow grows by one and the question joins the tracker. Example: 3
                // lives at q_index 5 with an empty tracker leave 2 lives, 1 used and tracker " 5".
                // Nothing happens if no lives are left.
                if ( result.equals("lifeUsed")) {
                    if ( User.getInstance().extra_lives > 0 ) {
                        User.getInstance().extra_lives = User.getInstance().extra_lives - 1;
                        User.getInstance().status = "playing";
                        User.getInstance().saveUser();
                        textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));
                        User.getInstance().livesUsedInShow = User.getInstance().livesUsedInShow+ 1;
                        updateLittleHearts();
                        usedLivesTracker = usedLivesTracker + " " +  Integer.toString(q_index);


                        imageLifeLost.setVisibility(View.VISIBLE);
                        lifeLostEffectEffect();
                    }
                }
                // Declining the life eliminates the player; round 0 and no sound go to the
                // elimination screen.
                if ( result.equals("lifeNotUsed")) {
                    User.getInstance().setStatus("eliminated");
                    User.getInstance().saveUser();
                    changeStatus("eliminated", rightResponse);
                    this.launchEliminated(0, false);
                }
            }
        }

        if (requestCode == 2){
            // The survey is shown whatever the popup returned.
            PollFish.show();
        }

        if (requestCode == 3) {
            if(resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");

                // Paid late join: lives equal to the ongoing question number are spent at once,
                // and livesUsedInShow is set to that number rather than increased. Example:
                // joining during question 3 with 5 lives leaves 2 lives and 3 used. ignoreResponse
                // makes the response to the running question skip, and clearing both late flags
                // lets the player play from the next question.
                if (result.equals("joinGame")) {
                    if (User.getInstance().extra_lives > 0) {
                        User.getInstance().extra_lives = User.getInstance().extra_lives - Singleton.getInstance().ongoing_question;
                        User.getInstance().status = "playing";
                        User.getInstance().saveUser();
                        textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));
                        User.getInstance().livesUsedInShow = Singleton.getInstance().ongoing_question;

                        if ( Singleton.getInstance().mode.equals("moneyForAll")) {
                            this.enableLivesHeart();
                            disableLittleHearts();
                        }
                        else {
                            updateLittleHearts();
                            disableLivesHeart();
                        }

                        usedLivesTracker = usedLivesTracker + " " + Integer.toString(q_index);

                        Singleton.userStartedLate = false;
                        userStartedLate = false;


                        User.getInstance().setStatus("playing");
                        User.getInstance().saveUser();
                        awaitingQuestionStatus();

                        ignoreResponse = true;
                    }
                }
                // Declining the late join leaves the player watching with the apology text and no
                // lives counter.
                if (result.equals("dismiss")) {
                    User.getInstance().setStatus("watching");
                    User.getInstance().saveUser();
                    lateStartStatus();
                    disableLivesHeart();
                }
            }
        }

        if (requestCode == 4) {
            if(resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");

                // The video is shown only if one has loaded; otherwise this choice does nothing.
                if (result.equals("watchVideo")) {
                    if (mRewardedVideoAd.isLoaded()) {
                        mRewardedVideoAd.show();
                    }
                }

                if (result.equals("survey")) {

                    // The survey opens only when the SDK reports one available.
                    if ((PollFish.isPollfishPresent()  )  ) {
                        PollFish.show();
                        thereisSurvey = false;
                    }

                }

                if (result.equals("share") ) {
                    startActivity(new Intent(getApplicationContext(), InviteActivity.class));
                }

            }

        }

        if (requestCode == 5){
            if(resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                String rightResponseStr = Integer.toString(data.getIntExtra("rightResponse", 0));
                // Declining to buy a life eliminates the player with sound at the current
                // question, and last_question records it for the winners screen.
                if (result.equals("lifeNotBought")) {
                    User.getInstance().setStatus("eliminated");
                    try {
                        changeStatus("eliminated", Integer.parseInt(rightResponseStr));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.launchEliminated(q_index,true);
                    last_question = q_index;
                    Log.d("CommunicatorQ", Integer.toString(last_question));
                }
                // Buying a life counts it as used in this show; extra_lives is not changed here.
                if (result.equals("lifeBought")) {
                    User.getInstance().status = "playing";
                    User.getInstance().saveUser();
                    User.getInstance().livesUsedInShow = User.getInstance().livesUsedInShow+ 1;
                    usedLivesTracker = usedLivesTracker + " " +  Integer.toString(q_index);

                    imageLifeLost.setVisibility(View.VISIBLE);
                    lifeLostEffectEffect();
                }
            }
        }
    }


    public void updateLittleHearts() {


        // Shows 0 to 3 small hearts, posted to the UI thread because socket callbacks call it; it
        // applies to every mode except moneyForAll. Rules run in order and later ones win: lives
        // used (1, 2 or 3 hide hearts from the right), then lives owned (2 allows at most two, 1
        // at most one), then none owned or a late start hides all, then survival sudden death
        // hides all and shows the banner. Example: 0 used and 1 owned leaves only the first heart.
        // With 0 used and 3 or more owned no rule fires and the hearts keep their current
        // visibility.
        runOnUiThread(new Runnable() {
            public void run() {

        if  ( ! Singleton.getInstance().mode.equals("moneyForAll") || Singleton.getInstance().mode.equals("survival")) {

            if ( User.getInstance().livesUsedInShow == 1 ) {
                imageLife3.setVisibility(View.INVISIBLE);
                imageLife2.setVisibility(View.VISIBLE);
                imageLife1.setVisibility(View.VISIBLE);
            }
            if ( User.getInstance().livesUsedInShow == 2 ) {
                imageLife3.setVisibility(View.INVISIBLE);
                imageLife2.setVisibility(View.INVISIBLE);
                imageLife1.setVisibility(View.VISIBLE);
            }
            if ( User.getInstance().livesUsedInShow == 3 ) {
                imageLife3.setVisibility(View.INVISIBLE);
                imageLife2.setVisibility(View.INVISIBLE);
                imageLife1.setVisibility(View.INVISIBLE);
            }

            if ( User.getInstance().extra_lives == 2 ) {
                if (User.getInstance().livesUsedInShow <= 1) {
                    imageLife3.setVisibility(View.INVISIBLE);
                    imageLife2.setVisibility(View.VISIBLE);
                    imageLife1.setVisibility(View.VISIBLE);
                }
            }

            if ( User.getInstance().extra_lives == 1 ) {
                if (User.getInstance().livesUsedInShow <= 2) {
                    imageLife3.setVisibility(View.INVISIBLE);
                    imageLife2.setVisibility(View.INVISIBLE);
                    imageLife1.setVisibility(View.VISIBLE);
                }
            }

            if ( ( User.getInstance().extra_lives == 0 ) || (userStartedLate)  ) {
                imageLife3.setVisibility(View.INVISIBLE);
                imageLife2.setVisibility(View.INVISIBLE);
                imageLife1.setVisibility(View.INVISIBLE);
            }


            // Survival SuddenDeath
            try {
                // Past the configured question in survival, the hearts hide and the sudden-death
                // banner shows; in every other case the banner is hidden.
                if ( (q_index > SUDDEN_DEATH_SURVIVAL_MODE) && Singleton.getInstance().mode.equals("survival") ) {
                    textSuddenDeath.setVisibility(View.VISIBLE);
                    imageLife3.setVisibility(View.INVISIBLE);
                    imageLife2.setVisibility(View.INVISIBLE);
                    imageLife1.setVisibility(View.INVISIBLE);
                }
                else {
                    textSuddenDeath.setVisibility(View.INVISIBLE);
                }

            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Weird " + ex.toString() , Toast.LENGTH_SHORT).show();
            }
        }

            }
        });

    }


    public void makeItBlink () {
        // Blinks the sudden-death text: alpha goes from 0 to 1 over 400 ms after a 20 ms offset,
        // then back, repeating without end.
        blinker = new AlphaAnimation(0, 1);
        blinker.setDuration(400);
        blinker.setStartOffset(20);
        blinker.setRepeatMode(Animation.REVERSE);
        blinker.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        textSuddenDeath.startAnimation(blinker);
    }



    public void disableChat() {
        // Hides the chat list, input box and send icon, and tints the chat toggle icon.
        listChat.setVisibility(View.INVISIBLE);
        editJoin.setVisibility(View.INVISIBLE);
        imageDialog.setVisibility(View.INVISIBLE);
        imageHideChat.setColorFilter(4);
    }


    public void disableCore() {
        // Hides the whole question area for the winners screen: answers and their backgrounds,
        // pass/fail icons, counts, message line, mood face, question and its number. The answer
        // texts end up invisible.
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


    public void noWinnersState() {
        // No-winners layout: the headline says so, the chat and the winner texts are hidden, and
        // the winking face shows if the chat was already hidden when this runs.
        textCongratsToWinners.setText(getResources().getString(R.string.withoutWinners) );
        ListOfQuizWinners.setVisibility(View.VISIBLE);
        if ( listChat.getVisibility() == View.INVISIBLE ) {
            imageMood.setVisibility(View.VISIBLE);
            imageMood.setImageResource(R.drawable.emoji_winking);
        }
        textCongratsToWinners.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        textCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        textCountDown.setText("") ;

        listChat.setVisibility(View.INVISIBLE);
        imageDialog.setVisibility(View.INVISIBLE);
        editJoin.setVisibility(View.INVISIBLE);

        textWinner1.setVisibility(View.INVISIBLE);
        textWinner2.setVisibility(View.INVISIBLE);
        textWinner3.setVisibility(View.INVISIBLE);
    }



    public void backToInitialStatus() {
        // Leaves the game state: status "initial" is saved, the view returns to the question
        // layout, and this activity stops listening on both sockets.
        User.getInstance().setStatus("initial");
        User.getInstance().saveUser();
        this.changeStatus("question", 0);
        tappedResponse = 0;

        Singleton.comm.removeListener(this);
        Singleton.comm.removeListener_chat(this);
    }

    public void failedTreatmentInitial( int rightResponse  ) {
        // First half of showing a result, used for right and wrong answers alike. It hides the
        // rules if they are still up (a player who entered during the rules), replaces the
        // question's waiting text, and shows the pass/fail icons and the per-option counts from
        // the last response message.
        if (textRule0.getVisibility() == View.VISIBLE ) {
            changeRulesStatus(false);
        }
        if (textQuestion.getText().toString().equals("Pregunta en camino...")) {
            textQuestion.setText("Respuestas...");
        }
        textQuestion.setVisibility(View.VISIBLE);
        textMessage.setVisibility(View.INVISIBLE);
        if ( listChat.getVisibility() == View.INVISIBLE ) {
            imageMood.setVisibility(View.VISIBLE);
        }

        imagePassFail1.setVisibility(View.VISIBLE);
        imagePassFail2.setVisibility(View.VISIBLE);
        imagePassFail3.setVisibility(View.VISIBLE);

        textNumberResponses1.setVisibility(View.VISIBLE);
        textNumberResponses1.setText(Integer.toString(choice1));
        textNumberResponses2.setVisibility(View.VISIBLE);
        textNumberResponses2.setText(Integer.toString(choice2));
        textNumberResponses3.setVisibility(View.VISIBLE);
        textNumberResponses3.setText(Integer.toString(choice3));
    }



    public void failedTreatmentFinal( int rightResponse ) {

        // The tired face appears only when the chat is hidden; with the chat visible the mood
        // image, itself hidden, is set to thinking.
        if ( User.getInstance().status.equals("playing") ) {
            if ( listChat.getVisibility() == View.INVISIBLE ) {
                imageMood.setImageResource(R.drawable.emoji_tired);
            }
            else {
                imageMood.setImageResource(R.drawable.emoji_thinking);
            }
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


        switch(rightResponse){
            case 1 : imagePassFail1.setImageResource(R.drawable.q_passg);
                break;
            case 2 : imagePassFail2.setImageResource(R.drawable.q_passg);
                break;
            case 3 : imagePassFail3.setImageResource(R.drawable.q_passg); break;
        }

        switch(tappedResponse){
            case 1 : textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR1.setTextColor(Color.WHITE);
                textNumberResponses1.setTextColor(Color.WHITE);
                break;
            case 2 : textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR2.setTextColor(Color.WHITE);
                textNumberResponses2.setTextColor(Color.WHITE);
                break;
            case 3 : textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qmaroon);
                textR3.setTextColor(Color.WHITE);
                textNumberResponses3.setTextColor(Color.WHITE);
                break;
        }

    }



    @Override
    public void communicatorStatusChanged() {
        // WebSocket
        if ( Singleton.comm.getStatus().equals("listened") )  {
            try {
                Log.d("communicatorQ", "communicatorStatusChanged: " +  Singleton.comm.getMessage() );
                String message = Singleton.comm.getMessage();
                final JSONObject json = new JSONObject(message);
                String type = json.getString("type");

                if (type.equals("question")) {

                    // Cleared before posting, so the response that follows this question is always
                    // handled.
                    ignoreResponse = false;


                    runOnUiThread(new Runnable() {
                        public void run() {


                            try {
                                // The server may switch the mode with a question; it is applied
                                // before any mode-dependent drawing below.
                                if ( json.has("mode") ) {
                                    Singleton.getInstance().mode = json.getString("mode");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Treatment for eventual late start
                            if ( Singleton.userStartedLate ) {
                                // First question seen by a late watcher: the Singleton flag is
                                // consumed, the local flag keeps them out of play, and the rules
                                // panel gives way to the question.
                                Singleton.userStartedLate = false;
                                userStartedLate = true;
                                changeRulesStatus(false);
                            }
                            else {
                                // Otherwise the index is recorded and checkIfSkippedQuestion looks
                                // for questions missed while disconnected.
                                try {
                                    if ( json.has("q_index")  ) {
                                        Singleton.lastResponseReceived = json.getInt("q_index");
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                checkIfSkippedQuestion(json);
                            }

                            // Order matters: the view is reset before populateQuestion fills it
                            // and sets q_index, the hearts then read the new q_index for sudden
                            // death, and the countdown starts last.
                            changeStatus("question", 0);
                            populateQuestion(json);
                            updateLittleHearts();
                            startCountdown();
                        }
                    });

                }

                if (type.equals("response")) {

                    // Response messages update mode and lastResponseReceived even when the
                    // response is then ignored, so later skipped-question checks count from it.
                    updateLittleHearts();


                    if ( json.has("mode") ) {
                        Singleton.getInstance().mode = json.getString("mode");
                    }

                    if ( json.has("q_index")  ) {
                        Singleton.lastResponseReceived = json.getInt("q_index");
                    }

                    if ( ignoreResponse == false ) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Correct option and per-option counts; if correct_response or
                                // listOfR is missing or malformed, rightResponse ends as 0 and any
                                // counts read before the failure are kept.
                                int rightResponse = 0;
                                try {
                                    rightResponse = json.getInt("correct_response");

                                    JSONArray listOfR = json.getJSONArray("listOfR");


                                    choice1 = 0;
                                    choice2 = 0;
                                    choice3 = 0;
                                    // Each row pairs an option number with how many players chose
                                    // it; rows with other numbers are ignored.
                                    for (int i = 0; i < (listOfR.length()); i++) {
                                        JSONObject row = listOfR.getJSONObject(i);
                                        int choice = 0;
                                        choice = row.getInt("choice");
                                        switch (choice) {
                                            case 1:
                                                choice1 = row.getInt("howmany");
                                                break;
                                            case 2:
                                                choice2 = row.getInt("howmany");
                                                break;
                                            case 3:
                                                choice3 = row.getInt("howmany");
                                                break;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    rightResponse = 0;
                                }


                                // Players who are not just watching: each question is handled
                                // once, keyed by q_index with show id 0.
                                if (!User.getInstance().getStatus().equals("watching")) {

                                    Log.d("CommunicatorQ", "Rightresponse:" + Integer.toString(rightResponse) + "  TappedResponse:" + Integer.toString(tappedResponse));
                                    oneQuestion questionDone = new QuizActivity.oneQuestion(0, q_index);

                                    if (!questionTreated(questionDone)) {
                                        listOfTreatedQuestions.add(questionDone);


                                        // An already eliminated player only sees the result in the
                                        // eliminated style.
                                        if (User.getInstance().getStatus().equals("eliminated")) {
                                            User.getInstance().setStatus("eliminated");
                                            changeStatus("eliminated", rightResponse);
                                        } else {
                                            // Right answer: sound, green result, and one more
                                            // counted answer for moneyForAll winnings.
                                            if (rightResponse == tappedResponse) {
                                                responseSound("right");
                                                Log.d("CommunicatorQ-R2", Integer.toString(q_index));

                                                changeStatus("responseGiven", rightResponse);
                                                correctResponses = correctResponses + 1;


                                            } else {
                                                // Wrong answer, but the survival round had no
                                                // survivors: nobody is out, a toast announces a new
                                                // round and only the result is shown.
                                                if (survivalEmptyRound(json)) {
                                                    displayNewRoundInfo();
                                                    changeStatus("responseGiven", rightResponse);
                                                } else {
                                                    // Wrong answer with a life available: the status
                                                    // becomes "preeliminated" and UseLifeActivity
                                                    // decides through request 1. This needs at least one
                                                    // extra life, a question that is not the last, and
                                                    // livesLeftForShow. Example: question 4 of 12 with 2
                                                    // lives and 1 of 3 used is offered a life.
                                                    if (User.getInstance().extra_lives > 0 && (!isLastQuestion(q_index)) && livesLeftForShow(json)) {
                                                        User.getInstance().setStatus("preeliminated");
                                                        changeStatus("preeliminated", rightResponse);
                                                        openUseLife(rightResponse);
                                                    } else {
                                                        // No life offered: from question 8 up to the one
                                                        // before last, modes other than moneyForAll get
                                                        // BuyInSequence through request 5; every other case
                                                        // eliminates at once. Example with 12 questions: a
                                                        // miss at 9 with no lives opens BuyInSequence, a
                                                        // miss at 12 or at 5 eliminates.
                                                        if (q_index >= 8 && q_index < numberOfQuestions) {
                                                            if(!Singleton.getInstance().mode.equals("moneyForAll")) {
                                                                buyInSequence(rightResponse);
                                                            }
                                                            else {
                                                                User.getInstance().setStatus("eliminated");
                                                                changeStatus("responseGiven", rightResponse);
                                                                launchEliminated(q_index, true);
                                                                last_question = q_index;
                                                                Log.d("CommunicatorQ", Integer.toString(q_index));
                                                            }
                                                        }


                                                        else {
                                                            User.getInstance().setStatus("eliminated");
                                                            changeStatus("responseGiven", rightResponse);
                                                            launchEliminated(q_index, true);
                                                            last_question = q_index;
                                                            Log.d("CommunicatorQ", Integer.toString(q_index));
                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                } else {

                                    // A watcher just sees the result, unless they arrived late.
                                    if (  !Singleton.userStartedLate ) {

                                        changeStatus("responseGiven", rightResponse);
                                    }

                                }
                                // Any explanation is scheduled after the result; after the last
                                // question the "calculating results" text waits for the winners
                                // message.
                                treatExplanation(json);
                                if (isLastQuestion(q_index)) {
                                    enableWaitingMessage();
                                }


                            }

                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                        // A skipped response only shows a toast.
                        Toast.makeText(getApplicationContext(), "RESPONSE IGNORED" , Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                if (type.equals("winners")) {

                    // The show is over, so the late-start flag is cleared for good.
                    Singleton.userStartedLate = false;



                    // Winners are copied into PeopleCells, dropping any username already listed;
                    // positions count only added rows, so rows A, B, A give A=1 and B=2.
                    // amount_won ends as the last row's amount, and a row that fails to parse is
                    // not added.
                    listOfGuys = new ArrayList<PeopleCell>();
                    JSONArray listOfW = json.getJSONArray("listOfW");
                    PeopleCell peopleCell = new PeopleCell();
                    amount_won = "";

                    int position =1;
                    for (int i =0; i< listOfW.length(); i++) {
                        try {
                            JSONObject row = listOfW.getJSONObject(i);
                            peopleCell.username = row.getString("username");
                            // Finding the player's username here is what lets the winners screen
                            // show the winning text.
                            if (peopleCell.username.equals(User.getInstance().username)) {
                                userInListOfWinners = true;
                            }
                            peopleCell.name = row.getString("name");
                            peopleCell.amount = Utils.formatCurrency(row.getString("amount_won"));
                            amount_won=  Utils.formatCurrency(row.getString("amount_won"));
                            peopleCell.position = position;

                            if (! alreadyAdded(peopleCell, listOfGuys) ){
                                listOfGuys.add(peopleCell);
                                position = position + 1;
                            }

                            peopleCell = new PeopleCell();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // share is read only in moneyForAll; in other modes it stays empty.
                    share = "";
                    if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
                        if ( json.has("share") ) {
                            share = json.getString("share");
                        }
                    }

                    // The winner count is the raw row count, repeated usernames included.
                    int numberOfWinners = listOfW.length();


                    runOnUiThread(new Runnable() {
                        public void run() {
                            textCountDown.setText("");

                            peopleAdapter = new PeopleArrayAdapter(getApplicationContext(), R.layout.leaders_list_row, listOfGuys);
                            ListOfQuizWinners.setAdapter(peopleAdapter);


                            // With exactly one winner the list gives way to that winner's photo
                            // and name; the Singleton alarms are then refreshed with the
                            // application.
                            changeStatus( "listOfWinners", numberOfWinners );
                            if (numberOfWinners == 1) {
                                if (listOfGuys.get(0) != null) {
                                    oneChampionCase(listOfGuys.get(0));

                                }
                            }

                            textSuddenDeath.setVisibility(View.INVISIBLE);

                            try {
                                Singleton.getInstance().updateAlarms(getApplication());
                            }
                            catch (Exception e)  {
                                e.printStackTrace();
                            }

                        }
                    });

                }

                // Any non-chat message that carries a viewers field updates the watcher count.
                if ( ( json.has("viewers") )  && ( ! type.equals("chat")) ) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                textWatchers.setText(Integer.toString(json.getInt("viewers")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                if (type.equals("chat")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {

                                // Chat line: repeats (per Singleton.isRepeated) and empty comments
                                // are dropped; new lines go to the Singleton store and to the
                                // local list, which keeps the 10 newest. The adapter is created on
                                // first use or when the list view's adapter is empty; otherwise it
                                // is only notified.
                                ChatCell chatCell = new ChatCell(json);

                                if  ( ! (Singleton.getInstance().isRepeated(chatCell))) {
                                        if (!chatCell.comment.equals("")) {

                                            Singleton.getInstance().addMessage(chatCell);

                                            listOfChatMessages.add(chatCell);

                                            if (listOfChatMessages.size() > 10) {
                                                listOfChatMessages.remove(0);
                                            }

                                            if ((chatAdapter == null || listChat.getAdapter().getCount() == 0)) {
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
                    // The failure screen opens only while this activity is in front.
                    if ( activityIsForeground) {
                        this.openCommFailed();
                    }
                }
            }
            catch (Exception e ) {
                e.printStackTrace();
            }

        }

    }



    public void oneChampionCase(PeopleCell oneUser ) {
        // One winner: headline, circle-cropped profile picture loaded by username through Picasso,
        // list hidden, photo shown. Only an exception while building the request triggers the
        // plain retry without the crop; a failed download is reported by Picasso later and does
        // not reach this catch.
        textWinner1.setText( getResources().getString(R.string.oneChampText1) );

        boolean happyFB = true;
        try {
            Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" +oneUser.username+"/picture?type=normal").transform(new CircleTransform()).into(imageWinnersFace);
        } catch (Exception e) {
            e.printStackTrace();
            happyFB = false;
        }

        if (!happyFB) {
            Picasso.with(getApplicationContext()).load("https://graph.facebook.com/" + oneUser.username + "/picture?type=normal").into(imageWinnersFace);
        }

        ListOfQuizWinners.setVisibility(View.INVISIBLE);
        imageWinnersFace.setVisibility(View.VISIBLE);

        textCongratsToWinners.setText( getResources().getString(R.string.congratsTo) + " " + oneUser.name );
    }



    public void oneChampionEffect() {
        // Grows the winner photo eightfold over one second; when the set ends, its listener
        // removes itself and restarts the set with zero duration and a reversing interpolator. Two
        // seconds later the photo's layout size is fixed at 240 by 240 pixels.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageWinnersFace, "scaleX", 8f );
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageWinnersFace, "scaleY", 8f );
        scaleX.setDuration(1000);
        scaleY.setDuration(1000);

        AnimatorSet reversing = new AnimatorSet();

        reversing.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                animation.setDuration(0);
                animation.setInterpolator( new ReverseInterpolator() );
                animation.start();
            }
        });

        reversing.play(scaleX).with(scaleY);
        reversing.start();

        interval = 1000;
        new CountDownTimer( 2000, interval) {

            //milliseconds remaining
            public void onTick(long millisUntilFinished) {
                if ((millisUntilFinished >= 500) && (millisUntilFinished <= 3000)) {
                    int translucentColor = getResources().getColor(R.color.translucent);
                    int opaqueColor = getResources().getColor(R.color.opaque);

                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), translucentColor , opaqueColor );
                    anim.setDuration(200);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            imageWinnersFace.setBackgroundColor((int) animator.getAnimatedValue());
                        }

                    });

                }


            }

            public void onFinish() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageWinnersFace.getLayoutParams();
                layoutParams.width = 240;
                layoutParams.height = 240;
                imageWinnersFace.setLayoutParams(layoutParams);
                imageWinnersFace.requestLayout();
            }
        }.start();
    }


    public void checkIfSkippedQuestion(JSONObject json) {
        // Decides what to do when questions were missed between the last response and this
        // question. difference = current q_index - (lastResponseReceived + 1), so a last response
        // of 3 and question 6 give 2. Nothing happens for question 1 or for a late watcher. Lives
        // can cover the gap in moneyForAll when owned lives reach difference and livesUsedInShow
        // is within the limit; in survival only before sudden death and with difference within the
        // limit; in winnersTakeAll or an empty mode with difference within the limit. Otherwise
        // the player is eliminated.
        boolean mustEliminate = false;
        boolean mustOfferExtraLives = false;

        try {
            difference = 0;
            int currentQuestion = json.getInt("q_index");

            if (( Singleton.userStartedLate == false ) && (currentQuestion>1)){

                difference = currentQuestion - (Singleton.lastResponseReceived + 1);
                if ( difference > 0 ){

                    if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
                        if (( User.getInstance().extra_lives >= difference ) && (User.getInstance().livesUsedInShow <= maxLivesForShow())) {
                            mustEliminate = false;
                            mustOfferExtraLives = true;
                        }
                        else {
                            mustEliminate = true;
                            mustOfferExtraLives = false;
                        }
                    }

                    if ( Singleton.getInstance().mode.equals("survival") ) {
                        if ( currentQuestion <= SUDDEN_DEATH_SURVIVAL_MODE ) {
                            if (( User.getInstance().extra_lives >= difference ) && (difference <= maxLivesForShow())) {
                                mustEliminate = false;
                                mustOfferExtraLives = true;
                            }
                            else {
                                mustEliminate = true;
                                mustOfferExtraLives = false;
                            }
                        }
                        else {
                            mustEliminate = true;
                            mustOfferExtraLives = false;
                        }
                    }

                    if ( Singleton.getInstance().mode.equals("") || Singleton.getInstance().mode.equals("winnersTakeAll") ) {
                        if (( User.getInstance().extra_lives >= difference ) && (difference <= maxLivesForShow())) {
                            mustEliminate = false;
                            mustOfferExtraLives = true;
                        }
                        else {
                            mustEliminate = true;
                            mustOfferExtraLives = false;
                        }
                    }


                }
            }

            if ( mustEliminate ) {
                User.getInstance().setStatus("eliminated");
                User.getInstance().saveUser();
                changeStatus("eliminated", 0);
                this.launchEliminated(0, false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.commLostEndGame) , Toast.LENGTH_SHORT).show();
            }
            if ( mustOfferExtraLives ) {

                // The popup asks to spend difference lives and accepts by itself after 4 seconds
                // through yesClicked.
                String displayPopup  =  getResources().getString(R.string.commLostLivesUsed) + "\n" + getResources().getString(R.string.wantToUse) + " " + Integer.toString(difference) + " ";

                if (difference == 1) {
                    displayPopup = displayPopup +  getResources().getString(R.string.life) ;
                }
                else {
                    displayPopup = displayPopup +  getResources().getString(R.string.lives) ;
                }
                this.displayAndShutEmbeddedPopup(displayPopup, 4);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Recorded even when the checks above threw.
        try {
            Singleton.lastQuestionReceived = json.getInt("q_index");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void launchSubtract(int difference) {
        // Opens UseLifeActivity in lost-connection mode with the number of skipped questions and
        // closes this screen right away.
        Intent launchNewIntent = new Intent(this, UseLifeActivity.class);
        launchNewIntent.putExtra("commLost", true);
        launchNewIntent.putExtra("difference", difference);
        startActivityForResult(launchNewIntent, 6);
        finish();
    }


    public void openCommFailed() {

        // Allows five tries: counter values 0 through 4 open the failure screen and schedule a
        // reconnection after 5 seconds, raising the counter. The next failure resets it, shows a
        // toast and closes the task (finishAndRemoveTask on Lollipop and later, finish before).
        // The counter lives in Singleton, so it spans screens.
        if (Singleton.reconnectionAttempts <= 4) {
            Intent launchNewIntent = new Intent(this, CommFailedActivity.class);
            startActivity(launchNewIntent);

            Singleton.reconnectionAttempts++;

            tryDelayedReconnection();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Singleton.reconnectionAttempts = 0;
                    Toast.makeText(QuizActivity.this.getApplicationContext(), getResources().getString(R.string.rebooting), Toast.LENGTH_SHORT).show();
                }
            });

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                this.finishAndRemoveTask();
            }
            else
            {
                this.finish();
            }
        }

    }


    public void treatExplanation(JSONObject json){

        // Fills the explanation panel from "explanation" and an optional "explanation_pic", then
        // shows it 7 seconds later; a missing or empty explanation leaves the panel as it was.
        try {
            if (json.has("explanation") ) {
                if (!((json.getString("explanation") == null || json.getString("explanation").equals("")))) {
                    textExplanation.setText(json.getString("explanation"));

                    if ( ( json.has("explanation_pic") ) && ( ! ( (json.getString("explanation_pic") == null) || ( json.getString("explanation_pic").equals("") ) ) ) ) {

                        boolean happyFB = true;

                        try {
                            Picasso.with(getApplicationContext()).load(json.getString("explanation_pic")).transform(new CircleTransform()).into(imageExplanation);
                        } catch (Exception e) {
                            e.printStackTrace();
                            happyFB = false;
                        }
                        if (!happyFB) {
                            Picasso.with(getApplicationContext()).load(json.getString("explanation_pic")).into(imageExplanation);
                        }
                    }

                    startExplanationCountdown();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public boolean survivalEmptyRound(JSONObject json) {
        // True only in survival when the response carries an empty alive_list, so nobody survived
        // the round.
        boolean empty = false;

        if ( Singleton.getInstance().mode.equals("survival") && json.has("alive_list") ) {
            try {
                if (json.getJSONArray("alive_list").length() == 0) { empty = true; }
            } catch (JSONException e) {    e.printStackTrace();}
        }
        return empty;
    }


    public void displayNewRoundInfo() {
        // Toast posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.survivalNoWinners), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    public void updateChatList() {
        // Same adapter rule as the chat handler, posted to the UI thread; onCreate uses it after
        // restoring chat history.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if ((chatAdapter == null || listChat.getAdapter().getCount() == 0)) {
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

    public void enableWaitingMessage() {
        textMessage.setText(getResources().getString(R.string.calculatingResults));
        textMessage.setVisibility(View.VISIBLE);
    }

    public void disableWaitingMessage() {
        // Hides the message line and restores its download text for the next time it is shown.
        textMessage.setText(getResources().getString(R.string.downloadingQuestions));
        textMessage.setVisibility(View.INVISIBLE);
    }

    public boolean alreadyAdded(PeopleCell newOne, ArrayList<PeopleCell> listOfPeople) {
        // Linear search by username; true if any entry matches.
        boolean alreadyExist = false;
        for( int i=0; i<listOfPeople.size(); i++)  {
            if ( newOne.username.equals( listOfPeople.get(i).username )) {
                alreadyExist = true;
            }
        }
        return alreadyExist;
    }

    public boolean isLastQuestion(int q_index) {
        // Only an exact match with numberOfQuestions counts: q_index 12 of 12 is last, 11 is not.
        boolean result = false;
        if ( numberOfQuestions == q_index ){ result = true; }
        return result;
    }


    public void launchFirstScreen(int q_order) {
        // Opens MainActivity with q_order and closes this screen.
        Intent i;
        i = new Intent(this, MainActivity.class);
        i.putExtra("q_order", q_order );
        startActivity(i);
        finish();
    }


    public void launchEliminated(int q_order, boolean makeSound) {

        // Opens the elimination screen with the round (0 when not tied to one), the life tracker
        // and the sound flag; later calls in the same instance do nothing.
        if (!eliminatedAlreadylaunched ) {
            Intent launchNewIntent = new Intent(this, EliminatedActivity.class);
            launchNewIntent.putExtra("q_order", q_order);
            launchNewIntent.putExtra("usedLivesTracker", usedLivesTracker);
            launchNewIntent.putExtra("makeSound", makeSound);
            startActivity(launchNewIntent);
            eliminatedAlreadylaunched = true;
        }
    }

    public void openUseLife(int rightResponse) {
        // Asks whether to spend a life through request 1, passing the correct option, lives still
        // usable, the question and the number of tracker entries. The choice is cleared so it
        // cannot match a later answer.
        Intent launchNewIntent = new Intent(this, UseLifeActivity.class);
        launchNewIntent.putExtra("rightResponse", rightResponse);
        launchNewIntent.putExtra("livesLeft", numberOfLivesLeftForShow());
        launchNewIntent.putExtra("q_index", q_index);
        launchNewIntent.putExtra("livesUsed", countBlanks(usedLivesTracker));
        startActivityForResult(launchNewIntent, 1);
        tappedResponse = 0;
    }

    public void buyInSequence(int rightResponse) {
        // Offers to buy a life through request 5 with the correct option and the question index.
        Intent launchNewIntent = new Intent(this, BuyInSequence.class);
        launchNewIntent.putExtra("rightResponse", rightResponse);
        launchNewIntent.putExtra("q_index", q_index);
        startActivityForResult(launchNewIntent, 5);
        tappedResponse = 0;
    }

    public void openLateStartUsingLives() {
        // Offers a paid late join through request 3.
        Intent launchNewIntent = new Intent(this, LateStartUsingLivesActivity.class);
        startActivityForResult(launchNewIntent, 3);
        tappedResponse = 0;
    }

    public int countBlanks(String input) {
        // Counts spaces; on usedLivesTracker each entry adds exactly one, so " 3 7" gives 2 and ""
        // gives 0.
        int count = 0;
        for (int i=0; i<input.length(); i++){
            if (input.charAt(i)==' ') {
                count++;
            }
        }
        return count;
    }


    public void populateQuestion(JSONObject result) {
        Log.d("communicatorQ","populateQuestion. JSON:" + result.toString());

        // Fills question and answers from the message, sizes the question text, sets the header
        // (index only in survival, "index/total" otherwise) and records show_id and q_index. A
        // missing key stops everything after it, so q_index keeps the previous question's value;
        // for example a missing "r3" leaves it unchanged. A q_sponsor field hides the banner ad,
        // and nothing here shows it again.
        try {
            Log.d("communicatorQ","populateQuestion1. JSON:" + result.toString());

            textQuestion.setText(result.getString("q"));

            this.adjustQuestionText(result.getString("q"));


            Log.d("communicatorQ","populateQuestion2. JSON:" + result.toString());

            textR1.setText(result.getString("r1"));

            Log.d("communicatorQ","populateQuestion3. JSON:" + result.toString());

            textR2.setText(result.getString("r2"));
            textR3.setText(result.getString("r3"));


            Log.d("communicatorQ","populateQuestion4. JSON:" + result.toString());

            if ( Singleton.getInstance().mode.equals("survival") ) {
                textQuestionNr.setText(Integer.toString(result.getInt("q_index")));
            }
            else {
                textQuestionNr.setText(Integer.toString(result.getInt("q_index")) + "/" + Integer.toString(numberOfQuestions));
            }

            show_id = result.getInt("show_id");
            q_index = result.getInt("q_index");

            if (result.has("q_sponsor")) {
                adViewQuiz.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("communicatorQ","populateException"  + e.toString());
        }
    }



    public void adjustQuestionText(String question) {
        // Shrinks the question text by length: 51 to 64 characters get 21sp, 65 to 74 get 18, 75
        // to 89 get 16, 90 to 109 get 15, 110 or more get 14. A question of 50 characters or fewer
        // keeps the size set for the previous one. Example: 70 characters give 18sp.
        int length = question.length();

        if ( (length > 50) && (length < 65 )) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        }

        if ( (length > 64) && (length < 75 )) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        if ( (length > 74) && (length < 90 )) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }

        if ( (length > 89) && (length < 110 )) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        if ( length > 109 ) {
            textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

    }



    public void startCountdown() {
        // Question countdown lasting PARAM_QUESTION_TIME (30000 ms only if reading it throws),
        // ticking each second. Each tick shows the whole seconds left, vibrates from 3 down, and
        // hides the explanation whenever the seconds are a multiple of 3. At the end the screen
        // goes to "calculating" and a non-watcher's choice, if any, is sent with sendResponse3.
        // The countdown sound starts with it, and the timer is not stored, so onPause cannot
        // cancel it.
        int question_time = 30000;
        Log.d("communicator", "starting countdown");

        try {
            question_time = singleton.PARAM_QUESTION_TIME;
        } catch (Exception e) {
            e.printStackTrace();
        }

        interval = 1000;

        new CountDownTimer( question_time, interval) {


            public void onTick(long millisUntilFinished) {
                int q_seconds = (int) (millisUntilFinished / 1000);


                // Seconds above the configured length are not shown.
                if (q_seconds <= (singleton.PARAM_QUESTION_TIME / 1000)  ) {
                    textCountDown.setText( Integer.toString(q_seconds));
                }

                if (q_seconds <= 3) {
                    vibrate();
                }
                try {
                    if (q_seconds %3 == 0 ) {
                        explanationLayout.setVisibility(View.GONE);
                    }
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }

            }

            public void onFinish() {
                textCountDown.setText("0");
                changeStatus("calculating", 0);
                if ( !User.getInstance().getStatus().equals("watching")) {
                    if (tappedResponse != 0) {
                        sendResponse3();
                    }
                }
            }
        }.start();
        playCountdown();
    }



    public void startExplanationCountdown() {
        // Shows the explanation panel 7 seconds after the response and checks the sockets at the
        // same moment; the next question's countdown hides it again.
        interval = 3000;
        new CountDownTimer( ( 5000 + 2000 ), interval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                explanationLayout.setVisibility(View.VISIBLE);
                checkConnectivity();
            }
        }.start();
    }


    public void launchWatchDog() {
        // Checks the sockets every 5 seconds for 20 minutes.
        WDTimer = new CountDownTimer( ( 1200000 ), 5000 ) {
            public void onTick(long millisUntilFinished) {
                checkConnectivity();
            }

            public void onFinish() {
            }
        };
        WDTimer.start();
    }


    public void launchWatchDogListos() {
        // After the rules end, checks once after 5 seconds and then, unless a question is in
        // progress, re-opens the main socket if needed. It replaces WDTimer, so onPause cancels
        // this timer.
        WDTimer = new CountDownTimer( 5000 , 5000 ) {
            public void onTick(long millisUntilFinished) {
                checkConnectivity();
            }

            public void onFinish() {

                if (!Singleton.subStatus.equals("question")) {
                    Singleton.comm.reEstablishWSIfNeeded();
                }
            }
        };
        WDTimer.start();
    }



    public void checkConnectivity() {

        // Main socket flagged: both sockets are re-opened and both listeners set again; chat
        // socket only: just the chat socket and its listener.
        if ( Singleton.mustReconnectWS ) {

            // Reconnect both WS
            Singleton.comm.reEstablishWSIfNeeded();

            Singleton.comm.reEstablishChatWSIfNeeded();

            Singleton.comm.setListener_chat(this);
            Singleton.comm.setListener(this);
        }


        if ( Singleton.mustReconnectWSChat ) {
            // Reconnect only chat WS
            Singleton.comm.reEstablishChatWSIfNeeded();

            Singleton.comm.setListener_chat(this);
        }

    }




    public void activateRulesTicker() {
        // Advances the rules every 5 seconds: each timer shows the next rule and starts another
        // while the state is below 9. From 1, rules 2 to 8 appear over 35 seconds; one last timer
        // raises the state to 9, which shows nothing, and the chain stops.
        interval = 500;
        new CountDownTimer( ( 5000 ), interval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                currentRuleState++;
                showNextRule();


                if (currentRuleState < 9) {
                    activateRulesTicker();
                }

            }
        }.start();
    }




    public void showNextRule() {

        // Text for each rules state; state 0 is never reached from the ticker, which starts at 1.
        // Several texts depend on the mode; state 6 checks moneyForAll, survival and is_friendly
        // in that order, so a friendly show ends with the last text. State 8 shows the ready
        // banner, checks the sockets and starts the short watchdog.
        if (currentRuleState == 0) {
            textRule0.setText("\u00a1Prep\u00e1rate!");
            textRule1.setText("S\u00edguenos en\nFacebook para\npistas de preguntas");
        }

        if ( currentRuleState == 1 ) {
            textRule0.setText("Las Reglas");

            if ( Singleton.getInstance().mode.equals("survival") ) {
                textRule1.setText("A partir de la pregunta " + Integer.toString(SUDDEN_DEATH_SURVIVAL_MODE + 1) );
                textRule1.setText(textRule1.getText() + "\nno se pueden usar vidas.");
            }
            else {
                textRule1.setText("El concurso\ntendr\u00e1 12\npreguntas");

            }

        }

        if ( currentRuleState == 2 ) {
            textRule0.setText("Las Reglas");
            textRule1.setText("Tienes 10\nsegundos\npara\ncontestar");

        }

        if ( currentRuleState == 3 ) {
            textRule0.setText("Las Reglas");
            textRule1.setText("Presiona sobre\nla respuesta\npara seleccionar");

        }

        if ( currentRuleState == 4 ) {
            textRule0.setText("Las Reglas");
            if (Singleton.getInstance().mode.equals("moneyForAll")) {
                textRule1.setText("Puedes usar\ntodas las vidas\nque tengas");
            }
            else {
                textRule1.setText("Si contestas\nmal, puedes\nusar hasta 3\nvidas");

                if ( Singleton.getInstance().mode.equals("survival") ) {
                    textRule1.setText("Puedes usar hasta 3\nvidas antes de la\npregunta " + Integer.toString(SUDDEN_DEATH_SURVIVAL_MODE + 1) );
                }
            }
        }

        if ( currentRuleState == 5 ) {
            textRule0.setText("Las Reglas");

            if ( Singleton.getInstance().mode.equals("survival") ) {
                textRule1.setText("No se pueden\nusar vidas en\nmuerte s\u00fabita");
            }
            else {
                textRule1.setText("No se pueden\nusar vidas en\nla \u00faltima\npregunta");
            }
        }


        if (currentRuleState == 6) {
            textRule0.setText("Las Reglas");
            textRule1.setText("El premio\nse dividir\u00e1 entre\nlos ganadores");


            if ( Singleton.getInstance().mode != null ) {
                if ( Singleton.getInstance().mode.equals("moneyForAll") ) {
                    textRule0.setText("Las Reglas");
                    textRule1.setText("Ganas seg\u00fan\n preguntas acertadas");
                }
                if ( Singleton.getInstance().mode.equals("survival") ) {
                    textRule0.setText("Las Reglas");
                    textRule1.setText("Un ganador se\nlleva el premio");
                }
                if ( Singleton.getInstance().is_friendly ) {
                    textRule0.setText("Las Reglas");
                    textRule1.setText("Sumas puntos por aciertos");
                }
            }
        }

        if ( currentRuleState == 7 ) {
            textRule0.setText("Las Reglas");
            textRule1.setText("Qu\u00e9date hasta\nel final para\nrecuperar tus\nvidas");
        }

        if ( currentRuleState == 8 ) {
            textRule1.setText("\u00a1LISTOS!");
            textRule1.setTextColor( getResources().getColor(R.color.TXTpinkish) );
            textRule1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            textRule1.setTypeface(robotoCondensedBold);
            textRule0.setText("");
            this.checkConnectivity();
            this.launchWatchDogListos();
        }
    }



    public void vibrate() {
        // Vibrate for 500 milliseconds
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        //deprecated in API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One 500 ms vibration, through VibrationEffect on API 26 and later.
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }


    public void endCountdown(int milisecs) {
        // After-contest countdown: starts the music, stores the time left on each tick, and on the
        // tick five whole seconds after the start checks the streak and saves the user. Example:
        // 60000 ms total fires when 55 whole seconds remain. At the end afterContest leaves the
        // screen.
        Log.d("communicator", "starting generic countdown");

        interval = 1000;

        this.playMusic();
        new CountDownTimer( milisecs, interval) {
            public void onTick(long millisUntilFinished) {
                miliSeconsToEnd = millisUntilFinished;

                if ((milisecs / 1000 - (int) (millisUntilFinished / 1000)) ==5 ){
                    checkStreak();
                    User.getInstance().saveUser();
                }
            }
            public void onFinish() {
                afterContest();
            }
        }.start();
    }



    public void animationCountdown(int milisecs) {
        // Moves the 14 star images down every 125 ms, each with its own speed factor, and sends a
        // star back to the top once it passes the bottom. The step is screen height over 500: with
        // 2000 px that is 4 px per tick, 32 px per second for the first star. The stars hide when
        // the timer ends.
        Log.d("communicator", "starting generic countdown");

        interval = 125;

        float stepDisplacement = screenHeight / 500.0f;
        this.enableStars();
        new CountDownTimer( milisecs, interval) {
            public void onTick(long millisUntilFinished) {

                imageStar1.setY(imageStar1.getY() + stepDisplacement);
                if ( imageStar1.getY() > screenHeight ) {
                    imageStar1.setY(0);
                }

                imageStar2.setY(imageStar2.getY() + (stepDisplacement *1.5f) );
                if ( imageStar2.getY() > screenHeight ) {
                    imageStar2.setY(0);
                }

                imageStar3.setY(imageStar3.getY() + (stepDisplacement *1.1f) );
                if ( imageStar3.getY() > screenHeight ) {
                    imageStar3.setY(0);
                }

                imageStar4.setY(imageStar4.getY() + (stepDisplacement * 1.2f) );
                if ( imageStar4.getY() > screenHeight ) {
                    imageStar4.setY(0);
                }

                imageStar5.setY(imageStar5.getY() + (stepDisplacement * 1.06f) );
                if ( imageStar5.getY() > screenHeight ) {
                    imageStar5.setY(0);
                }


                imageStar6.setY(imageStar6.getY()+ (stepDisplacement * 1.6f) );
                if ( imageStar6.getY() > screenHeight ) {
                    imageStar6.setY(0);
                }

                imageStar7.setY(imageStar7.getY()+ (stepDisplacement * 0.9f) );
                if ( imageStar7.getY() > screenHeight ) {
                    imageStar7.setY(0);
                }

                imageStar8.setY(imageStar8.getY() + (stepDisplacement * 1.05f) );
                if ( imageStar8.getY() > screenHeight ) {
                    imageStar8.setY(0);
                }

                imageStar9.setY(imageStar9.getY() + (stepDisplacement * 1.15f) );
                if ( imageStar9.getY() > screenHeight ) {
                    imageStar9.setY(0);
                }

                imageStar10.setY(imageStar10.getY() + (stepDisplacement * 1.17f) );
                if ( imageStar10.getY() > screenHeight ) {
                    imageStar10.setY(0);
                }

                imageStar11.setY(imageStar11.getY() + (stepDisplacement * 1.22f) );
                if ( imageStar11.getY() > screenHeight ) {
                    imageStar11.setY(0);
                }

                imageStar12.setY(imageStar12.getY() + (stepDisplacement * 1.03f) );
                if ( imageStar12.getY() > screenHeight ) {
                    imageStar12.setY(0);
                }

                imageStar13.setY(imageStar13.getY() + (stepDisplacement * 0.97f) );
                if ( imageStar13.getY() > screenHeight ) {
                    imageStar13.setY(0);
                }

                imageStar14.setY(imageStar14.getY() + (stepDisplacement * 1.34f) );
                if ( imageStar14.getY() > screenHeight ) {
                    imageStar14.setY(0);
                }


            }
            public void onFinish() {
                disableStars();
            }
        }.start();
    }


    public void enableStars() {
        // Star images for the after-contest animation; changeRulesStatus and the end of
        // animationCountdown hide them again.
        imageStar1.setVisibility(View.VISIBLE);
        imageStar2.setVisibility(View.VISIBLE);
        imageStar3.setVisibility(View.VISIBLE);
        imageStar4.setVisibility(View.VISIBLE);
        imageStar5.setVisibility(View.VISIBLE);
        imageStar6.setVisibility(View.VISIBLE);
        imageStar7.setVisibility(View.VISIBLE);
        imageStar8.setVisibility(View.VISIBLE);
        imageStar9.setVisibility(View.VISIBLE);
        imageStar10.setVisibility(View.VISIBLE);
        imageStar11.setVisibility(View.VISIBLE);
        imageStar12.setVisibility(View.VISIBLE);
        imageStar13.setVisibility(View.VISIBLE);
        imageStar14.setVisibility(View.VISIBLE);
    }

    public void disableStars() {
        imageStar1.setVisibility(View.INVISIBLE);
        imageStar2.setVisibility(View.INVISIBLE);
        imageStar3.setVisibility(View.INVISIBLE);
        imageStar4.setVisibility(View.INVISIBLE);
        imageStar5.setVisibility(View.INVISIBLE);
        imageStar6.setVisibility(View.INVISIBLE);
        imageStar7.setVisibility(View.INVISIBLE);
        imageStar8.setVisibility(View.INVISIBLE);
        imageStar9.setVisibility(View.INVISIBLE);
        imageStar10.setVisibility(View.INVISIBLE);
        imageStar11.setVisibility(View.INVISIBLE);
        imageStar12.setVisibility(View.INVISIBLE);
        imageStar13.setVisibility(View.INVISIBLE);
        imageStar14.setVisibility(View.INVISIBLE);
    }


    public void checkStreak() {


        // Streak of consecutive shows, active only when streak_active is "y"; number and reward
        // default to 5. The streak grows when the user's last streak show is this show's id minus
        // 1, or when the new value is 1; otherwise it resets to 0. Reaching the number resets it
        // to 0 and opens StreakActivity with number and reward. Example: streak 4, last show 41,
        // show 42, number 5 gives 5, the reward screen, and 0 again.
        int tempStreak = User.getInstance().getStreak();

        if (Singleton.getInstance().getParam("streak_active").p_value.equals("y")) {
            int streak_number = 5;
            int streak_reward = 5;

            try {
                // the streak number is only taken when the reward parses too
                int parsedNumber = Integer.parseInt(Singleton.getInstance().getParam("streak_number").p_value);
                streak_reward = Integer.parseInt(Singleton.getInstance().getParam("streak_reward").p_value);
                streak_number = parsedNumber;
            }
            catch (Exception e){
                streak_reward = 5;
            }

            tempStreak++;

            if (  (User.getInstance().streak_last_show == (Singleton.getInstance().show_id - 1)) || ( tempStreak == 1 )  ) {
                User.getInstance().setStreak(tempStreak);
                User.getInstance().saveUser();

                if (tempStreak == streak_number) {

                    User.getInstance().setStreak(0);
                    User.getInstance().saveUser();
                    Intent launchNewIntent = new Intent(this, StreakActivity.class);
                    launchNewIntent.putExtra("streak_number", streak_number);
                    launchNewIntent.putExtra("streak_reward", streak_reward);
                    startActivity(launchNewIntent);
                }

            }
            else {
                User.getInstance().setStreak(0);
                User.getInstance().saveUser();
            }
        }
    }

    public void afterContest() {

        // Leaves the show in order: game state reset, listeners removed, both sockets closed,
        // MainActivity started, music released, then every activity of this task closed with
        // finishAffinity, or just this one if that throws.
        this.backToInitialStatus();

        Intent launchNewIntent = new Intent(this, MainActivity.class);

        Singleton.comm.removeListener(this);
        Singleton.comm.removeListener_chat(this);
        Singleton.comm.cancelWS();
        Singleton.comm.cancelWS_chat();
        startActivity(launchNewIntent);

        try {
            media.stop();
            media.release();
            media = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            finishAffinity();
        }
        catch (Exception e) {
            finish();
        }
    }


    //--------------------------------------------  VOLLEY  ----------------------------------------


    public void get_basic_data() {
        // Fetches the user's data over HTTP; an empty username is first replaced with a fixed one
        // on the User object.
        String url;
        Map jsonParams = new HashMap();
        if ( User.getInstance().username.equals("") ) {
            User.getInstance().username = "1000000000000003";
        }
        try {
            jsonParams.put("token", Singleton.getInstance().generateToken() );
            jsonParams.put("username",  User.getInstance().username );
        } catch (Exception e) {    e.printStackTrace();   }
        url = Constants.BASE_URL + "data_models/lana_get_basic_data";
        // Volley sends the map as a JSON body and calls the listener on the main thread, so the
        // lives label can be set directly there.
        JsonObjectRequest getRequest = new JsonObjectRequest(url, new JSONObject(jsonParams), basicDataSuccess(), globalFailure() );
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add( getRequest );
    }

    @NonNull
    private Response.Listener<JSONObject> basicDataSuccess() {
        // On "OK" copies the reply into User and refreshes the lives counter; any other reply
        // shows a toast.
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( response.get("response").equals("OK")  ) {

                        User.getInstance().updateThroughJson( response );
                        textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));
                    }
                    else {
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void send_winner_eoc() {

        // Sends the winner data over HTTP with is_winner "Y", the lives used and the tracker.
        String url;
        Map jsonParams = new HashMap();

        try {

            jsonParams.put("token", Singleton.getInstance().generateToken() );
            jsonParams.put("username",  user.username );
            jsonParams.put("show_id",  Integer.toString(show_id));
            jsonParams.put("q_index",  Integer.toString(q_index) );
            jsonParams.put("extra_life", Integer.toString(User.getInstance().livesUsedInShow));
            jsonParams.put("is_winner", "Y" );
            jsonParams.put("show_data", "Lives used in: " + usedLivesTracker );

        } catch (Exception e) { e.printStackTrace(); }

        url = Constants.BASE_URL + "data_models/lana_send_eoc";

        JsonObjectRequest getRequest = new JsonObjectRequest(url, new JSONObject(jsonParams), send_winner_Success(), globalFailure() );
        // Volley retry policy: 3000 ms first timeout and up to 3 retries, each timeout growing by
        // 1.5 times itself, so 3000, 7500, 18750 and 46875 ms.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                3,
                1.5f));
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add( getRequest );

    }


    public void send_winner_eoc2() {


        // Socket form of the winner message, with the EOC token and type "eoc"; this is the form
        // changeStatus sends on the last question.
        JSONObject jsonParams = new JSONObject();

        try {

            jsonParams.put("token", Singleton.getInstance().generateTokenEOC() );
            jsonParams.put("username",  user.username );
            jsonParams.put("show_id",  Integer.toString(show_id));
            jsonParams.put("q_index",  Integer.toString(q_index) );
            jsonParams.put("extra_life", Integer.toString(User.getInstance().livesUsedInShow));
            jsonParams.put("is_winner", "Y" );
            jsonParams.put("show_data", "Lives used in: " + usedLivesTracker );
            jsonParams.put("type", "eoc");

            Singleton.comm.sendWS(jsonParams.toString());

        } catch (Exception e) { e.printStackTrace(); }

    }

    @NonNull
    private Response.Listener<JSONObject> send_winner_Success() {
        // Only a reply other than "OK" is reported.
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( ! response.get("response").equals("OK")  ) {
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }





    public void sendResponse2() {
        // Answer message on the socket with the general token.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("token", Singleton.getInstance().generateToken() );
            jsonParams.put("chosen",  Integer.toString(tappedResponse));
            jsonParams.put("username",  user.username );
            jsonParams.put("show_id",  Integer.toString(show_id));
            jsonParams.put("q_order",  Integer.toString(q_index) );
            jsonParams.put("type", "resp");

            Singleton.comm.sendWS(jsonParams.toString());

        } catch (Exception e) { e.printStackTrace(); }
    }



    public void sendResponse3() {
        // Answer message sent at the end of the countdown: token built for this question plus its
        // raw form, chosen option, user, show and question, type "resp" and version "3".
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("token", Singleton.getInstance().generateTokenForQuestion(q_index) );
            jsonParams.put("unencoded", Singleton.getInstance().generateTokenForQuestionRaw(q_index) );
            jsonParams.put("chosen",  Integer.toString(tappedResponse));
            jsonParams.put("username",  user.username );
            jsonParams.put("show_id",  Integer.toString(show_id));
            jsonParams.put("q_order",  Integer.toString(q_index) );
            jsonParams.put("type", "resp");
            jsonParams.put("version", "3");

            Singleton.comm.sendWS(jsonParams.toString());

        } catch (Exception e) { e.printStackTrace(); }
    }




    public void sendResponse() {

        // HTTP form of the answer message.
        String url;
        Map jsonParams = new HashMap();

        try {
            jsonParams.put("token", Singleton.getInstance().generateToken() );
            jsonParams.put("chosen",  Integer.toString(tappedResponse));
            jsonParams.put("username",  user.username );
            jsonParams.put("show_id",  Integer.toString(show_id));
            jsonParams.put("q_order",  Integer.toString(q_index) );
        } catch (Exception e) {
            e.printStackTrace();
        }
        url = Constants.BASE_URL + "data_models/lana_send_response";
        JsonObjectRequest getRequest = new JsonObjectRequest(url, new JSONObject(jsonParams), sendResponseSuccess(), globalFailure() );
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add( getRequest );
    }

    @NonNull
    private Response.Listener<JSONObject> sendResponseSuccess() {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( ! response.get("response").equals("OK")  ) {
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    private Response.ErrorListener globalFailure() {
        // Volley failures are only logged.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "ErrorQuiz:" + error.toString() );
            }
        };

    }




    /**
     * Identity of a handled question; the response handler always fills show_id with 0 and q_id
     * with q_index.
     */
    public  class oneQuestion {

        int show_id;
        int q_id;

        public oneQuestion(int show_id, int q_id) {
            this.show_id = show_id;
            this.q_id = q_id;
        }

    }



    public boolean questionTreated(oneQuestion questionToTreat) {
        // True only if both fields match an entry; a null list counts as not handled.
        boolean alreadyTreated = false;

        if (listOfTreatedQuestions != null) {
            for (int i = 0; i < listOfTreatedQuestions.size(); i++) {
                if ((listOfTreatedQuestions.get(i).show_id == questionToTreat.show_id) && (listOfTreatedQuestions.get(i).q_id == questionToTreat.q_id)) {
                    alreadyTreated = true;
                }
            }
        }
        return alreadyTreated;
    }


    public void moreLivesEndNewClicked(View view) {

        // Shows the rewarded video if one is loaded; otherwise leaves for MainActivity.
        if ( mRewardedVideoAd.isLoaded() ) {
            mRewardedVideoAd.show();
        }
        else {
            backToMain();
        }

    }


    public void moreLivesEndClicked(View view) {

        // More-lives path with a survey: offers the survey when one is pending and available;
        // otherwise opens the video screen, disables the button, resets the game state and closes
        // this screen.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "QuizActivity");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MoreLivesClicked");

        if (thereisSurvey) {

            if ((PollFish.isPollfishPresent() )) {
                this.showSurveyPopup();
                thereisSurvey= false;
            }

        }
        else {
            Intent launchNewIntent = new Intent(this, WatchvidActivity.class);
            startActivity(launchNewIntent);

            textGetMoreLives.setClickable(false);
            textGetMoreLives.setBackgroundResource(R.drawable.roundbutton_white);
            textGetMoreLives.setTextColor(0x7fc3c3c3);

            this.backToInitialStatus();
            finish();

        }

    }


    public void showSurveyPopup( ){

        // Survey popup through request 2; its result shows the survey.
        Intent launchNewIntent = new Intent(this, PopupSurveyActivity.class);
        launchNewIntent.putExtra("textToDisplay", (getApplicationContext().getString(R.string.pollfishSurvey)));
        startActivityForResult(launchNewIntent, 2);
        Singleton.mustInitiatePollfish = false;
    }

    public void tryDelayedReconnection() {

        // Runs on the main thread: the socket's thread has no Looper for the timer.
        runOnUiThread(new Runnable() {
            public void run() {
        // Waits 5 seconds, then calls tryReconnection.
        new CountDownTimer(5000, interval) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                tryReconnection();
            }
        }.start();
            }
        });
    }

    public void tryReconnection( ) {

        // Opens both sockets again and makes this activity their only listener.
        Singleton.comm.establishWS();
        Singleton.comm.establishChatWS();
        Singleton.comm.removeAllListeners();
        Singleton.comm.setListener(this);
        Singleton.comm.setListener_chat(this);

    }

    public void animateSandClock( ) {
        Log.d("communicator", "starting generic countdown");
        // Shows the stars and starts a 20-second timer with a quarter-second tick.
        interval = 250;

        this.enableStars();

        new CountDownTimer( 20000, interval) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {

            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Leaving takes two presses within 3 seconds; the second removes the listeners, closes
        // both sockets and runs the default back action.
        if (doubleBackToExitPressedOnce) {
            Singleton.comm.removeListener_chat(this);
            Singleton.comm.removeListener(this);
            Singleton.comm.cancelWS();
            Singleton.comm.cancelWS_chat();
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.tapAgain), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 3000);
    }


    public void lifeLostEffectEffect() {

        // Life-lost effect: the image shrinks to a tenth over one second, and the set's listener
        // then restarts it once with zero duration and a reversing interpolator. A one-second
        // timer hides the image at the end.
        imageLifeLost.setVisibility(View.VISIBLE);

        ObjectAnimator animationX = ObjectAnimator.ofFloat(imageLifeLost, "scaleX", 0.1f );
        ObjectAnimator animationY = ObjectAnimator.ofFloat(imageLifeLost, "scaleY", 0.1f );
        animationX.setDuration(1000);
        animationY.setDuration(1000);

        AnimatorSet reversing = new AnimatorSet();

        reversing.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                animation.setDuration(0);
                animation.setInterpolator( new ReverseInterpolator() );
                animation.start();


            }
        });

        reversing.play(animationX).with(animationY);
        reversing.start();

        interval = 1000;
        new CountDownTimer( 1000, interval) {



            //milliseconds remaining
            public void onTick(long millisUntilFinished) {
                if ((millisUntilFinished >= 500) && (millisUntilFinished <= 3000)) {
                    int translucentColor = getResources().getColor(R.color.translucent);
                    int opaqueColor = getResources().getColor(R.color.opaque);

                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), translucentColor , opaqueColor );
                    anim.setDuration(200);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            imageLifeLost.setBackgroundColor((int) animator.getAnimatedValue());
                        }

                    });

                }

            }

            public void onFinish() {
                imageLifeLost.setVisibility(View.INVISIBLE);
            }
        }.start();
    }



    /**
     * Handler that paces the explosion frames.
     */
    private Handler mHandler;


    public void explode() {

        // Particle explosion over the screen. A full-screen view is added whose onDraw updates the
        // explosion and schedules mRunner every FRAME_RATE ms until it is dead; mRunner
        // invalidates the view, which runs onDraw again. The origin is two pixels in from the
        // bottom-right corner of the screen. The image fades out over LIFETIME ms and gets full
        // alpha back once the explosion is dead.
        final ImageView iv = (ImageView) findViewById(R.id.imageLifeLost);

        /*
        * A new View is placed on top of the original image; its onDraw() lets the
        * Explosion draw itself on the Canvas.
        */
        mFX = new View(this) {

            @Override
            protected void onDraw(Canvas canvas) {

                if (mExplosion != null && !mExplosion.isDead()) {
                    // Updates the particles and schedules the next frame
                    mExplosion.update(canvas);
                    mHandler.removeCallbacks(mRunner);
                    mHandler.postDelayed(mRunner, FRAME_RATE);
                }

                // Once the Explosion is over the original image is shown again
                else if (mExplosion != null && mExplosion.isDead()) {
                    iv.setAlpha(1f);
                }

                super.onDraw(canvas);
            }
        };

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mFX.setLayoutParams(params);
        layoutQuiz.addView(mFX);


        mHandler = new Handler();

        // && binds tighter than ||, so this reads: no explosion yet, or the last one is dead.
        if (mExplosion == null || mExplosion != null && mExplosion.isDead()) {
            final int[] imgViewLoc = new int[2];
            iv.getLocationOnScreen(imgViewLoc);
            int imageCenterX = screenWidth - 2;
            int imageCenterY = screenHeight- 2;

            mExplosion = new Explosion(NUM_PARTICLES, imageCenterX, imageCenterY, this);
            mHandler.removeCallbacks(mRunner);
            mHandler.post(mRunner);
            iv.animate().alpha(0f).setDuration(LIFETIME).start();
        }
    }

    private Runnable mRunner = new Runnable() {

        @Override
        public void run() {
            // One frame step: forces the overlay to redraw and hides the life-lost image.
            mHandler.removeCallbacks(mRunner);
            mFX.invalidate();
            imageLifeLost.setVisibility(View.INVISIBLE);
        }
    };


    public void dialogClicked(View view) {
        // Sends only while the input box is visible.
        if ( editJoin.getVisibility() == View.VISIBLE ) {
            imageDialog.setImageResource(R.drawable.icondialog);
            this.sendMessage2Chat();
        }

    }



    public void sendMessage2Chat() {
        // Hides the keyboard and sends the typed line on the chat socket if its profanity score is
        // below 1 and the rate limit allows; the box is cleared either way. The line is not added
        // to the local list here.
        imageDialog.setImageResource(R.drawable.icondialog);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {

            JSONObject send_object = new JSONObject();
            send_object.put("comment", editJoin.getText().toString() );
            send_object.put("username", User.getInstance().username );
            send_object.put("name", User.getInstance().name);
            send_object.put("token", "CHAT_TOKEN_PLACEHOLDER");
            send_object.put("type", "chat");

            if ( ( ( (new ProfanityManager().check_sentence(editJoin.getText().toString())) < 1 ) ) &&  !tooFastChatter() )
            {
                Singleton.comm.sendWS_chat(send_object.toString());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        editJoin.setText("");

    }

    public void deserializeChat( String serialized ){
        JSONArray listOfLastMessages;
        // Restores chat from a JSON array string; malformed text leaves an empty array, and rows
        // that fail to parse are skipped.
        listOfLastMessages = new JSONArray();

        try {
            listOfLastMessages = new JSONArray(serialized);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < (listOfLastMessages.length()); i++) {

            try {
                JSONObject row = (JSONObject) listOfLastMessages.get(i);
                ChatCell chatCell = new ChatCell(row);
                listOfChatMessages.add(chatCell);

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }


    }


    public void hideChatClicked(View view) {
        // Toggles the chat; hiding it shows the mood face unless the rules panel is up, showing it
        // hides the face.
        if ( listChat.getVisibility() == View.VISIBLE ) {
            imageHideChat.setImageResource(R.drawable.emojichatoff);
            listChat.setVisibility(View.INVISIBLE);
            imageDialog.setVisibility(View.INVISIBLE);
            editJoin.setVisibility(View.INVISIBLE);
                if ( textRule0.getVisibility() != View.VISIBLE ) {
                    imageMood.setVisibility(View.VISIBLE);
                }

        }
        else {
            imageHideChat.setImageResource(R.drawable.emojichaton);
            listChat.setVisibility(View.VISIBLE);
            imageDialog.setVisibility(View.VISIBLE);
            editJoin.setVisibility(View.VISIBLE);
            imageMood.setVisibility(View.INVISIBLE);
        }
    }

    public void backToMain() {
        // Disables the more-lives button, resets the game state and returns to MainActivity.
        textGetMoreLives.setClickable(false);
        textGetMoreLives.setBackgroundResource(R.drawable.roundbutton_white);
        textGetMoreLives.setTextColor(0x7fc3c3c3);

        this.backToInitialStatus();
        Intent launchNewIntentback = new Intent(this, MainActivity.class);
        startActivity(launchNewIntentback);
        finish();
    }


    public void giveLife( int lives_gifted ) {

        redeemRewarded( lives_gifted);
    }



    public void redeemRewarded( int lives_gifted ) {

        // Asks the server to redeem a rewarded life; lives_gifted is sent only when above 1. An
        // "OK" reply adds one life locally whatever count was asked.
        String url;
        Map jsonParams = new HashMap();

        try {

            jsonParams.put("token", Singleton.getInstance().generateToken() );
            jsonParams.put("username",  User.getInstance().username );
            jsonParams.put("show_id",  Integer.toString(Singleton.getInstance().show_id));
            if ( lives_gifted > 1 ) {
                jsonParams.put("lives_gifted", Integer.toString(lives_gifted));
            }

        } catch (Exception e) { e.printStackTrace(); }

        url = Constants.BASE_URL + "data_models/lana_redeem_rewarded";

        JsonObjectRequest getRequest = new JsonObjectRequest(url, new JSONObject(jsonParams), redeemRewardedSuccess(), globalFailure() );
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                3,
                1.5f));
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add( getRequest );

    }


    @NonNull
    private Response.Listener<JSONObject> redeemRewardedSuccess() {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( response.get("response").equals("OK")  ) {
                        User.getInstance().extra_lives++;
                    }
                    else {
                        Toast.makeText(getApplicationContext(),  getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Times of the last two chat lines sent, newest in msg_1ago.
     */
    Calendar msg_2ago;
    Calendar msg_1ago;
    public boolean tooFastChatter() {
        // Rate limit: a line is refused when the one sent two lines earlier was less than 6 whole
        // seconds ago, so at most two lines fit in any 6 seconds. Example: sends at 0, 2, 4 and 7
        // seconds refuse the one at 4 (4 - 0 < 6) and allow the one at 7 (7 - 0). A refused line
        // leaves the timestamps unchanged.
        boolean isTooFast = false;

        Calendar now = Calendar.getInstance();

        long difference = (now.getTimeInMillis() - msg_2ago.getTimeInMillis()) / 1000;
        if ( difference < 6  ) {
            isTooFast  = true;
             Toast.makeText(getApplicationContext(),  "Uff, chateas demasiado r\u00e1pido. ", Toast.LENGTH_SHORT).show();
        }
        else {
            msg_2ago = msg_1ago;
            msg_1ago = now;
        }

        return  isTooFast;
    }




    public void disableLittleHearts()
    {
        // Small hearts for modes with a per-show life limit; the big heart with a counter serves
        // moneyForAll, and the mode checks choose one of the two.
        imageLife1.setVisibility(View.INVISIBLE);
        imageLife2.setVisibility(View.INVISIBLE);
        imageLife3.setVisibility(View.INVISIBLE);
    }

    public void enableLittleHearts()
    {
        imageLife1.setVisibility(View.VISIBLE);
        imageLife2.setVisibility(View.VISIBLE);
        imageLife3.setVisibility(View.VISIBLE);
    }


    public void disableLivesHeart()
    {
        ImageHeart.setVisibility(View.INVISIBLE);
        textNumberOfLives.setVisibility(View.INVISIBLE);
    }

    public void enableLivesHeart()
    {
        ImageHeart.setVisibility(View.VISIBLE);
        textNumberOfLives.setVisibility(View.VISIBLE);
    }





    private void loadRewardedVideoAd() {
        // Requests a rewarded video for the ad unit given here.
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Plays the extra-life animation only if the video granted its reward.
        if ( effectPending ) {
            giveLifeEffect();
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Reward granted: flag the animation and add one life.
        effectPending = true;
        getLives();

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Every load failure starts a new load at once.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Finishing the video returns to MainActivity.
        backToMain();
    }



    public void giveLifeEffect() {

        // Extra-life effect: the heart grows tenfold over one second, then restarts once with zero
        // duration and a reversing interpolator; a one-second timer hides it.
        imageExtraLife.setVisibility(View.VISIBLE);

        ObjectAnimator scaleLifeX = ObjectAnimator.ofFloat(imageExtraLife, "scaleX", 10f );
        ObjectAnimator scaleLifeY = ObjectAnimator.ofFloat(imageExtraLife, "scaleY", 10f );
        scaleLifeX.setDuration(1000);
        scaleLifeY.setDuration(1000);

        AnimatorSet reversing = new AnimatorSet();

        reversing.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                animation.setDuration(0);
                animation.setInterpolator( new ReverseInterpolator() );
                animation.start();
            }
        });

        reversing.play(scaleLifeX).with(scaleLifeY);
        reversing.start();

        interval = 1000;
        new CountDownTimer( 1000, interval) {

            //milliseconds remaining
            public void onTick(long millisUntilFinished) {
                if ((millisUntilFinished >= 500) && (millisUntilFinished <= 3000)) {
                    int translucentColor = getResources().getColor(R.color.translucent);
                    int opaqueColor = getResources().getColor(R.color.opaque);

                    ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), translucentColor , opaqueColor );
                    anim.setDuration(200);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            imageExtraLife.setBackgroundColor((int) animator.getAnimatedValue());
                        }

                    });

                }


            }

            public void onFinish() {
                imageExtraLife.setVisibility(View.INVISIBLE);
            }
        }.start();
    }




    /**
     * Mirrors any interpolator: the output is 1 minus the delegate's value. With the default
     * linear delegate, 0.25 gives 0.75 and 1 gives 0, so the animation runs from its end back to
     * its start.
     */
    public class ReverseInterpolator implements Interpolator {

        private final Interpolator delegate;

        public ReverseInterpolator(Interpolator delegate) {
            this.delegate = delegate;
        }

        public ReverseInterpolator() {
            this( new LinearInterpolator() );
        }

        @Override
        public float getInterpolation(float input) {
            return 1 - delegate.getInterpolation(input);
        }

    }



    /**
     * Adapter for the winners list; each row shows name, small profile picture, amount and
     * position.
     */
    public class PeopleArrayAdapter extends ArrayAdapter<PeopleCell> {

        private Context context;
        private int layoutResourceId;
        private ArrayList<PeopleCell> data = null;

        public PeopleArrayAdapter(Context context, int layoutResourceId, ArrayList<PeopleCell> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.data = data;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles rows through ViewHolder; the Roboto font is created from assets on every
            // call. Only an exception while building the picture request triggers the plain retry
            // without the crop.
            View row = convertView;
            QuizActivity.ViewHolder holder = null;
            Typeface robotoLocal = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Regular.ttf");


            PeopleCell cellN = getItem(position);

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new QuizActivity.ViewHolder();
                holder.textName = (TextView) row.findViewById(R.id.textName);
                holder.textName.setTextColor( ContextCompat.getColor(context, R.color.TXTpinkish) );
                holder.textName.setTypeface( robotoLocal );

                holder.imagePicture = (ImageView) row.findViewById(R.id.imagePicture);

                holder.textAmount = (TextView) row.findViewById(R.id.textAmount);
                holder.textAmount.setTextColor( ContextCompat.getColor(context, R.color.TXTpinkish) );
                holder.textAmount.setTypeface(robotoCondensedBold);

                holder.textPosition = (TextView) row.findViewById(R.id.TextPosition);
                holder.textPosition.setTextColor( ContextCompat.getColor(context, R.color.TXTpinkish) );
                holder.textPosition.setTypeface(robotoCondensedBold);

                row.setTag(holder);
            } else {
                holder = (QuizActivity.ViewHolder) row.getTag();
            }

            if (cellN != null) {

                holder.textName.setText(cellN.name);

                boolean happyFB = true;
                try {
                    Picasso.with(context).load("https://graph.facebook.com/" + cellN.username + "/picture?type=small")
                            .transform(new CircleTransform()).into(holder.imagePicture);
                } catch (Exception e) {
                    e.printStackTrace();
                    happyFB = false;
                }

                if (!happyFB) {
                    Picasso.with(context).load("https://graph.facebook.com/" +cellN.username+"/picture?type=small").into(holder.imagePicture);
                }

                holder.textAmount.setText( cellN.amount );
                holder.textPosition.setText(Integer.toString(cellN.position));
            }
            return row;
        }


        @Override
        public int getCount() {
            // A null list counts as empty.
            if ( data != null) {
                return data.size();
            } else {
                return 0;
            }
        }

        @Override
        public PeopleCell getItem(int position) {
            return data.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }


    public void disableEmbeddedPopup(){
        // Hides the embedded yes/no popup.
        layoutDialogTransparent.setVisibility(View.GONE);
        layoutDialogWhite.setVisibility(View.GONE);

        textMain.setVisibility(View.GONE);
        textYes.setVisibility(View.GONE);
        textNo.setVisibility(View.GONE);

    }

    public void showEmbeddedPopup(String text ){
        layoutDialogTransparent.setVisibility(View.VISIBLE);
        layoutDialogWhite.setVisibility(View.VISIBLE);

        textMain.setVisibility(View.VISIBLE);
        textYes.setVisibility(View.VISIBLE);
        textNo.setVisibility(View.VISIBLE);
        textMain.setText(text);
    }

    public void displayAndShutEmbeddedPopup(String text, int timeOut ){

        // Shows the popup and accepts on the player's behalf after timeOut seconds, so 4 gives
        // 4000 ms; the tick uses whatever interval was set last.
        this.showEmbeddedPopup(text);
        // accepts automatically when the time runs out
        cdtPopup =  new CountDownTimer( timeOut*1000, interval) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                disableEmbeddedPopup();
                yesClicked(null);
            }
        };
        cdtPopup.start();

    }


    public void yesClicked(View view) {

        try {
            // Spends the lives for skipped questions: difference leaves extra_lives and joins
            // livesUsedInShow, and the current question enters the tracker once. Example:
            // difference 2 with 5 lives and 0 used leaves 3 lives and 2 used. Yes stops taking
            // taps afterwards.
            cdtPopup.cancel();
        }
        catch ( Exception e )
        { e.printStackTrace(); }

        textYes.setClickable(false);

        User.getInstance().extra_lives = User.getInstance().extra_lives - difference;
        User.getInstance().livesUsedInShow = User.getInstance().livesUsedInShow + difference;
        User.getInstance().saveUser();
        updateLittleHearts();

        usedLivesTracker = usedLivesTracker + " " +  Integer.toString(q_index);

        imageLifeLost.setVisibility(View.VISIBLE);
        this.disableEmbeddedPopup();
        lifeLostEffectEffect();


    }

    public void noClicked(View view) {

        try {
            // The timer is cancelled first so it cannot accept afterwards; declining eliminates
            // the player with round 0 and no sound.
            cdtPopup.cancel();
        }
        catch ( Exception e )
        { e.printStackTrace(); }

        User.getInstance().setStatus("eliminated");
        User.getInstance().saveUser();
        changeStatus("eliminated", 0);
        this.launchEliminated(0,false);
        this.disableEmbeddedPopup();


    }



    public void showRateDialogIfProceeds() {

        // Opens the rating popup while the "mustShowRateDialog" preference is true or unset; this
        // method never changes it.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        if (settings.getBoolean("mustShowRateDialog", true)) {
            Intent launchNewIntent = new Intent(getApplicationContext(), PopuprateActivity.class);
            startActivity(launchNewIntent);
        }

    }



    public void initializeRewardedVideoAd( int callBackMode ) {

        // Only mode 1 does anything: it gets the shared rewarded video, makes this activity its
        // listener and loads an ad if none is loaded.
        if ( callBackMode == 1 ) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);

            if (!mRewardedVideoAd.isLoaded()) {
                loadRewardedVideoAd();
            }
        }

    }


    public void getLives() {

        JSONObject jsonObj = new JSONObject();
        try {
            // Adds one life locally and saves it before telling the server, so the local change
            // stays even if sending fails.
            jsonObj.put("token", Singleton.getInstance().generateToken());
            jsonObj.put("username", User.getInstance().username);
            jsonObj.put("lives", 1);
            jsonObj.put("type", "lives");

            User.getInstance().extra_lives =  User.getInstance().extra_lives + 1;
            User.getInstance().saveUser();

            Communicator.getInstance().sendWS(jsonObj.toString());
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }


    }


    /**
     * Static, so it is shared by all instances; onCreate and onResume set it, onPause clears it,
     * and commFailed handling reads it.
     */
    static boolean activityIsForeground;

    /**
     * Rule shown in the rules panel, from 1 to 9 through the ticker.
     */
    int currentRuleState;

}
