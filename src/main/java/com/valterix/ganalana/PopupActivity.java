/*
 * Shows a short message from the "textToDisplay" extra, optionally plays a sound, and closes
 * itself. onCreate reads the text, the "chachin" sound flag and the "seconds" duration (default 3)
 * before prepareLayout, because prepareLayout shows the text and starts the countdown with that
 * duration. The countdown's onFinish and a manual click both end in yesClicked, which stops the
 * timer, finishes the activity and releases the player.
 */
package com.valterix.ganalana;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PopupActivity extends AppCompatActivity {

    Typeface robotoCondensed;
    Typeface roboto;

    TextView textLine1;

    MediaPlayer media;
    CountDownTimer countDownTimer;

    String textToDisplay;
    int seconds;
    boolean chachin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        // Portrait is requested only on releases older than Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            // A missing extra returns null rather than throwing, so the fallback text applies only
            // if reading the intent fails.
            textToDisplay = getIntent().getStringExtra("textToDisplay");
        } catch (Exception e) {
            e.printStackTrace();
            textToDisplay = "Algo fue mal";
        }

        try {
            chachin = getIntent().getBooleanExtra("chachin", false );
        } catch (Exception e) {
            e.printStackTrace();
            chachin = false;
        }

        try {
            seconds = getIntent().getIntExtra("seconds", 3);
        } catch (Exception e) {
            e.printStackTrace();
            seconds = 3;
        }
        prepareLayout();

        if (chachin) {
            try {
                // On a new activity media is null, so the player is created, then released and
                // recreated below before starting.
                if (media == null) media = MediaPlayer.create(this, R.raw.chachin);
                if (!media.isPlaying()) {
                    media.release();
                    media = MediaPlayer.create(this, R.raw.chachin);
                    media.start();
                } //do not create again if playing
            } catch (Exception e) {
                e.printStackTrace();
            }
        } //if chachin
    }// on create


    public void  prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textLine1       = (TextView)findViewById(R.id.textLine1); textLine1.setTypeface(roboto);
        textLine1.setText(textToDisplay);


        startCountdown();

    } //prepare

    public void  startCountdown() {
        // The total is in milliseconds, e.g. 5 seconds gives 5000 ms; ticks fire every second but
        // do nothing.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // Passes null because the timer has no view; yesClicked ignores its argument.
                yesClicked(null);
            }
        }.start();
    } //countdown

    public void yesClicked(View v) {
        // Cancelling first means a manual click stops the timer from calling this again later.
        countDownTimer.cancel();
        finish();
        // The null check covers popups started without the sound flag, where no player was
        // created.
        if (media != null) media.release();
        media = null;
    }

}//activity
