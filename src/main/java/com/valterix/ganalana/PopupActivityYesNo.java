/*
 * Shows a caller-supplied text in a popup with yes and no answers, and answers no by itself after
 * 30 seconds. onCreate reads the intent extras and calls prepareLayout, which fills the text view
 * and starts the timer. yesClicked and noClicked stop the timer, report the answer when the caller
 * asked for it, and finish. Both handlers use the countDownTimer field that startCountdown sets,
 * so prepareLayout must run before either one is called.
 */
package com.valterix.ganalana;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PopupActivityYesNo extends AppCompatActivity {

    TextView textLine1;
    String textToDisplay;
    Typeface robotoCondensed;
    Typeface roboto;

    /**
     * When true, the answer goes back to the caller as a "result" extra; when false, the activity
     * finishes without setting a result.
     */
    Boolean mustReturn;

    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_yesno);

        // Below Android 8.0 the popup is locked to portrait; from 8.0 on, no orientation is
        // requested here.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        try{
            // getStringExtra returns null when the extra is absent, so the fallback text is used
            // only if reading the intent throws.
            textToDisplay= getIntent().getStringExtra("textToDisplay");
        } catch (Exception e) {
            e.printStackTrace();
            textToDisplay = "Algo fue mal";
        }

        try{
            // A missing extra gives false, so by default no result is returned.
            mustReturn= getIntent().getBooleanExtra("mustReturn",false);
        } catch (Exception e) {
            e.printStackTrace();
            mustReturn = false;
        }

        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textLine1 = findViewById(R.id.textLine1);
        textLine1.setTypeface(roboto);

        textLine1.setText(textToDisplay);

        startCountdown();
    }

    public void startCountdown(){
        // Runs 30000 ms with a tick every 1000 ms; the ticks do nothing and only the end matters.
        countDownTimer = new CountDownTimer(30000, 1000) {

            // This is called every second
            public void onTick(long millisUntilFinished) {}

            // This is called when the 30 seconds are up
            public void onFinish() {
                // A timeout counts as a no; the view is null because nothing was clicked.
                noClicked(null);
            }
        };
        countDownTimer.start();
    }

    public void yesClicked(View v){
        // Stops the timer so it cannot call noClicked after the user has already answered.
        countDownTimer.cancel();
        if (mustReturn){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result","yes");
            // Both answers return RESULT_OK, so the caller tells them apart only by the "result"
            // extra, which is "yes" here.
            setResult(Activity.RESULT_OK,returnIntent);
        }
        finish();
    }

    public void noClicked(View v){
        countDownTimer.cancel();
        if (mustReturn){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result","no");
            setResult(Activity.RESULT_OK,returnIntent);
        }
        finish();
    }
}
