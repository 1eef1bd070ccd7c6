/*
 * Shows a caller-supplied text and closes either through yesClicked or by itself after 30 seconds.
 * prepareLayout starts the countdown held in the countDownTimer field, and onDestroy cancels it.
 * As a result, the timer is stopped whenever the popup is destroyed, however it closed.
 */
package com.valterix.ganalana;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PopupSurveyActivity extends AppCompatActivity {

    TextView textLine1,textYes;
    String textToDisplay;
    Typeface robotoCondensed;
    Typeface roboto;
    /**
     * Kept as a field so onDestroy can cancel it; prepareLayout sets it during onCreate.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_survey);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        try{
            // A missing extra gives null without throwing, so the fallback text applies only if
            // reading the intent fails.
            textToDisplay= getIntent().getStringExtra("textToDisplay");
        } catch (Exception e) {
            e.printStackTrace();
            textToDisplay = "Algo fue mal";
        }

        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textLine1 = findViewById(R.id.textLine1);
        textLine1.setTypeface(roboto);

        textLine1.setText(textToDisplay);
        // Starts the timer only after the text is shown, so the 30 seconds count from when the
        // popup becomes visible.
        startCountdown();
    }

    public void startCountdown(){
        countDownTimer = new CountDownTimer(30000, 1000) {

            // This is called every second
            public void onTick(long millisUntilFinished) {}

            // This is called when the 30 seconds are up
            public void onFinish() {
                // On timeout the popup closes exactly as if the button had been pressed.
                yesClicked(null);
            }
        };
        countDownTimer.start();
    }

    public void yesClicked(View v){
        finish();
    }

    // A closed popup's timer would finish it again later.
    @Override
    protected void onDestroy() {
        // Relies on prepareLayout having set the field during onCreate.
        countDownTimer.cancel();
        super.onDestroy();
    }


    // back is ignored, the popup closes only on its own or via the button
    @Override
    public void onBackPressed() {
    }
}
