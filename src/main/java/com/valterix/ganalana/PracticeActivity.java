/*
 * Runs a self-paced practice quiz on one screen, with a chat panel and rewarded-video gating
 * beside it. A round is a JSON object whose "data" array holds the questions. innerBot shows the
 * question at current_index, startCountdown judges the tapped answer when its timer ends, and
 * afterResponseCountdown advances the index and calls innerBot again until the array is used up.
 * Three shared-preference flags, showPracticePopup, mustStartBot and mustShowVideo, carry state
 * between onResume, the popups and the ad callbacks, and decide whether the screen starts a round,
 * shows a video or closes. Chat and connection events arrive through Singleton.comm as
 * communicatorStatusChanged calls.
 */
package com.valterix.ganalana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the shared communicator for chat and failure broadcasts, and to the rewarded-video ad
 * for reward and close events; both kinds of callback feed the same preference flags and round
 * state below.
 */
public class PracticeActivity extends AppCompatActivity implements Communicator.CommunicatorListener, RewardedVideoAdListener {

	Singleton singleton;
	User user;
	ArrayList<ChatCell> listOfChatMessages;
	ArrayList<PeopleCell> listOfGuys;
	ChatArrayAdapter chatAdapter;
	PeopleArrayAdapter peopleAdapter;
	String tag = "CommunicatorQ";
	int currentRuleState;
	/**
	 * Shared tick period in ms. Several timers write it just before building their CountDownTimer,
	 * and tryDelayedReconnection reads whatever value was written last.
	 */
	int interval = 1000;
	boolean effectPending;
	/**
	 * Remaining time in ms that startFromPosition subtracts from 305000 to choose a seek position.
	 */
	long miliSeconsToEnd;
	int last_question;
	int SUDDEN_DEATH_SURVIVAL_MODE = 0;			// question number after which sudden death starts in Survival mode
	boolean userInListOfWinners;
	boolean userStartedLate;
	boolean thereisSurvey;
	boolean continuePopupPending;	// set when the ads-free offer is declined: the continue popup answers for this screen
	/**
	 * Compared with SUDDEN_DEATH_SURVIVAL_MODE by the lives logic; with that threshold at 0, any
	 * positive q_index counts as sudden death in survival mode.
	 */
	int q_index;

	RelativeLayout layoutQuiz;
	ImageView imageLifeLost;
	ImageView imageWinnersFace;
	TextView textWinner1;
	TextView textWinner2;
	TextView textWinner3;
	TextView textQuestion;
	TextView textR1Bgnd;
	TextView textR1;
	TextView textWatchers;
	TextView textR2;
	TextView textR2Bgnd;
	TextView textR3Bgnd;
	TextView textR3;
	TextView textHeader;
	TextView textNumberResponses1;
	TextView textNumberResponses2;
	TextView textNumberResponses3;
	TextView textMessage;
	TextView textCountDown;
	TextView textCongratsToWinners;
	TextView textRule0;
	TextView textRule1;
	TextView textMain;					// text of the embedded popup
	TextView textNo;						// answers for popup embedded
	TextView textYes;						// answers for popup embedded
	TextView textGetMoreLives;
	ImageView imageMood;
	ImageView imageHideChat;
	ImageView imageDialog;
	ImageView imageExtraLife;
	TextView textNumberOfLives;
	TextView textSuddenDeath;
	ListView ListOfQuizWinners;  // when winners win
	TextView textQuestionNr;
	TextView textDownloadingQuestions;
	ImageView imagePassFail1;
	ImageView imagePassFail2;
	ImageView imagePassFail3;
	ImageView ImageHeart;
	ImageView imageEyes;

	ListView listChat;
	EditText editJoin;	// where the user types his message

	/**
	 * Count of answers judged right in the current round. It is reset in onCreate and in
	 * innerBot("start") and passed to each practice popup as a string extra.
	 */
	int correctResponses;
	/**
	 * Round being played. It starts from the roundData intent extra and is replaced by each OK
	 * response of the practice-round request; its "data" array holds question objects with q_text,
	 * response1 to response3, correct_response and optional explanation fields.
	 */
	JSONObject practiceRound;
	/**
	 * Correct answer number of the question on screen, copied from correct_response when the
	 * question loads and used when its timer ends.
	 */
	int currentRightResponse;
	/**
	 * Answer the user last tapped, 1 to 3, or 0 for none. Taps only record it; it is compared,
	 * then reset to 0, when the question timer finishes.
	 */
	int tappedResponse;
	/**
	 * Zero-based position of the question on screen inside practiceRound's data array.
	 */
	int current_index;
	/**
	 * True for 3 seconds after a first back press; see onBackPressed.
	 */
	boolean doubleBackToExitPressedOnce = false;

	Typeface roboto,robotoBold, robotoCondensedBold;
	Typeface robotoCondensed,CFOneTwoTrees;
	boolean ignoreResponse;
	int MAX_WINNERS_SURVIVAL_MODE;
	/**
	 * Keeps launchEliminated from opening more than one eliminated screen per activity instance.
	 */
	boolean eliminatedAlreadylaunched;
	int choice1;
	int choice2;
	int choice3; 			// number of responses on each choice
	int screenWidth;
	int screenHeight;
	ImageView imageLife3, imageLife2, imageLife1;
	/**
	 * Passed unchanged to the eliminated screen as an extra.
	 */
	String usedLivesTracker;
	RelativeLayout layoutDialogTransparent;
	RelativeLayout layoutDialogWhite;
	/**
	 * Question count from the intent's round data, or 5 when that cannot be parsed; used only for
	 * the header text shown before the first question loads.
	 */
	int numberOfQuestions;

	CountDownTimer WDTimer;	// watchdog
	CountDownTimer cdtPopup;
	CountDownTimer questionTimer, afterResponseTimer;	// the round's timers, cancelled in onDestroy
	/**
	 * Send times of the last and second-to-last chat messages let through by tooFastChatter.
	 * onResume seeds them 10 and 20 seconds in the past, so the first two messages always pass.
	 */
	Calendar msg_1ago, msg_2ago;

	RelativeLayout explanationLayout;
	TextView textExplanation;
	ImageView imageExplanation;
	int difference;
	String amount_won, share;
	int show_id;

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
	private static final int NUM_PARTICLES = 8;
	private static final int LIFETIME = 200;   // lifetime of explosion animation;
	private static final int FRAME_RATE = 30;  // animation frame rate per second
	private Explosion mExplosion;  // 1 explosion
	private Handler mHandler;
	private View mFX;   // custom view
	private FirebaseAnalytics mFirebaseAnalytics;
	UserProperties pollfishUserProperties;
	/**
	 * Searched by questionTreated, which treats a null list as empty.
	 */
	ArrayList<oneQuestion> listOfTreatedQuestions;
	ProgressBar spinningWheel;
	ImageView imageWhiteSquareCover;
	TextView textLoading;
	ImageView imageWhiteSquare;

