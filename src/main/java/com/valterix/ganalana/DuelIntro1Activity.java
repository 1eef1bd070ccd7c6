/*
 * Shows the first duel intro screen and, unless the user is ads-free, lets them move on only after
 * watching a rewarded video ad. prepareLayout sets the fonts and starts loading the ad.
 * acceptClicked then does one of three things: opens the next screen, shows the loaded ad, or
 * shows a spinner and starts a 30 s give-up timer. If the ad loads while the spinner is visible,
 * the timer is cancelled and the ad is shown. A reward opens DuelIntro2Activity with the same
 * typeOfGame, and each close of the ad reloads it for the next tap.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.valterix.ganalana.Models.User;

/**
 * Implements the ad listener itself, so every load, close and reward callback lands on this
 * activity's fields.
 */
public class DuelIntro1Activity extends AppCompatActivity implements RewardedVideoAdListener {

    /**
     * roboto holds the condensed bold face and robotoCondensed the condensed regular one; only
     * robotoCondensed is applied to the three text views.
     */
    Typeface roboto, robotoCondensed;

    /**
     * typeOfGame is forwarded unchanged to DuelIntro2Activity; the value "5" also adds the
     * betting5 prefix to the first line.
     */
    String typeOfGame;
    TextView textLine1, textAccept, textBack;

    ProgressBar spinningWheel;
    CountDownTimer cdt;

    private RewardedVideoAd mRewardedVideoAd;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_intro1);

        // Portrait is requested in code only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The "friendly" value is used only when reading the extra throws.
        try {
            typeOfGame = getIntent().getStringExtra("typeOfGame");
        }catch (Exception e){e.printStackTrace(); typeOfGame="friendly";}

        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textLine1 = (TextView)findViewById(R.id.textLine1);
        textLine1.setTypeface(robotoCondensed);

        textAccept = (TextView)findViewById(R.id.textAccept);
        textAccept.setTypeface(robotoCondensed);

        textBack = (TextView)findViewById(R.id.textBack);
        textBack.setTypeface(robotoCondensed);

        // The betting5 text, ". " and the layout's current text are joined, so a layout line "Y"
        // becomes "<betting5>. Y".
        if(typeOfGame.equals("5")){
            textLine1.setText(getResources().getString(R.string.betting5)+". "+textLine1.getText().toString());
        }

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is set before loadRewardedVideoAd so the loaded and failed callbacks for
        // this first load reach this activity.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        // The spinner's visibility doubles as the flag that the user is waiting for the ad;
        // onRewardedVideoAdLoaded reads it and onRewardedVideoAdClosed clears it.
        spinningWheel = (ProgressBar)findViewById(R.id.spinningWheel);
    }

    /**
     * Ads-free users go straight on. Otherwise a loaded ad is shown, or the spinner and the 30 s
     * timer start and onRewardedVideoAdLoaded takes over once the ad arrives.
     */
    public void acceptClicked(View v){
        if(User.getInstance().go_ads_free){
            openNext();
        }else {
            if(mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            }else {
                spinningWheel.setVisibility(View.VISIBLE);
                startCountDown();
            }
        }
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Show the ad right away if the user is already waiting for it
        if(spinningWheel.getVisibility()==View.VISIBLE) {
            // The spinner is made visible in acceptClicked right before startCountDown assigns
            // cdt.
            cdt.cancel();
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Runs on every close: it shows mustWatchVideo, loads a fresh ad for the next tap, and
        // hides the spinner so a later load does not show the ad by itself.
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.mustWatchVideo), Toast.LENGTH_SHORT).show();
        loadRewardedVideoAd();
        spinningWheel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The reward callback is the only way from the ad to the next screen.
        openNext();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Retries at once, with no delay and no cap on attempts.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {
    }


    /**
     * finish removes this screen, so going back from DuelIntro2Activity does not return here.
     */
    public void openNext(){
        Intent i = new Intent(this,DuelIntro2Activity.class);
        i.putExtra("typeOfGame",typeOfGame);
        startActivity(i);
        finish();
    }

    public void backClicked(View v){
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity's resume to the ad instance each time the screen comes back.
        mRewardedVideoAd.resume(this);
    }

    @Override
    public void onDestroy() {
        // A give-up timer still running would toast and finish this screen after it is gone.
        if(cdt!=null){
            cdt.cancel();
        }
        // Runs after the timer is cancelled, so no timer callback touches the destroyed ad.
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }


    public void startCountDown(){// Give up waiting for the ad after 30 seconds
        // Waits 30000 ms in total. The 1000 ms ticks do nothing, and onFinish shows noRival and
        // closes the screen. A timer from an earlier tap is cancelled first, so only one runs.
        if(cdt!=null){
            cdt.cancel();
        }
        cdt = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                exitWithMessage();
            }
        };
        cdt.start();
    }

    /**
     * Reached only from the give-up timer's onFinish.
     */
    public void exitWithMessage(){
        Toast.makeText(getApplicationContext(),getResources().getString(R.string.noRival),Toast.LENGTH_SHORT).show();
        finish();
    }

}
