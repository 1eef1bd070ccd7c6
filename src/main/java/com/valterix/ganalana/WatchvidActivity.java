/*
 * Lets the user earn up to three extra lives by watching rewarded video ads, shown as three heart
 * buttons that are offered one at a time. onCreate copies the allowed count from the Singleton
 * parameter "redeemable_lives" into User and redeemableLives, greys all hearts, then offers heart
 * 1. Tapping the offered heart loads an ad. When it loads, the current heart is used, sequence
 * advances, the next heart is offered and the ad is shown. A reward calls giveLife, which posts
 * the redemption to the server and lowers the count, and closing the ad plays the extra-life
 * effect. After the third heart, with no lives left, terminate returns to MainActivity. The shared
 * state is sequence, redeemableLives, the three status strings, livesgiven and effectPending.
 */
package com.valterix.ganalana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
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
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.valterix.ganalana.Managers.Communicator;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WatchvidActivity extends AppCompatActivity
        implements RewardedVideoAdListener {

    String tag = "Lana";
    ImageView heart1;
    ImageView heart2;
    ImageView heart3;
    TextView heartBgnd1;
    TextView heartBgnd2;
    TextView heartBgnd3;
    /**
     * "pending" marks a heart as offered; setButtonStatus gives every heart another value ("used")
     * in prepareLayout, so the click handlers' equals calls never see null.
     */
    String status1;
    String status2;
    String status3;

    TextView textJustWatch;

    ImageView imageExtraLife;

    private RewardedVideoAd mRewardedVideoAd;

    TextView textGetMoreLives;
    Typeface robotoCondensed;
    Typeface roboto;
    ProgressBar spinningWheel;
    /**
     * Lives still grantable on this screen: it gates taps and the lighting of hearts 2 and 3, and
     * giveLife lowers it by one per reward.
     */
    int redeemableLives;
    /**
     * 1-based number of the heart in play, advanced when an ad loads, so it can pass 3 after the
     * third ad.
     */
    int sequence;

    int interval = 0;
    /**
     * Sequence numbers, as strings, that already earned a life, so a repeated reward for the same
     * ad is not redeemed twice.
     */
    ArrayList<String> livesgiven;
    /**
     * Set by onRewarded so the ad-closed callback knows to play the extra-life animation.
     */
    boolean   effectPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_watchvideos);

        sequence = 1;

        livesgiven = new ArrayList<>();
        prepareLayout();
        Singleton.context = getApplicationContext();

        // User is reset to 0 first, so if the parameter is missing or not a number User holds 0
        // instead of an older count; getRedeemableLives_v2 then reads the field back from User
        // either way.
        User.getInstance().setRedeemables(0);
        try {
            redeemableLives = Integer.parseInt(Singleton.getInstance().getParam("redeemable_lives").p_value);
            User.getInstance().setRedeemables(redeemableLives);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getRedeemableLives_v2();
        effectPending = false;
    }

    public void prepareLayout() {

        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto          = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");



        textGetMoreLives = findViewById(R.id.textGetMoreLives);
        textGetMoreLives.setTypeface(roboto);
        textJustWatch = findViewById(R.id.textJustWatch);
        textJustWatch.setTypeface(robotoCondensed);
        heartBgnd1 = findViewById(R.id.heartBgnd1);
        heartBgnd2 = findViewById(R.id.heartBgnd2);
        heartBgnd3 = findViewById(R.id.heartBgnd3);
        heart1 = findViewById(R.id.heart1);
        heart2 = findViewById(R.id.heart2);
        heart3 = findViewById(R.id.heart3);



        // The listener is this activity, so every onRewarded* callback below is driven by this
        // single ad instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        spinningWheel = findViewById(R.id.spinningWheel);
        spinningWheel.setVisibility(View.INVISIBLE);


        imageExtraLife   = findViewById(R.id.imageExtraLife);
        imageExtraLife.setVisibility(View.INVISIBLE);

        // All hearts start greyed; getRedeemableLives_v2 in onCreate then offers heart 1.
        setButtonStatus(1, "used");
        setButtonStatus(2, "used");
        setButtonStatus(3, "used");
        sequence= 1;

        // Each heart acts only while offered. Disabling it blocks a second tap from starting
        // another load, and the spinner stays up until the ad loads or fails. With no lives left,
        // only a toast is shown.
        heartBgnd1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status1.equals("pending")) {
                    if (redeemableLives >= 1) {
                        loadRewardedVideoAd();
                        spinningWheel.setVisibility(View.VISIBLE);
                        heartBgnd1.setClickable(false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Todas las vidas posibles han sido otorgadas", Toast.LENGTH_SHORT).show();
                    }
                }
            }//endonclick
        });//endonclick


        heartBgnd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status2.equals("pending")) {
                    if (redeemableLives >= 1) {
                        loadRewardedVideoAd();
                        spinningWheel.setVisibility(View.VISIBLE);
                        heartBgnd2.setClickable(false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Todas las vidas posibles han sido otorgadas", Toast.LENGTH_SHORT).show();
                    }
                }
            }//endonclick
        });//endonclick


        heartBgnd3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status3.equals("pending")) {
                    if (redeemableLives >= 1) {
                        loadRewardedVideoAd();
                        spinningWheel.setVisibility(View.VISIBLE);
                        heartBgnd3.setClickable(false);
                    } else {
                        Toast.makeText(getApplicationContext(), "Todas las vidas posibles han sido otorgadas", Toast.LENGTH_SHORT).show();
                    }
                }
            }//endonclick
        });//endonclick


    }//end of prepare layout



    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build());
    }



    /**
     * Stores the status, then draws the heart. Heart 1 lights on "pending" alone, while hearts 2
     * and 3 also need at least one redeemable life. Example: with 0 lives, setButtonStatus(2,
     * "pending") records "pending" but leaves heart 2 grey and unclickable. A button number
     * outside 1 to 3 matches no case and changes nothing.
     */
    public void setButtonStatus(int button, String status) {

        switch (button) {
            case 1:
                status1 = status;
                if (status.equals("pending")) {
                    heart1.setImageResource(R.drawable.heart_white);
                    heartBgnd1.setBackgroundResource(R.drawable.roundbutton_pink_smallround);
                    heartBgnd1.setTextColor(getResources().getColor(R.color.TXTpinkish));
                    heartBgnd1.setClickable(true);
                } else {
                    heart1.setImageResource(R.drawable.heart_grey);
                    heartBgnd1.setBackgroundResource(R.drawable.roundbutton_white_smallround);
                    heartBgnd1.setTextColor(getResources().getColor(R.color.white));
                    heartBgnd1.setClickable(false);
                }
                break;
            case 2:
                status2 = status;
                if (status.equals("pending")&&(redeemableLives>=1)) {
                    heart2.setImageResource(R.drawable.heart_white);
                    heartBgnd2.setBackgroundResource(R.drawable.roundbutton_pink_smallround);
                    heartBgnd2.setTextColor(getResources().getColor(R.color.TXTpinkish));
                    heartBgnd2.setClickable(true);
                } else {
                    heart2.setImageResource(R.drawable.heart_grey);
                    heartBgnd2.setBackgroundResource(R.drawable.roundbutton_white_smallround);
                    heartBgnd2.setTextColor(getResources().getColor(R.color.white));
                    heartBgnd2.setClickable(false);
                }
                break;
            case 3:
                status3 = status;
                if (status.equals("pending") && (redeemableLives>=1)) {
                    heart3.setImageResource(R.drawable.heart_white);
                    heartBgnd3.setBackgroundResource(R.drawable.roundbutton_pink_smallround);
                    heartBgnd3.setTextColor(getResources().getColor(R.color.TXTpinkish));
                    heartBgnd3.setClickable(true);
                } else {
                    heart3.setImageResource(R.drawable.heart_grey);
                    heartBgnd3.setBackgroundResource(R.drawable.roundbutton_white_smallround);
                    heartBgnd3.setTextColor(getResources().getColor(R.color.white));
                    heartBgnd3.setClickable(false);
                }
                break;
        }

    }


    public void getRedeemableLives_v2() {
        // Takes the count from User instead of the server, and lights heart 1 only while the first
        // heart is still in play.
        redeemableLives = User.getInstance().getRedeemables();
        if (sequence == 1) {
            setButtonStatus(1, "pending");
        }
    }



    /**
     * Posts token, username and show_id as JSON to lana_rewardable_lives. If building a value
     * throws, the request still goes out with the keys put so far. Errors go to globalFailure.
     */
    public void getRedeemableLives() {
        Map params         = new HashMap();

        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("show_id", Integer.toString(Singleton.getInstance().show_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/lana_rewardable_lives";
        JSONObject jobj = new JSONObject(params);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (url, jobj, redeemableSuccess(), globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
    }

    private Response.Listener<JSONObject> redeemableSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject updates) {
                try {
                    // A missing "response" key throws and is caught below; only the String "OK"
                    // matches. The integer in "data" becomes the count.
                    if (updates.get("response").equals("OK")) {
                        redeemableLives = updates.getInt("data");
                        if (sequence == 1) {
                            setButtonStatus(1, "pending");
                        }
                    } else {
                        redeemableLives = 0;
                        Toast.makeText(getApplicationContext(), getResources().
                                getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
    }


    /**
     * Does nothing until an ad is loaded. While sequence is within the count, it offers that
     * heart, greys the other two and advances, e.g. sequence 2 with 3 lives offers heart 2 and
     * leaves sequence at 3. Otherwise all three are greyed.
     */
    public void proceedWithButtons() {
        if (mRewardedVideoAd.isLoaded()) {
            if (sequence <= redeemableLives) {
                if (sequence == 1) {
                    heartBgnd1.setClickable(true);
                    setButtonStatus(1, "pending");
                    setButtonStatus(2, "used");
                    setButtonStatus(3, "used");
                }
                if (sequence == 2) {
                    heartBgnd2.setClickable(true);

                    setButtonStatus(1, "used");
                    setButtonStatus(2, "pending");
                    setButtonStatus(3, "used");
                }
                if (sequence == 3) {
                    heartBgnd3.setClickable(true);
                    setButtonStatus(1, "used");
                    setButtonStatus(2, "used");
                    setButtonStatus(3, "pending");
                }
                sequence++;
            } else {
                setButtonStatus(1, "used");
                setButtonStatus(2, "used");
                setButtonStatus(3, "used");
            }
        }
    }


    /**
     * Shared error handler for both requests: a generic toast plus a debug log of the Volley
     * error.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.somethingwentwrong),
                        Toast.LENGTH_SHORT).show();
                Log.d(tag, error.toString());
            }
        };
    }

    public void startCountdown() {
        Log.d("communicator", "starting countdown");
        int   totalTime        = 0;
        try {
            totalTime          = Singleton.PARAM_USE_LIFE_PERIOD;
        } catch (Exception e) {
            e.printStackTrace();
            // 300000 ms, five minutes, is used when reading the period throws.
            totalTime = 300000;
        }

        interval = 1000; //1 second


        new CountDownTimer(totalTime, interval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Closes this screen directly, without opening MainActivity as terminate does.
     */
    public void noClicked(View v) {
        finish();
    }


    @Override
    public void onResume() {
        // The ad is paused, resumed and destroyed along with the activity's own lifecycle.
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        spinningWheel.setVisibility(View.INVISIBLE);
        // The heart advances when the ad loads, before any reward. Example: sequence 1 marks heart
        // 1 used, becomes 2 and offers heart 2, which lights only if a life remains. After the
        // third load sequence becomes 4, which setButtonStatus ignores.
        setButtonStatus(sequence, "used");
        sequence++;
        setButtonStatus(sequence, "pending");
        mRewardedVideoAd.show();
    }



    @Override
    public void onRewardedVideoAdOpened() {
    }


    @Override
    public void onRewardedVideoStarted() {
    }




    @Override
    public void onRewardedVideoCompleted() {
    }





    @Override
    public void onRewardedVideoAdLeftApplication() {
    }






    @Override
    public void onRewardedVideoAdClosed() {
        // A rewarded close plays the effect, which runs the same end check itself. A close without
        // a reward leaves only if the third heart is reached and no lives remain; otherwise the
        // screen stays.
        if (effectPending) {
            giveLifeEffect();
        } else {
            if ((sequence>=3) && (redeemableLives<=0)) {
                terminate();
            }
        }
    }



    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load hides the spinner and offers the same heart again, so a tap tries once more.
        spinningWheel.setVisibility(View.INVISIBLE);
        setButtonStatus(sequence, "pending");
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrongRetry), Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onRewarded(RewardItem reward) {
        // giveLife keys the reward on the already advanced sequence; the flag is read when the ad
        // closes.
        giveLife();
        effectPending = true;
    }

    public void giveLife() {
        String lifeToGive = Integer.toString(sequence);
        int foundLife = livesgiven.indexOf(lifeToGive);
        if (foundLife<0) {
            // The server call is queued first. getRedeemableLives_v2 then reloads the count from
            // User, so the decrement below starts from User's value; it lights no heart here
            // because sequence is at least 2 after a load.
            redeemRewarded();
            getRedeemableLives_v2();
            livesgiven.add(lifeToGive);
            // One redeemable life fewer, here and in User, for example 1 after the second heart of 3.
            try { User.getInstance().setRedeemables(--redeemableLives);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }


    // Runs the wrapped interpolator backwards
    public class ReverseInterpolator implements Interpolator {

        private final Interpolator delegate;

        public ReverseInterpolator(Interpolator delegate)
        {
            this.delegate = delegate;
        }

        public ReverseInterpolator()
        {
            this(new LinearInterpolator());
        }

        @Override
        public float getInterpolation(float input)
        {
            // Example with the default linear delegate: input 0.25 gives 0.75, so the animation
            // runs from end toward start.
            return 1 - this.delegate.getInterpolation(input);
        }
    }

    public void giveLifeEffect() {
        imageExtraLife.setVisibility(View.VISIBLE);
        // Both axes grow to 10 times over 1000 ms, played together by the set.
        ObjectAnimator scaleDown_heart1 = ObjectAnimator.ofFloat(imageExtraLife, "scaleX", 10f);
        ObjectAnimator scaleDown_heart2 = ObjectAnimator.ofFloat(imageExtraLife, "scaleY", 10f);

        scaleDown_heart1.setDuration(1000);
        scaleDown_heart2.setDuration(1000);

        AnimatorSet scaleDownPulseDown = new AnimatorSet();
        scaleDownPulseDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {


                // Removing the listener first keeps the restart from calling this handler again,
                // which would loop. The rerun has zero duration and the reversed interpolator.
                animator.removeListener(this);
                animator.setDuration(0);
                animator.setInterpolator(new ReverseInterpolator());
                animator.start();
            }
        });
        scaleDownPulseDown.play(scaleDown_heart1).with(scaleDown_heart2);
        scaleDownPulseDown.start();


        interval = 1000; //1 second


        // A one-second timer with a one-second interval. A tick reporting about 1000 ms left falls
        // in the 500 to 3000 window and fades the background from translucent to opaque over 200
        // ms, and onFinish hides the image.
        new CountDownTimer(1000, interval) {
            public void onTick(long millisUntilFinished) {
                if ((millisUntilFinished>=500) && (millisUntilFinished<=3000)) {
                    int colorFrom = getResources().getColor(R.color.translucent);
                    int colorTo = getResources().getColor(R.color.opaque);
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.setDuration(200);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            imageExtraLife.setBackgroundColor((int) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.start();
                }
            }

            public void onFinish() {
                imageExtraLife.setVisibility(View.INVISIBLE);
            }
        }.start();
        // This check runs right after the animations start, not when they end.
        if ((sequence>=3) && (redeemableLives<=0)) {
            terminate();
        }

    }



    public void redeemRewarded_draft_for_future() {
        // Sends the same three fields as a JSON string through Communicator's websocket instead of
        // an HTTP request.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("token", Singleton.getInstance().generateToken());
            jsonObj.put("username", User.getInstance().username);
            jsonObj.put("show_id", Integer.toString(Singleton.getInstance().show_id));
            Communicator.getInstance().sendWS(jsonObj.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }



    public void redeemRewarded() {
        Map params         = new HashMap();

        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("show_id", Integer.toString(Singleton.getInstance().show_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posts token, username and show_id to lana_redeem_rewarded; the reply handler counts the
        // extra life in User.
        String url = Constants.BASE_URL + "data_models/lana_redeem_rewarded";
        JSONObject jobj = new JSONObject(params);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (url, jobj, redeemRewardedSuccess(), globalFailure());
        // Each attempt's timeout grows by 1.5 times its own value: 3000 ms, then 7500, 18750 and
        // 46875, four tries in all before globalFailure.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 1.5f));

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(jsObjRequest);
    }

    private Response.Listener<JSONObject> redeemRewardedSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject updates) {
                try {
                    if (updates.get("response").equals("OK")) {
                        // giveLife has already lowered redeemableLives, so this end check sees the
                        // count after this life.
                        User.getInstance().extra_lives++;
                        if ((sequence>=3) && (redeemableLives<=0)) {
                            terminate();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().
                                getString(R.string.somethingwentwrong),Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Back goes through terminate, so it opens MainActivity instead of only closing this
        // screen.
        terminate();
    }

    public void terminate() {
        // Both end checks (ad closed and the server's reply) can reach here; one home screen opens.
        if (isFinishing()) {
            return;
        }
        // Opens MainActivity as a new screen, then finishes this one.
        Intent main  = new Intent(this, MainActivity.class);
        startActivity(main);
        finish();
    }
}
