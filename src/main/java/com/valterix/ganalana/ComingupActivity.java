/*
 * Shows when the next show starts and its prize, along with the user's earnings, lives and a
 * leaderboard, and offers rewarded video ads and surveys for extra lives while dollar labels fall
 * down the screen. Setup runs from onResume through initializations, which resets survey state,
 * binds views in prepareLayout and then sends Volley requests whose listeners write back into
 * those views and into the shared User and Singleton objects. While resumed, the activity is
 * registered as listener on the shared Communicator; onPause removes it and cancels the dollar
 * animation and the watchdog timer. A countdown message from the websocket hands control to
 * CountdownActivity. Screens opened for a result come back through onActivityResult by request
 * code: 1 for the courtesy redeem screen, 3 for the more-lives menu and 4 for the yes/no survey
 * prompt.
 */
package com.valterix.ganalana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valterix.ganalana.DemoSurvey.DemoSurvey1Activity;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.SessionTracker;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.PeopleCell;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives websocket events through communicatorStatusChanged and rewarded-ad events through the
 * RewardedVideoAdListener callbacks; the Communicator registration lasts only from onResume to
 * onPause.
 */
public class ComingupActivity extends AppCompatActivity implements
		Communicator.CommunicatorListener,
		RewardedVideoAdListener {

	/**
	 * Set once in onCreate; the click and result handlers use it to log SELECT_CONTENT events with
	 * a fixed ITEM_ID per action.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	ImageView imageInfo;
	Typeface robotoCondensed;
	Typeface roboto;
	/**
	 * Raw strings from lana_get_myearnings, kept so earningsClicked can cycle the earnings box
	 * without another request; prepareLayout resets them to empty on each resume.
	 */
	String earningsPending;
	String earningsAmountWon;
	String earningsInProgress;
	String streak;
	/**
	 * Holds "grey" or "pink" and is written only by setGetMoreLivesColor; moreLivesClicked sends
	 * taps on a grey button to the invite screen instead of offering a video or survey.
	 */
	String getMoreLivesStatus;

	boolean activityResumedFromBackgroud;
	/**
	 * Static, so every instance shares it; communicatorStatusChanged reacts to commFailed only
	 * while it is true, between onResume and onPause.
	 */
	static boolean activityIsForeground;
	private static final int ALARM_REQUEST_CODE = 133;

	/**
	 * Read from the max_lives_home parameter in prepareLayout, falling back to 3.
	 */
	int MAX_LIVES_HOME;

	/**
	 * When true, moreLivesClicked shows the survey popup instead of a video and clears it, so the
	 * next tap can show the video.
	 */
	boolean thereisSurvey;
	/* demo survey */
	boolean demoSurveyLivesGiven;
	/**
	 * Survey id of an unfinished survey that rewards lives, or empty when there is none;
	 * activeSurveySuccess fills it and getSpecficSurveySuccess clears it once that survey opens. A
	 * non-empty value keeps the more-lives button pink.
	 */
	String thereisProprietarySurveyLives;
	/**
	 * Read once in onCreate from the launching intent; getMyEarningSuccess then runs
	 * goCheckOnLucid after the lives count is known.
	 */
	boolean mustCheckOnLucid;
	TextView textPractice;
	TextView textDuels;

	private AdView adViewHomepage;
	ImageView imageExtraLife;
	int maxReward;

	private PendingIntent pendingIntent;

	private OkHttpClient client;
	JSONObject parameters;


	/**
	 * Only reads launch extras here; views, requests and timers are all set up in onResume through
	 * initializations, so they run again every time this screen comes back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comingup);
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The gameTime extra marks a launch from the alarm; initializations opens the alarm
			// popup once and clears the flag.
			fromAlarm = getIntent().getBooleanExtra("gameTime", false);
		} catch (Exception e) {
			e.printStackTrace();
			fromAlarm = false;
		}
		try {
			mustCheckOnLucid = getIntent().getBooleanExtra("mustCheckOnLucid", false);
		} catch (Exception e) {
			mustCheckOnLucid = false;
		}

		activityResumedFromBackgroud = false;



	}

	/* general size adjustment */
	TextView TextNextGame;
	TextView TextDay;
	TextView TextTime;
	TextView TextPrize;
	TextView textTheme;
	TextView TextLeaderBoard;
	ListView listOfWinners;
	TextView TextGetPaid;
	TextView TextYourlives;
	TextView TextGetMoreLives;
	TextView TextNumberOfLives;
	TextView TextYourEarnings;
	TextView TextAmountEarned;

	/* viewcell */
	public static class ViewHolder {
		ImageView imagePicture;
		TextView textName;
		TextView textAmount;
		TextView textPosition;
	}

	/* leaderboards */
	PeopleArrayAdapter peopleAdapter;
	ArrayList<PeopleCell> listOfGuys;

	/* in case of previous game continuation */
	public JSONObject inputParam;

	/**
	 * Set by onRewarded when a reward is granted; onRewardedVideoAdClosed plays the one-life
	 * effect only when it is set, so an ad closed without a reward shows nothing.
	 */
	boolean effectPending;

	/* dollars animation */
	TextView textDollar1;
	TextView textDollar2;
	TextView textDollar3;
	TextView textDollar4;
	TextView textDollar5;
	TextView textDollar6;
	TextView textDollar7;
	TextView textDollar8;
	TextView textDollar9;
	TextView textDollar10;
	TextView textDollar11;
	TextView textDollar12;
	TextView textDollar13;
	TextView textDollar14;

	/* screen dimensions */
	int screenWidth;
	int screenHeight;
	/* timer driving the dollars animation */
	CountDownTimer cdt;
	int interval = 1000;

	/* from alarm */
	boolean fromAlarm;

	/**
	 * Guards openCountdown so repeated countdown messages open the countdown screen only once;
	 * initializations resets it on each resume.
	 */
	boolean alreadyLeft;
	static MediaPlayer media;

	/**
	 * Copied from the DemoSurveyDone preference in initializations; onResume combines it with
	 * demoSurveyLivesGiven to play the three-life effect once after the demo survey.
	 */
	boolean demoSurveyIsDone;

	/* given lives for completing demo survey */
	boolean needToGiveLivesForSurvey;
	/**
	 * Survey id of an unfinished survey that rewards money, filled and cleared by the same
	 * listeners as the lives id above.
	 */
	String thereisProprietarySurveyMoney;

	/**
	 * One-shot preference flag: initializations clears it before opening the profile screen, so
	 * the redirect happens once each time the flag is set.
	 */
	boolean directToProfile;

	/**
	 * Runs on every onResume. The two survey ids are reset before prepareLayout because
	 * prepareLayout reaches setGetMoreLivesColor, which calls equals on them. getCurrentStatus is
	 * only enqueued here, so its fallback restart can fire after the rest of this setup has
	 * already run.
	 */
	public void initializations() {
		alreadyLeft=false;
		thereisProprietarySurveyMoney = "";
		thereisProprietarySurveyLives = "";
		getCurrentStatus();
		prepareLayout();
		checkInitialLife();

		// Fills show date, time, prize and theme from Singleton without a request.
		getNextShowData();

		// Registered users get their earnings from the server; others go through watcherTreatment,
		// which either relabels the lives button or leaves for MainActivity.
		if (User.getInstance().hasData()) {
			getMyEarnings();
		}
		else{
			watcherTreatment();
		}

		// The label is set to the weekly text together with the weekly request, because
		// leaderboardClicked decides the next timeframe from this label.
		TextLeaderBoard.setText(getResources().getString(R.string.leaderboard1w));
		getLeaderboard("week");

		// Set true on every resume; showSurveyPopup sets it back to false.
		Singleton.getInstance().mustInitiatePollfish = true;

		// fromAlarm is cleared before the popup opens, so resuming after the popup closes does not
		// show it a second time.
		if (fromAlarm) {
			fromAlarm = false;
			openAlarmPopup();
		}

		Singleton.getInstance().updateAlarms(getApplicationContext());

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// These preferences are read after prepareLayout, and onResume acts on the survey flags
		// right after this method returns.
		demoSurveyIsDone = sharedPref.getBoolean("DemoSurveyDone", false);
		demoSurveyLivesGiven = sharedPref.getBoolean("DemoSurveyLivesGiven", false);
		needToGiveLivesForSurvey = sharedPref.getBoolean("needToGiveLivesForSurvey",false);
		directToProfile = sharedPref.getBoolean("directToProfile", false);
		// Cleared and committed before startActivity, so coming back here does not open the
		// profile again.
		if (directToProfile) {
			editor.putBoolean("directToProfile", false);
			editor.commit();
			Intent intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);

		}

	}

	/**
	 * Binds every view and loads the fonts before anything writes to them; every later request
	 * listener relies on these fields. It also starts the banner and rewarded ad loads, so it must
	 * stay ahead of getNextShowData and the network calls in initializations.
	 */
	public void prepareLayout() {
		getDimension();
		effectPending = false;
		// roboto is loaded before enableDollars below, which applies it to every dollar label.
		robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		TextNextGame = (TextView) findViewById(R.id.TextNextGame);
		TextNextGame.setTypeface(robotoCondensed);

		TextDay = (TextView) findViewById(R.id.TextDay);
		TextDay.setTypeface(robotoCondensed);

		TextTime = (TextView) findViewById(R.id.TextTime);
		TextTime.setTypeface(robotoCondensed);

		TextPrize = (TextView) findViewById(R.id.TextPrize);
		TextPrize.setTypeface(robotoCondensed);

		textTheme = (TextView) findViewById(R.id.textTheme);
		textTheme.setTypeface(robotoCondensed);
		// Starts empty with a SPANNABLE buffer until the show data fills it.
		textTheme.setText("", TextView.BufferType.SPANNABLE);

		TextLeaderBoard = (TextView) findViewById(R.id.TextLeaderBoard);
		TextLeaderBoard.setTypeface(robotoCondensed);

		listOfWinners = (ListView) findViewById(R.id.ListOfWinners);

		TextYourEarnings = (TextView) findViewById(R.id.TextYourEarnings);
		TextYourEarnings.setTypeface(robotoCondensed);

		TextAmountEarned = (TextView) findViewById(R.id.TextAmountEarned);
		TextAmountEarned.setTypeface(robotoCondensed);

		TextYourlives = (TextView) findViewById(R.id.TextYourlives);
		TextYourlives.setTypeface(robotoCondensed);

		TextGetMoreLives = (TextView) findViewById(R.id.TextGetMoreLives);
		TextGetMoreLives.setTypeface(robotoCondensed);

		TextGetPaid = (TextView) findViewById(R.id.TextGetPaid);
		TextGetPaid.setTypeface(robotoCondensed);

		textPractice = (TextView) findViewById(R.id.textPractice);
		textPractice.setTypeface(robotoCondensed);
		textDuels = (TextView) findViewById(R.id.textDuels);
		textDuels.setTypeface(robotoCondensed);

		TextNumberOfLives = (TextView) findViewById(R.id.TextNumberOfLives);
		TextNumberOfLives.setTypeface(robotoCondensed);

		imageInfo = (ImageView) findViewById(R.id.imageInfo);

		adViewHomepage = (AdView) findViewById(R.id.adViewHomePage);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Start loading the ad in the background.
		adViewHomepage.loadAd(adRequest);

		earningsPending = "";
		earningsAmountWon = "";
		earningsInProgress = "";
		streak = "";

		/* dollars */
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
		// Makes the dollar labels visible in the roboto font before any animation tick moves them.
		enableDollars();

		// Also colors the more-lives button, so TextGetMoreLives must already be bound above.
		initializeRewardedVideoAd(1);

		imageExtraLife = (ImageView) findViewById(R.id.imageExtraLife);
		maxReward = 0;

		// Any exception, from getParam or from parsing a missing or non-numeric value, leaves the
		// limit at 3.
		try {
			Parameter param = Singleton.getInstance().getParam("max_lives_home");
			MAX_LIVES_HOME = Integer.parseInt(param.p_value);
		} catch (Exception e) {
			e.printStackTrace();
			MAX_LIVES_HOME = 3;
		}

		thereisVideo = false;
		thereisSurvey = false;

	}

	boolean thereisVideo;
	private RewardedVideoAd mRewardedVideoAd;

	/**
	 * Only step 1 does anything: it gets the rewarded ad instance, registers this activity as its
	 * listener and colors the button from whether an ad is already loaded, requesting one when it
	 * is not. Other step values leave the ad untouched.
	 */
	public void  initializeRewardedVideoAd(int step) {
		if (step==1) {
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			mRewardedVideoAd.setRewardedVideoAdListener(this);

			if (mRewardedVideoAd.isLoaded()) {
				setGetMoreLivesColor("pink");
				thereisVideo = true;
			} else {
				setGetMoreLivesColor("grey");
				thereisVideo = false;
				loadRewardedVideoAd();
			}
		}
	}

	/**
	 * Any value other than "grey" counts as pink. The check below then overrides grey: while the
	 * demo survey is not done or either proprietary survey id is set, the button stays pink.
	 * Example: "grey" requested with thereisProprietarySurveyLives = "s1" → pink.
	 */
	public void setGetMoreLivesColor(String color) {
		if (color.equals("grey")){
			TextGetMoreLives.setTextColor(0xff878787);
			TextGetMoreLives.setBackground(getResources().getDrawable(R.drawable.roundbutton_grey));
			getMoreLivesStatus = "grey";
		}
		else {
			TextGetMoreLives.setTextColor(0xffffffff);
			TextGetMoreLives.setBackground(getResources().getDrawable(R.drawable.roundbutton_pink));
			getMoreLivesStatus = "pink";
		}

		if ((demoSurveyIsDone == false) || (thereisProprietarySurveyMoney.equals("") == false) ||
				(thereisProprietarySurveyLives.equals("") == false)) {
			TextGetMoreLives.setTextColor(0xffffffff);
			TextGetMoreLives.setBackground(getResources().getDrawable(R.drawable.roundbutton_pink));
			getMoreLivesStatus = "pink";
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		activityIsForeground = false;
		activityResumedFromBackgroud=false;

		// Pairs with the "start" session that onResume opens.
		new SessionTracker("comingup","end");

		Singleton.getInstance().comm.cancelWS();
		Singleton.getInstance().comm.cancelWS_chat();
		Singleton.getInstance().comm.removeListener(this);
		Singleton.getInstance().comm.removeListener_chat(this);

		try {
			cdt.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			WDTimer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the whole screen through initializations before calling mRewardedVideoAd.resume,
	 * because the ad instance is obtained inside prepareLayout. It then re-registers with both
	 * websockets, restarts one dollar animation and starts the watchdog. Finally it plays any
	 * pending survey-reward effects and asks the server for active surveys.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (activityResumedFromBackgroud) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		initializations();
		activityIsForeground = true;
		mRewardedVideoAd.resume(this);
		new SessionTracker("comingup","start");

		try {
			Singleton.getInstance().comm.reEstablishWSIfNeeded();
			Singleton.getInstance().comm.setListener(this);
			Singleton.getInstance().comm.reEstablishChatWSIfNeeded();
			Singleton.getInstance().comm.setListener_chat(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Cancels any earlier animation timer first so only one timer moves the dollars;
		// animationCountdown keeps itself going by starting a new timer when each run finishes.
		try {
			cdt.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		animationCountdown(30000);


		try {
			launchWatchDog();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// DemoSurveyLivesGiven is saved right after the effect, so the three-life animation plays
		// only on the first resume after the demo survey is done.
		if (demoSurveyIsDone && (demoSurveyLivesGiven==false)){
			giveLifeEffect(3);
			SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
			Singleton.getInstance().context = getApplicationContext();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("DemoSurveyLivesGiven", true);
			editor.commit();

		}

		// The pending survey reward becomes one heart effect and the flag is cleared, so it plays
		// once.
		if (needToGiveLivesForSurvey) {
			giveLifeEffect(0);
			SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
			Singleton.getInstance().context = getApplicationContext();
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("needToGiveLivesForSurvey", false);
			editor.commit();

		}
		// Its response fills the survey ids and may redirect or prompt, after the button state
		// above has been set.
		checkIfThereisSurvey();

		/* practice y duels */
		textPractice.setClickable(true);
		// Both buttons are disabled when tapped and enabled again here, which blocks double
		// launches until the user comes back.
		textDuels.setClickable(true);
	}

	@Override
	public void onDestroy() {
		mRewardedVideoAd.destroy(this);
		super.onDestroy();
	}

	/* check if USER needs to complete the data */
	public void checkInitialLife() {
		// Opens the confirm-email screen when optinShown2 is false, or on the very first call,
		// while optinTimes is still 0. optinTimes is incremented and committed on every call, so
		// after the first resume only optinShown2 decides. This class reads optinShown2 but never
		// writes it.
		SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		Singleton.getInstance().context = getApplicationContext();
		boolean optinShown = sharedPref.getBoolean("optinShown2", false);
		int optinTimes = sharedPref.getInt("optinTimes", 0);
		Parameter param = Singleton.getInstance().getParam("optin-retries");
		int mustCheckTimes;
		try {
			mustCheckTimes = Integer.parseInt(param.p_value);
		} catch  (Exception e){
			e.printStackTrace();
		}

		if ((optinShown==false) || (optinTimes==0)){
			openOptin();
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("optinTimes", optinTimes+1);
		editor.commit();
	}


	public void openOptin() {
		Intent intent = new Intent(this, ConfirmemailActivity.class);
		startActivity(intent);

	}

	/**
	 * Asks the server whether the courtesy life has been redeemed. If building the parameters
	 * throws, the catch only logs and the request is still sent without the missing keys.
	 */
	public void isCourtesyLifeRedeemed() {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("username", User.getInstance().username);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_courtesylife_redeemed";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), courtesylifeSuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);

	}

	private Response.Listener<JSONObject> courtesylifeSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Any data value other than "yes" opens RedeemActivity with request code 1,
					// records initialLifeRedeemed and logs the event; a missing data key or a
					// non-OK response shows the generic error toast.
					if (response.get("response").equals("OK")) {
						/* check if redeemption is needed or displays the courtesy popup */
						if (response.has("data")) {
							if (response.getString("data").equals("yes") == false) {
								Intent intent = new Intent(getApplicationContext(), RedeemActivity.class);
								startActivityForResult(intent, 1);
								// Uses the Singleton context, which checkInitialLife and onResume
								// set to the application context.
								SharedPreferences sharedPref= Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean("initialLifeRedeemed", true);
								editor.commit();
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
								bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "initialLifeRedeemed");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
							}
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
						}
					} else {
						/* something went wrong */
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}


	/**
	 * Sends a code the user entered; redeemSuccess replaces extra_lives with the server's count
	 * instead of adding to it.
	 */
	public void redeem_code(String code) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("code",code);
			params.put("username", User.getInstance().username);

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_redeem_code";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), redeemSuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);

	}

	private Response.Listener<JSONObject> redeemSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						Toast.makeText(getApplicationContext(), "Vida extra añadida", Toast.LENGTH_SHORT).show();
						// The server's lives value is the new total, and saveUser stores it.
						User.getInstance().extra_lives = response.getInt("lives");
						User.getInstance().saveUser();

					} else {
						// "already redeemed" gets its own message; every other failure, including
						// a missing data key, gets the generic toast.
						if (response.has("data")){
							if (response.getString("data").equals("already redeemed")){
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.alreadyRedeemed), Toast.LENGTH_SHORT).show();

							}
							else {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
							}
						}
						else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * With an inputParam extra, earnings and lives come from that JSON and no request is made;
	 * without it the show data is fetched. A malformed extra only logs and leaves the views
	 * unchanged.
	 */
	public void getNextShow_straight() {
		if (getIntent().getStringExtra("inputParam")==null) {
			getNextShow();
		}
		else {
			try {
				inputParam = new JSONObject(getIntent().getStringExtra("inputParam"));
				TextAmountEarned.setText(Utils.formatCurrency(inputParam.getString("amount_won")));
				TextNumberOfLives.setText(inputParam.getString("lives"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/* get data from singleton */
	public void getNextShowData() {
		try {
			// All values come from Singleton. An empty theme shrinks the theme text to 1sp so it
			// takes almost no height, and a friendly show replaces the prize and theme texts. Any
			// exception blanks the four fields and returns to MainActivity through terminate.
			TextDay.setText(Utils.daysApart(Singleton.getInstance().start));
			TextTime.setText(Utils.getFormattedLocalTimeFromGMT(Singleton.getInstance().start));
			TextPrize.setText(getResources().getString(R.string.prize) + " " + Utils.formatCurrency(Singleton.getInstance().prize) + " MXN");
			if (Singleton.getInstance().theme.equals("") == false) {
				textTheme.setText("\"" + Singleton.getInstance().theme + "\"", TextView.BufferType.SPANNABLE);
			} else {
				textTheme.setText("", TextView.BufferType.SPANNABLE);
				textTheme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1);
				textTheme.setText(textTheme.getText(), TextView.BufferType.SPANNABLE);
			}
			if (Singleton.getInstance().is_friendly == true) {
				TextPrize.setText(getResources().getString(R.string.friendly));
				textTheme.setText("Puntos por Aciertos");

			}
		} catch (Exception e){
			e.printStackTrace();
			TextDay.setText("");
			TextTime.setText("");
			TextPrize.setText("");
			textTheme.setText("");
			terminate();
		}


	}

	/* get data from server */
	public void getNextShow() {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_nextshow";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), getNextshowSuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> getNextshowSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						// Follows the same rules as getNextShowData, but reads the response. A
						// non-empty theme gets an ideographic space after the closing quote, and
						// an empty theme sets the size to 50sp. is_friendly counts only when
						// present and equal to "Y".
						TextDay.setText(Utils.daysApart(response.getString("start")));
						TextTime.setText(Utils.getFormattedLocalTimeFromGMT(response.getString("start")));
						TextPrize.setText(getResources().getString(R.string.prize) + " " + Utils.formatCurrency(response.getString("prize")));
						if (response.getString("theme").equals("") == false) {
							textTheme.setText("\"" + response.getString("theme") + "\"\u3000", TextView.BufferType.SPANNABLE);
						} else {
							textTheme.setText("", TextView.BufferType.SPANNABLE);
							textTheme.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
							textTheme.setText(textTheme.getText(), TextView.BufferType.SPANNABLE);
						}
						if (response.has("is_friendly") && response.getString("is_friendly").equals("Y")) {
							TextPrize.setText(getResources().getString(R.string.friendly));
							textTheme.setText("Puntos por Aciertos");

						}
					} else {
						/* something went wrong */
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/* get data from server */
public void getMyEarnings() {
		// Posts the token and facebook_id; getMyEarningSuccess fills the earnings box, the lives
		// count and several User flags.
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("facebook_id", User.getInstance().facebook_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_myearnings";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), getMyEarningSuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> getMyEarningSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						TextYourEarnings.setText(getResources().getString(R.string.toGetPaid));
						earningsPending = response.getString("pending");
						User.getInstance().earningsPending = earningsPending;
						earningsAmountWon = response.getString("amount_won");
						User.getInstance().earningsAmountWon = earningsAmountWon;
						earningsInProgress = response.getString("in_progress");
						User.getInstance().earningsInProgress = earningsInProgress;
						// A non-zero in-progress amount replaces the pending one for display,
						// while User keeps both raw values. Example: pending "150", in_progress
						// "40" → the box shows 40 formatted with MXN; in_progress "0" → it shows
						// 150.
						if (earningsInProgress.equals("0") == false) {
							earningsPending = earningsInProgress;
						}
						TextAmountEarned.setText(Utils.formatCurrency(earningsPending) + " MXN");
						TextNumberOfLives.setText(response.getString("lives"));
						streak = response.getString("streak");
						// Each Y/N flag is set only when its key is present; an absent key leaves
						// the User value as it was, and any value other than "Y" counts as false.
						if (response.has("optin")){
							if (response.getString("optin").equals("Y")){
								User.getInstance().optin = true;
							}
							else {
								User.getInstance().optin = false;
							}
						}

						if (response.has("email_verified")){
							if (response.getString("email_verified").equals("Y")){
								User.getInstance().email_verified = true;
							}
							else {
								User.getInstance().email_verified = false;
							}
						}
						if (response.has("tenlivesredeemed")){
							if (response.getString("tenlivesredeemed").equals("Y")){
								User.getInstance().tenLivesRedeemed = true;
							}
							else {
								User.getInstance().tenLivesRedeemed = false;
							}
						}
						if (response.has("go_ads_free")){
							if (response.getString("go_ads_free").equals("Y")){
								User.getInstance().go_ads_free = true;
							}
							else {
								User.getInstance().go_ads_free = false;
							}
						}
						User.getInstance().setStatus(streak);
						// streak_last_show must be an integer string; otherwise parseInt throws
						// and the rest of this branch, including saveUser and goCheckOnLucid, is
						// skipped.
						User.getInstance().streak_last_show = Integer.parseInt(response.getString("streak_last_show"));
						User.getInstance().saveUser();

						User.getInstance().extra_lives = Integer.parseInt(response.getString("lives"));
						/* lucid redeem */
						if (mustCheckOnLucid) {
							goCheckOnLucid();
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
	 * Compares lives_before_lucid, saved elsewhere, with the current extra_lives; an increase
	 * plays the heart effect and records last_lucid in seconds. Example: stored 2, now 3 → effect.
	 * Without a stored value the default 0 makes any positive count trigger it. The
	 * mustCheckOnLucid preference is cleared either way.
	 */
	public void goCheckOnLucid () {
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		int live_before = sharedPref.getInt("lives_before_lucid", 0);
		editor.putBoolean("mustCheckOnLucid", false);
		if (live_before < User.getInstance().extra_lives) {
			/* give rewarded life effect */
			giveLifeEffect(0);
			editor.putLong("last_lucid", System.currentTimeMillis() / 1000);
		}
		editor.commit();
	}

	/* get data from server */
	public void getLeaderboard(String timeframe) {
		// An empty timeframe leaves the key out, which leaderboardClicked uses for the all-time
		// list.
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("facebook_id", User.getInstance().facebook_id);
			if (timeframe.equals("")==false) {
				params.put("timeframe", timeframe);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_leaderboard";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), getLeaderboardSuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> getLeaderboardSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						/* loading the data in the cells and showing it in the listview */
						listOfGuys = new ArrayList<PeopleCell>();
						// The list and adapter are rebuilt on each response, so switching
						// timeframe replaces the rows instead of appending to them.
						JSONArray hoy = response.getJSONArray("data");
						fillUpArray(hoy);
						peopleAdapter = new PeopleArrayAdapter(getApplicationContext(), R.layout.leaders_list_row, listOfGuys);
						listOfWinners.setAdapter(peopleAdapter);
						// Parameters are stored first, so checkVersion then reads the version
						// entry from this response.
						if (response.has("params")) {
							loadParams(response.getJSONArray("params"));
							checkVersion();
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

	private Response.ErrorListener globalFailure () {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// Shared by most requests; it only shows a toast, so the screen keeps whatever it
				// last showed.
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * A failure while storing parameters only logs, so checkVersion may then read the values
	 * stored before.
	 */
	public void loadParams(JSONArray paramsData) {
		try {
			Singleton.getInstance().setParameters(paramsData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* to create a list of leaderboard entries out of the response */
	public void fillUpArray(JSONArray hoy) {
		// Each element is re-parsed from its string form. Positions come from the array index, so
		// an entry that fails to parse is skipped but still uses its number. Example: if index 2
		// fails, the rows are numbered 1, 2, 4.
		for (int a=0; a < hoy.length(); a++) {
			try {
				JSONObject obj = new JSONObject(hoy.get(a).toString());

				PeopleCell newCell = new PeopleCell(obj);
				newCell.position =  a+1;
				listOfGuys.add(newCell);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cycles three views by comparing the current label: to-get-paid → total won, your-earnings →
	 * streak, anything else → back to to-get-paid with the pending amount. Before pending is shown
	 * again, a "0" pending amount is replaced by a non-zero in-progress one, the same rule as
	 * getMyEarningSuccess.
	 */
	public void earningsClicked(View v) {
		if (TextYourEarnings.getText().equals(getResources().getString(R.string.toGetPaid))) {
			TextYourEarnings.setText(getResources().getString(R.string.yourEarnings));
			TextAmountEarned.setText(Utils.formatCurrency(earningsAmountWon) + " MXN");
		} else if (TextYourEarnings.getText().equals(getResources().getString(R.string.yourEarnings))) {
			TextYourEarnings.setText(getResources().getString(R.string.streak));
			TextAmountEarned.setText(streak);
		}
		else {
			TextYourEarnings.setText(getResources().getString(R.string.toGetPaid));
			if (earningsPending.equals("0") && (earningsInProgress.equals("0")==false)) {
				earningsPending = earningsInProgress;
			}
			TextAmountEarned.setText(Utils.formatCurrency(earningsPending)  + " MXN");
		}
	}

	/**
	 * Opens the more-lives menu with request code 3 and passes what it needs to choose its
	 * options; the chosen option comes back in onActivityResult. Video availability is read live
	 * from the ad, not from thereisVideo, and the demo-survey flag is read again from preferences.
	 */
	public void moreLivesNewClicked(View v) {
		SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		Singleton.getInstance().context = getApplicationContext();

		Intent intent = new Intent(this, MoreLivesActivity.class);
		intent.putExtra("thereisSurvey", thereisSurvey);
		intent.putExtra("thereisVideo", mRewardedVideoAd.isLoaded());
		intent.putExtra("thereisShare", true);
		intent.putExtra("demoSurveyIsDone", sharedPref.getBoolean("DemoSurveyDone", false) );
		intent.putExtra("thereisProprietarySurveyMoney", thereisProprietarySurveyMoney);
		intent.putExtra("thereisProprietarySurveyLives", thereisProprietarySurveyLives);
		intent.putExtra("proprietaryMoneyReward", propietaryMoneyReward);
		intent.putExtra("proprietaryLivesReward", propietaryLivesReward);


		startActivityForResult(intent,3);

	}

	/**
	 * Registered users with a grey button go to the invite screen. With a pink button a pending
	 * survey comes first, and mustCallAgain stops the video from also showing on the same tap.
	 * Unregistered users whose status is watching are sent to MainActivity and the task's
	 * activities are closed.
	 */
	public void moreLivesClicked(View v) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MoreLivesClicked");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		if (User.getInstance().hasData()) {
			if (getMoreLivesStatus.equals("grey")) {
				Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
				startActivity(intent);
			}
			else {
				boolean mustCallAgain = false;
				if (thereisSurvey) {
					showSurveyPopup();
					mustCallAgain = true;
					thereisSurvey = false;
				}

				if (mRewardedVideoAd.isLoaded() && (mustCallAgain==false)) {
					mRewardedVideoAd.show();
					thereisVideo = false;
				}
			}
			// Runs after either branch, so a fresh ad is requested whenever none is ready.
			if (mRewardedVideoAd.isLoaded() == false) {
				loadRewardedVideoAd();
			}
		}
		else if (User.getInstance().getStatus().equals("watching")) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finishAffinity();
		}
	}

	public void infoClicked(View v) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "InfoClicked");

		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	/**
	 * showPracticePopup is committed before PracticeActivity starts. The button stays unclickable
	 * until onResume enables it again, so a second tap cannot open two practice screens.
	 */
	public void practiceClicked(View v){
		SharedPreferences sharedPref = Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("showPracticePopup", true);
		editor.commit();
		Intent intent = new Intent(this, PracticeActivity.class);
		textPractice.setClickable(false);
		startActivity(intent);
	}

	/**
	 * Disables the duel button until onResume, for the same reason as the practice button.
	 */
	public void duelsClicked(View v){
		Intent intent = new Intent(this, DuelIntro0Activity.class);
		textDuels.setClickable(false);
		startActivity(intent);
	}

	/**
	 * Joins the user's name with the last two characters of facebook_id and removes spaces.
	 * Example: name "Ann Bee", facebook_id "1234567" → "AnnBee67". An id shorter than two
	 * characters makes substring throw.
	 */
	public String getRefCode() {
		int a = User.getInstance().facebook_id.length();
		String add = User.getInstance().facebook_id.substring(a-2);
		String code = User.getInstance().name + add;
		String newcode = code.replaceAll(" ","");
		return newcode;
	}

	public void threeDotsClicked(View v) {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}

	public void openUpdateDialog() {
		Intent intent = new Intent(this, DeprecatedActivity.class);
		startActivity(intent);
	}

	/**
	 * Dispatches on the request code set when each screen was opened: 1 from the courtesy redeem
	 * screen, 3 from the more-lives menu, 4 from the yes/no survey prompt. Only RESULT_OK results
	 * are acted on, by their result extra; request code 2 from the survey popup has no branch
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				/* get back to ground zero */
				if (result.equals("isLogout")){
					User.getInstance().logoutUser();
					SharedPreferences sharedPref= Singleton.getInstance().context.getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("isLogout", true);
					editor.commit();

					try {
						if ((AccessToken.getCurrentAccessToken() != null) && (Profile.getCurrentProfile() != null)) {
							LoginManager.getInstance().logOut();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					finish();

				}
				/* OK, go on from here */
				if (result.equals("lifeAdded")) {
					// initialLifeAdded is committed, then earnings are fetched again so the new
					// life shows in the lives count.
					SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
					{SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean("initialLifeAdded", true);
						editor.commit();}

					getMyEarnings();
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "5");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "LifeAdded");
				}
			}
		}

		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");

				// The ad is shown only if it is still loaded when the menu closes.
				if (result.equals("watchVideo")) {
					if (mRewardedVideoAd != null) {
						if (mRewardedVideoAd.isLoaded()) {
							mRewardedVideoAd.show();
							thereisVideo = false;
						}
					}
				}

				if (result.equals("demoSurvey")) {
					Intent intent = new Intent(getApplicationContext(), DemoSurvey1Activity.class);
					startActivity(intent);
				}
				// Survey choices fetch the questions for the id stored by activeSurveySuccess; the
				// survey screen opens once they arrive.
				if (result.equals("proprietarySurveyMoney")) {
					/* searching for a specific survey Id */
					getSpecificSurveyData("proprietarySurveyMoney");
				}
				if (result.equals("proprietarySurveyLives")) {
					/* searching for a specific survey Id */
					getSpecificSurveyData("proprietarySurveyLives");
				}

				if (result.equals("share")) {
					Intent intent = new Intent(getApplicationContext(), InviteActivity.class);
					startActivity(intent);

				}
				// This screen finishes after opening LucidActivity, so the next visit builds it
				// again from onCreate.
				if (result.equals("lucid")) {
					Intent intent = new Intent(getApplicationContext(), LucidActivity.class);
					intent.putExtra("urlToGo", "http://www.quizshow.example");
					startActivity(intent);
					finish();
				}

			}
		}
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				// A yes on the survey prompt reopens the more-lives menu, whose choice comes back
				// through request code 3.
				if (result.equals("yes")) {
					moreLivesNewClicked(null);
				}
			}
		}

	}

	/* communicator */
	public void openCommFailed(){
		// Retries while the shared counter is at most 5, so starting from 0 there are six delayed
		// reconnects. The next failure resets the counter, shows the rebooting toast and closes
		// the task. finishAndRemoveTask exists only from Lollipop on, so older versions just
		// finish.
		if (Singleton.getInstance().reconnectionAttempts <= 5) {
			Singleton.getInstance().reconnectionAttempts++;
			tryDelayedReconnection();
		}
		else {
			runOnUiThread(new Runnable() {
				public void run() {
					Singleton.getInstance().reconnectionAttempts = 0;
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.rebooting), Toast.LENGTH_LONG).show();
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}
	}

	public void tryDelayedReconnection () {
		// Waits 5000 ms, then reconnects. The ticks do nothing.
		// Runs on the main thread: the socket's thread has no Looper for the timer.
		runOnUiThread(new Runnable() {
			public void run() {
		new CountDownTimer(5000, interval){
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				tryReconnection();
			}
		}.start();
			}
		});
	}

	/**
	 * Opens both sockets, then removes every listener before adding this activity back, so no
	 * other screen's listener stays registered and this one is not added twice.
	 */
	public void tryReconnection() {
		Singleton.getInstance().comm.establishWS();
		Singleton.getInstance().comm.establishChatWS();
		Singleton.getInstance().comm.removeAllListeners();
		Singleton.getInstance().comm.setListener(this);
		Singleton.getInstance().comm.setListener_chat(this);
	}


	@Override
	public void communicatorStatusChanged() {
		// Acts only when the Communicator reports a received message, and the message's type field
		// selects the action. Other types are ignored, and a message that is not JSON only logs.
		if (Singleton.getInstance().comm.getStatus().equals("listened")) {
			try {
				String messageFromServer = Singleton.getInstance().comm.getMessage();
				JSONObject commsObject = new JSONObject(messageFromServer);
				String className = commsObject.getString("type");

				// The Singleton status and show data are updated on every countdown message, but
				// alreadyLeft lets the screen switch happen only once.
				if (className.equals("countdown")) {
					/* get the new status before getting to countdown */
					Singleton.getInstance().status = "countdown";
					Singleton.getInstance().updateShowFromJSON(commsObject);
					if (alreadyLeft==false) {
						openCountdown(commsObject.toString());
						alreadyLeft = true;
						Bundle bundle = new Bundle();
						bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "6");
						bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
						bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CountdownStarted");
					}
				}
				if (className.equals("commFailed")){
					if (activityIsForeground) {
						openCommFailed();
					}
					/* not in foreground don't care */
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes this listener before leaving, so later messages reach the countdown screen and not
	 * this one. finishAffinity finishes this activity and those below it with the same affinity,
	 * so back does not return here.
	 */
	public void openCountdown(String inputParamString) {
		Intent intent = new Intent(getApplicationContext(), CountdownActivity.class);
		intent.putExtra("inputParam", inputParamString);
		Singleton.getInstance().comm.removeListener(this);
		startActivity(intent);
		finishAffinity();

	}

	/* in case we have returned from the watch mode screen */
	public void watcherTreatment() {
		// Called for users without data. If getStatus throws, the status counts as watching, which
		// only relabels the lives button; any other status leaves for MainActivity and closes the
		// task.
		String status;
		try {
			status = User.getInstance().getStatus();
		} catch (Exception e) {
			e.printStackTrace();
			status = "watching";
		}

		if (status.equals("watching")) {
			TextGetMoreLives.setText(getResources().getString(R.string.registerAndEarn));

		} else {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			Singleton.getInstance().comm.removeListener(this);
			startActivity(intent);
			finishAffinity();
		}
	}

	/* dollar animation */
	public void animationCountdown(int duration) {

		// Moves the fourteen dollar labels down every 67 ms, about 15 times a second, each at its
		// own multiple of screenHeight/200. A label whose Y passes screenHeight jumps back to 0.
		// When a 30-second run ends, the labels are hidden and a new run starts, which shows them
		// again, so the loop continues until onPause cancels it.
		Log.d("communicator","starting generic countdown");

		// Example: a 1920-pixel display gives 9.6 px per tick, so label 1 crosses the screen in
		// 200 ticks, about 13.4 s, and label 2 at 1.5× moves 14.4 px per tick.
		float increment = screenHeight / 200f;

		enableDollars();

		// cdt always holds the current run, because each onFinish starts a new timer through this
		// method; onPause cancels that one.
		cdt = new CountDownTimer(duration, 67) {
			public void onTick(long millisUntilFinished) {
				textDollar1.setY(textDollar1.getY() + increment);
				if (textDollar1.getY() > screenHeight) {
					textDollar1.setY(0);
				}
				textDollar2.setY(textDollar2.getY() + increment*1.5f);
				if (textDollar2.getY() > screenHeight) {
					textDollar2.setY(0);
				}
				textDollar3.setY(textDollar3.getY() + increment*1.1f);
				if (textDollar3.getY() > screenHeight) {
					textDollar3.setY(0);
				}
				textDollar4.setY(textDollar4.getY() + increment*1.2f);
				if (textDollar4.getY() > screenHeight) {
					textDollar4.setY(0);
				}
				textDollar5.setY(textDollar5.getY() + increment*1.06f);
				if (textDollar5.getY() > screenHeight) {
					textDollar5.setY(0);
				}
				textDollar6.setY(textDollar6.getY() + increment*1.6f);
				if (textDollar6.getY() > screenHeight) {
					textDollar6.setY(0);
				}
				textDollar7.setY(textDollar7.getY() + increment*0.9f);
				if (textDollar7.getY() > screenHeight) {
					textDollar7.setY(0);
				}
				textDollar8.setY(textDollar8.getY() + increment*1.05f);
				if (textDollar8.getY() > screenHeight) {
					textDollar8.setY(0);
				}
				textDollar9.setY(textDollar9.getY() + increment*1.15f);
				if (textDollar9.getY() > screenHeight) {
					textDollar9.setY(0);
				}
				textDollar10.setY(textDollar10.getY() + increment*1.17f);
				if (textDollar10.getY() > screenHeight) {
					textDollar10.setY(0);
				}
				textDollar11.setY(textDollar11.getY() + increment*1.22f);
				if (textDollar11.getY() > screenHeight) {
					textDollar11.setY(0);
				}
				textDollar12.setY(textDollar12.getY() + increment*1.03f);
				if (textDollar12.getY() > screenHeight) {
					textDollar12.setY(0);
				}
				textDollar13.setY(textDollar13.getY() + increment*0.97f);
				if (textDollar13.getY() > screenHeight) {
					textDollar13.setY(0);
				}
				textDollar14.setY(textDollar14.getY() + increment*1.34f);
				if (textDollar14.getY() > screenHeight) {
					textDollar14.setY(0);
				}
			}

			public void onFinish() {
				disableDollars();
				animationCountdown(30000);
				}
			}.start();
	}

	/**
	 * Uses the default display size in pixels, so the falling range is the whole display height,
	 * not the layout's.
	 */
	public void getDimension(){
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	/**
	 * Also reapplies the roboto font, so prepareLayout must have loaded it first.
	 */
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

	/**
	 * Only hides the labels; their positions carry over into the next run.
	 */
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

	/**
	 * Compares the installed version code with the integer in the version parameter and acts only
	 * when the app is older. "optional" shows a toast, "mandatory" logs and opens
	 * DeprecatedActivity, and any other field does nothing. Example: installed 40, parameter 42,
	 * mandatory → update screen. A missing or non-numeric parameter throws into the catch and
	 * nothing happens.
	 */
	public void checkVersion(){
		Parameter param = Singleton.getInstance().getParam("version");
		try {
			int lastVersion = Integer.parseInt(param.p_value);
			String field = param.p_field;

			if (Utils.getVersionCode() < (lastVersion)) {
				if (field.equals("optional")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.updateRecommended), Toast.LENGTH_LONG).show();
				}
				else if (field.equals("mandatory")) {
					 /* firebase analytics */
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Comingup");
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MandatoryVersionPopup");
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
					openUpdateDialog();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void getPaidClicked(View v){
		Intent intent = new Intent(getApplicationContext(),PaymentActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The outcome arrives through onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad.
	 */
	private void loadRewardedVideoAd() {
		mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
				new AdRequest.Builder().build());
	}

 	/**
 	 * A loaded ad turns the button pink and clears any pending effect flag.
 	 */
 	@Override
	public void onRewardedVideoAdLoaded() {
		setGetMoreLivesColor("pink");
		effectPending = false;
	}

	@Override
	public void onRewardedVideoAdOpened() {}

	/**
	 * Plays the one-life effect only if onRewarded ran during this ad, then greys the button
	 * because the shown ad is used up, and requests the next one.
	 */
	@Override
	public void onRewardedVideoAdClosed() {
		if (effectPending) {
			giveLifeEffect(1);
		}
		setGetMoreLivesColor("grey");
		if (mRewardedVideoAd.isLoaded() == false) {
			loadRewardedVideoAd();
		}

	}

	/**
	 * Asks the server to credit one life; with 1 the lives_gifted key is left out, so
	 * redeemRewardedSuccess adds one to the display. effectPending holds the animation until the
	 * ad closes.
	 */
	@Override
	public void onRewarded(RewardItem reward) {
		giveLife(1);
		effectPending = true;
		maxReward++;
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {}

	@Override
	public void onRewardedVideoCompleted() {}

	@Override
	public void onRewardedVideoStarted() {}

	/**
	 * Requests another ad right away after any load error.
	 */
	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode){
		loadRewardedVideoAd();

	}

	/**
	 * Only forwards the count to redeemRewarded; the display changes when the server answers.
	 */
	public void giveLife(int type) {
		redeemRewarded(type);
	}

	/**
	 * Chooses the image by type: 3 for the three-life image, 1 for the single extra life, anything
	 * else for the heart. The image grows to ten times its size over 1000 ms, and a separate
	 * one-second timer hides it afterwards.
	 */
	public void giveLifeEffect(int type){
		if (type==3){imageExtraLife.setImageResource(R.drawable.extralife3);}
		else if  (type==1) {imageExtraLife.setImageResource(R.drawable.extralife);}
		else {imageExtraLife.setImageResource(R.drawable.heart);}

		imageExtraLife.setVisibility(View.VISIBLE);

		ObjectAnimator imageViewObjectAnimatorX = ObjectAnimator.ofFloat(
				imageExtraLife, "scaleX", 10f);
		ObjectAnimator imageViewObjectAnimatorY = ObjectAnimator.ofFloat(
				imageExtraLife, "scaleY", 10f);
		imageViewObjectAnimatorX.setDuration(1000);
		imageViewObjectAnimatorY.setDuration(1000);
		AnimatorSet animatorSetXY = new AnimatorSet();

		animatorSetXY.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				// The listener removes itself first so the restart below does not call it again;
				// the set then restarts with zero duration and a ReverseInterpolator.
				animator.removeListener(this);
				animator.setDuration(0);
				animator.setInterpolator(new ReverseInterpolator());
				animator.start();
			}
		});

		animatorSetXY.play(imageViewObjectAnimatorX).with(imageViewObjectAnimatorY);
		animatorSetXY.start();

		// interval is also the tick period that tryDelayedReconnection passes to its
		// CountDownTimer; it starts at the same 1000 ms.
		interval = 1000;
		// Ticks every 100 ms over 1000 ms; onFinish hides the image, so the effect ends after
		// about a second.
		new CountDownTimer(1000, 100){
			public void onTick(long millisUntilFinished) {
				if ((millisUntilFinished >= 500) && (millisUntilFinished <=3000)) {
					int translucent = getResources().getColor(R.color.translucent);
					int opaque = getResources().getColor(R.color.opaque);
					ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), translucent,
							opaque);
					colorAnimation.setDuration(200);
					colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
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
	 * Mirrors another interpolator by returning 1 minus the delegate's value. Example with the
	 * default linear delegate: input 0.25 → 0.75, input 1 → 0.
	 */
	public class ReverseInterpolator implements Interpolator {
		private final Interpolator delegate;

		public ReverseInterpolator(Interpolator delegate) {
			this.delegate = delegate;
		}

		public ReverseInterpolator() {
			this(new LinearInterpolator());
		}

		@Override
		public float getInterpolation(float input) {
			return 1f - delegate.getInterpolation(input);
		}
	}

	/**
	 * Posts a reward claim for the current show. lives_gifted is sent only for counts above 1, so
	 * a single life is claimed without it.
	 */
	public void redeemRewarded(int livesgifted) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("username", User.getInstance().username);
			params.put("show_id", Integer.toString(Singleton.getInstance().show_id));
			if (livesgifted>1) {params.put("lives_gifted", Integer.toString(livesgifted));}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = Constants.BASE_URL + "data_models/lana_redeem_rewarded";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), redeemRewardedSuccess(), globalFailure());
		// Volley's DefaultRetryPolicy: a 3000 ms first timeout and up to three retries, each
		// adding 1.5 times the current timeout, giving 3000, 7500, 18750 and then 46875 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				3000,
				3,
				1.5f));
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> redeemRewardedSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						// extra_lives grows by exactly one, while the shown count grows by
						// lives_gifted when the response has it. Example: display "4" with
						// lives_gifted 3 → "7". If the display is not a number, parseInt throws
						// and only the display update is skipped.
						User.getInstance().extra_lives++;
						try {
							int numberOfLives = Integer.parseInt(TextNumberOfLives.getText().toString());
							if (response.has("lives_gifted")) {
								numberOfLives += response.getInt("lives_gifted");
							}
							else {
								numberOfLives++;
							}
							TextNumberOfLives.setText(Integer.toString(numberOfLives));
						}
							catch (Exception e) {
								e.printStackTrace();
						}

					} else {
						/* something went wrong */
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	public void terminate(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called from initializations once per alarm launch.
	 */
	public void openAlarmPopup() {
		Intent intent = new Intent(this, PopupActivity.class);
		intent.putExtra("textToDisplay",getResources().getString(R.string.letsPlay));
		intent.putExtra("chachin", true);
		startActivity(intent);
	}

	public void showPopup() {
		Intent intent = new Intent(this, PopupActivity.class);
		intent.putExtra("textToDisplay",Singleton.getInstance().getParam("comeback_later").p_value);
		startActivity(intent);
	}

	/**
	 * Opens the survey prompt with request code 2 and clears the Singleton flag that
	 * initializations sets to true on each resume.
	 */
	public void showSurveyPopup() {
		Intent intent = new Intent(this, PopupSurveyActivity.class);
		intent.putExtra("textToDisplay",getApplicationContext().getString(R.string.pollfishSurvey));
		startActivityForResult(intent,2);
		Singleton.getInstance().mustInitiatePollfish = false;

	}

	/**
	 * Probes the server with the token; the listeners below switch between the master and
	 * alternative URLs and restart through MainActivity when the probe fails.
	 */
	public void getCurrentStatus() {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_current_status";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), getCurrentStatusSuccess(), cSFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> getCurrentStatusSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// An OK answer needs nothing. A non-OK answer on the master URL switches to
					// the alternative and restarts; on the alternative it switches back once and
					// marks backToMasterUrl, so this path is not taken again.
					if (response.get("response").equals("OK")) {
					}
					else {
						if (Singleton.getInstance().alternativeUrlInUse==false){
							/* trying with alternative URL */
							Utils.formAlternativeURL();
							restartMe();
						}
						else if (Singleton.getInstance().alternativeUrlInUse) {
							if (Singleton.getInstance().backToMasterUrl==false){
								/* trying with going back to master URL */
								Utils.backToMasterUrl();
								Singleton.getInstance().backToMasterUrl = true;
								restartMe();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener cSFailure () {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				// Network errors follow master → alternative → master, and once backToMasterUrl is
				// set only the toast is shown.
				if (Singleton.getInstance().alternativeUrlInUse==false){
					/* trying with alternative URL */
					Utils.formAlternativeURL();
					restartMe();
				}
				else if (Singleton.getInstance().alternativeUrlInUse) {
					if (Singleton.getInstance().backToMasterUrl==false){
						/* trying with going back to master URL */
						Utils.backToMasterUrl();
						restartMe();
					}
					else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}

	/**
	 * Starts MainActivity and finishes this screen, so the app's start flow runs again after a URL
	 * switch.
	 */
	public void restartMe(){
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}

	CountDownTimer WDTimer;
	/**
	 * Every 30 s for 20 minutes it calls checkConnectivity, about 40 checks in all; onPause
	 * cancels it and each onResume starts a new one.
	 */
	public void launchWatchDog() {
		WDTimer = new CountDownTimer(1200000, 30000){
		@Override
		public void onTick(long millisUntilFinished) {
			checkConnectivity();
		}

		@Override
		public void onFinish() {
		}
	};
		WDTimer.start();
}

	/**
	 * Acts on the Singleton reconnect flags. A main-socket reconnect also rechecks the chat
	 * socket, so with both flags set the chat steps run twice.
	 */
	public void checkConnectivity() {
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

	/**
	 * Cycles week → month → all time → week. The current view is found by lowercase substrings of
	 * the label, so each locale's leaderboard1w and leaderboard1m strings must contain one of
	 * these substrings for the cycle to advance; any other label starts over at week.
	 */
	public void leaderboardClicked(View v) {
		if (TextLeaderBoard.getText().toString().toLowerCase().contains("sem") || TextLeaderBoard.getText().toString().toLowerCase().contains("wee")){
			getLeaderboard("month");
			TextLeaderBoard.setText(getApplicationContext().getResources().getString(R.string.leaderboard1m));
		}
		else 	if (TextLeaderBoard.getText().toString().toLowerCase().contains("mes") || TextLeaderBoard.getText().toString().toLowerCase().contains("mont")) {
			getLeaderboard("");
			TextLeaderBoard.setText(getApplicationContext().getResources().getString(R.string.leaderboard));
		}
		else {
			getLeaderboard("week");
			TextLeaderBoard.setText(getApplicationContext().getResources().getString(R.string.leaderboard1w));
		}
	}

	/**
	 * Schedules a one-shot wake-up broadcast to MyReceiver 10 s from now. The fixed request code
	 * 101 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so another tap replaces
	 * the pending alarm instead of adding one.
	 */
	public void gearClicked(View v){
		AlarmManager mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, MyReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
				101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 10000, pendingIntent);
	}

	/**
	 * activeSurveySuccess filters out finished surveys from the answer and may redirect or prompt.
	 */
	public void checkIfThereisSurvey() {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("username", User.getInstance().username);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_active_surveys";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), activeSurveySuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	/**
	 * Rewards of the last unfinished lives and money surveys in the active-survey list; each
	 * response resets them to 0.
	 */
	int propietaryLivesReward;
	int propietaryMoneyReward;

	private Response.Listener<JSONObject> activeSurveySuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Utils.formMasterURL();
					propietaryLivesReward = 0;
					propietaryMoneyReward = 0;

					if (response.get("response").equals("OK")) {
						JSONArray hoy = response.getJSONArray("data");
						/* get a list of finished surveys (held in an sp) to validate the survey isn't taken yet */
						JSONArray surveyAlreadyDone = getFinishedSurveys();
						thereisProprietarySurveyMoney = "";
						thereisProprietarySurveyLives = "";

						// Later surveys overwrite earlier ones, so each id and reward ends up from
						// the last unfinished survey of its kind. Example: unfinished A with money
						// 50 and B with lives 2 → money id A with 50, lives id B with 2.
						for (int i = 0; i < hoy.length(); i++) {
							JSONObject obj = hoy.getJSONObject(i);
							String surveyId = obj.getString("survey_id");
							boolean surveyDone = false;
							for (int a=0;a<surveyAlreadyDone.length();a++){
								// String.equals matches only entries stored as JSON strings, so a
								// numeric entry never marks a survey as done.
								if (surveyId.equals(surveyAlreadyDone.get(a))) {surveyDone=true;}
							}
							if (surveyDone==false) {
								if (obj.getInt("money_reward")>0) {
									thereisProprietarySurveyMoney = surveyId;
									propietaryMoneyReward = obj.getInt("money_reward");
								}
								if (obj.getInt("lives_reward")>0) {
									thereisProprietarySurveyLives = surveyId;
									propietaryLivesReward = obj.getInt("lives_reward");
								}
								// These checks run once per unfinished survey, but redirectToURL
								// and openMoreSurveysAvailable commit their flag as false first,
								// so later iterations do not repeat them. A pending URL comes
								// before the more-surveys prompt, and the prompt uses the rewards
								// found so far.
								SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
								boolean needToReturnURL = sharedPref.getBoolean("needToOpenURL", false);
								String urlToReturn = sharedPref.getString("urlToOpen","");
								if (needToReturnURL){
									redirectToURL(urlToReturn);
								}
								else	if (sharedPref.getBoolean("needToCheckMoreSurveys",false)){
									if ((propietaryMoneyReward>0) || (propietaryLivesReward>0)) {
										openMoreSurveysAvailable(propietaryMoneyReward, propietaryLivesReward);
									}
								}

							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Clears the stored URL and its flag before opening the browser, so each stored URL opens
	 * once.
	 */
	public void redirectToURL(String url) {
		SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("needToOpenURL", false);
		editor.putString("urlToOpen", "");
		editor.commit();
		Intent intentWebBrowser = new Intent(Intent.ACTION_VIEW);
		intentWebBrowser.setData(Uri.parse(url));
		startActivity(intentWebBrowser);
	}

	/**
	 * When both counts are positive, the lives text replaces the money text. Example: num 50,
	 * lives 2 → only the lives message. The prompt comes back through request code 4.
	 */
	public void openMoreSurveysAvailable(int num, int lives) {
		SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("needToCheckMoreSurveys", false);
		editor.commit();

		String msg = "";
		if (num>0) {
			msg = getApplicationContext().getResources().getString(R.string.moreMoneySurvey) + " $" + Integer.toString(num) + " " +
					getApplicationContext().getResources().getString(R.string.pesos);
		}
		if (lives>0){
			msg = getApplicationContext().getResources().getString(R.string.moreLivesSurvey) + " " + Integer.toString(lives) + " " +
					getApplicationContext().getResources().getString(R.string.lives);
		}
		Intent intent = new Intent(getApplicationContext(), PopupActivityYesNo.class);
		intent.putExtra("proprietaryMoneyReward", num);
		intent.putExtra("mustReturn", true);
		intent.putExtra("textToDisplay", msg);
		editor.commit();
		startActivityForResult(intent, 4);
	}

	/**
	 * Reads the doneSurvey JSON array, defaulting to "[]"; unparsable text also yields an empty
	 * array, so every survey then counts as unfinished.
	 */
	public JSONArray getFinishedSurveys() {
		SharedPreferences sharedPref= getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);

		String surveys = sharedPref.getString("doneSurvey","[]");
		JSONArray list = new JSONArray();
		try {
			list = new JSONArray(surveys);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * mode selects which stored survey id is sent; any other mode sends no survey_id.
	 */
	public void getSpecificSurveyData(String mode) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			params.put("token", Singleton.getInstance().generateToken());
			params.put("username", User.getInstance().username);
			if (mode.equals("proprietarySurveyMoney")) {
				params.put("survey_id", thereisProprietarySurveyMoney);
			}
			if (mode.equals("proprietarySurveyLives")) {
				params.put("survey_id", thereisProprietarySurveyLives);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Constants.BASE_URL + "data_models/lana_get_survey_data";
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, new JSONObject(params), getSpecficSurveySuccess(), globalFailure());
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
	}

	private Response.Listener<JSONObject> getSpecficSurveySuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.get("response").equals("OK")) {
						JSONArray questionsArray = response.getJSONArray("listOfQuestions");
						JSONObject survey = response.getJSONObject("survey_data");
						// Both ids are cleared before the survey opens, so the next
						// setGetMoreLivesColor call no longer keeps the button pink for it.
						thereisProprietarySurveyMoney = "";
						thereisProprietarySurveyLives = "";
						startGenericSurvey(survey, questionsArray);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Chooses the screen from the first question's type, checked in order so the last match wins:
	 * grid or list → image survey, open → open survey, slider → slider survey, any type containing
	 * "responseless" → responseless survey with the type as subtype. No match, no type or an empty
	 * list keeps GenericSurvey. The survey always starts at question 1.
	 */
	public void startGenericSurvey(JSONObject survey, JSONArray listOfQuestions) {
		Intent intent = new  Intent(getApplicationContext(), GenericSurvey.class);

		/* pick the survey screen from the type of the first question */
		try {
			JSONObject questionFromOrder = listOfQuestions.getJSONObject(0);
			if (questionFromOrder.has("type")) {
				if (questionFromOrder.getString("type").equals("grid") || questionFromOrder.getString("type").equals("list")) {
					intent = new Intent(getApplicationContext(), GenericImageSurvey.class);
				}
				if (questionFromOrder.getString("type").equals("open")) {
					intent = new  Intent(getApplicationContext(), GenericOpenSurvey.class);
				}
				if (questionFromOrder.getString("type").equals("slider")) {
					intent = new Intent(getApplicationContext(), GenericSliderSurvey.class);
				}
				if (questionFromOrder.getString("type").contains("responseless")) {
					intent = new Intent(getApplicationContext(), GenericResponselessSurvey.class);
					intent.putExtra("subtype", questionFromOrder.getString("type"));
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		intent.putExtra("surveyData",survey.toString());
		intent.putExtra("listOfQuestions",listOfQuestions.toString());
		intent.putExtra("qID","1");
		intent.putExtra("proprietaryLivesReward", propietaryLivesReward);
		intent.putExtra("proprietaryMoneyReward", propietaryMoneyReward);

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("showSurveyPopup", true);

		editor.commit();
		startActivity(intent);

	}

	/* ADAPTER */
	public class PeopleArrayAdapter extends ArrayAdapter<PeopleCell> {
		/**
		 * The list is the same object the activity passed in as listOfGuys, so getCount and
		 * getItem follow that list.
		 */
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
		 * Inflates a row only when none is recycled and caches its views in a ViewHolder tag;
		 * recycled rows reuse the cached views and only get new text and a new image. Both fonts
		 * are created from assets on every call.
		 */
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
			Typeface robotoBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

			PeopleCell person = getItem(position);

			ViewHolder holder = null;

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new ViewHolder();
				holder.textName = (TextView) row.findViewById(R.id.textName);
				holder.textName.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textName.setTypeface(robotoLight);
				holder.imagePicture = (ImageView) row.findViewById(R.id.imagePicture);
				holder.textAmount = (TextView) row.findViewById(R.id.textAmount);
				holder.textAmount.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textAmount.setTypeface(robotoBold);
				holder.textPosition = (TextView) row.findViewById(R.id.TextPosition);
				holder.textPosition.setTextColor(ContextCompat.getColor(context, R.color.TXTpinkish));
				holder.textPosition.setTypeface(robotoBold);

				row.setTag(holder);

			} else {
				holder = (ViewHolder) row.getTag();
			}

			holder.textName.setText(person.name);
			boolean picOk = true;
			// Loads the small Graph API profile picture by username, cropped with CircleTransform;
			// if that call throws, the same image is loaded again without the transform.
			try {
				Picasso.with(context).load("https://graph.facebook.com/" + person.username + "/picture?type=small").transform(new CircleTransform()).into(holder.imagePicture);
			} catch (Exception e) {
				e.printStackTrace();
				picOk = false;
			}
			if (picOk==false){
				Picasso.with(context).load("https://graph.facebook.com/" + person.username + "/picture?type=small").into(holder.imagePicture);
			}
			holder.textAmount.setText(person.amount);
			holder.textPosition.setText(Integer.toString(person.position));

			return row;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public PeopleCell getItem(int position) {
			return data.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 when there is no list.
			if (data != null)
				return data.size();

			return 0;
		}
	}
}
