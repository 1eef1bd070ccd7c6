/*
 * Asks the user to rate the app. Accepting records that the request must not appear again and
 * opens the app's store listing; declining or going back only closes the popup. prepareLayout only
 * sets fonts on the message and on the two answer views. startCountdown, if called, accepts by
 * itself after 30 seconds; onCreate does not call it.
 */
package com.valterix.ganalana;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PopuprateActivity extends AppCompatActivity {

    Typeface robotoCondensed;
    Typeface roboto;
    TextView textLine1,textYes,textNo;
    String textToDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_rate);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textLine1 = findViewById(R.id.textLine1);
        textLine1.setTypeface(robotoCondensed);

        textYes = findViewById(R.id.textYes);
        textNo = findViewById(R.id.textNo);
        textYes.setTypeface(robotoCondensed);
        textNo.setTypeface(robotoCondensed);
    }

    public void startCountdown(){
        // Runs 30 seconds and ignores the ticks; when it ends, the user is treated as having
        // agreed.
        CountDownTimer countDownTimer = new CountDownTimer(30000, 1000) {

            // This is called every second
            public void onTick(long millisUntilFinished) {}

            // This is called when the 30 seconds are up
            public void onFinish() {
                yesClicked(null);
            }
        };
        countDownTimer.start();
    }

    public void yesClicked(View v){

        // don't ask for a rating again
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        // Only yes changes this flag; no and back leave the stored value as it was.
        editor.putBoolean("mustShowRateDialog", false);
        editor.commit();

        // open the store app, or the store web page if no store app is installed
        try {
            // The market scheme needs an installed store app to handle it; if none can,
            // startActivity throws ActivityNotFoundException and the web address is opened
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.valterix.ganalana")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.valterix.ganalana")));
        }

        // Finishes after starting the store, so the store is on top and this popup is removed from
        // the back stack.
        finish();
    }

    public void noClicked(View v){
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back works like no: the popup closes without touching the preference.
        finish();
    }
}
