/*
 * Runs the waiting screen before a live quiz show. A one-second countdown to the start time in the
 * inputParam intent extra drives the clock text, a rotating marquee, the soundtrack, parameter and
 * version checks and periodic socket reconnection, and it switches to a big-number view for the
 * final seconds. When the countdown ends, or the show is already in its initial phase, the screen
 * runs colour effects and then waits for and shows a rewarded video ad. Messages from the
 * Singleton's Communicator arrive in communicatorStatusChanged: chat lines fill a ten-item list,
 * viewer counts update, an introduction message starts a timed screen sequence, and a commencement
 * message subscribes the user and opens QuizActivity. The falling-dollar loop, the colour-effect
 * chain and the introduction sequence share the CountDownTimer in cdt, which the code cancels
 * before starting a new sequence in it.
 */
package com.valterix.ganalana;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to both the Communicator (socket and chat messages) and the rewarded video ad; of the ad
 * callbacks, only onRewarded, onRewardedVideoAdClosed and onRewardedVideoAdFailedToLoad have
 * behaviour.
 */
public class CountdownActivity extends AppCompatActivity implements Communicator.CommunicatorListener, RewardedVideoAdListener {

    // layouts
    RelativeLayout layoutBody;

    // prize
    TextView textToBegin, textCountdownMarquee;
    TextView textCountDown;
    TextView textLargeNumber;

    // chat
    ListView listChat;
    /**
     * Adapter over listOfChatMessages; communicatorStatusChanged replaces it when it is null or
     * the list view reports no items.
     */
    ChatArrayAdapter chatAdapter;
    EditText editJoin;
    /**
     * Chat lines shown on this screen, capped at ten by communicatorStatusChanged and serialized
     * into the QuizActivity intent by serializeChat.
     */
    ArrayList<ChatCell> listOfChatMessages;
    TextView textWatchers;
    /**
     * Parsed from the inputParam intent extra in onCreate; its start value gives the seconds until
     * the show, and its viewers value seeds the watcher counter.
     */
    JSONObject inputParam;

    // dialogs
    ImageView imageDialog;
    /**
     * Tick period in ms for the one-off timers. It starts at 10 and startCountdown sets it to
     * 1000. Each timer reads it when it is constructed, so timers built after startCountdown tick
     * every second.
     */
    int interval = 10;

    // marquees
    TextView TextDollarLeft, TextDollarRight;

    RelativeLayout layout10s;
    AdView adViewCountdown;

    int screenWidth, screenHeight;
    /**
     * startFairEffects and startFairEffectsInverse reassign colorAnimation, so after they run it
     * no longer refers to the last-second layout10s animation built in prepareLayout.
     */
    ValueAnimator colorAnimation, colorAnimation2;
    TextView textDollar1, textDollar2, textDollar3, textDollar4, textDollar5, textDollar6, textDollar7,
        textDollar8, textDollar9, textDollar10, textDollar11, textDollar12,textDollar13, textDollar14;
    TextView textGanaLanaHuge, textGanaLanaAdComing;

    // animations
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    /**
     * Shows which face the flip card has in front: false means imageEmojiMoney, true means
     * imageIntroSponsor.
     */
    private boolean mIsBackVisible = false;
    ImageView imageEmojiMoney;
    TextView textIntro0, textIntro1, textIntro2;
    ImageView imageIntroAnchor, imageIntroSponsor;

    Typeface robotoCondensed, robotoCondensedBold, roboto;
    ImageView imageEyes;
    /**
     * Set by openQuiz; it stops the quiz from opening twice and makes later commencement messages
     * do nothing.
     */
    boolean alreadyLeft;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * The commencement message as JSON text; it is passed to QuizActivity as its inputParam extra.
     */
    String outputParameter;

    Singleton singleton;
    User user;
    /**
     * Static, so all instances share it. onResume sets it and onPause clears it, and
     * openCommFailed acts only while it is true.
     */
    static boolean activityIsForeground;
    /**
     * Shared timer slot that holds the falling-dollar loop, the colour-effect chain or the
     * introduction sequence, whichever started last; callers cancel it before reusing it.
     */
    CountDownTimer cdt;
    /**
     * Main countdown to the show start. Only onDestroy cancels it, so it keeps ticking while the
     * activity is paused.
     */
    CountDownTimer countdownTimer;
    CountDownTimer SlavesTimer;
    /**
     * Watchdog started when the introduction sequence ends; onPause cancels it.
     */
    CountDownTimer WDTimer;

    // marquees
    String [] listOfMarqueeTexts;
    /**
     * Index into listOfMarqueeTexts that cycles from 0 to 3.
     */
    int marqueePointer = 0;

    /**
     * Static, so all instances share one player. onPause and openQuiz release it and set it to
     * null, and playMusic creates it again when needed.
     */
    static MediaPlayer media;
    AudioManager audioManager;
    int volume;
    /**
     * Milliseconds left in the main countdown, updated on every tick; it sets the soundtrack seek
     * position and decides when the big-number view appears.
     */
    long miliSeconsToEnd;
    ImageView imageHideChat;
    /**
     * Counts the colour-effect rounds in animationGanaLanaHuge; it is reset to 0 before each
     * chain, and the chain stops when it reaches 4.
     */
    int animatorTimes = 0;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Current intro screen, from 0 to 4; a value above 4 leaves every intro view hidden.
     */
    int introductionStatus;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set by onRewarded; if the ad closes while this is still false, the activity finishes.
     */
    boolean videoRewarded;

    /**
     * Keeps the sponsor screen (status 2) up for two ticks: the first tick sets this flag and the
     * second tick advances the status.
     */
    boolean secondPeriodForSponsor;

