/*
 * Shows a practice prompt taken from string resources, chosen by the type extra and the user's
 * ads-free setting. It stores the user's choice as two preference flags that other screens read.
 * onCreate picks the message, puts the correct-answer count in front for non-start types, reads
 * returnTo and calls prepareLayout. yesClicked sets mustShowVideo and mustStartBot to true, and
 * noClicked sets both to false. Either one then finishes, so the caller learns the answer only
 * through shared preferences.
 */
package com.valterix.ganalana;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Models.User;

public class PopupPracticeActivity extends AppCompatActivity {

    TextView textLine1,textYes,textNo;
    /**
     * A type of "" or "start" means the first practice prompt; any other value means a follow-up
     * prompt.
     */
    String textToDisplay,type,returnTo,correctResponses;
    Typeface robotoCondensed;
    Typeface roboto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_practice);

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );



        try{
            type= getIntent().getStringExtra("type");
            // If the type extra is missing, type is null and equals throws, so the catch leaves
            // textToDisplay empty.
            if (type.equals("")||type.equals("start")) {
                textToDisplay = getApplication().getResources().getString(R.string.popup_practice_first);

                // Ads-free users see their own variant of the same message.
                if (User.getInstance().go_ads_free){
                    textToDisplay = getApplication().getResources().getString(R.string.popup_practice_first_ads_free);
                }

            } else {
                textToDisplay = getApplication().getResources().getString(R.string.popup_practice_cont);

                if (User.getInstance().go_ads_free){
                    textToDisplay = getApplication().getResources().getString(R.string.popup_practice_cont_ads_free);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            textToDisplay = "";
        }

        try{
            correctResponses= getIntent().getStringExtra("correct_responses");
            // Follow-up prompts show the score first; for example, correct_responses "3" gives
            // "Correctas: 3." on its own line, then the message.
            if (!(type.equals("")||type.equals("start"))) {
                textToDisplay = "Correctas: " + correctResponses + ".\n" + textToDisplay;
            }
        } catch (Exception e) {
            // On failure, textToDisplay keeps whatever the first block set.
            e.printStackTrace();
        }

        try{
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

        // An empty text leaves the layout's default text in place.
        if (!textToDisplay.equals("")){
            textLine1.setText(textToDisplay);
        }
    }

    public void yesClicked(View v){

        // remember that the video must be shown and the bot started
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        editor.putBoolean("mustShowVideo", true);
        editor.putBoolean("mustStartBot", true);
        // commit writes synchronously, so both flags are stored before finish returns to the
        // previous screen.
        editor.commit();

        finish();
    }

    public void noClicked(View v){
        // remember that neither the video nor the bot must be started
        SharedPreferences.Editor editor = this.getApplicationContext().getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        editor.putBoolean("mustShowVideo", false);
        editor.putBoolean("mustStartBot", false);
        // Both flags always change together, so readers see either both true or both false.
        editor.commit();

        finish();
    }
}