	/**
	 * One frame step of the explosion effect. It drops any queued copy of itself and invalidates
	 * mFX; mFX's onDraw then updates the explosion and posts this runnable again 30 ms later, so
	 * frames repeat until the explosion is dead.
	 */
	private Runnable mRunner = new Runnable() {

		@Override
		public void run() {
			mHandler.removeCallbacks(mRunner);
			mFX.invalidate(); // show the frame
			// Hides the life-lost image on every frame while the effect runs.
			imageLifeLost.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Marks the screen as background, which the watchdog, the comm-failed path and the
	 * next-question step all check. It then stops the foreground sound and cancels the watchdog
	 * and popup timers. Each release sits in its own try, so a null player or timer does not keep
	 * the later ones from running.
	 */
	@Override
	public void onPause() {
		super.onPause();
		activityIsForeground = false;
		try {
			media.stop();
			media.release();
			media = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			WDTimer.cancel();
		} catch (Exception e){
			e.printStackTrace();
		}
		try {
			cdtPopup.cancel();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Releases the streamed audio player; a null mediaStream throws inside the try and is only
	 * logged.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			mediaStream.stop();
			mediaStream.release();
			mediaStream = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// A round left mid-question must not go on judging, vibrating or opening popups for a
		// closed screen. Pausing keeps them: the round goes on under popups and the comm-failed screen.
		if (questionTimer != null) questionTimer.cancel();
		if (afterResponseTimer != null) afterResponseTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Decides what this visit to the screen does from three stored flags read at the start: play
	 * or load a rewarded video, start a round directly for ads-free users, show the start popup,
	 * or close the screen when nothing is due. It then makes this activity the only practice-chat
	 * listener and restarts the watchdog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		activityIsForeground = true;
		// Covers the quiz with the loading state until a question, video or popup clears it; if
		// the spinner is still up when the 30-second watchdog ends, the screen exits.
		loadingState(true);

		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		boolean showPopup = sp.getBoolean("showPracticePopup",true);
		boolean mustStartBot = sp.getBoolean("mustStartBot",false);
		boolean mustShowVideo = sp.getBoolean("mustShowVideo",false);

		// Video due and start popup already shown. A loaded ad is shown to non-ads-free users with
		// both flags cleared, so the round starts only after onRewarded sets mustStartBot again
		// and the ad closes.
		if (activityIsForeground==true && showPopup==false && mustShowVideo==true) {
			if (mRewardedVideoAd.isLoaded() && User.getInstance().go_ads_free==false) {
				spe.putBoolean("mustShowVideo",false);
				spe.putBoolean("mustStartBot",false);
				loadingState(false);
				mRewardedVideoAd.show();
				spe.commit();
			} else if (User.getInstance().go_ads_free==true){
				spe.putBoolean("mustShowVideo",false);
				spe.putBoolean("mustStartBot",true);
				loadingState(false);
				afterReward();
				spe.commit();
			} else {
				loadRewardedVideoAd();
			}
		}

		////////////////////////////////////////////////////////////
		if (activityIsForeground==true && showPopup==true){
			// First visit: the start popup opens and its flag is cleared, so later onResume calls
			// go by the video and bot flags instead.
			launchPopup("start",false);
			spe.putBoolean("showPracticePopup",false);
		}
		////////////////////////////////////////////////////////////
		if (showPopup==false && mustShowVideo==false && mustStartBot==false && activityIsForeground==true && !continuePopupPending){
			// Nothing due and no continue popup waiting for its answer, so the practice is over.
			// The flags tested are the ones read on entry, so changes written earlier in this call
			// do not count here.
			finish();
		}
		// Cleared after one use, so only the onResume that directly follows the ads-free popup is
		// kept open.
		continuePopupPending = false;

		spe.commit();

		// Rebuilds the practice-chat socket when it is flagged for reconnection or was never
		// created.
		if (Singleton.mustReconnectWSPracticeChat || Communicator.practice_chat_webSocket == null) {
			Singleton.comm.reEstablishPracticeChatWSIfNeeded();
		}

		// Drops every other listener first, so broadcasts reach only this screen.
		Singleton.comm.removeAllListeners();
		Singleton.comm.setListener_practice_chat(this);
		media = null;
		launchWatchDog();
		msg_1ago = Calendar.getInstance();
		msg_2ago = Calendar.getInstance();
		msg_2ago.add(Calendar.SECOND,-20);
		msg_1ago.add(Calendar.SECOND,-10);
	}

	/**
	 * Drives the round through string modes. "start" requests a fresh round from the server and
	 * relaunches this activity; the first question appears when the response arrives and calls
	 * back with "roundLoaded". "roundLoaded" and "nextQuestion" both show the question at
	 * current_index and start its timer. Any other mode does nothing.
	 */
	public void innerBot(String mode) {

		if (mode.equals("start")) {
			// The request is asynchronous and Volley delivers its response on the main thread
			// after this method returns, so the index and score resets below are in place before
			// roundLoaded reads them.
			getPracticeRound();
			current_index = 0;

			// CLEAR_TOP removes any activities stacked above an existing instance of this screen
			// in the task, such as a popup.
			Intent a = new Intent(PracticeActivity.this, PracticeActivity.class);
			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			a.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(a);

			loadingState(false);
			correctResponses = 0;
		}

		if (mode.equals("roundLoaded") || mode.equals("nextQuestion")) {
			// Load the current question and start its countdown.
			try {
				loadingState(false);
				// A JSONException here, including one for an index past the end of data, is only
				// logged and leaves the screen as it is.
				JSONArray data = practiceRound.getJSONArray("data");
				JSONObject onequestion = data.getJSONObject(current_index);
				// Stored before the timer starts, because the timer's onFinish judges against this
				// field.
				currentRightResponse = onequestion.getInt("correct_response");
				changeStatus("question",0);
				populateQuestion(onequestion);
				startCountdown();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a session start message for the current show. The static suscribedToCurrentShow flag
	 * blocks repeats until it is cleared. Both branches put the same username, so hasData does not
	 * change the message.
	 */
	public void initiateServerSession() {

		if (Singleton.suscribedToCurrentShow==false) {
			JSONObject json = new JSONObject();
			try {
				json.put("token", Singleton.getInstance().generateToken());
				if (User.getInstance().hasData()) {
					json.put("username", User.getInstance().username);
				} else {
					json.put("username",User.getInstance().username);
				}
				json.put("show_id", Integer.toString(Singleton.getInstance().show_id));
				json.put("type", "session");
				json.put("move", "start");
				Singleton.comm.sendWS(json.toString());
				// Set only after sendWS returns without throwing, so a failed build or send leaves
				// the next call free to try again.
				Singleton.suscribedToCurrentShow = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Builds the screen from the intent: the round JSON in roundData and an optional serialized
	 * chat history in listOfChatMessages. It also requests fresh user data and prepares the
	 * rewarded-video ad. The round itself starts later, from onResume's flag logic.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(tag, "onCreate");
		super.onCreate(savedInstanceState);
		activityIsForeground = true;
		setContentView(R.layout.activity_practice);
		singleton = Singleton.getInstance();
		Singleton.context = getApplicationContext();
		String practiceround = getIntent().getStringExtra("roundData");
		try {
			practiceRound = new JSONObject(practiceround);
			numberOfQuestions = practiceRound.getJSONArray("data").length();
		} catch (Exception ex) {
			ex.printStackTrace();
			numberOfQuestions = 5;  // just in case!
		}

		correctResponses = 0;

		// Asynchronous; its response refreshes the lives label.
		get_basic_data();

		user = User.getInstance();
		listOfChatMessages = new ArrayList<ChatCell>();
		listChat = (ListView) findViewById(R.id.listChat);

		// A missing extra ends in an exception, and the catch starts from an empty list instead.
		try {
			String listOfPastMessages = getIntent().getStringExtra("listOfChatMessages");
			deserializeChat(listOfPastMessages);
			if (!listOfPastMessages.equals("")) {
				updateChatList();
			}
		} catch (Exception ex) {
			listOfChatMessages = new ArrayList<ChatCell>();
		}

		// prepareLayout must run before the disable calls below, which use the views it looks up.
		prepareLayout();
		disableStars();
		disableLivesHeart();
		disableLittleHearts();

		// Registers this activity as the ad listener and starts loading unless the user is
		// ads-free.
		initializeRewardedVideoAd(1);

	}

	/**
	 * Looks up every view, applies fonts and wires the click, key and text listeners. It resets
	 * tappedResponse and hides the winners, dialog, explanation and loading elements, so the
	 * screen starts blank.
	 */
	public void prepareLayout() {
		Log.d(tag,"prepareLayout");
		// Screen size is taken first; explode uses it for the explosion origin.
		getDimension();
		robotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		robotoCondensedBold = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Bold.ttf");
		roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robotoBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Bold.ttf");
		CFOneTwoTrees = Typeface.createFromAsset(getAssets(),"fonts/CFOneTwoTrees-Regular.ttf");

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
		textQuestionNr.setText("1/" + Integer.toString(numberOfQuestions));

		textNumberOfLives = (TextView) findViewById(R.id.textNumberOfLives);
		textNumberOfLives.setTypeface(robotoBold);
		textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));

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
		textMessage.setTypeface(robotoCondensed); // Calculando...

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

		ListOfQuizWinners = (ListView) findViewById(R.id.ListOfQuizWinners);
		ListOfQuizWinners.setVisibility(View.INVISIBLE);
		imageWinnersFace = (ImageView) findViewById(R.id.imageWinnersFace);
		imageWinnersFace.setVisibility(View.INVISIBLE);

		// -----------------------------------------------------------------------
		layoutDialogTransparent = (RelativeLayout) findViewById(R.id.layoutDialogTransparent);
		layoutDialogWhite = (RelativeLayout) findViewById(R.id.layoutDialogWhite);
		textMain  = (TextView) findViewById(R.id.textMain);
		textYes  = (TextView) findViewById(R.id.textYes);
		textNo  = (TextView) findViewById(R.id.textNo);
		disableEmbeddedPopup();
		// -----------------------------------------------------------------------

		adViewQuiz = (AdView) findViewById(R.id.adViewQuiz);
		adRequest = new AdRequest.Builder()
				.build();
		adViewQuiz.loadAd(adRequest);

		textGetMoreLives = (TextView) findViewById(R.id.textGetMoreLives);
		textGetMoreLives.setTypeface(robotoCondensed);
		textGetMoreLives.setOnClickListener(new View.OnClickListener() {
			@Override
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

		// Each answer has a background and a text view that both accept taps with the same effect.
		// The tapped answer turns olive with white text, the other two turn grey, and
		// tappedResponse records 1, 2 or 3. Nothing is sent or judged here, so the user may change
		// the choice until the timer ends.
		textR1Bgnd.setOnClickListener(new View.OnClickListener() {
			@Override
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
			@Override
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
			@Override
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
			@Override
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
			@Override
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
			@Override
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
		imageHideChat = (ImageView) findViewById(R.id.imageHideChat);
		imageHideChat.setVisibility(View.VISIBLE);
		imageHideChat.setImageResource(R.drawable.emojichaton);

		imageDialog = (ImageView) findViewById(R.id.imageDialog);
		// Assigns onclick listener to send text to chat
		imageDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogClicked(v);
			}
		});

		editJoin = (EditText) findViewById(R.id.editJoin);
		editJoin.setTypeface(robotoCondensed);
		editJoin.setImeOptions(EditorInfo.IME_ACTION_SEND);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editJoin.clearFocus();
		editJoin.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down half of Enter sends, so one press does not send twice.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					sendMessage2Chat();
					return true;
				}
				return false;
			}
		});

		editJoin.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The icon shows send while there is text, and the dialog icon when the field is
			// empty.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editJoin.getText().toString().equals("")) {
					imageDialog.setImageResource(R.drawable.icondialog);
				} else {
					imageDialog.setImageResource(R.drawable.iconsend);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});


		editJoin.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true; // blocks clipboard!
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
		last_question = 0;
		userInListOfWinners = false;

		imageLife1 = (ImageView)  findViewById(R.id.imageLife1);
		imageLife2 = (ImageView)  findViewById(R.id.imageLife2);
		imageLife3 = (ImageView)  findViewById(R.id.imageLife3);
		imageExtraLife = (ImageView) findViewById(R.id.imageExtraLife);
		textSuddenDeath = (TextView) findViewById(R.id.textSuddenDeath);
		textSuddenDeath.setTypeface(CFOneTwoTrees);
		textSuddenDeath.setVisibility(View.INVISIBLE);

		explanationLayout = (RelativeLayout) findViewById(R.id.explanationLayout);
		textExplanation = (TextView) findViewById(R.id.textExplanation);
		imageExplanation = (ImageView) findViewById(R.id.imageExplanation);
		explanationLayout.setVisibility(View.GONE);

		thereisSurvey = false;

		ImageHeart = (ImageView) findViewById(R.id.ImageHeart)	;
		spinningWheel = (ProgressBar) findViewById(R.id.spinningWheel);
		imageWhiteSquareCover = (ImageView)  findViewById(R.id.whiteSquareCover);
		textLoading = (TextView)  findViewById(R.id.textLoading);
		textLoading.setVisibility(View.INVISIBLE);
	}                                                   // declares and assigns element/variables to layout

	/**
	 * Shows or hides the white cover, spinner and loading text together. The watchdog reads a
	 * spinner still visible at the end of its 30 seconds as a stalled screen.
	 */
	public void loadingState(boolean on){
		if (on){
			textLoading.setVisibility(View.VISIBLE);
			spinningWheel.setVisibility(View.VISIBLE);
			imageWhiteSquareCover.setVisibility(View.VISIBLE);
		} else {
			textLoading.setVisibility(View.INVISIBLE);
			spinningWheel.setVisibility(View.INVISIBLE);
			imageWhiteSquareCover.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends the session end message matching initiateServerSession. There is no flag check here,
	 * and suscribedToCurrentShow is not reset.
	 */
	public void endServerSession() {
		JSONObject json = new JSONObject();
		try {
			json.put("token", Singleton.getInstance().generateToken());
			if (User.getInstance().hasData()) {
				json.put("username", User.getInstance().username);
			} else {
				json.put("username",User.getInstance().username);
			}
			json.put("show_id",Integer.toString(Singleton.getInstance().show_id));
			json.put("type","session");
			json.put("move","end");
			Singleton.comm.sendWS(json.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getDimension(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}                                               // captures the size of the screen and saves it in variables

	/**
	 * Static, so one foreground sound player is shared by all instances of this activity. Each
	 * play method replaces it, and the completion listeners and onPause release it.
	 */
	static MediaPlayer media;
	/**
	 * Used by playMusic: when the cheering track ends, it releases the player and starts the
	 * looping track.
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
	/**
	 * Used by the countdown and answer sounds: it releases the player when the sound ends, with
	 * nothing to follow.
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

	Animation blinker;
	/**
	 * Static player for the streamed audio; it is released on completion or in onStop.
	 */
	static MediaPlayer mediaStream;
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
	 * Streams the URL held in the audio_stream1 parameter. prepareAsync returns at once and
	 * playback starts in onPrepared, so the main thread is not blocked while the stream buffers. A
	 * missing parameter or a bad URL is caught and logged.
	 */
	public void playStream() {
		try {
			Parameter param;
			String urlA = "";
			param = Singleton.getInstance().getParam("audio_stream1");
			urlA = param.p_value;
			mediaStream = null;
			mediaStream = new MediaPlayer();
			mediaStream.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaStream.setDataSource(urlA);
			mediaStream.setOnCompletionListener(completeListenerStream);
			float volume = (float) 1.0;
			mediaStream.setVolume(volume, volume);
			mediaStream.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player.isPlaying() == false) {
						player.start();
					}
				}
			});
			mediaStream.prepareAsync();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays the right or wrong jingle. MediaPlayer.create returns a prepared player, so the direct
	 * start call begins playback. Any value other than "right" or "wrong" leaves media null; the
	 * resulting exception is caught, so nothing plays.
	 */
	public void responseSound(String response) {
		try {
			media = null;
			if (response.equals("right")) {
				media = MediaPlayer.create(PracticeActivity.this, R.raw.right);
			}
			if (response.equals("wrong")) {
				media = MediaPlayer.create(PracticeActivity.this, R.raw.wrong);
			}
			media.setOnCompletionListener(completeListenerCD);
			media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player.isPlaying() == false) {
						player.start();
					}
				}
			});
			media.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays the countdown track at 80% volume alongside the question timer; startCountdown calls
	 * it right after starting the timer.
	 */
	public void playCountdown() {
		try {
			media = null;
			media = MediaPlayer.create(PracticeActivity.this, R.raw.ganalanacountdown);
			media.setOnCompletionListener(completeListenerCD);
			media.setVolume(0.8F,0.8F);
			media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player.isPlaying() == false) {
						player.start();
					}
				}
			});
			media.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays the cheering track at 70% volume; completeListener then hands over to playLoop.
	 */
	public void playMusic() {
		try {
			media = null;
			media = MediaPlayer.create(PracticeActivity.this, R.raw.ganalanapplcheering);
			media.setOnCompletionListener(completeListener);
			media.setVolume(0.7F,0.7F);
			media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player.isPlaying() == false) {
						player.start();
					}
				}
			});
			media.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loops the background track until the player is released, as onPause does.
	 */
	public void playLoop() {
		try {
			media = null;
			media = MediaPlayer.create(PracticeActivity.this, R.raw.ganalanaloop);
			media.setLooping(true);
			media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if (player.isPlaying() == false) {
						player.start();
					}
				}
			});
			media.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Seeks the current player to 305000 minus miliSeconsToEnd and starts it; with 300000 ms left,
	 * playback resumes at 5000 ms. A null player is caught and logged.
	 */
	public void startFromPosition(){
		try {
			int pos = 305000 - (int) miliSeconsToEnd;
			media.seekTo(pos);
			media.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * true shows the rules text and hides the whole question area. false hides the rules with
	 * GONE, so they stop taking layout space, and brings back the countdown, the answers and the
	 * header.
	 */
	public void changeRulesStatus(boolean show){
		if (show) {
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
			disableStars();
			textQuestionNr.setVisibility(View.INVISIBLE);
			textHeader.setVisibility(View.INVISIBLE);
			imageHideChat.setVisibility(View.VISIBLE);
			currentRuleState = 1;
		}
		else {
			textRule0.setVisibility(View.GONE);
			textRule1.setVisibility(View.GONE);
			textDownloadingQuestions.setVisibility(View.GONE);
			textCountDown.setVisibility(View.VISIBLE);
			imageWhiteSquare.setVisibility(View.VISIBLE);
			textR1Bgnd.setVisibility(View.VISIBLE);
			textR2Bgnd.setVisibility(View.VISIBLE);
			textR3Bgnd.setVisibility(View.VISIBLE);

			// The mood image shares its place with the chat, so it returns only while the chat is
			// hidden; the same check recurs throughout.
			if (listChat.getVisibility()==View.INVISIBLE) {
				imageMood.setVisibility(View.VISIBLE);
			}

			textQuestionNr.setVisibility(View.VISIBLE);
			textHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the rules text for the late-start wording; changeRulesStatus(true) is what makes it
	 * visible.
	 */
	public void lateStartStatus(){
		textRule0.setText(getResources().getString(R.string.weAreSorry));
		textRule1.setText(getResources().getString(R.string.gameStarted));
	}

	/**
	 * Switches the question area between three states. "question" resets it for a new question and
	 * makes the answers tappable. "calculating" shows the waiting message and locks the answers.
	 * "responseGiven" judges tappedResponse against the correct answer passed in response. Other
	 * status values change nothing.
	 */
	public void changeStatus(String status, int response) {

		Log.d(tag, "changeStatus");

		if (status.equals("question")) {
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

				if (listChat.getVisibility()==View.INVISIBLE) {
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
			textCongratsToWinners.setVisibility(View.INVISIBLE);
			ListOfQuizWinners.setVisibility(View.INVISIBLE);
		}
		if (status.equals("calculating")) {
			textQuestion.setVisibility(View.VISIBLE);

			textR1.setVisibility(View.VISIBLE);
			textR2.setVisibility(View.VISIBLE);
			textR3.setVisibility(View.VISIBLE);

			textMessage.setVisibility(View.VISIBLE);
			textMessage.setText(getResources().getString(R.string.calculating));

			if (listChat.getVisibility()==View.INVISIBLE) {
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
		// Example: correct answer 2 with tappedResponse 2 adds one to correctResponses and paints
		// answer 2 green. With no tap, tappedResponse is 0, which matches no answer from 1 to 3,
		// so the question counts as wrong and failedTreatmentFinal marks it.
		if (status.equals("responseGiven")) {
			failedTreatmentInitial(response);
			Log.d("communicatorQ","Rightresponse:" + Integer.toString(response) + "  Chosen:" + Integer.toString(tappedResponse) + "  Status:" + User.getInstance().getStatus());
			if ((response == tappedResponse)) {
				correctResponses++;
				// The face is chosen from the status before it is set to playing below, so a user
				// not yet playing sees the thinking face on a right answer.
				if (User.getInstance().getStatus().equals("playing")) {
					if (listChat.getVisibility()==View.INVISIBLE) {
						imageMood.setImageResource(R.drawable.emoji_smiling);
					}
				} else {
					if (listChat.getVisibility()==View.INVISIBLE) {
						imageMood.setImageResource(R.drawable.emoji_thinking);
					}
				}
				colorRightResponses(response);
				User.getInstance().setStatus("playing");
			}
			else {
				failedTreatmentFinal(response);
			}
			textR1.setClickable(false);
			textR1Bgnd.setClickable(false);
			textR2.setClickable(false);
			textR2Bgnd.setClickable(false);
			textR3.setClickable(false);
			textR3Bgnd.setClickable(false);
			// Cleared after judging, so a tap from this question is not carried into the next one.
			tappedResponse = 0;
		}
	}                                // changes the color of buttons and number of responses, historic and current.

	/**
	 * Paints the right answer green with white text and a pass icon, and resets the other two to
	 * grey with fail icons. A value outside 1 to 3 changes nothing.
	 */
	public void colorRightResponses(int response) {

		Log.d(tag, "colorRightResponses");

		if (response == 1) {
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
		}
		if (response == 2) {
			imagePassFail1.setImageResource(R.drawable.q_fail);
			textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
			textR1.setTextColor(Color.BLACK);
			textNumberResponses1.setTextColor(Color.BLACK);

			imagePassFail2.setImageResource(R.drawable.q_passg);
			textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
			textR2.setTextColor(Color.WHITE);
			textNumberResponses2.setTextColor(Color.WHITE);

			imagePassFail3.setImageResource(R.drawable.q_fail);
			textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
			textR3.setTextColor(Color.BLACK);
			textNumberResponses3.setTextColor(Color.BLACK);
		}
		if (response == 3) {
			imagePassFail1.setImageResource(R.drawable.q_fail);
			textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
			textR1.setTextColor(Color.BLACK);
			textNumberResponses1.setTextColor(Color.BLACK);

			imagePassFail2.setImageResource(R.drawable.q_fail);
			textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
			textR2.setTextColor(Color.BLACK);
			textNumberResponses2.setTextColor(Color.BLACK);

			imagePassFail3.setImageResource(R.drawable.q_passg);
			textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgreen);
			textR3.setTextColor(Color.WHITE);
			textNumberResponses3.setTextColor(Color.WHITE);
		}

	}

	/**
	 * Adds a BELOW rule so the chat list is laid out under the more-lives button; requestLayout
	 * applies it.
	 */
	public void setChatBelowButton() {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listChat.getLayoutParams();
		layoutParams.addRule(RelativeLayout.BELOW, R.id.textGetMoreLives);
		listChat.setLayoutParams(layoutParams);
		listChat.requestLayout();
	}

	/**
	 * Decides whether the user may still spend a life. The limit is read from a mode-specific
	 * parameter, or is 12 if that cannot be read or parsed, and compared with livesUsedInShow.
	 * Example: a limit of 3 with 2 lives used gives true; with 3 used it gives false.
	 */
	public boolean livesLeftForShow(JSONObject data){
		Parameter p = new Parameter();
		String max_lives_rule = "";
		if (Singleton.getInstance().mode.equals("moneyForAll")) {
			max_lives_rule = "max_lives_moneyforall";
		}
		if (Singleton.getInstance().mode.equals("survival")) {
			max_lives_rule = "max_lives_survival";
		}
		if (Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")  ) {
			max_lives_rule = "max_lives";
		}

		p = Singleton.getInstance().getParam(max_lives_rule);
		int max_lives = 12;
		try {
			max_lives = Integer.parseInt(p.p_value);
		} catch (Exception ex){
			ex.printStackTrace();
			max_lives = 12;
		}

		boolean result = false;
		result = (User.getInstance().livesUsedInShow < max_lives);

		// In survival mode, once q_index passes SUDDEN_DEATH_SURVIVAL_MODE and the message
		// carries a non-empty alive_list, no life can be used, whatever the count.
		if (Singleton.getInstance().mode.equals("survival")) {
			try {
				if (q_index>SUDDEN_DEATH_SURVIVAL_MODE && data.has("alive_list") && data.getJSONArray("alive_list").length()>0){
					result = false;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns the mode's limit minus livesUsedInShow, using 12 as the limit when the parameter
	 * cannot be read. The result is not clamped, so 14 used against a limit of 12 gives -2.
	 */
	public int numberOfLivesLeftForShow(){
		Parameter p = new Parameter();
		String max_lives_rule = "";
		if (Singleton.getInstance().mode.equals("moneyForAll")) {
			max_lives_rule = "max_lives_moneyforall";
		}
		if (Singleton.getInstance().mode.equals("survival")) {
			max_lives_rule = "max_lives_survival";
		}
		if (Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")  ) {
			max_lives_rule = "max_lives";
		}

		p = Singleton.getInstance().getParam(max_lives_rule);
		int lives_left = 12;
		try {
			lives_left = Integer.parseInt(p.p_value);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		lives_left = lives_left - User.getInstance().livesUsedInShow;
		return lives_left;
	}

	/**
	 * Returns the same mode-specific limit as the two methods above, with the same fallback of 12.
	 */
	public int maxLivesForShow(){
		Parameter p = new Parameter();
		String max_lives_rule = "";
		if (Singleton.getInstance().mode.equals("moneyForAll")) {
			max_lives_rule = "max_lives_moneyforall";
		}
		if (Singleton.getInstance().mode.equals("survival")) {
			max_lives_rule = "max_lives_survival";
		}
		if (Singleton.getInstance().mode.equals("winnersTakeAll") || Singleton.getInstance().mode.equals("")  ) {
			max_lives_rule = "max_lives";
		}

		p = Singleton.getInstance().getParam(max_lives_rule);
		int max_lives = 12;
		try {
			max_lives = Integer.parseInt(p.p_value);
		} catch (Exception ex){
			ex.printStackTrace();
			max_lives = 12;
		}

		return max_lives;
	}

	/**
	 * Same as maxLivesForShow, but for a mode given by the caller instead of the one stored on
	 * Singleton.
	 */
	public int maxLivesForShow_alternate(String mode){
		Parameter p = new Parameter();
		String max_lives_rule = "";
		if (mode.equals("moneyForAll")) {
			max_lives_rule = "max_lives_moneyforall";
		}
		if (mode.equals("survival")) {
			max_lives_rule = "max_lives_survival";
		}
		if (mode.equals("winnersTakeAll") || mode.equals("")  ) {
			max_lives_rule = "max_lives";
		}

		p = Singleton.getInstance().getParam(max_lives_rule);
		int max_lives = 12;
		try {
			max_lives = Integer.parseInt(p.p_value);
		} catch (Exception ex){
			ex.printStackTrace();
			max_lives = 12;
		}
		return max_lives;
	}

	/**
	 * Sets the three small hearts from the lives state, on the UI thread so it can be called from
	 * socket callbacks. It acts in every mode except moneyForAll. The checks run in order and
	 * later ones override earlier ones: with livesUsedInShow 1 and extra_lives 1, the first check
	 * shows two hearts, but the extra_lives check then leaves only one.
	 */
	public void updateLittleHearts() {
		runOnUiThread(new Runnable() {
			public void run() {

				if (!Singleton.getInstance().mode.equals("moneyForAll") || Singleton.getInstance().mode.equals("survival")) {

					if (User.getInstance().livesUsedInShow == 1) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.VISIBLE);
						imageLife1.setVisibility(View.VISIBLE);
					}
					if (User.getInstance().livesUsedInShow == 2) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.INVISIBLE);
						imageLife1.setVisibility(View.VISIBLE);
					}
					if (User.getInstance().livesUsedInShow == 3) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.INVISIBLE);
						imageLife1.setVisibility(View.INVISIBLE);
					}

					if (User.getInstance().extra_lives == 2 && User.getInstance().livesUsedInShow <= 1) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.VISIBLE);
						imageLife1.setVisibility(View.VISIBLE);
					}
					if (User.getInstance().extra_lives == 1 && User.getInstance().livesUsedInShow <= 2) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.INVISIBLE);
						imageLife1.setVisibility(View.VISIBLE);
					}
					// No extra lives, or a late start, hides all three hearts whatever was shown
					// above.
					if (User.getInstance().extra_lives == 0 || userStartedLate) {
						imageLife3.setVisibility(View.INVISIBLE);
						imageLife2.setVisibility(View.INVISIBLE);
						imageLife1.setVisibility(View.INVISIBLE);
					}

					try {
						// Past the sudden-death threshold in survival mode, the hearts are hidden
						// and the sudden-death banner is shown; in any other case the banner is
						// hidden.
						if (q_index > SUDDEN_DEATH_SURVIVAL_MODE && Singleton.getInstance().mode.equals("survival")) {
							textSuddenDeath.setVisibility(View.VISIBLE);
							imageLife3.setVisibility(View.INVISIBLE);
							imageLife2.setVisibility(View.INVISIBLE);
							imageLife1.setVisibility(View.INVISIBLE);
						} else {
							textSuddenDeath.setVisibility(View.INVISIBLE);
						}
					} catch (Exception ex){
						Toast.makeText(getApplicationContext(),"Weird "+ex.toString(),Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	/**
	 * Hides the chat list and its input.
	 */
	public void disableChat() {
					listChat.setVisibility(View.INVISIBLE);
					editJoin.setVisibility(View.INVISIBLE);
					imageDialog.setVisibility(View.INVISIBLE);
					imageHideChat.setColorFilter(4);
	}

	/**
	 * Hides the whole question area, including the answers, counts, pass/fail icons, mood image
	 * and question number.
	 */
	public void disableCore() {
		textR1.setVisibility(View.VISIBLE);
		textR2.setVisibility(View.VISIBLE);
		textR3.setVisibility(View.VISIBLE);
		// Pass Fail numerical images
		imagePassFail1.setVisibility(View.INVISIBLE);
		imagePassFail2.setVisibility(View.INVISIBLE);
		imagePassFail3.setVisibility(View.INVISIBLE);
		// Various messages and status, calculating, correct response, pass, fail
		textMessage.setVisibility(View.INVISIBLE);
		// Number of persons in each answer
		textNumberResponses1.setVisibility(View.INVISIBLE);
		textNumberResponses2.setVisibility(View.INVISIBLE);
		textNumberResponses3.setVisibility(View.INVISIBLE);

		imageMood.setVisibility(View.INVISIBLE);

		// Responses
		textR1.setVisibility(View.INVISIBLE);
		textR2.setVisibility(View.INVISIBLE);

		textR3.setVisibility(View.INVISIBLE);
		textR1Bgnd.setVisibility(View.INVISIBLE);
		textR2Bgnd.setVisibility(View.INVISIBLE);
		textR3Bgnd.setVisibility(View.INVISIBLE);
		// Question asked
		textQuestion.setVisibility(View.INVISIBLE);
		// Header
		textQuestionNr.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the no-winners text and hides the chat and the three winner labels. The mood image
	 * takes the chat's place only if the chat was already hidden before this call, since the check
	 * runs before the chat is hidden.
	 */
	public void noWinnersState(){
		textCongratsToWinners.setText(getResources().getString(R.string.withoutWinners));
		ListOfQuizWinners.setVisibility(View.VISIBLE);

		if (listChat.getVisibility()==View.INVISIBLE) {
			imageMood.setVisibility(View.VISIBLE);
			imageMood.setImageResource(R.drawable.emoji_winking);
		}

		textCongratsToWinners.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
		textCountDown.setText("");
		listChat.setVisibility(View.INVISIBLE);
		imageDialog.setVisibility(View.INVISIBLE);
		editJoin.setVisibility(View.INVISIBLE);

		textWinner1.setVisibility(View.INVISIBLE);
		textWinner2.setVisibility(View.INVISIBLE);
		textWinner3.setVisibility(View.INVISIBLE);
	}          // mostrar mensaje cuando el quiz no tuvo ganadores.

	/**
	 * Puts the user back in the initial status, saves it, clears the question area and stops this
	 * activity receiving communicator events; it runs before the screen leaves for the coming-up
	 * screen.
	 */
	public void backToInitialStatus() {
		// Return to the initial status, white canvas,
		User.getInstance().setStatus("initial");
		User.getInstance().saveUser();
		changeStatus("question", 0);
		tappedResponse = 0;
		Singleton.comm.removeListener(this);
	}

	/**
	 * First half of judging, run for every answer, right or wrong. It leaves the rules view and
	 * shows the pass/fail icons and the per-answer counts from choice1 to choice3. The correct
	 * answer itself is marked afterwards by colorRightResponses or failedTreatmentFinal.
	 */
	public void failedTreatmentInitial(int correctresponse) {     // Only deals with the GUI

		if (textRule0.getVisibility()==View.VISIBLE) {
			changeRulesStatus(false);
		}
		// A placeholder question text is replaced, so the header reads as a results view.
		if (textQuestion.getText().toString().equals("Pregunta en camino..."))
			textQuestion.setText("Respuestas...");
		textQuestion.setVisibility(View.VISIBLE);
		textMessage.setVisibility(View.INVISIBLE);

		if (listChat.getVisibility()==View.INVISIBLE) {
			imageMood.setVisibility(View.VISIBLE);
		}
		// Pass / Fail images and number of responses
		imagePassFail1.setVisibility(View.VISIBLE);
		imagePassFail2.setVisibility(View.VISIBLE);
		imagePassFail3.setVisibility(View.VISIBLE);

		textNumberResponses1.setText(Integer.toString(choice1));
		textNumberResponses2.setText(Integer.toString(choice2));
		textNumberResponses3.setText(Integer.toString(choice3));
	}

	/**
	 * Marks a wrong or missing answer. All three answers are reset to grey with fail icons, the
	 * correct one gets the pass icon, and the tapped answer, if any, turns maroon. Example:
	 * correct 3 and tapped 1 give a pass icon on answer 3 and a maroon answer 1; with no tap,
	 * nothing turns maroon.
	 */
	public void failedTreatmentFinal(int correctresponse) {

		// The face changes only while the user is playing.
		if (User.getInstance().status.equals("playing")) {
			if (listChat.getVisibility()==View.INVISIBLE) {
				imageMood.setImageResource(R.drawable.emoji_tired);
			} else {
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

		if (correctresponse==1) {
			imagePassFail1.setImageResource(R.drawable.q_passg);
		}
		if (correctresponse==2) {
			imagePassFail2.setImageResource(R.drawable.q_passg);
		}
		if (correctresponse==3) {
			imagePassFail3.setImageResource(R.drawable.q_passg);
		}

		// mark the wrongly chosen answer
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

	public void populateChat(JSONArray chatmessages){

	}

	/**
	 * Called by the shared communicator when its status changes. It acts only on "listened",
	 * parsing the latest message as JSON. View changes are posted with runOnUiThread because this
	 * call can arrive on the socket's thread.
	 */
	@Override
	public void communicatorStatusChanged() {
		if (Singleton.comm.getStatus().equals("listened")) {
			try {
				Log.d("communicatorQ", "communicatorStatusChanged: " + Singleton.comm.getMessage());
				final String message = Singleton.comm.getMessage();
				JSONObject json = new JSONObject(message);
				String type = json.getString("type");

				// Any non-chat broadcast that carries a viewer count refreshes the watchers label.
				if (json.has("viewers") && !type.equals("chat")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								textWatchers.setText(Integer.toString(json.getInt("viewers")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				////////////////////////////////////////////////
				///////////// Process ws broadcasts ////////////
				////////////////////////////////////////////////

				if (type.equals("chat")) {
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								ChatCell oncell = new ChatCell(json);
								// Messages already stored in Singleton are skipped, which drops
								// duplicates delivered more than once, and empty comments are
								// never shown.
								if (!Singleton.getInstance().isRepeated(oncell)) {
									if (!oncell.comment.equals("")) {
										Singleton.getInstance().addMessage(oncell);
										listOfChatMessages.add(oncell);
										// Keeps at most the 10 newest messages by dropping the
										// oldest; an 11th message removes the entry at index 0.
										if (listOfChatMessages.size() > 10)
											listOfChatMessages.remove(0);
										// The adapter is created on the first message, or again
										// when the list view shows no rows; otherwise it is only
										// notified.
										if (chatAdapter == null || listChat.getAdapter().getCount() == 0) {
											chatAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.cell_chat, listOfChatMessages);
											listChat.setAdapter(chatAdapter);
										}
										listChat.invalidate();
										chatAdapter.notifyDataSetChanged();
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
				// Connection failures open the comm-failed screen only while this screen is in
				// front.
				if (type.equals("commFailed")){
					if (activityIsForeground) {
						openCommFailed();
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * With playbreak false, opens the practice popup of the given type and passes the score. With
	 * playbreak true, a "continue" popup is replaced by the ads-free offer with probability 0.3
	 * for users without ads-free; otherwise it falls through to the plain popup. The offer's
	 * answer comes back in onActivityResult under request code 1.
	 */
	public void launchPopup(String action,Boolean playbreak){
		if (!playbreak) {
			Intent a = new Intent(PracticeActivity.this, PopupPracticeActivity.class);
			a.putExtra("type",action);
			a.putExtra("correct_responses",Integer.toString(correctResponses));
			startActivity(a);
		} else { // With 30% probability offer the ads-free purchase.
			// Example: Math.random() returns 0.21, so a non-ads-free user at the end of a round
			// sees the ads-free offer; 0.47 shows the continue popup instead.
			double prob = Math.random();
			if (prob<0.3 && action.equals("continue") && User.getInstance().go_ads_free==false) {
				Intent a = new Intent(PracticeActivity.this, PopupActivitybuyAdsfree.class);
				a.putExtra("mustReturn", true);
				startActivityForResult(a, 1);
			} else {
				launchPopup("continue",false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code 1 comes from the ads-free popup
		if(requestCode==1){
			// Only RESULT_OK is handled. "yes" leaves for the profile route; any other result
			// shows the continue popup, and the onResume that follows keeps the screen open for its
			// answer. Cancelling the popup does nothing here.
			if (resultCode == Activity.RESULT_OK) {
				String result=data.getStringExtra("result");
				if (result.equals("yes")) {
					backToMainBrute();
				} else {
					continuePopupPending = true;
					launchPopup("continue",false);
				}

			}
		}
	}

	/**
	 * Allows five reconnection rounds. While the static attempt counter is 0 to 4, it opens the
	 * comm-failed screen, increments the counter and schedules a reconnect 5 seconds later. On the
	 * sixth failure the counter resets to 0, a rebooting toast appears and the task is closed.
	 */
	public void openCommFailed() {
		if (Singleton.reconnectionAttempts<=4) {
			startActivity(new Intent(PracticeActivity.this, CommFailedActivity.class));
			Singleton.reconnectionAttempts++;
			tryDelayedReconnection();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					Singleton.reconnectionAttempts=0;
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.rebooting),Toast.LENGTH_SHORT).show();
				}
			});
			// finishAndRemoveTask needs API 21; older devices just finish this activity.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}
	}

	/**
	 * Only a non-empty explanation is shown. Its picture loads into a circular image when present;
	 * otherwise the image keeps the previous question's picture. The panel appears after
	 * startExplanationCountdown's delay.
	 */
	public void treatExplanation(JSONObject onequestion)  {
		// update explanation variables and call startExplanationCountdown

		try {
			if (onequestion.has("explanation") && !onequestion.getString("explanation").equals("")) {
				textExplanation.setText(onequestion.getString("explanation"));
				if (onequestion.has("explanation_pic") && !onequestion.getString("explanation_pic").equals(""))
				Picasso.with(getApplicationContext()).load(onequestion.getString("explanation_pic")).transform(new CircleTransform()).into(imageExplanation);
				startExplanationCountdown();
			}
		} catch (JSONException ex)

		{
			ex.printStackTrace();
		}

	}

	/**
	 * Refreshes the chat list on the UI thread, creating the adapter over listOfChatMessages if
	 * none exists or the list view shows no rows.
	 */
	public void updateChatList(){

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (chatAdapter == null || listChat.getAdapter().getCount() == 0) {
						chatAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.cell_chat, listOfChatMessages);
						listChat.setAdapter(chatAdapter);
					}
					listChat.invalidate();
					chatAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens the eliminated screen with the question order, the lives tracker and the sound flag;
	 * later calls on this instance do nothing.
	 */
	public void launchEliminated(int order, boolean refundable){
		if (!eliminatedAlreadylaunched) {
			Intent eliminated = new Intent(PracticeActivity.this, EliminatedActivity.class);
			eliminated.putExtra("q_order",order);
			eliminated.putExtra("usedLivesTracker",usedLivesTracker);
			eliminated.putExtra("makeSound",refundable);
			startActivity(eliminated);
			eliminatedAlreadylaunched = true;
		}
	}

	/**
	 * Counts space characters only; tabs and other whitespace are ignored. "a b  c" gives 3.
	 */
	public int countBlanks(String sentence) {
		//Count number of blank spaces
		int count = 0;
		for(int i=0; i < sentence.length(); i++) {
			if(sentence.charAt(i) == ' ') {
				count++;
			}
		}
		return count;
	}

	// Appearance changes related to the question
	public void populateQuestion(JSONObject question){
		// Fills the question and three answers from q_text and response1 to response3, then the
		// header as position over total, e.g. "3/10" for current_index 2 in a ten-question round.
		// A missing key stops the filling at that point, and fields not yet reached keep the
		// previous question's text.
		loadingState(false);
		Log.d("communicatorQ","populateQuestion. JSON:" + question.toString());
		try {
			Log.d("communicatorQ","populateQuestion1. JSON:" + question.toString());
			textQuestion.setText(question.getString("q_text"));
			adjustQuestionText(question.getString("q_text"));
			Log.d("communicatorQ","populateQuestion2. JSON:" + question.toString());
			textR1.setText(question.getString("response1"));
			Log.d("communicatorQ","populateQuestion3. JSON:" + question.toString());
			textR2.setText(question.getString("response2"));
			textR3.setText(question.getString("response3"));

			Log.d("communicatorQ","populateQuestion4. JSON:" + question.toString());
			textQuestionNr.setText(Integer.toString(current_index+1) + "/" + Integer.toString(practiceRound.getJSONArray("data").length()));
		} catch ( Exception ex ) {
			ex.printStackTrace();
			Log.d("communicatorQ", "populateException" + ex.toString());
		}
	}

	/**
	 * Shrinks the question font by length: 51 to 64 characters give 21sp, 65 to 74 give 18sp, 75
	 * to 89 give 16sp, 90 to 109 give 15sp, and 110 or more give 14sp. Texts of 50 characters or
	 * fewer change nothing, so they keep the size set for the previous question.
	 */
	public void adjustQuestionText(String questiontxt){


		int ql = questiontxt.length();
		if (ql>50 && ql < 65) {
			textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		}
		if (ql>64 && ql < 75) {
			textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		if (ql>74 && ql < 90) {
			textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		if (ql>89 && ql < 110) {
			textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		if (ql>109) {
			textQuestion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
	}

	/**
	 * Starts the question timer, PARAM_QUESTION_TIME ms long with one-second ticks, together with
	 * the countdown sound. When it ends, the answer is judged, any explanation is scheduled and
	 * the after-answer pause begins. The timer is kept in questionTimer so onDestroy can cancel
	 * it.
	 */
	public void startCountdown() {
		Log.d("communicator", "starting countdown");
		int totalTime = 30000;
		try {
			totalTime = singleton.PARAM_QUESTION_TIME;
		} catch (Exception ex) {
			ex.printStackTrace();
			totalTime = 30000;
		}
		interval = 1000;
		questionTimer = new CountDownTimer(totalTime, interval) {
			@Override
			public void onTick(long millisUntilFinished)  {
				// Example: with 30000 ms in total, a tick with 2999 ms left shows 2 and vibrates,
				// since vibration runs on every tick at 3 seconds or fewer.
				int secondsLeft = (int) (millisUntilFinished/ 1000);
				if (secondsLeft <= singleton.PARAM_QUESTION_TIME / 1000) {
					textCountDown.setText(Integer.toString(secondsLeft));
				}
				if (secondsLeft <= 3) {
					vibrate();
				}

				try {
					// The explanation panel is hidden on ticks whose remaining seconds are a
					// multiple of 3.
					if (secondsLeft%3==0){
						explanationLayout.setVisibility(View.GONE);
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}

				// Any tick also clears a loading cover left on screen.
				try {
					if (imageWhiteSquareCover.getVisibility()==View.VISIBLE)
					loadingState(false);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
				textCountDown.setText("0");
				// Judging happens only here, when time runs out, so the last tap made before the
				// end is the one that counts.
				changeStatus("responseGiven",currentRightResponse);
				try {
					JSONArray data = practiceRound.getJSONArray("data");
					JSONObject onequestion = data.getJSONObject(current_index);
					treatExplanation(onequestion);
					afterResponseCountdown();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
		playCountdown();
	}                                        // initiates the countdown drawings and sets local var "totalTime" with the countdown time

	/**
	 * Pauses for PARAM_PRACTICE_AFTER_QUESTION ms with the result and explanation on screen, then
	 * moves to the next question. The pause keeps running while the screen is paused, but the next
	 * question is shown only if the screen is in front when the pause ends.
	 */
	public void afterResponseCountdown() {

		Log.d("communicator", "starting countdown");
		int totalTime = 30000;
		try {
			totalTime = singleton.PARAM_PRACTICE_AFTER_QUESTION;
		} catch (Exception ex) {
			ex.printStackTrace();
			totalTime = 30000;
		}
		interval = 1000;
		afterResponseTimer = new CountDownTimer(totalTime, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				current_index++;
				try {
					// After the last question, all pending flags are cleared so an onResume with no
					// popup answer pending finishes the activity. The end popup may offer the
					// ads-free purchase, and a video is preloaded for the next round.
					if (practiceRound.getJSONArray("data").length() == current_index){
						SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean("mustStartBot",false);
						spe.putBoolean("mustShowVideo",false);
						spe.putBoolean("showPracticePopup",false);
						spe.commit();
						launchPopup("continue",true);
						if (User.getInstance().go_ads_free==false) {
							loadRewardedVideoAd();
						}
					}
					// Past the last question, innerBot's getJSONObject throws for the out-of-range
					// index and innerBot catches it, so the finished round stays on screen behind
					// the popup.
					if (activityIsForeground)
						innerBot("nextQuestion");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the explanation panel 5 seconds after the question ends and checks the sockets at that
	 * moment. The 3000 ms interval only drives the ticks, which do nothing.
	 */
	public void startExplanationCountdown() {
		int totalTime = 5000;
		interval = 3000;
		new CountDownTimer(totalTime, interval) {
			@Override
			public void onTick(long millisUntilFinished)  {
			}
			@Override
			public void onFinish() {
				explanationLayout.setVisibility(View.VISIBLE);
				checkConnectivity();
			}
		}.start();
	}

	/**
	 * Runs for 30 seconds, checking the sockets every 5 seconds. If the loading spinner is still
	 * showing at the end while the screen is in front, the loading text turns into a retry message
	 * and delayedExit leaves 3 seconds later. onPause cancels it and onResume starts a new one.
	 */
	public void launchWatchDog(){

		WDTimer = new CountDownTimer(1000*30, 1000*5){
			@Override
			public void onTick(long millisUntilFinished)  {
				checkConnectivity();
			}

			@Override
			public void onFinish() {
				if (activityIsForeground) {
					if (spinningWheel.getVisibility()==View.VISIBLE) {
						textLoading.setText(getApplicationContext().getResources().getString(R.string.somethingwentwrongRetry));
						delayedExit();
					}
				}
			}
		};
		WDTimer.start();
	}

	/**
	 * After 3 seconds, clears all three flags so that a later onResume of this screen finds
	 * nothing due, then returns to the coming-up screen.
	 */
	public void delayedExit(){
		interval=3000;
		new CountDownTimer(3000, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putBoolean("mustStartBot",false);
				spe.putBoolean("mustShowVideo",false);
				spe.putBoolean("showPracticePopup",false);
				spe.commit();
				backToMain();
			}
		}.start();
	}

	/**
	 * Rebuilds the main and chat sockets when their static reconnect flags are set and registers
	 * this activity as their listener again. It does nothing when both flags are clear.
	 */
	public void checkConnectivity(){
		if (Singleton.mustReconnectWS) {
			Singleton.comm.reEstablishWSIfNeeded();
			Singleton.comm.reEstablishChatWSIfNeeded();
			Singleton.comm.setListener_chat(this);
			Singleton.comm.setListener(this);
		}

		if (Singleton.mustReconnectWSChat) {
			Singleton.comm.reEstablishChatWSIfNeeded();
			Singleton.comm.setListener_chat(this);
		}
	}

	/**
	 * Vibrates for 500 ms, through VibrationEffect from API 26 and through the older call below
	 * that level.
	 */
	public void vibrate(){
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 500 milliseconds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			v.vibrate(500);
			//deprecated in API 26
		}
	}

	/**
	 * Shows all fourteen star images.
	 */
	public void enableStars(){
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

	/**
	 * Hides all fourteen star images.
	 */
	public void disableStars(){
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

	/**
	 * Requests a new practice round. A JsonObjectRequest with a body is sent as POST; the body
	 * holds the token and the username. The reply goes to practiceRoundSuccess, or on error only
	 * to the log.
	 */
	public void getPracticeRound(){
		JsonObjectRequest jsonRequest = null;
		Map<String,String> mParams = new HashMap<String, String>();
		JSONObject paramsq = new JSONObject();

		// An empty username is replaced on the shared User object before the body is built, so
		// later requests send the replacement too.
		if (User.getInstance().username.equals("")) {
			User.getInstance().username = "100000000000000";
		}
		try {
			mParams.put("token",Singleton.getInstance().generateToken());
			mParams.put("username", User.getInstance().username);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		String url = Constants.BASE_URL +"data_models/lana_get_practice_round";
		paramsq = new JSONObject(mParams);
		jsonRequest= new JsonObjectRequest(url, paramsq, practiceRoundSuccess(), globalFailure()
		);
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
	}

	/**
	 * On response OK, replaces the round and, unless mustStartBot is stored as false, shows its
	 * first question. Chat history in last10comments is appended to the list in reverse array
	 * order. Any other response shows a generic error toast.
	 */
	private Response.Listener<JSONObject> practiceRoundSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject practiceround) {
				try {
					if (practiceround.get("response").equals("OK")){
						practiceRound = practiceround;
						SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
						boolean mustStartBot = sp.getBoolean("mustStartBot",true);
						if (mustStartBot) {
							innerBot("roundLoaded");
						}
						if (practiceround.has("last10comments")) {
							deserializeChat(practiceround.getJSONArray("last10comments").toString());
							updateChatList();
						}

					} else {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Fetches the user's basic data with the same token and username body as getPracticeRound.
	 */
	public void get_basic_data(){
		JsonObjectRequest jsonRequest = null;
		Map<String,String> mParams = new HashMap<String, String>();
		JSONObject paramsq = new JSONObject();

		if (User.getInstance().username.equals("")) {
			User.getInstance().username = "100000000000000";
		}
		try {
			mParams.put("token",Singleton.getInstance().generateToken());
			mParams.put("username", User.getInstance().username);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		String url = Constants.BASE_URL +"data_models/lana_get_basic_data";
		paramsq = new JSONObject(mParams);
		jsonRequest= new JsonObjectRequest(url, paramsq, basicDataSuccess(), globalFailure()
		);
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
	}

	/**
	 * Copies an OK reply into the shared User and refreshes the lives count label; any other reply
	 * shows an error toast.
	 */
	private Response.Listener<JSONObject> basicDataSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject basic_data) {
				try {
					if (basic_data.get("response").equals("OK")){
						User.getInstance().updateThroughJson(basic_data);
						///update the label with the hearts in it.
						textNumberOfLives.setText(Integer.toString(User.getInstance().extra_lives));
					} else {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Shared error listener for every request in this activity; it only logs the error, and no
	 * retry or message follows.
	 */
	private Response.ErrorListener globalFailure() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("CommunicatorQ","ErrorQuiz:" + error.toString());
			}
		};
	}

	/**
	 * Pairs a show id with a question id so questionTreated can tell questions apart.
	 */
	public class oneQuestion {
		int show_id;
		int q_id;

		public oneQuestion(int show, int question){
			this.show_id = show;
			this.q_id = question;
		}
	}

	/**
	 * Linear search for a matching show id and question id pair; returns false when the list is
	 * null or empty.
	 */
	public boolean questionTreated(oneQuestion oq){
		boolean treated = false;
		if (listOfTreatedQuestions!=null) {
			for (int i = 0; i < listOfTreatedQuestions.size(); i++) {
				if ((listOfTreatedQuestions.get(i).show_id == oq.show_id) && (listOfTreatedQuestions.get(i).q_id == oq.q_id)) {
					treated = true;
				}
			}
		}
		return treated;
	}

	/**
	 * Caches a winners row's views in the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder{
		TextView textName;
		ImageView imagePicture;
		TextView textAmount;
		TextView textPosition;
	}

	/**
	 * Builds rows for the winners list from PeopleCell items, recycling row views through
	 * ViewHolder.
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

		/**
		 * Inflates and styles a row only when no recycled view is given; otherwise it reuses the
		 * holder. Name, amount and position are filled in, and Picasso loads the profile picture
		 * from a URL built from the username, clipped to a circle.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			//Typefaces
			Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

			PeopleCell item = getItem(position);
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);

				holder = new ViewHolder();
				holder.textName = (TextView)convertView.findViewById(R.id.textName);
				holder.textName.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textName.setTypeface(roboto);
				holder.imagePicture = (ImageView)convertView.findViewById(R.id.imagePicture);
				holder.textAmount = (TextView)convertView.findViewById(R.id.textAmount);
				holder.textAmount.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textAmount.setTypeface(PracticeActivity.this.robotoCondensedBold);
				holder.textPosition = (TextView)convertView.findViewById(R.id.TextPosition);
				holder.textPosition.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textPosition.setTypeface(PracticeActivity.this.robotoCondensedBold);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			if (item!=null) {
				holder.textName.setText(item.name);
				Picasso.with(context).load("https://graph.facebook.com/" + item.username + "/picture?type=small").transform(new CircleTransform()).into(holder.imagePicture);
				holder.textAmount.setText(item.amount);
				holder.textPosition.setText(Integer.toString(item.position));
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the list view never asks getItem for a row of it.
			if (data != null)
				return data.size();
			return 0;
		}

		@Override
		public PeopleCell getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}                               // for the winners listing

	AdView adViewQuiz;
	AdRequest adRequest;
	/**
	 * Static, so every instance of this activity shares it; it is true from onCreate or onResume
	 * until onPause.
	 */
	static boolean activityIsForeground;

	/**
	 * Requires two presses within 3 seconds to leave. The first shows a toast and arms the flag,
	 * which a delayed runnable clears. The second removes this activity's listeners, closes both
	 * sockets and finishes.
	 */
	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			Singleton.comm.removeListener_chat(this);
			Singleton.comm.removeListener(this);
			Singleton.comm.cancelWS();
			Singleton.comm.cancelWS_chat();
			super.onBackPressed();
			finish();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getResources().getString(R.string.tapAgain), Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 3000);
	}                                               // case back button is pressed..

	/**
	 * Shrinks the life-lost image to a tenth of its size over one second, then runs the same set
	 * again with no duration and a reversed interpolator. A one-second timer hides the image when
	 * it ends.
	 */
	public void lifeLostEffectEffect() {
		imageLifeLost.setVisibility(View.VISIBLE);
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageLifeLost, "scaleX", 0.1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageLifeLost, "scaleY", 0.1f);
		scaleX.setDuration(1000);
		scaleY.setDuration(1000);
		AnimatorSet scaleDown = new AnimatorSet();
		scaleDown.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener removes itself before restarting the set, so the restart does not
				// call back into this method.
				animation.removeListener(this);
				// Now reverse the effect.
				animation.setDuration(0);
				animation.setInterpolator(new ReverseInterpolator());
				animation.start();
			}
		});

		scaleDown.play(scaleX).with(scaleY);
		scaleDown.start();

		interval = 1000;
		int totalTime = 1000;
		new CountDownTimer(totalTime, interval) {

			@Override
			public void onTick(long millisUntilFinished) {
				if ((millisUntilFinished >= 500) && (millisUntilFinished <= 3000)) {
					final int from = getResources().getColor(R.color.translucent);
					final int to = getResources().getColor(R.color.opaque);
					ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
					anim.setDuration(200);

					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							imageLifeLost.setBackgroundColor((Integer) animator.getAnimatedValue());
						}
				   });
				}
			}

			@Override
			public void onFinish() {
				imageLifeLost.setVisibility(View.INVISIBLE);
			}

		}.start();

	}                          // Effect when a life is lost

	/**
	 * Adds a full-screen drawing view over the quiz and starts an explosion of NUM_PARTICLES
	 * particles two pixels inside the bottom-right corner, fading the life-lost image out over 200
	 * ms. Frames come from mRunner and onDraw, and onDraw restores the image's alpha once the
	 * explosion is dead. A new explosion starts only when none is running, but each call adds
	 * another drawing view.
	 */
	public void explode() {
		ImageView iv = (ImageView) findViewById(R.id.imageLifeLost);
		mFX = new View(this){
			@Override
			protected void onDraw(Canvas canvas) {
				// Each live frame updates the particles and reposts mRunner 30 ms later, which
				// invalidates the view and brings the next onDraw.
				if (mExplosion != null && !mExplosion.isDead()) {
					mExplosion.update(canvas);
					mHandler.removeCallbacks(mRunner);
					mHandler.postDelayed(mRunner, 30);
				} else if (mExplosion != null && mExplosion.isDead()) {
					iv.setAlpha(1f);
				}
				super.onDraw(canvas);
			}
		};

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mFX.setLayoutParams(params);
		layoutQuiz.addView(mFX);

		mHandler = new Handler();
		if (mExplosion == null || mExplosion.isDead()) {
			int[] xy = new int[2];
			iv.getLocationOnScreen(xy);
			int X = screenWidth-2;
			int Y = screenHeight-2;
			mExplosion = new Explosion(NUM_PARTICLES, X, Y,this);
			mHandler.removeCallbacks(mRunner);
			mHandler.post(mRunner);
			iv.animate().alpha(0);
			iv.animate().setDuration(200);
			iv.animate().start();
		}
	}

	/**
	 * The send icon acts only while the input is visible, that is, while the chat is shown.
	 */
	public void dialogClicked(View v) {
		if (editJoin.getVisibility() == View.VISIBLE) {
			imageDialog.setImageResource(R.drawable.icondialog);
			sendMessage2Chat();
		}
	}

	/**
	 * Hides the keyboard, then sends the input as a chat message over the practice-chat socket if
	 * the profanity check returns less than 1 and tooFastChatter allows it. The input is cleared
	 * whether or not the message was sent, and the message is not added to the local list here.
	 */
	public void sendMessage2Chat() {
		imageDialog.setImageResource(R.drawable.icondialog);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editJoin.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		try {
			JSONObject json = new JSONObject();
			json.put("comment",editJoin.getText().toString());
			json.put("username",User.getInstance().username);
			json.put("name",User.getInstance().name);
			json.put("token","CHAT_TOKEN_PLACEHOLDER");
			json.put("type","chat");

			ProfanityManager pm = new ProfanityManager();
			if (pm.check_sentence(editJoin.getText().toString())<1){
				if (!tooFastChatter()){
					Singleton.comm.sendWS_practice_chat(json.toString());
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		editJoin.setText("");
	}

	/**
	 * Appends messages from a JSON array string to listOfChatMessages, walking from the last
	 * element to the first, so the last array element ends up first. Invalid JSON is logged and
	 * adds nothing, and an element that raises a JSONException is skipped. The list is not cleared
	 * first.
	 */
	public void deserializeChat(String listOfPastMessages) {

		JSONArray listOfChatMsg = new JSONArray();
		try {
			listOfChatMsg = new JSONArray(listOfPastMessages);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i=listOfChatMsg.length()-1; i>=0; i--){
			JSONObject onechat = new JSONObject();
			try {
				onechat = (JSONObject) listOfChatMsg.get(i);
				ChatCell oncell = new ChatCell(onechat);
				listOfChatMessages.add(oncell);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chat and mood image are shown alternately, and the mood image stays hidden while the rules
	 * are up.
	 */
	public void hideChatClicked(View v) {
		if (listChat.getVisibility() == View.VISIBLE) {
			// Hide the chat
			imageHideChat.setImageResource(R.drawable.emojichatoff);
			listChat.setVisibility(View.INVISIBLE);
			imageDialog.setVisibility(View.INVISIBLE);
			editJoin.setVisibility(View.INVISIBLE);
			if (textRule0.getVisibility()!=View.VISIBLE)
				imageMood.setVisibility(View.VISIBLE);

		} else {
			// Show the chat
			imageHideChat.setImageResource(R.drawable.emojichaton);
			listChat.setVisibility(View.VISIBLE);
			imageDialog.setVisibility(View.VISIBLE);
			editJoin.setVisibility(View.VISIBLE);
			imageMood.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Shows the rewarded video when one is loaded; otherwise it leaves for the coming-up screen.
	 * The reward itself is handled in onRewarded.
	 */
	public void moreLivesEndNewClicked(View view) {
		if (mRewardedVideoAd.isLoaded()) {
			mRewardedVideoAd.show();
		} else {
			backToMain();
		}
	}

	public void tryDelayedReconnection() {
		// Runs on the main thread: the socket's thread has no Looper for the timer.
		runOnUiThread(new Runnable() {
			public void run() {
				new CountDownTimer(5000, interval) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						// After 5 seconds the practice-chat socket is rebuilt and this activity
						// becomes its only listener again, as in onResume.
						Singleton.comm.establishPracticeChatWS();
						Singleton.comm.removeAllListeners();
						Singleton.comm.setListener_practice_chat(PracticeActivity.this);
					}
				}.start();
			}
		});
	}

	/**
	 * Greys out and disables the more-lives button so it cannot be tapped again, resets the user
	 * status, then opens the coming-up screen and finishes.
	 */
	public void backToMain() {
		textGetMoreLives.setClickable(false);
		textGetMoreLives.setBackgroundResource(R.drawable.roundbutton_white);
		textGetMoreLives.setTextColor(Color.argb(127,195,195,195));
		backToInitialStatus();
		startActivity(new Intent(PracticeActivity.this, ComingupActivity.class));
		finish();
	}

	/**
	 * Same as backToMain, but it first stores directToProfile as true in the shared preferences.
	 */
	public void backToMainBrute() {
		textGetMoreLives.setClickable(false);
		textGetMoreLives.setBackgroundResource(R.drawable.roundbutton_white);
		textGetMoreLives.setTextColor(Color.argb(127,195,195,195));
		backToInitialStatus();
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("directToProfile", true);
		spe.commit();
		startActivity(new Intent(PracticeActivity.this, ComingupActivity.class));
		finish();
	}

	/**
	 * Passes straight through to redeemRewarded.
	 */
	public void giveLife(int numb_lives){
		redeemRewarded(numb_lives);
	}

	/**
	 * Asks the server to credit rewarded lives for the current show; lives_gifted is sent only
	 * when more than one life is given. The retry policy starts at a 3000 ms timeout with 3
	 * retries and a 1.5 backoff, so Volley waits 3000, 7500, 18750 and 46875 ms on successive
	 * attempts.
	 */
	public void redeemRewarded(int numb_lives){
		Map<String,String> mParams = new HashMap<String, String>();
		JSONObject paramsq = new JSONObject();
		try {
			mParams.put("token",Singleton.getInstance().generateToken());
			mParams.put("username", User.getInstance().username);
			mParams.put("show_id", Integer.toString(Singleton.getInstance().show_id));
			if (numb_lives>1)
				mParams.put("lives_gifted", Integer.toString(numb_lives));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		String url = Constants.BASE_URL +"data_models/lana_redeem_rewarded";
		paramsq = new JSONObject(mParams);
		JsonObjectRequest jsonRequest= new JsonObjectRequest(url, paramsq, redeemRewardedSuccess(), globalFailure()
		);
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
				3000, 3, 1.5f));
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsonRequest);
	}

	/**
	 * An OK reply adds one to the local extra_lives count; any other reply shows an error toast.
	 */
	private Response.Listener<JSONObject> redeemRewardedSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject data) {
				try {
					if (data.get("response").equals("OK")){
						User.getInstance().extra_lives++;
					} else {
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		};
	}

	/**
	 * Refuses a message when the second-to-last accepted one was sent less than 6 whole seconds
	 * ago, which allows two messages in any 6-second span. Seconds come from integer division, so
	 * 5999 ms counts as 5 and is refused while 6000 ms passes. Example: messages at 0 s and 3 s
	 * pass; one at 5 s is refused because the 0 s message is only 5 s old.
	 */
	public boolean tooFastChatter() {
		boolean advice = false;
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - msg_2ago.getTimeInMillis();
		diff /= 1000; // converted to seconds
		if (diff<6){
			advice = true;
			Toast.makeText(getApplicationContext(),"Uff, chateas demasiado rápido. ",Toast.LENGTH_SHORT).show();
		} else {
			msg_2ago = msg_1ago;
			msg_1ago = now;
		}
		return advice;
	}

	/**
	 * Hides all three small life hearts; updateLittleHearts decides which to show again.
	 */
	public void disableLittleHearts(){
		imageLife1.setVisibility(View.INVISIBLE);
		imageLife2.setVisibility(View.INVISIBLE);
		imageLife3.setVisibility(View.INVISIBLE);
	}

	public void enableLittleHearts(){
		imageLife1.setVisibility(View.VISIBLE);
		imageLife2.setVisibility(View.VISIBLE);
		imageLife3.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the big heart and the lives count beside it.
	 */
	public void disableLivesHeart(){
		ImageHeart.setVisibility(View.INVISIBLE);
		textNumberOfLives.setVisibility(View.INVISIBLE);
	}

	public void enableLivesHeart(){
		ImageHeart.setVisibility(View.VISIBLE);
		textNumberOfLives.setVisibility(View.VISIBLE);
	}

	/**
	 * Single rewarded video instance, created in initializeRewardedVideoAd from onCreate; onResume
	 * and moreLivesEndNewClicked use it, so they rely on onCreate having run.
	 */
	private RewardedVideoAd mRewardedVideoAd;   /// All ads

	/**
	 * Requests a rewarded video; the outcome arrives in onRewardedVideoAdLoaded or
	 * onRewardedVideoAdFailedToLoad.
	 */
	private void loadRewardedVideoAd() {
		mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
	}

	/**
	 * Reached when the user earns the reward; for users who watch the video, the round itself
	 * starts when the ad closes.
	 */
	@Override
	public void onRewarded(RewardItem reward) {
		afterReward();
	}

	/**
	 * Stores that the video is done and a round may start. Only ads-free users, who see no video,
	 * start the round here; the others start it in onRewardedVideoAdClosed, which reads the
	 * mustStartBot flag written here.
	 */
	public void afterReward(){
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("mustShowVideo",false);
		spe.putBoolean("mustStartBot",true);
		spe.commit();
		loadingState(false);

		if (User.getInstance().go_ads_free==true) {
			if (sp.getBoolean("mustStartBot",false))
				innerBot("start");
			loadingState(false);
		}

	}

	/**
	 * If the ad takes the user out of the app, the round is marked as earned and this screen
	 * closes, with mustStartBot left true in the stored preferences.
	 */
	@Override
	public void onRewardedVideoAdLeftApplication() {
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("mustShowVideo",false);
		spe.putBoolean("mustStartBot",true);
		spe.commit();
		loadingState(false);
		finish();
	}

	/**
	 * Starts the round when the reward was earned before closing. Closing early leaves
	 * mustStartBot false, as it was cleared before the ad was shown, and only a toast appears.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		if (sp.getBoolean("mustStartBot",false))
			innerBot("start");
		else {
			Toast.makeText(this, getApplicationContext().getResources().getString(R.string.mustWatchVideo), Toast.LENGTH_SHORT).show();
		}

		loadingState(false);
	}

	/**
	 * Retries at once for users without ads-free, so each failure triggers the next request.
	 */
	@Override
	public void onRewardedVideoAdFailedToLoad(int i) {
		if (User.getInstance().go_ads_free==false) {
			loadRewardedVideoAd();
		}
	}

	/**
	 * Shows the ad as soon as it loads if mustShowVideo is still stored as true and the user is
	 * not ads-free. The check reads the stored preferences, so the false put on the editor just
	 * before it does not affect the result; that put is written only if the branch commits.
	 */
	@Override
	public void onRewardedVideoAdLoaded() {
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("mustShowVideo",false);  /// cancelled new video load.
		boolean mustShowVideo = sp.getBoolean("mustShowVideo",true);
		if (mustShowVideo && User.getInstance().go_ads_free ==false) {
			spe.putBoolean("mustShowVideo",false);
			spe.putBoolean("mustStartBot",false);
			loadingState(false);
			mRewardedVideoAd.show();
			spe.commit();
		}
	}

	@Override
	public void onRewardedVideoAdOpened() {
	}

	@Override
	public void onRewardedVideoStarted() {
	}

	/**
	 * Clears any loading cover once the video has played through.
	 */
	@Override
	public void onRewardedVideoCompleted() {
		loadingState(false);
	}

	/**
	 * Mirrors another interpolator by returning 1 minus the wrapped value; a linear delegate turns
	 * input 0.25 into 0.75, running an animation backwards.
	 */
	public class ReverseInterpolator implements Interpolator {
		private final Interpolator delegate;
		public ReverseInterpolator(Interpolator delegate){
			this.delegate = delegate;
		}
		// Use LinearInterpolator as the default
		public ReverseInterpolator(){
			this(new LinearInterpolator());
		}

		// This simply calculates the opposite of the wrapped Interpolator
		@Override
		public float getInterpolation(float input) {
			return 1 - delegate.getInterpolation(input);
		}
	}

	/**
	 * Only numbOfAds 1 does anything. It fetches the shared rewarded instance with this activity
	 * as context, makes this activity its listener and starts a load unless an ad is ready or the
	 * user is ads-free.
	 */
	public void initializeRewardedVideoAd(int numbOfAds){
		if (numbOfAds==1) {    //  only one ad to initialize
			// Use an activity context to get the rewarded video instance.
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(this);
			if (!mRewardedVideoAd.isLoaded() && User.getInstance().go_ads_free==false) {
				loadRewardedVideoAd();
			}
		}
	}

	/**
	 * Hides the embedded dialog with GONE, so its views take no layout space.
	 */
	public void disableEmbeddedPopup(){
		layoutDialogTransparent.setVisibility(View.GONE);
		layoutDialogWhite.setVisibility(View.GONE);
		textMain.setVisibility(View.GONE);
		textYes.setVisibility(View.GONE);
		textNo.setVisibility(View.GONE);
	}

}