    // timestamps of the last two chat messages, used to throttle chatting
    Calendar msg_1ago;
    Calendar msg_2ago;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown);

        // The Singleton holds show-wide state that this screen reads and writes: the Communicator,
        // parameters, show id, sponsor picture, mode and status flags.
        singleton = Singleton.getInstance();
        Singleton.context = getApplicationContext();

        // If getInstance throws, mFirebaseAnalytics stays null.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


        user = User.getInstance();

        secondPeriodForSponsor = false;

        Intent intent = getIntent();
        try {
            // inputParam must be parsed before prepareLayout and startCountdown run, because both
            // read it.
            inputParam = new JSONObject(intent.getStringExtra("inputParam"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Order matters here. prepareLayout finds imageIntroSponsor before loadAnimations loads
        // the sponsor picture into it, and startCountdown sets interval to 1000 before the later
        // timers are built.
        prepareLayout();
        loadAnimations();
        startCountdown();
        startSlavesCountdown();

        alreadyLeft = false;

        volume = 0;

        // Starts loading the rewarded ad early, so it is more likely to be ready when
        // startPrevideoCountdown checks isLoaded.
        initializeRewardedVideoAd(1);
    }


    private void loadRewardedVideoAd() {
        // Loads a new ad into the shared instance; the listener callbacks below report the
        // outcome.
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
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
        // If the ad is closed before onRewarded fires, the activity shows a short notice and
        // finishes.
        if (!videoRewarded) {
            Toast.makeText(this, "Si no terminas de ver el video corres riesgo de no poder jugar", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Records the reward before destroying the ad instance, so the close callback that follows
        // sees videoRewarded as true.
        videoRewarded = true;
        mRewardedVideoAd.destroy(this.getApplicationContext());
        // Changes the banner text only while the banner is on screen.
        if (textGanaLanaAdComing.getVisibility() == View.VISIBLE) {
            textGanaLanaAdComing.setText(getResources().getString(R.string.adisback));
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Retries the load straight away after every failure.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    public void initializeRewardedVideoAd(int step) {
        // Only step 1 does anything: it gets the shared ad instance, registers this activity as
        // its listener and loads an ad unless one is already loaded. Any other step value is
        // ignored.
        if (step == 1) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            if (!mRewardedVideoAd.isLoaded()) {
                loadRewardedVideoAd();
            }
        }
    }




    private void loadAnimations() {
        // The two flip animators; flipCard retargets these same two sets each time it swaps the
        // faces.
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.in_animation);

        // Loads the Singleton's sponsor picture only when it is non-empty; the same check decides
        // whether the countdown flips the card.
        if (!Singleton.getInstance().sponsor_pic.equals("")) {
            Picasso.with(getApplicationContext()).load(Singleton.getInstance().sponsor_pic).into(imageIntroSponsor);
        }
    }

    /**
     * Starts both animators together, so the front face rotates out while the other face rotates
     * in, and then records the new front in mIsBackVisible. The view argument is not read, so code
     * calls it with null.
     */
    public void flipCard(View view) {
        // Makes the sponsor image visible first, so the in-animation has something to show.
        imageIntroSponsor.setVisibility(View.VISIBLE);

        if ( !mIsBackVisible ) {
            mSetRightOut.setTarget(imageEmojiMoney);
            mSetLeftIn.setTarget(imageIntroSponsor);

            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = true;
        }
        else {
            mSetRightOut.setTarget(imageIntroSponsor);
            mSetLeftIn.setTarget(imageEmojiMoney);

            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = false;
        }
    }

    public void prepareLayout() {

        // The screen size must be known before animationCountdown computes its per-tick step.
        getDimension();

        robotoCondensed = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Regular.ttf");
        robotoCondensedBold = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Bold.ttf");
        roboto = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Regular.ttf");

        // texts
        textToBegin = (TextView) findViewById(R.id.textToBegin);
        textToBegin.setTypeface(robotoCondensed);

        textCountDown = (TextView) findViewById(R.id.textCountDown);
        textCountDown.setTypeface(robotoCondensedBold);

        listChat = (ListView) findViewById(R.id.listChat);
        imageDialog = (ImageView) findViewById(R.id.imageDialog);
        imageDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogClicked(v);
            }
        });


        // Four marquee texts that updateMarquee rotates through; the first one is shown
        // immediately.
        listOfMarqueeTexts = new String[4];
        listOfMarqueeTexts[0] = getResources().getString(R.string.toBegin);
        listOfMarqueeTexts[1] = getResources().getString(R.string.prepare);
        listOfMarqueeTexts[2] = getResources().getString(R.string.charge);
        listOfMarqueeTexts[3] = getResources().getString(R.string.connect);
        marqueePointer = 0;


        textCountdownMarquee = (TextView) findViewById(R.id.textCountdownMarquee);
        textCountdownMarquee.setText(listOfMarqueeTexts[0]);
        textCountdownMarquee.setTypeface(robotoCondensedBold);


        editJoin = (EditText) findViewById(R.id.editJoin);
        editJoin.setTypeface(robotoCondensed);
        editJoin.setImeOptions(EditorInfo.IME_ACTION_SEND);
        imageHideChat = (ImageView) findViewById(R.id.imageHideChat);



        //hidekeyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the soft keyboard closed until the user taps the chat field.
        imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        editJoin.clearFocus();

        editJoin.setOnKeyListener(new View.OnKeyListener() {
            // A key-down of Enter sends the chat line and consumes the event; every other key
            // falls through to the default handling.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    sendMessage2Chat();
                    return true;
                }
                return false;
            }
        });

        editJoin.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Swaps the button icon: the dialog icon while the field is empty, the send icon
                // as soon as it holds any text.
                if ( editJoin.getText().toString().equals("") ) {
                    imageDialog.setImageResource(R.drawable.icondialog);
                }
                else {
                    imageDialog.setImageResource(R.drawable.iconsend);
                }
            }
        });

        editJoin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Disable paste & copy options
                return true;
            }});



        TextDollarLeft = (TextView) findViewById(R.id.TextDollarLeft);
        TextDollarLeft.setTypeface(robotoCondensedBold);

        TextDollarRight = (TextView) findViewById(R.id.TextDollarRight);
        TextDollarRight.setTypeface(robotoCondensedBold);

        // ads
        adViewCountdown = (AdView) findViewById(R.id.adViewCountdown);

        // watchers
        imageEyes = (ImageView) findViewById(R.id.imageEyes);
        textWatchers = (TextView) findViewById(R.id.textWatchers);

        listOfChatMessages = new ArrayList<ChatCell>();
        chatAdapter = new ChatArrayAdapter(this, R.layout.cell_chat, listOfChatMessages);
        listChat.setAdapter(chatAdapter);

        try {
            // A missing or non-numeric viewers value throws here, and the catch hides the viewer
            // counter instead.
            textWatchers.setText(Integer.toString(inputParam.getInt("viewers")));
        }
        catch (Exception e) {
            imageEyes.setVisibility(View.INVISIBLE);
            textWatchers.setVisibility(View.INVISIBLE);
        }


        try {
            inputParam.getString("sponsor_pic");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adViewCountdown.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads the banner ad every time the layout is prepared.
        adViewCountdown.loadAd(adRequest);

        // last ten seconds
        layout10s = (RelativeLayout) findViewById(R.id.layout10s);
        layoutBody = (RelativeLayout) findViewById(R.id.layoutBody);
        textLargeNumber = (TextView) findViewById(R.id.textLargeNumber);
        textLargeNumber.setTypeface(robotoCondensedBold);

        // Builds the background animation for the big-number view, pink to yellow over one second;
        // startCountdown starts it when one second is left.
        int colorFrom = getResources().getColor(R.color.TXTpinkish);
        int colorTo = getResources().getColor(R.color.BGNDyellow);

        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(1000); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layout10s.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });

        // define zee dollars
        textDollar1 = (TextView) findViewById(R.id.textDollar1);
        textDollar2 = (TextView) findViewById(R.id.textDollar2);
        textDollar3 = (TextView) findViewById(R.id.textDollar3);
        textDollar4 = (TextView) findViewById(R.id.textDollar4);
        textDollar5 = (TextView) findViewById(R.id.textDollar5);
        textDollar6 = (TextView) findViewById(R.id.textDollar6);
        textDollar7 = (TextView) findViewById(R.id.textDollar7);
        textDollar8 = (TextView) findViewById(R.id.textDollar8);
        textDollar9 = (TextView) findViewById(R.id.textDollar9);
        textDollar10 = (TextView) findViewById(R.id.textDollar10);
        textDollar11 = (TextView) findViewById(R.id.textDollar11);
        textDollar12 = (TextView) findViewById(R.id.textDollar12);
        textDollar13 = (TextView) findViewById(R.id.textDollar13);
        textDollar14 = (TextView) findViewById(R.id.textDollar14);
        // The dollars start out visible; they begin to move once onResume starts
        // animationCountdown.
        enableDollars();

        textGanaLanaHuge = (TextView) findViewById(R.id.textGanaLanaHuge);
        textGanaLanaHuge.setTypeface(robotoCondensedBold);

        textGanaLanaAdComing = (TextView) findViewById(R.id.textGanaLanaAdComing);
        textGanaLanaAdComing.setTypeface(robotoCondensedBold);
        textGanaLanaAdComing.setText(getResources().getString(R.string.adcoming));

        imageEmojiMoney = (ImageView) findViewById(R.id.ImageEmojiMoney);

        textIntro0 = (TextView) findViewById(R.id.textIntro0);
        textIntro1 = (TextView) findViewById(R.id.textIntro1);
        textIntro2 = (TextView) findViewById(R.id.textIntro2);
        // The intro views stay hidden until setIntroductionStatus shows the ones that a screen
        // needs.
        textIntro0.setVisibility(View.INVISIBLE);
        textIntro1.setVisibility(View.INVISIBLE);
        textIntro2.setVisibility(View.INVISIBLE);

        textIntro0.setTypeface(robotoCondensedBold);
        textIntro1.setTypeface(robotoCondensed);
        textIntro2.setTypeface(robotoCondensed);

        imageIntroAnchor = (ImageView) findViewById(R.id.imageIntroAnchor);
        imageIntroSponsor = (ImageView) findViewById(R.id.imageIntroSponsor);
        imageIntroAnchor.setVisibility(View.INVISIBLE);
        imageIntroSponsor.setVisibility(View.INVISIBLE);

        // When the show is already in its initial phase, the screen skips straight to the
        // end-of-countdown effects and the ad. The ad is checked only after
        // startPrevideoCountdown's wait, and by then onCreate has created mRewardedVideoAd.
        if (Singleton.getInstance().subStatus.equals("initial")) {
            finalPartHugeText();
        }

    }

    public void updateMarquee() {
        // Advances the pointer cyclically, so the texts run 0, 1, 2, 3, 0 and so on.
        if (marqueePointer == 3) {
            marqueePointer = 0;
        }
        else {
            marqueePointer++;
        }

        textCountdownMarquee.setText(listOfMarqueeTexts[marqueePointer]);
    }

    public void preLoadTest() {
        ChatCell cc = new ChatCell();
        cc.comment = "Welcome MFs!!";
        cc.name = "Usuario an\u00f3nimo";
        cc.username = "1000000000000001";
        listOfChatMessages.add(cc);

        ChatCell cc2 = new ChatCell();
        cc2.comment = "What do you mean by MFs??";
        cc2.name = "Carlos Muestra";
        cc2.username = "1000000000000002";
        listOfChatMessages.add(cc2);

        ChatCell cc3 = new ChatCell();
        cc3.comment = "Find it out you moron! \ud83c\udf7b";
        cc3.name = "Usuario an\u00f3nimo";
        cc3.username = "1000000000000001";
        listOfChatMessages.add(cc3);

        ChatCell cc4 = new ChatCell();
        cc4.comment = "\ud83d\udd95\ud83d\udd95 Really?? That is so childish. Grow up man, calling people names in a public chat is a crime. You'd better watch your back";
        cc4.name = "Carlos Muestra";
        cc4.username = "1000000000000002";
        listOfChatMessages.add(cc4);
    }


    /**
     * Called on every countdown tick. It creates the player once and restarts playback only when
     * it is not playing, so ticks during playback do nothing.
     */
    public void playMusic() {

        try {
            if (media == null) {
                media = MediaPlayer.create(this, R.raw.ganalanasoundtrack);
            }

            if (!media.isPlaying()) {
                startFromPosition();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void startFromPosition() {
        try {
            // Seeks so the soundtrack lines up with the countdown, at position 305000 minus
            // miliSeconsToEnd; for example, 60000 ms left seeks to 245000 ms. Errors, such as a
            // null player, are printed and ignored.
            int t = 305000;
            int timeToReturn = t - (int)miliSeconsToEnd;
            media.seekTo(timeToReturn);
            media.start();
        }
        catch (Exception e) { e.printStackTrace();}
    }


    /******************* WS METHODS *********/


    @Override
    public void onPause() {

        super.onPause();

        // Stops openCommFailed from opening the failure screen while the activity is in the
        // background.
        activityIsForeground = false;

        // Removes the listeners before cancelling the sockets; onResume registers them again.
        Singleton.getInstance().comm.removeListener_chat(this);
        Singleton.getInstance().comm.removeListener(this);
        Communicator.getInstance().cancelWS();
        Communicator.getInstance().cancelWS_chat();


        // Releases the shared player; onResume clears the field again and playMusic creates a new
        // player on the next tick.
        try {
            media.stop();
            media.release();
            media = null;
        }
        catch (Exception e) { e.printStackTrace(); }

        // Leaves the big-number view, so the body layout is showing when the activity returns.
        change10sStatus(false);

        // Stops the shared animation timer and the watchdog; the main countdownTimer keeps
        // running.
        try { cdt.cancel(); } catch (Exception e) { e.printStackTrace(); }
        try { WDTimer.cancel(); } catch (Exception e) { e.printStackTrace(); }
    }


    @Override
    public void onResume() {
        super.onResume();

        activityIsForeground = true;

        // mRewardedVideoAd is created in onCreate, which runs before the first onResume.
        mRewardedVideoAd.resume(this);
        // usar los objetos de communicator

        if (Singleton.getInstance().mustReconnectWS) {
            // Re-opens the main socket only when the Singleton flags it, but checks the chat
            // socket every time.
            Singleton.getInstance().comm.reEstablishWSIfNeeded();
        }
        Singleton.getInstance().comm.reEstablishChatWSIfNeeded();
        // Clears all listeners first, so this activity is registered exactly once on each channel.
        Singleton.getInstance().comm.removeAllListeners();
        Singleton.getInstance().comm.setListener(this);
        Singleton.getInstance().comm.setListener_chat(this);

        // onPause has already released the player; clearing the field again lets playMusic create
        // a new one.
        media = null;


        try {
            change10sStatus(false);
        }
        catch (Exception e) { e.printStackTrace(); }

        // Refreshes the user's streak and lives from the server.
        check_streak();

        // Cancels whatever the shared cdt holds and restarts the falling-dollar loop.
        try { cdt.cancel(); } catch (Exception e) { e.printStackTrace(); }
        animationCountdown(30000);

        // Sends the session start at most once per show.
        initiateServerSession();

        // Seeds the chat throttle as if the last two messages were sent 20 and 10 seconds ago, so
        // the first messages after resuming are allowed.
        msg_2ago = Calendar.getInstance();
        msg_1ago = Calendar.getInstance();

        msg_2ago.add(Calendar.SECOND, -20);
        msg_1ago.add(Calendar.SECOND, -10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is the only place countdownTimer stops, when the activity is destroyed.
        try { countdownTimer.cancel(); } catch (Exception e) { e.printStackTrace(); }
    }



    public void check_streak() {
        getStreak();
    }

    /**
     * true shows only the big-number layout; false hides it and shows the body layout again.
     */
    public void change10sStatus(boolean togglev) {
        if (togglev) {
            layout10s.setVisibility(View.VISIBLE);
            layoutBody.setVisibility(View.INVISIBLE);
        }
        else {
            layout10s.setVisibility(View.INVISIBLE);
            layoutBody.setVisibility(View.VISIBLE);
        }
    }

    public void disableLayoutBody() {
        imageEyes.setVisibility(View.INVISIBLE);
        textWatchers.setVisibility(View.INVISIBLE);
        textToBegin.setVisibility(View.INVISIBLE);
        textCountDown.setVisibility(View.INVISIBLE);
        imageEmojiMoney.setVisibility(View.INVISIBLE);
        textCountdownMarquee.setVisibility(View.INVISIBLE);
        textGanaLanaHuge.setVisibility(View.INVISIBLE);
        textGanaLanaAdComing.setVisibility(View.INVISIBLE);
        TextDollarLeft.setVisibility(View.INVISIBLE);
        TextDollarRight.setVisibility(View.INVISIBLE);
        textIntro0.setVisibility(View.INVISIBLE);
        textIntro1.setVisibility(View.INVISIBLE);
        textIntro2.setVisibility(View.INVISIBLE);
        imageIntroSponsor.setVisibility(View.INVISIBLE);
        imageIntroAnchor.setVisibility(View.INVISIBLE);
    }

    public void enableLayoutBody() {
        imageEyes.setVisibility(View.VISIBLE);
        textWatchers.setVisibility(View.VISIBLE);
        textToBegin.setVisibility(View.VISIBLE);
        textCountDown.setVisibility(View.VISIBLE);
        imageEmojiMoney.setVisibility(View.VISIBLE);
        textCountdownMarquee.setVisibility(View.VISIBLE);
        textGanaLanaHuge.setVisibility(View.VISIBLE);
        textGanaLanaAdComing.setVisibility(View.VISIBLE);
        TextDollarLeft.setVisibility(View.VISIBLE);
        TextDollarRight.setVisibility(View.VISIBLE);
        textIntro0.setVisibility(View.VISIBLE);
        textIntro1.setVisibility(View.VISIBLE);
        textIntro2.setVisibility(View.VISIBLE);
        imageIntroSponsor.setVisibility(View.VISIBLE);
        imageIntroAnchor.setVisibility(View.VISIBLE);
    }

    public void startCountdown() {

        int time2expire;

        try {
            // Utils.secondsApart on the start value gives the seconds until the show, which is
            // then converted to ms. If start is missing, the countdown runs for 30 s.
            time2expire  = Utils.secondsApart(inputParam.getString("start"));
            time2expire *= 1000;
        } catch (JSONException e) {
            e.printStackTrace();
            time2expire = 30000;
        }

        // Set here so that this timer and all later timers tick every second.
        interval = 1000; // one second

        countdownTimer = new CountDownTimer(time2expire, interval) {

            public void onTick(long mts) {
                // mts is the time remaining. For example, 125400 ms gives 125 seconds, 2 minutes
                // and seconds2p of 5, which is shown as 2:05.
                long seconds = mts / 1000;
                long minutes = seconds / 60;
                long seconds2p = seconds % 60;
                textCountDown.setText(Long.toString(minutes)+":"+(seconds2p < 10 ? "0" + Long.toString(seconds2p) : Long.toString(seconds2p)));

                miliSeconsToEnd = mts;

                // change for animation big numbers

                int secondsLeft = (int)(miliSeconsToEnd/1000);

                // Once the seconds left reach BIG_COUNTDOWN, every tick switches to the big-number
                // layout and slides in the new number.
                if (secondsLeft <= Singleton.getInstance().BIG_COUNTDOWN) {
                    change10sStatus(true);
                    textLargeNumber.setText(Integer.toString((int)miliSeconsToEnd/1000));
                    textLargeNumber.startAnimation(AnimationUtils.loadAnimation(CountdownActivity.this, android.R.anim.slide_in_left));

                    // On the last whole second, the background colour sweep begins.
                    if ((int)(miliSeconsToEnd/1000) == 1) {
                        colorAnimation.start();
                    }
                }


                try {
                    // Until the parameters arrive, every tick sends another fetch request; once
                    // they are loaded, every tick runs the version check again.
                    if ( Singleton.getInstance().listOfParams == null ) {
                        fetch_parameters();
                    }
                    else {
                        checkVersion();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }


                try {
                    // seconds2p is the second within the minute, so the marquee advances when it
                    // reaches 0, 5, 10 and so on.
                    if (seconds2p % 5 == 0) {
                        updateMarquee(); }
                }
                catch (Exception e) { e.printStackTrace(); }

                try {
                    // Every ten seconds, the tick reconnects the sockets if needed and flips the
                    // card when a sponsor picture exists.
                    if (seconds2p % 10 == 0) {
                        checkConnectivity();

                        if (!Singleton.getInstance().sponsor_pic.equals("")) {
                            flipCard(null);
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }

                // Keeps the soundtrack playing; this does nothing while it is already playing.
                playMusic();
            }

            public void onFinish() {
                // When the countdown reaches zero, the screen moves to the final effects and the
                // ad.
                finalPartHugeText();
            }
        }.start();
    }

    public void finalPartHugeText() {

        // Shows only the large title and the ad banner over the body, hides the countdown and chat
        // views, then starts the colour-effect chain and the ad wait.
        change10sStatus(false);
        textGanaLanaHuge.setVisibility(View.VISIBLE);
        textGanaLanaAdComing.setVisibility(View.VISIBLE);
        imageIntroSponsor.setVisibility(View.INVISIBLE);

        disableElements();
        disableDollars();
        // animationGanaLanaHuge counts up from 0; the 1 ms argument makes the first round start
        // almost at once.
        animatorTimes = 0; // for the animation fairness
        disableDollars();
        animationGanaLanaHuge(1);
        checkConnectivity();

        startPrevideoCountdown();
    }

    public void startPrevideoCountdown() {

        int time2expire = 4000; // milliseconds

        // Waits 4 s and then shows the ad if it is loaded; otherwise it initializes the ad again
        // and waits another 4 s, repeating until an ad is ready. The tick period is whatever
        // interval holds at construction: 10 ms when this is reached from prepareLayout before
        // startCountdown, and 1000 ms afterwards. onTick does nothing either way.
        new CountDownTimer(time2expire, interval) {

            public void onTick(long mts) {
            }

            public void onFinish() {
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                    // Starts the 46 s on-screen countdown alongside the ad.
                    startPostvideoCountdown();
                }
                else {
                    initializeRewardedVideoAd(1);
                    startPrevideoCountdown();
                }
            }
        }.start();
    }

    public void startPostvideoCountdown() {

        int time2expire = 46000; // milliseconds

        new CountDownTimer(time2expire, interval) {

            public void onTick(long mts) {
                // Appends the whole seconds left, for example " ...45" for mts of 45300, but only
                // while the banner is visible.
                if (textGanaLanaAdComing.getVisibility() == View.VISIBLE) {
                    textGanaLanaAdComing.setText(getResources().getString(R.string.adisback) + " ..." + Long.toString(mts/1000) );
                }
            }

            public void onFinish() {
                // final countdown
                textGanaLanaAdComing.setText(getResources().getString(R.string.adisback));
            }
        }.start();
    }


    public void checkConnectivity() {
        // Reacts to the Singleton's reconnect flags. The main-socket flag re-opens both sockets
        // and registers this activity on each; the chat-only flag re-opens just the chat socket.
        // Both branches can run in one call.
        if (Singleton.getInstance().mustReconnectWS) {
            Singleton.getInstance().comm.reEstablishWSIfNeeded();
            Singleton.getInstance().comm.setListener(this);
            Singleton.getInstance().comm.reEstablishChatWSIfNeeded();
            Singleton.getInstance().comm.setListener_chat(this);
        }

        if (Singleton.getInstance().mustReconnectWSChat) {
            Singleton.getInstance().comm.reEstablishChatWSIfNeeded();
            Singleton.getInstance().comm.setListener_chat(this);
        }
    }


    public void startFairEffects() {
        // One round of the title effect over 2 s: the body background sweeps from yellow to pink
        // while both title texts sweep from pink to yellow. Both animator fields are replaced.
        int colorFrom = getResources().getColor(R.color.BGNDyellow);
        int colorTo = getResources().getColor(R.color.TXTpinkish);

        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(2000); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layoutBody.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        // start
        colorAnimation.start();


        int colorFrom2 = getResources().getColor(R.color.TXTpinkish);
        int colorTo2 = getResources().getColor(R.color.BGNDyellow);

        colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom2, colorTo2);
        colorAnimation2.setDuration(2000); // milliseconds
        colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                textGanaLanaHuge.setTextColor((int) animator.getAnimatedValue());
                textGanaLanaAdComing.setTextColor((int) animator.getAnimatedValue());
            }
        });

        // start
        colorAnimation2.start();
    }

    public void startFairEffectsInverse() {
        // The reverse round over 1.5 s: the background sweeps from pink to yellow and the title
        // texts from yellow to pink, undoing startFairEffects.
        int colorFrom = getResources().getColor(R.color.BGNDyellow);
        int colorTo = getResources().getColor(R.color.TXTpinkish);

        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
        colorAnimation.setDuration(1500); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                layoutBody.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });

        // start
        colorAnimation.start();


        int colorFrom2 = getResources().getColor(R.color.TXTpinkish);
        int colorTo2 = getResources().getColor(R.color.BGNDyellow);

        colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo2, colorFrom2); // inverse
        colorAnimation2.setDuration(1500); // milliseconds
        colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                textGanaLanaHuge.setTextColor((int) animator.getAnimatedValue());
                textGanaLanaAdComing.setTextColor((int) animator.getAnimatedValue());
            }
        });

        // start
        colorAnimation2.start();
    }


    public void disableElements() {
        // Hides the countdown, the dollar side labels, the chat views and the emoji;
        // startIntroductionSequence later shows the chat views again.
        textCountDown.setVisibility(View.INVISIBLE);
        textLargeNumber.setVisibility(View.INVISIBLE);
        textCountdownMarquee.setVisibility(View.INVISIBLE);
        TextDollarLeft.setVisibility(View.INVISIBLE);
        TextDollarRight.setVisibility(View.INVISIBLE);
        imageDialog.setVisibility(View.INVISIBLE);
        imageHideChat.setVisibility(View.INVISIBLE);
        listChat.setVisibility(View.INVISIBLE);
        editJoin.setVisibility(View.INVISIBLE);
        imageEmojiMoney.setVisibility(View.INVISIBLE);
        textToBegin.setVisibility(View.INVISIBLE);
    }


    public void fetch_parameters() {
        // Posts the token and facebook_id to the parameters endpoint. fetch_param_Success stores
        // the reply, and errors only reach globalFailure's log.
        Map<String,String> myMap = new HashMap<String,String>();

        try {
            myMap.put("token", Singleton.getInstance().generateToken());
            myMap.put("facebook_id", user.getInstance().facebook_id);
        }
        catch (Exception e) { e.printStackTrace(); }

        String REQUEST_URL = Constants.BASE_URL + "data_models/lana_get_parameters";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(REQUEST_URL, new JSONObject(myMap), fetch_param_Success(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
    }

    private Response.Listener<JSONObject> fetch_param_Success() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // save the parameters in singleton

                try {
                    // A reply counts only when its response field equals OK. A missing field
                    // throws and is swallowed, and any other value shows an error toast.
                    boolean success = response.get("response").equals("OK");
                    if (success) {
                        if (response.has("data")) {
                            // Stores the array in the Singleton, which ends the per-tick fetching
                            // in startCountdown.
                            loadParams(response.getJSONArray("data"));
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
    }


    public void getStreak() {
        // Asks the streak endpoint about this user and show; the reply updates the streak, the
        // last-show streak and the extra lives.
        Map<String,String> myMap = new HashMap<String,String>();

        try {
            myMap.put("token", Singleton.getInstance().generateToken());
            myMap.put("username", user.getInstance().facebook_id);
            myMap.put("show_id", Integer.toString(Singleton.getInstance().show_id));

        }
        catch (Exception e) { e.printStackTrace(); }

        String REQUEST_URL = Constants.BASE_URL + "data_models/lana_get_streak_api";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(REQUEST_URL, new JSONObject(myMap), getStreakSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
    }

    private Response.Listener<JSONObject> getStreakSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.get("response").equals("OK");
                    if (success) {
                        // streak and streak_last_show arrive as strings and are parsed here. A
                        // non-numeric value throws and skips the remaining updates, including
                        // saveUser.
                        user.getInstance().setStreak(Integer.parseInt(response.getString("streak")));
                        user.getInstance().streak_last_show = Integer.parseInt(response.getString("streak_last_show"));
                        user.getInstance().extra_lives = response.getInt("lives");
                        user.getInstance().saveUser();

                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) { e.printStackTrace(); }

            }
        };
    }


    public void loadParams(JSONArray json) {
        try {
            Singleton.getInstance().setParameters(json);
        }
        catch (Exception e) { e.printStackTrace(); }


    }

    @Override
    public void communicatorStatusChanged() {

        // Only the listened status carries a message. The message is JSON with a type field, and
        // the checks below are independent, so one message can match several of them.
        if (Singleton.getInstance().comm.getStatus().equals("listened")) {
            try {

                String message = Singleton.getInstance().comm.getMessage();
                final JSONObject json = new JSONObject(message);
                String type = json.getString("type");

                // A commencement marks the show as ongoing and, unless the quiz is already open,
                // subscribes the user and leaves for QuizActivity with this message.
                if (type.equals("commencement")) {
                    Singleton.getInstance().status = "ongoing";
                    if (!alreadyLeft) {
                        outputParameter = json.toString();
                        subscribeme2();

                        try {
                            if (json.has("mode")) {
                                Singleton.getInstance().mode = json.getString("mode");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                if (type.equals("chat")) {
                    // Chat updates change views, so they are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ChatCell cc = new ChatCell(json);

                                // Drops messages the Singleton has already seen and ignores empty
                                // comments.
                                if (Singleton.getInstance().isRepeated(cc)) {
                                    // do nothing
                                }
                                else {
                                    if (!cc.comment.equals("")) {
                                        Singleton.getInstance().addMessage(cc);
                                        listOfChatMessages.add(cc);
                                        // Keeps only the latest ten lines; for example, the
                                        // eleventh message removes the first one.
                                        if (listOfChatMessages.size() > 10) {
                                            listOfChatMessages.remove(0);
                                        }

                                        // Rebuilds the adapter when it is missing or the list
                                        // reports no items, then refreshes the list.
                                        if ((chatAdapter == null)||(listChat.getAdapter().getCount() == 0)) {
                                            chatAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.cell_chat, listOfChatMessages);
                                            listChat.setAdapter(chatAdapter);
                                        }

                                        listChat.invalidate();
                                        chatAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }

                // Any message other than chat that carries viewers shows the counter and updates
                // it.
                if ((json.has("viewers"))&&(!type.equals("chat"))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                                try {
                                imageEyes.setVisibility(View.VISIBLE);
                                textWatchers.setVisibility(View.VISIBLE);
                                    textWatchers.setText(Integer.toString(json.getInt("viewers")));
                                }
                                catch (JSONException e) { e.printStackTrace(); }

                        }
                    });
                }

                // An introduction message starts the timed intro screens on the UI thread.
                if (type.equals("introduction")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startIntroductionSequence(json);
                            }
                            catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                }

                if (type.equals("commFailed")) {

                    // Failure handling runs only while this screen is in the foreground.
                    if (activityIsForeground) {
                        openCommFailed();
                    }
                }

                // Seeing a question or a response here means the show had already moved on when
                // this user arrived.
                if ((type.equals("question"))||(type.equals("response"))) {
                    Singleton.getInstance().userStartedLate = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void openCommFailed() {

        // While reconnectionAttempts is at most 5, each failure opens CommFailedActivity, counts
        // the attempt and schedules a reconnection 5 s later; starting from 0, that gives six
        // retries. After that, the counter is reset, a notice is shown and the task closes.
        if (Singleton.getInstance().reconnectionAttempts <= 5) {
            startActivity(new Intent(this, CommFailedActivity.class));
            Singleton.getInstance().reconnectionAttempts += 1;
            tryDelayedReconnection();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Singleton.getInstance().reconnectionAttempts = 0;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.rebooting), Toast.LENGTH_LONG).show();
                }
            });


            // finishAndRemoveTask needs API 21; on older devices the activity just finishes.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
            else {
                finish();
            }
        }
    }

    public void tryDelayedReconnection() {

        int time2expire = 5000; // milliseconds

        // Runs on the main thread: the socket's thread has no Looper for the timer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
        // A single 5 s wait; only onFinish acts, by calling tryReconnection.
        new CountDownTimer(time2expire, interval) {

            public void onTick(long mts) {
            }

            public void onFinish() {
                tryReconnection();
            }
        }.start();
            }
        });
    }

    public void tryReconnection() {
        // Calls establishWS and establishChatWS, then clears all listeners and registers this
        // activity on each channel.
        Singleton.getInstance().comm.establishWS();
        Singleton.getInstance().comm.establishChatWS();
        Singleton.getInstance().comm.removeAllListeners();
        Singleton.getInstance().comm.setListener(this);
        Singleton.getInstance().comm.setListener_chat(this);
    }

    public void startIntroductionSequence(JSONObject introParam) {

        // Switches the screen to intro mode: the countdown, dollars and title are hidden, the chat
        // is shown, and the status is reset to 0 before the timed sequence starts.
        disableElements();
        disableDollars();
        introductionStatus = 0;

        textGanaLanaHuge.setVisibility(View.INVISIBLE);
        textGanaLanaAdComing.setVisibility(View.INVISIBLE);


        imageDialog.setVisibility(View.VISIBLE);
        imageHideChat.setVisibility(View.VISIBLE);
        listChat.setVisibility(View.VISIBLE);
        editJoin.setVisibility(View.VISIBLE);

        try {
            if (introParam.has("mode")) {
                Singleton.getInstance().mode = introParam.getString("mode");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        introductionBlockCountdown(introParam);
    }

    public void setIntroductionStatus(JSONObject intro) {

        // Renders the screen for introductionStatus after hiding every intro view. Status 0 shows
        // the welcome with the emoji, 1 the host, 2 the sponsor, 3 the follow-us texts, and 4 the
        // prize, theme and mode.
        imageEmojiMoney.setVisibility(View.INVISIBLE);
        imageIntroAnchor.setVisibility(View.INVISIBLE);
        imageIntroSponsor.setVisibility(View.INVISIBLE);

        textIntro0.setVisibility(View.INVISIBLE);
        textIntro1.setVisibility(View.INVISIBLE);
        textIntro2.setVisibility(View.INVISIBLE);

        if (introductionStatus == 0) {
            textIntro0.setText("\u00a1BIENVENIDOS!");
            textIntro0.setVisibility(View.VISIBLE);
            textIntro1.setText("");
            imageEmojiMoney.setVisibility(View.VISIBLE);
            imageIntroAnchor.setVisibility(View.INVISIBLE);
            imageIntroSponsor.setVisibility(View.INVISIBLE);
        }

        if (introductionStatus == 1) {

            // Without a non-empty host_name, the host screen is skipped: the status becomes 2 and
            // the method recurses to render that screen in the same call.
            boolean jump2secondStep = true;

            try {
                if ((intro.has("host_name"))&&(!intro.getString("host_name").equals(""))) {
                    jump2secondStep = false;
                    textIntro0.setVisibility(View.VISIBLE);
                    textIntro0.setText(intro.getString("host_name"));

                    if ((intro.has("host_pic"))&&(!intro.getString("host_pic").equals(""))) {
                        Picasso.with(getApplicationContext()).load(intro.getString("host_pic")).into(imageIntroAnchor);
                        imageIntroAnchor.setVisibility(View.VISIBLE);
                    }
                    if ((intro.has("host_user"))&&(!intro.getString("host_user").equals(""))) {
                        textIntro2.setVisibility(View.VISIBLE);
                        textIntro2.setText(intro.getString("host_user"));
                    }
                } // end of given no empty

                if (jump2secondStep) {
                    introductionStatus = 2;
                    setIntroductionStatus(intro);
                }
            }
            catch (JSONException e) { e.printStackTrace(); }
        }


        if (introductionStatus == 2) {
            try {

                boolean jump2thirdStep = true;
                if (( intro.has("sponsor_title"))&&(!intro.getString("sponsor_title").equals(""))) {
                    jump2thirdStep = false;
                    textIntro0.setText(intro.getString("sponsor_title") );
                    textIntro0.setVisibility(View.VISIBLE);

                    if ((intro.has("sponsor_pic_square"))&&(!intro.getString("sponsor_pic_square").equals(""))) {
                        Picasso.with(getApplicationContext()).load(intro.getString("sponsor_pic_square")).into(imageIntroSponsor);

                        // The picture sits on the back face, so the card flips only if the front
                        // is still showing.
                        if ( !mIsBackVisible ) {
                            flipCard(null);
                        }

                        imageIntroSponsor.setVisibility(View.VISIBLE);
                        imageEmojiMoney.setVisibility(View.INVISIBLE);
                    } // end of sponsor_pic is not empty
                }

                // Without a sponsor title, the status falls through to 3 in the same call.
                if (jump2thirdStep) {
                    introductionStatus = 3;
                    setIntroductionStatus(intro);
                }

            }
            catch (JSONException e) { e.printStackTrace(); }
        }

        if (introductionStatus == 3) {
            textIntro0.setText(getApplicationContext().getResources().getString(R.string.followus) );
            textIntro1.setText(getApplicationContext().getResources().getString(R.string.userSocial));
            textIntro0.setVisibility(View.VISIBLE);
            textIntro1.setVisibility(View.VISIBLE);
        }

        if (introductionStatus == 4) {
            try {
                // Screen 4 needs a non-empty prize; without one, it stays blank.
                if ((intro.has("prize"))&&(!intro.getString("prize").equals(""))) {

                    textIntro0.setText("Premio " + Utils.formatCurrency(intro.getString("prize"))+" MXN");
                    textIntro0.setVisibility(View.VISIBLE);

                    // set title
                    if (intro.has("theme")) {
                        textIntro1.setVisibility(View.VISIBLE);
                        if (!intro.getString("theme").equals("")) {
                            textIntro1.setText(intro.getString("theme"));
                        }
                        else {
                            textIntro1.setText(getApplicationContext().getResources().getString(R.string.genericTheme));
                        }
                    }


                    // For a friendly show, the friendly label replaces the prize line.
                    if ((intro.has("is_friendly"))&&(intro.getString("is_friendly").equals("Y"))) {
                        textIntro0.setText("Amistoso");
                    }

                    // When mode is present, it is saved to the Singleton and its label replaces
                    // the theme line. The two known modes get fixed labels, other modes are shown
                    // as they are, and an empty mode keeps the theme text.
                    if (intro.has("mode")) {
                        Singleton.getInstance().mode = intro.getString("mode");

                        textIntro1.setVisibility(View.VISIBLE);
                        if (!intro.getString("mode").equals("")) {
                            textIntro1.setText(intro.getString("mode"));

                            if (intro.getString("mode").equals("moneyForAll")) {
                                textIntro1.setText("Todos Ganan");
                            }

                            if (intro.getString("mode").equals("survival")) {
                                textIntro1.setText("Survivor");
                            }
                        }
                    }
                } // end of prize not empty
            }
            catch (JSONException e) { e.printStackTrace(); }
        }

    }

    public void introductionBlockCountdown(final JSONObject json) {

        // Each screen lasts seconds_per_intro_screen seconds from the parameters, or 5 s if that
        // value is missing or not a number.
        int delay1 = 5000;

        try {
            delay1 = 1000*Integer.parseInt(Singleton.getInstance().getParam("seconds_per_intro_screen").p_value);
        }
        catch (Exception e) { e.printStackTrace(); }

        // Seven periods by default, minus one for each missing host_name or sponsor_title screen;
        // for example, with 5 s screens and no host, 6 periods make a 30 s timer.
        int repetitions = 7;
        // adjust for missing values
        try {
            boolean aux = true;
            if ((json.has("host_name"))&&(!json.getString("host_name").equals(""))) {
                aux = false;
            }
            if (aux) {
                repetitions--;
            }
        }
        catch (JSONException e) { e.printStackTrace(); }

        try {
            boolean aux = true;
            if ((json.has("sponsor_title"))&&(!json.getString("sponsor_title").equals(""))) {
                aux = false;
            }
            if (aux) {
                repetitions--;
            }
        }
        catch (JSONException e) { e.printStackTrace(); }

        // Replaces whatever cdt held, which also stops the dollar loop.
        try { cdt.cancel(); } catch (Exception e) { e.printStackTrace(); }
        cdt = new CountDownTimer(repetitions*delay1, delay1) {
            public void onTick(long mts) {

                // Each tick renders the current status and then advances it; setIntroductionStatus
                // may already have jumped past skipped screens.
                setIntroductionStatus(json);

                if (introductionStatus == 2) {
                    try {
                        // When sponsor_pic is non-empty, status 2 is held for two ticks through
                        // secondPeriodForSponsor.
                        if ((json.has("sponsor_pic"))&&(!json.getString("sponsor_pic").equals(""))) {
                            if (secondPeriodForSponsor) {
                                introductionStatus++;
                            }
                            else {
                                secondPeriodForSponsor = true;
                            }
                        }
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                }
                else {
                    introductionStatus++;
                }
            }

            public void onFinish() {
                // After the last screen, the timer checks the sockets and starts the watchdog.
                checkConnectivity();

                launchWatchDogListos();
            }
        };
        cdt.start();
    }

    public void initiateServerSession() {

        // Sends a session start for the current show over the main socket; suscribedToCurrentShow
        // stops later resumes from sending it again.
        if (!Singleton.getInstance().suscribedToCurrentShow) {

            JSONObject json = new JSONObject();

            try {
                json.put("token", Singleton.getInstance().generateToken());

                if (user.getInstance().hasData()) {
                    json.put("username", user.getInstance().username);
                }
                else {
                    json.put("username", user.getInstance().username);
                }

                json.put("show_id", Integer.toString(Singleton.getInstance().show_id));
                json.put("type", "session");
                json.put("move", "start");
                Singleton.getInstance().comm.sendWS(json.toString());

                // Set only after sendWS returns without throwing.
                Singleton.getInstance().suscribedToCurrentShow = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void launchWatchDogListos() {

        int delay1 = 5000; // 5 segundos

        // A single 5 s period. The tick at the start checks connectivity, and at the end the main
        // socket is re-established unless subStatus is question.
        WDTimer = new CountDownTimer(delay1, delay1) {
            public void onTick(long mts) {
                checkConnectivity();
            }

            public void onFinish() {
                    if (!Singleton.getInstance().subStatus.equals("question")) {
                        Singleton.getInstance().comm.reEstablishWSIfNeeded();
                    }
            }
        };
        WDTimer.start();
    }




    public void subscribeme2() {

        // Subscribes over the main socket and opens the quiz straight away without waiting for a
        // reply; the user's status becomes playing when the user has data and watching otherwise.
        JSONObject json = new JSONObject();

        try {
            json.put("additional_data", "empty_at_this_point");
            json.put("additional_data", Utils.getAdditionalData());
        }
        catch (Exception e) { e.printStackTrace(); }



        try {
            json.put("token", Singleton.getInstance().generateToken());
            json.put("username", user.getInstance().username);
            json.put("show_id", Integer.toString(Singleton.getInstance().show_id));
            json.put("type", "susc");
            Singleton.getInstance().comm.sendWS(json.toString());

            if (user.getInstance().hasData()) {
                user.getInstance().status = "playing";
            }
            else {
                user.getInstance().status = "watching";
            }

            openQuiz(outputParameter);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void subscribeme() {
        // HTTP form of the subscription. Its success handler opens the quiz whether the server
        // accepts (status chosen by user data) or refuses (watching).
        Map<String,String> myMap = new HashMap<String,String>();

        try {
            myMap.put("token", Singleton.getInstance().generateToken());
            myMap.put("username", user.getInstance().username);
            myMap.put("show_id", Integer.toString(Singleton.getInstance().show_id));
            myMap.put("additional_data", Utils.getAdditionalData());
        }
        catch (Exception e) { e.printStackTrace(); }

        String REQUEST_URL = Constants.BASE_URL + "data_models/lana_subscribeme";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(REQUEST_URL, new JSONObject(myMap), subscribemeSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
    }

    private Response.Listener<JSONObject> subscribemeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.get("response").equals("OK");
                    if (success) {
                        if (user.getInstance().hasData()) {
                            user.getInstance().status = "playing";
                        }
                        else {
                            user.getInstance().status = "watching";
                        }

                        openQuiz(outputParameter);
                    }
                    else {
                        user.getInstance().status = "watching";
                        openQuiz(outputParameter);
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
    }

    private Response.ErrorListener globalFailure() {
        // Shared error handler for every Volley request here; it only logs, so a failed request is
        // not retried.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.d("CommunicatorQ", "ErrorCountdown:" + e.toString());
            }
        };
    }


    public String serializeChat() {
        // Turns the current chat lines into a JSON array of name, comment, username and uuid for
        // the quiz intent; a line that fails to serialize is left out.
        JSONArray jsar = new JSONArray();

        for (int aux = 0; aux < listOfChatMessages.size(); aux++) {

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("name", listOfChatMessages.get(aux).name);
                jobj.put("comment", listOfChatMessages.get(aux).comment);
                jobj.put("username", listOfChatMessages.get(aux).username);
                jobj.put("uuid", listOfChatMessages.get(aux).uuid);
                jsar.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        return jsar.toString();
    }



    public void openQuiz(String param) {

        if (!alreadyLeft) {
            Bundle bundle = new Bundle();

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Countdown");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Openquiz");

            // Set first, so a second commencement cannot start another quiz.
            alreadyLeft = true;
            // Lives used start from zero for the new show.
            user.getInstance().livesUsedInShow = 0;
            user.getInstance().saveUser();
            Intent i = new Intent(getApplicationContext(), QuizActivity.class);
            i.putExtra("inputParam", param);
            i.putExtra("watchers", textWatchers.getText().toString());
            i.putExtra("listOfChatMessages",serializeChat());
            startActivity(i);

            // Detaches from both channels, so later messages do not reach this finishing activity.
            Singleton.getInstance().comm.removeListener(this); // removing the listener just in case
            Singleton.getInstance().comm.removeListener_chat(this); // removing the chat listener


            try {

                media.stop();
                media.release();
                media = null;
            }
            catch (Exception e) { e.printStackTrace(); }

            // Closes this activity and those below it with the same affinity; QuizActivity,
            // started above it, stays open.
            finishAffinity();
        }
    }


    public void animationCountdown(int miliSeconds) {

        Log.d("communicator","starting generic countdown");

        // The base step per tick is 1/200 of the screen height; for example, 1920 px gives 9.6 px.
        // With 67 ms ticks, textDollar1 crosses the screen in about 200 ticks, roughly 13 s.
        final float increment = (float)screenHeight/200;

        enableDollars();


        // Each dollar moves down by its own multiple of the step and returns to the top once it
        // passes the bottom, so the dollars fall at different speeds.
        cdt = new CountDownTimer(miliSeconds, 67) {

            public void onTick(long mts) {
                textDollar1.setY(textDollar1.getY() + increment);
                if (textDollar1.getY() > screenHeight) { textDollar1.setY(0); }

                textDollar2.setY(textDollar2.getY() + 1.5f*increment);
                if (textDollar2.getY() > screenHeight) { textDollar2.setY(0); }

                textDollar3.setY(textDollar3.getY() + 1.1f*increment);
                if (textDollar3.getY() > screenHeight) { textDollar3.setY(0); }

                textDollar4.setY(textDollar4.getY() + 1.2f*increment);
                if (textDollar4.getY() > screenHeight) { textDollar4.setY(0); }

                textDollar5.setY(textDollar5.getY() + 1.06f*increment);
                if (textDollar5.getY() > screenHeight) { textDollar5.setY(0); }

                textDollar6.setY(textDollar6.getY() + 1.6f*increment);
                if (textDollar6.getY() > screenHeight) { textDollar6.setY(0); }

                textDollar7.setY(textDollar7.getY() + 0.9f*increment);
                if (textDollar7.getY() > screenHeight) { textDollar7.setY(0); }

                textDollar8.setY(textDollar8.getY() + 1.05f*increment);
                if (textDollar8.getY() > screenHeight) { textDollar8.setY(0); }

                textDollar9.setY(textDollar9.getY() + 1.15f*increment);
                if (textDollar9.getY() > screenHeight) { textDollar9.setY(0); }

                textDollar10.setY(textDollar10.getY() + 1.17f*increment);
                if (textDollar10.getY() > screenHeight) { textDollar10.setY(0); }

                textDollar11.setY(textDollar11.getY() + 1.22f*increment);
                if (textDollar11.getY() > screenHeight) { textDollar11.setY(0); }

                textDollar12.setY(textDollar12.getY() + 1.03f*increment);
                if (textDollar12.getY() > screenHeight) { textDollar12.setY(0); }

                textDollar13.setY(textDollar13.getY() + 0.97f*increment);
                if (textDollar13.getY() > screenHeight) { textDollar13.setY(0); }

                textDollar14.setY(textDollar14.getY() + 1.34f*increment);
                if (textDollar14.getY() > screenHeight) { textDollar14.setY(0); }

            }

            // After 30 s, the dollars are hidden and the loop restarts at once, which makes them
            // visible again.
            public void onFinish() {
                // disable money movement
                disableDollars();
                animationCountdown(30000);
            }
        };
        cdt.start();
    }

    public void animationGanaLanaHuge(int miliSeconds) {

        Log.d("communicator","starting generic countdown");

        try { cdt.cancel(); } catch (Exception e) { e.printStackTrace(); }
        // A single-period timer; only onFinish acts.
        cdt = new CountDownTimer(miliSeconds, miliSeconds) {

            public void onTick(long mts) {
            }

            public void onFinish() {

                // Runs four rounds two seconds apart: when animatorTimes is 1 or 3 it runs
                // startFairEffects, when it is 2 or 4 the inverse. The call after the fourth round
                // shows the dollars again without moving them.
                if (animatorTimes < 4) {

                    animatorTimes++;

                    if (animatorTimes % 2 == 0 ) {
                        startFairEffectsInverse();
                    }
                    else {
                        startFairEffects();
                    }

                    animationGanaLanaHuge(2000);
                }
                else {
                    try {
                        enableDollars();
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
        };
        cdt.start();
    }


    public void getDimension() {
        // Stores the display size in pixels for the dollar animation.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }


    public void enableDollars() {
        textDollar1.setVisibility(View.VISIBLE);
        textDollar2.setVisibility(View.VISIBLE);
        textDollar3.setVisibility(View.VISIBLE);
        textDollar4.setVisibility(View.VISIBLE);
        textDollar5.setVisibility(View.VISIBLE);
        textDollar6.setVisibility(View.VISIBLE);
        textDollar7.setVisibility(View.VISIBLE);
        textDollar8.setVisibility(View.VISIBLE);
        textDollar9.setVisibility(View.VISIBLE);
        textDollar10.setVisibility(View.VISIBLE);
        textDollar11.setVisibility(View.VISIBLE);
        textDollar12.setVisibility(View.VISIBLE);
        textDollar13.setVisibility(View.VISIBLE);
        textDollar14.setVisibility(View.VISIBLE);

        // set font
        textDollar1.setTypeface(roboto);
        textDollar2.setTypeface(roboto);
        textDollar3.setTypeface(roboto);
        textDollar4.setTypeface(roboto);
        textDollar5.setTypeface(roboto);
        textDollar6.setTypeface(roboto);
        textDollar7.setTypeface(roboto);
        textDollar8.setTypeface(roboto);
        textDollar9.setTypeface(roboto);
        textDollar10.setTypeface(roboto);
        textDollar11.setTypeface(roboto);
        textDollar12.setTypeface(roboto);
        textDollar13.setTypeface(roboto);
        textDollar14.setTypeface(roboto);
    }

    public void disableDollars() {
        textDollar1.setVisibility(View.INVISIBLE);
        textDollar2.setVisibility(View.INVISIBLE);
        textDollar3.setVisibility(View.INVISIBLE);
        textDollar4.setVisibility(View.INVISIBLE);
        textDollar5.setVisibility(View.INVISIBLE);
        textDollar6.setVisibility(View.INVISIBLE);
        textDollar7.setVisibility(View.INVISIBLE);
        textDollar8.setVisibility(View.INVISIBLE);
        textDollar9.setVisibility(View.INVISIBLE);
        textDollar10.setVisibility(View.INVISIBLE);
        textDollar11.setVisibility(View.INVISIBLE);
        textDollar12.setVisibility(View.INVISIBLE);
        textDollar13.setVisibility(View.INVISIBLE);
        textDollar14.setVisibility(View.INVISIBLE);
    }

    public void dialogClicked(View v) {
        // The send icon works only while the chat field is visible.
        if (editJoin.getVisibility() == View.VISIBLE) {
            sendMessage2Chat();
        }
    }


    public void sendMessage2Chat() {
        imageDialog.setImageResource(R.drawable.icondialog);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);

        try {
            JSONObject json = new JSONObject();
            json.put("comment", editJoin.getText().toString());
            json.put("username", user.getInstance().username);
            json.put("name", user.getInstance().name);
            json.put("token", "CHAT_TOKEN_PLACEHOLDER");
            json.put("type", "chat");

            ProfanityManager pm = new ProfanityManager();
            // The line is sent only when ProfanityManager scores it below 1 and the throttle
            // allows it. Otherwise it is dropped, with only the throttle's toast as notice, and
            // the field is cleared either way.
            int aux = pm.check_sentence(editJoin.getText().toString());

            if (aux < 1) {

                // cooldown between messages

                if (!tooFastChatter()) {
                    Singleton.getInstance().comm.sendWS_chat(json.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editJoin.setText("");
    }


    @Override
    public void onBackPressed() {
        // Exiting needs two presses within 3 s; the second press runs the default back handling
        // and closes both sockets.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

            Singleton.getInstance().comm.removeListener(this);
            Singleton.getInstance().comm.removeListener_chat(this);
            Singleton.getInstance().comm.cancelWS();
            Singleton.getInstance().comm.cancelWS_chat();

            return;
        }

        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.tapAgain), Toast.LENGTH_SHORT).show();

        // Resets the flag after 3 s, so a later single press only shows the warning again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 3000);
    }

    public void hideChatClicked(View v) {
        // Shows or hides the chat list, send icon and field together and switches the toggle icon
        // between off and on.
        if (listChat.getVisibility() == View.VISIBLE) {
            imageHideChat.setImageResource(R.drawable.emojichatoff);
            listChat.setVisibility(View.INVISIBLE);
            imageDialog.setVisibility(View.INVISIBLE);
            editJoin.setVisibility(View.INVISIBLE);
        }
        else {
            imageHideChat.setImageResource(R.drawable.emojichaton);
            listChat.setVisibility(View.VISIBLE);
            imageDialog.setVisibility(View.VISIBLE);
            editJoin.setVisibility(View.VISIBLE);
        }
    }

    public void checkVersion() {

        // The version parameter holds the live version code in p_value and its priority in
        // p_field. A missing parameter or a bad number throws and is ignored.
        Parameter p = Singleton.getInstance().getParam("version");

        int live_code = -1;
        String priority = "";

        try {
            live_code = Integer.parseInt(p.p_value);
            priority = p.p_field;

            // Because startCountdown calls this on every tick, the toast or the update screen
            // comes up again each second while the installed version is behind.
            if ( Utils.getVersionCode() < live_code) {
                if (priority.equals("optional")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updateRecommended), Toast.LENGTH_LONG).show();
                }
                else if (priority.equals("mandatory")) {

                    // log into firebase analytics
                    Bundle bundle = new Bundle();

                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MandatoryVersionPopup");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    openUpdateDialog();
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void openUpdateDialog() {
        startActivity(new Intent(this, DeprecatedActivity.class));
    }




    public boolean tooFastChatter() {

        Calendar cal = Calendar.getInstance();

        // Allows at most two messages in any 6-second window. For example, with seeds at -20 s and
        // -10 s, messages at t=0 and t=1 pass, one at t=2 is refused because it is only 2 s after
        // t=0, and one at t=6 passes.
        long seconds = (cal.getTimeInMillis() - msg_2ago.getTimeInMillis()) / 1000;

        int lowerLimit = 6; // minimum seconds since the message sent two messages ago

        if (seconds < lowerLimit) {
            Toast.makeText(getApplicationContext(), "Uff, chateas demasiado r\u00e1pido. ", Toast.LENGTH_SHORT).show();
            return true;
        }
        else {
            // Shifts the window: the previous last message becomes the one from two messages ago,
            // and now becomes the last.
            msg_2ago = msg_1ago;
            msg_1ago = cal;
            return false;
        }
    }


    public void startSlavesCountdown() {

        int delay1 = 1000;
        int halfSeconds = 1000;

        try {
            // Delays the server-list fetch by a random whole number of seconds, between 10 and
            // half the time to the start. For example, a start 60 s away gives a delay of 10 to 30
            // s. When half is under 10 s, the delay stays at 1000 ms.
            halfSeconds = Utils.secondsApart(inputParam.getString("start"));
            halfSeconds = halfSeconds/2;

            Random random = new Random();

            if (halfSeconds>=10) {
                // mayor o igual a 10 segundos
                int randomSec = random.nextInt((halfSeconds-10) + 1) + 10;
                delay1 = randomSec*1000;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // If start is missing, halfSeconds is still 1000 and becomes the delay in ms.
            delay1 = halfSeconds;
        }

        new CountDownTimer(delay1, 3000) {
            public void onTick(long mts) { }

            public void onFinish() {

                // Only when the base URL is the master server's URL does the timer fetch the
                // server list.
                if (Constants.BASE_URL.equals("http://"+Constants.SERVER_MASTER+"/")) {
                    getServers();
                }
            }
        }.start();

    }



    public void getServers() {
        // Sends a request to the server-list endpoint; getServersSuccess handles the reply.
        Map<String,String> myMap = new HashMap<String,String>();

        try {
            myMap.put("token", "");
        }
        catch (Exception e) { e.printStackTrace(); }

        String REQUEST_URL = Constants.BASE_URL + "data_models/lana_get_servers";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(REQUEST_URL, new JSONObject(myMap), getServersSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
    }


    private Response.Listener<JSONObject> getServersSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.get("response").equals("OK");
                    if (success) {
                        // load them

                        JSONArray data = response.getJSONArray("servers");
                        // A non-empty list goes to Utils.formAlternativeURL_v2 and both sockets
                        // are re-established; an empty list changes nothing.
                        if (data.length() > 0) {

                            Utils.formAlternativeURL_v2(data);

                            // reestablish connection
                            Singleton.getInstance().comm.reEstablishWSIfNeeded();
                            Singleton.getInstance().comm.reEstablishChatWSIfNeeded();
                        }
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
        };
    }
}
