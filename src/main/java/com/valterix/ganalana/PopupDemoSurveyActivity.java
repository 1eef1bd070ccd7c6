/*
 * Shows a survey invitation and, once it is accepted, records that the invitation should not
 * appear again. It then opens the demo survey when the caller asked to return to the demo.
 * onCreate reads the text and returnTo extras and then calls prepareLayout to show the text.
 * yesClicked is the only way out: the back button also calls it, and startCountdown, if started,
 * calls it after 30 seconds.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.DemoSurvey.DemoSurvey1Activity;

public class PopupDemoSurveyActivity extends AppCompatActivity {

    TextView textLine1,textYes;
    /**
     * returnTo chooses the next screen, and the value "demo" leads to the demo survey.
     */
    String textToDisplay, returnTo;
    Typeface robotoCondensed;
    Typeface roboto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_survey);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        try{
            textToDisplay= getIntent().getStringExtra("textToDisplay");
        } catch (Exception e) {
            e.printStackTrace();
            textToDisplay = "Algo fue mal";
        }
        try{
            // A missing extra gives null rather than an exception, so the "demo" fallback applies
            // only when reading the intent throws.
            returnTo= getIntent().getStringExtra("returnTo");
        } catch (Exception e) {
            e.printStackTrace();
            returnTo = "demo";
        }

        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textLine1 = findViewById(R.id.textLine1);
        textLine1.setTypeface(robotoCondensed);

        textLine1.setText(textToDisplay);
    }

    public void startCountdown(){
        // A 30-second countdown that accepts the invitation when it ends.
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

        // save show survey activity popup, in order to display it only this first time
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        editor.putBoolean("showSurveyPopup", false);
        // commit writes synchronously, so the flag is stored before the next screen starts.
        editor.commit();

        // Only the value "demo" starts DemoSurvey1Activity; with any other value this method only
        // closes the popup.
        if (returnTo.equals("demo")){
            Intent intent = new Intent(getApplicationContext(), DemoSurvey1Activity.class);
            startActivity(intent);
        }else{
            Intent intent = new Intent(getApplicationContext(),GenericSurvey.class);
        }

        finish();
    }


    @Override
    public void onBackPressed() {
        // Back works like accepting, so the flag is saved and the demo survey may open even when
        // the user backs out.
        yesClicked(null);
    }
}
