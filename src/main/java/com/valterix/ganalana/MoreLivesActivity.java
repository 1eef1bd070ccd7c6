/*
 * Screen offering ways to earn lives: a video, a lives survey, a money survey, sharing a referral
 * code, and buying lives. onCreate reads from the intent which options exist and what they reward.
 * prepareLayout then greys out unavailable tiles and fills the reward labels from those extras and
 * Singleton parameters. Video and survey taps return a "result" string through setResult and close
 * the screen. Buying and sharing happen here: a buy is confirmed in a yes/no popup and then posted
 * to the server, and a share shows a popup and, after a delay, opens the system share chooser with
 * the user's referral code.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MoreLivesActivity extends AppCompatActivity {

    String tag = "Lana";
    Typeface roboto, robotoCondensed;
    /**
     * Lives offered for the demographic survey, read from the lives_for_demo_survey parameter and
     * shown as the lives survey reward.
     */
    String livesForDemosurvey;
    /**
     * Rewards from the intent, 0 when absent; a lives reward of 0 also makes a lives survey tap
     * report "lucid".
     */
    int proprietaryMoneyReward, proprietaryLivesReward;
    TextView heartBgnd1, heartBgnd2, heartBgnd2b, heartBgnd3, heartBgnd4;
    boolean demoSurveyIsDone;

    /**
     * Availability flags read in onCreate; prepareLayout uses them to decide which tiles to grey
     * out.
     */
    boolean thereisVideo;
    boolean thereisSurvey;
    boolean thereisShare;
    boolean thereisProprietarySurveyMoney;
    boolean thereisProprietarySurveyLives;

    ImageView imageHeart1, imageHeart2, imageHeart2b, imageHeart3, imageHeart4;
    TextView moneyReward, livesReward, textLivesCount4;
    TextView textWatchVideo, textSurveyLives, textSurveyMoney, textShare, textBuyLives;
    //for readback of parameters
    String costOfLife;
    /**
     * Both strings hold their defaults or parameter values from prepareLayout and are reused in
     * the confirmation text and the buy request, so the user confirms the same numbers that are
     * sent.
     */
    String numberOfLivesBought;

    private AdView adViewHomepage;

    /**
     * Kept in a field so that a second share tap and onDestroy can cancel a pending chooser.
     */
    CountDownTimer shareTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_morelives);

        try {
            thereisVideo = getIntent().getBooleanExtra("thereisVideo", false);
        } catch (Exception e) {
            e.printStackTrace();
            thereisVideo = false;
        }

        try {
            thereisSurvey = getIntent().getBooleanExtra("thereisSurvey", false);
        } catch (Exception e) {
            e.printStackTrace();
            thereisSurvey = false;
        }

        try {
            thereisShare = getIntent().getBooleanExtra("thereisShare", false);
        } catch (Exception e) {
            e.printStackTrace();
            thereisShare = false;
        }


        try {
            // getStringExtra returns null for a missing extra, and the resulting
            // NullPointerException lands in the catch, which sets true. A missing extra therefore
            // counts as available, and only an empty string disables the tile. Example: "" gives
            // false, "x" gives true, and no extra gives true.
            thereisProprietarySurveyMoney = !getIntent().getStringExtra("thereisProprietarySurveyMoney").equals("");
        } catch (Exception e) {
            e.printStackTrace();
            thereisProprietarySurveyMoney = true;
        }

        try {
            thereisProprietarySurveyLives = !getIntent().getStringExtra("thereisProprietarySurveyLives").equals("");
        } catch (Exception e) {
            e.printStackTrace();
            thereisProprietarySurveyLives = true;
        }

        try {
            proprietaryMoneyReward = getIntent().getIntExtra("proprietaryMoneyReward", 0);
        } catch (Exception e) {
            e.printStackTrace();
            proprietaryMoneyReward = 0;
        }

        try {
            proprietaryLivesReward = getIntent().getIntExtra("proprietaryLivesReward", 0);
        } catch (Exception e) {
            e.printStackTrace();
            proprietaryLivesReward = 0;
        }

        // Read without a try block; it defaults to false, so a missing extra offers the
        // demographic survey.
        demoSurveyIsDone = getIntent().getBooleanExtra("demoSurveyIsDone", false);

        // prepareLayout reads all the fields set above, so it must run after them.
        prepareLayout();
    }


    public void prepareLayout() {


        // Fonts load from app assets; the Regular one is set on the five option labels below.
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        heartBgnd1 = (TextView) findViewById(R.id.heartBgnd1);
        heartBgnd2 = (TextView) findViewById(R.id.heartBgnd2);
        heartBgnd2b = (TextView) findViewById(R.id.heartBgnd2b);
        heartBgnd3 = (TextView) findViewById(R.id.heartBgnd3);
        heartBgnd4 = (TextView) findViewById(R.id.heartBgnd4);

        textWatchVideo = (TextView) findViewById(R.id.textWatchVideos);
        textWatchVideo.setTypeface(robotoCondensed);

        textSurveyLives = (TextView) findViewById(R.id.textSurvey);
        textSurveyLives.setTypeface(robotoCondensed);

        textSurveyMoney = (TextView) findViewById(R.id.textSurveyb);
        textSurveyMoney.setTypeface(robotoCondensed);

        textShare = (TextView) findViewById(R.id.textShare);
        textShare.setTypeface(robotoCondensed);

        textBuyLives = (TextView) findViewById(R.id.textBuyLives);
        textBuyLives.setTypeface(robotoCondensed);

        // The banner ad starts loading as soon as the views are found.
        adViewHomepage = (AdView) findViewById(R.id.adViewPayment);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewHomepage.loadAd(adRequest);


        imageHeart1 = (ImageView) findViewById(R.id.imageHeart1);
        imageHeart2 = (ImageView) findViewById(R.id.imageHeart2);
        imageHeart2b = (ImageView) findViewById(R.id.imageHeart2b);
        imageHeart3 = (ImageView) findViewById(R.id.imageHeart3);
        imageHeart4 = (ImageView) findViewById(R.id.imageHeart4);

        livesReward = (TextView) findViewById(R.id.textLivesCount2);
        moneyReward = (TextView) findViewById(R.id.textLivesCount2b);
        textLivesCount4 = (TextView) findViewById(R.id.textLivesCount4);


        if (!thereisVideo) {
            disableVideo();
        }

        // Even with no proprietary lives survey, disableSurveyLives may keep the tile enabled and
        // show the lucid_lives count instead.
        // The demographic survey, while not done, is what the lives survey tile offers.
        if (!demoSurveyIsDone) {
            // Example: a lives_for_demo_survey value of "2" shows "+2" on the lives survey tile.
            livesForDemosurvey = Singleton.getInstance().getParam("lives_for_demo_survey").p_value;
            livesReward.setText("+" + livesForDemosurvey);
        } else if (!thereisProprietarySurveyLives) {
            disableSurveyLives();
        } else {
            // Example: proprietaryLivesReward 3 shows "+3".
            livesReward.setText("+" + Integer.toString(proprietaryLivesReward));
        }

        // With no money survey the tile is greyed and its label is just "$"; otherwise a reward of
        // 10 shows "+$10".
        if (!thereisProprietarySurveyMoney) {
            disableSurveyMoney();
            moneyReward.setText("$");
        } else {
            moneyReward.setText("+$" + Integer.toString(proprietaryMoneyReward));
        }

        if (!thereisShare) {
            disableShare();
        }


        // Starts at "5" and falls back to it if reading the costOfLife parameter throws, so the
        // label then reads the buylives text followed by " $5".
        costOfLife = "5";
        try {
            costOfLife = Singleton.getInstance().getParam("costOfLife").p_value;
        } catch (Exception e) {
            costOfLife = "5";
        }

        textBuyLives.setText(getResources().getString(R.string.buylives) + " $" + costOfLife);



        // Same pattern with a default of "3", which is shown as "+3".
        numberOfLivesBought = "3";
        try {
            numberOfLivesBought = Singleton.getInstance().getParam("numberOfLivesBought").p_value;
        } catch (Exception e) {
            numberOfLivesBought = "3";
        }

        textLivesCount4.setText("+" + numberOfLivesBought);


    }

    /**
     * Finishing without setResult hands the caller RESULT_CANCELED, so Back picks no option.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * The choice is left as the activity result under "result"; this screen does not play the
     * video itself.
     */
    public void watchVideoClicked(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "watchVideo");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Same order as prepareLayout: an unfinished demographic survey comes first, then a zero
     * proprietary reward reports "lucid", otherwise the proprietary lives survey. Example: survey
     * done and reward 0 gives "lucid".
     */
    public void surveyLivesClicked(View v) {

        Intent returnIntent = new Intent();

        if (!demoSurveyIsDone) {
            returnIntent.putExtra("result", "demoSurvey");
        } else if(proprietaryLivesReward==0) {
            returnIntent.putExtra("result", "lucid");
        } else {
            returnIntent.putExtra("result", "proprietarySurveyLives");
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void surveyMoneyClicked(View v) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "proprietarySurveyMoney");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void oldshareClicked(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "share");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Starts the 3000 ms share timer before showing the explanation popup, so the chooser opens
     * about three seconds after the popup appears.
     */
    public void shareClicked(View v) {


        holdOn();
        openPopup();
        selfDestruction();


    }


    /**
     * Buying needs a yes in the confirmation popup first; onActivityResult then starts the
     * request.
     */
    public void buyLivesClicked(View v) {

        openPopupYesNo();
    }


    public void openPopupYesNo() {

        Intent i = new Intent(MoreLivesActivity.this, PopupActivityYesNo.class);
        // Example: 3 lives at cost 5 reads "Compras 3 vidas por $5 pesos".
        String textOut = "Compras " + numberOfLivesBought + " vidas por $" + costOfLife + " pesos";
        i.putExtra("textToDisplay", textOut);
        i.putExtra("chachin", false);
        i.putExtra("mustReturn", true);
        // Request code 1 is the one onActivityResult checks for the yes/no answer.
        startActivityForResult(i,1);
    }


    public void openPopup() {

        Intent i = new Intent(MoreLivesActivity.this, PopupActivity.class);

        String textOut = "\u00a1Por cada persona que utilice tu c\u00f3digo, recibir\u00e1s tres vidas";
        i.putExtra("textToDisplay", textOut);

        i.putExtra("chachin", false);
        // Started without asking for a result, so nothing comes back from this popup.
        startActivity(i);
    }


    public void holdOn() {

        // A 3000 ms timer; ticks do nothing, and all the work is in onFinish. A tap again restarts
        // the wait, for one chooser.
        if (shareTimer != null) shareTimer.cancel();
        shareTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Logs the shared_lives event each time the chooser is about to open.
                new EventTracker("shared_lives", "");

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);


                // The text is shareTextHead, the referral code in single quotes, then
                // shareTextTail; for a code ABC it is head + " 'ABC' " + tail.
                String refCode = Utils.getRefCode();

                String usualShare = getResources().getString(R.string.shareTextHead);
                usualShare += " '";

                usualShare += refCode;

                usualShare += "' ";

                usualShare += getResources().getString(R.string.shareTextTail);

                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Gana Lana");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, usualShare);

                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share via"));

            }
        }.start();
    }


    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending onFinish from opening the chooser after this screen is
        // gone.
        if (shareTimer != null) shareTimer.cancel();
        super.onDestroy();
    }

    public void selfDestruction() {

        new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }


    /**
     * Greys the video tile: the background and text colours change, the background view stops
     * taking clicks and the heart turns grey.
     */
    public void disableVideo() {

        heartBgnd1.setBackgroundResource(R.drawable.roundbutton_grey_smallround);
        heartBgnd1.setTextColor(Color.parseColor("#f7f7f7"));

        textWatchVideo.setTextColor(Color.parseColor("#9f9f9f"));
        heartBgnd1.setClickable(false);
        imageHeart1.setImageResource(R.drawable.heart_grey);
    }

    public void disableSurveyLives() {

        // The tile is greyed when a lucid survey was taken within the separation window or the
        // user's country is not in the list.
        if(thereisRecentLucid() || !rightCountry()) {

            heartBgnd2.setBackgroundResource(R.drawable.roundbutton_grey_smallround);
            heartBgnd2.setTextColor(Color.parseColor("#f7f7f7"));

            textSurveyLives.setTextColor(Color.parseColor("#9f9f9f"));
            heartBgnd2.setClickable(false);
            imageHeart2.setImageResource(R.drawable.heart_grey);
        } else {
            livesReward.setText("+" + Singleton.getInstance().getParam("lucid_lives").p_value);
        }
    }


    //countries where the Lucid survey is offered
    public boolean rightCountry() {

       // Matches exact strings, with Spanish and English spellings for some countries: "Mexico"
       // and "México" both pass, but "mexico" does not.
       String country = User.getInstance().country;

       if(country.equals("M\u00e9xico") || country.equals("Mexico") || country.equals("United States") || country.equals("Estados Unidos")
        || country.equals("Colombia") || country.equals("Espa\u00f1a") || country.equals("Argentina")) {

           return true;
       }

       return false;
    }

    /**
     * Reports whether fewer than lucid_separation hours have passed since last_lucid in the app's
     * private preferences; the limit is 4 hours when the parameter can't be read as a number.
     */
    public boolean thereisRecentLucid() {

        int hoursSeparation = 4;

        try {
            hoursSeparation = Integer.parseInt(Singleton.getInstance().getParam("lucid_separation").p_value);
        } catch(Exception e) {
            e.printStackTrace();
            hoursSeparation = 4;
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "com.valterix.ganalana", MODE_PRIVATE);

        //both values are in seconds
        long lastLucid = prefs.getLong("last_lucid", 0);
        // A last_lucid that was never stored reads as 0, so the difference is the whole epoch time
        // and the check returns false.
        long now = System.currentTimeMillis()/1000;
        long difference =  now - lastLucid;

        // Example: with 4 hours the limit is 14400 s, so a last survey 10000 s ago gives true and
        // one 20000 s ago gives false.
        if (difference < hoursSeparation * 3600)
            return true;
        else
            return false;
    }

    /**
     * Same greying for the money survey tile, with a grey circle instead of a heart.
     */
    public void disableSurveyMoney() {

        heartBgnd2b.setBackgroundResource(R.drawable.roundbutton_grey_smallround);
        heartBgnd2b.setTextColor(Color.parseColor("#f7f7f7"));

        textSurveyMoney.setTextColor(Color.parseColor("#9f9f9f"));
        heartBgnd2b.setClickable(false);
                imageHeart2b.setImageResource(R.drawable.circle_grey);
    }

    /**
     * Same greying for the share tile.
     */
    public void disableShare() {

        heartBgnd3.setBackgroundResource(R.drawable.roundbutton_grey_smallround);
        heartBgnd3.setTextColor(Color.parseColor("#f7f7f7"));

        textShare.setTextColor(Color.parseColor("#9f9f9f"));
        heartBgnd3.setClickable(false);
        imageHeart3.setImageResource(R.drawable.heart_grey);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the yes/no popup uses request code 1, and only a "yes" result buys; a cancelled
        // popup or any other answer does nothing.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){

                String dataResult = data.getStringExtra("result");
                if (dataResult.equals("yes")) {

                    buyLives();
                }
            }

        }

    }

    /**
     * Sends the token, the username and the same cost and count strings the confirmation showed to
     * lana_buy_lives; the reply goes to buyLivesSuccess and a network error to globalFailure.
     */
    public void buyLives() {

        Map<String, String> params = new HashMap<>();

        try {

            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("costOfLife", costOfLife);
            params.put("numberOfLivesBought", numberOfLivesBought);


        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/lana_buy_lives";

        JsonObjectRequest jobjRequest = new JsonObjectRequest(
                url,
                new JSONObject(params),
                buyLivesSuccess(),
                globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jobjRequest);


    }

    /**
     * A network error on the purchase shows couldntUseLife and closes the screen without setting a
     * result.
     */
    private Response.ErrorListener globalFailure() {

        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    private Response.Listener<JSONObject> buyLivesSuccess() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Only "OK" closes the screen after the livesGiven toast; any other reply
                    // shows couldntUseLife and keeps the screen open, and a missing "response" key
                    // is only printed.
                    if (response.get("response").equals("OK")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.livesGiven), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
