/*
 * Offers the ads-free purchase in a popup that shows a price read from the global parameter store.
 * When asked, it reports the yes or no answer back to the caller. onCreate reads the mustReturn
 * extra and calls prepareLayout, which builds the offer text; prepareLayout here does not start
 * any timer. startCountdown, when called, answers no after 30 seconds, and its timer lives only in
 * a local variable, so the yes and no handlers never cancel it.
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

import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.globals.Singleton;

public class PopupActivitybuyAdsfree extends AppCompatActivity {

    TextView textLine1;
    String textToDisplay;
    Typeface robotoCondensed;
    Typeface roboto;

    /**
     * When true, the answer is sent back as a "result" extra; when false, the activity just
     * finishes.
     */
    Boolean mustReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_buyadsfree);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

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

        // Reads the "ads_free_toll" parameter from the singleton, and its p_value is used directly
        // in the message below.
        Parameter p = Singleton.getInstance().getParam("ads_free_toll");
        // Builds the message as the buyadsfree string, then the parameter value, a space and the
        // pesos string; for example, a p_value of "50" produces the prefix, then "50 ", then the
        // currency word.
        textLine1.setText(getResources().getString(R.string.buyadsfree) + p.p_value + " " + getResources().getString(R.string.pesos));
    }

    public void startCountdown(){
        // Runs 30 seconds with a tick each second; the tick does nothing.
        CountDownTimer countDownTimerSend = new CountDownTimer(30000, 1000) {

            // This is called every second
            public void onTick(long millisUntilFinished) {
            }

            // This is called when the 30 seconds are up
            public void onFinish() {
                // A timeout is treated as declining the offer.
                noClicked(null);
            }
        };
        countDownTimerSend.start();
    }


    public void yesClicked(View v){
        if (mustReturn){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result","yes");
            // Both answers return RESULT_OK, and only the "result" extra tells them apart.
            setResult(Activity.RESULT_OK,returnIntent);
        }
        finish();
    }

    public void noClicked(View v){
        if (mustReturn){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result","no");
            setResult(Activity.RESULT_OK,returnIntent);
        }
        finish();
    }


}
