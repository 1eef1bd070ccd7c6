/*
 * Shows the invite screen with the user's referral code from Utils.getRefCode and a yes/no choice.
 * When the code is empty, getOutOfHere swaps the prompt for the mustBeRegistered message and hides
 * both choices. Otherwise, yes opens a share chooser with the quoted code and logs a share event,
 * and no closes the screen.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.globals.Utils;

public class InviteActivity extends AppCompatActivity {

    String tag = "Lana";

    TextView textHeadline1;
    TextView textHeadline2;
    TextView textHeadline3;

    TextView textBody1;
    TextView textBody2;
    TextView textBody3;


    TextView TextGetMoreLives;
    TextView TextCode;
    TextView TextCodeToSend;
    TextView textNo;
    TextView textYes;

    Typeface robotoCondensed;
    Typeface roboto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_invite2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prepareLayout();


    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        TextGetMoreLives = (TextView) findViewById(R.id.TextGetMoreLives);
        TextGetMoreLives.setTypeface(roboto);


        // The headline and body views are looked up but get no typeface here, so they keep
        // whatever the layout sets.
        textHeadline1 = (TextView) findViewById(R.id.textHeadline1);

        textHeadline2 = (TextView) findViewById(R.id.textHeadline2);

        textHeadline3 = (TextView) findViewById(R.id.textHeadline3);

        textBody1 = (TextView) findViewById(R.id.textBody1);
        textBody2 = (TextView) findViewById(R.id.textBody2);
        textBody3 = (TextView) findViewById(R.id.textBody3);


        TextCode = (TextView) findViewById(R.id.TextCode);
        TextCode.setTypeface(robotoCondensed);

        TextCodeToSend = (TextView) findViewById(R.id.TextCodeToSend);
        TextCodeToSend.setTypeface(robotoCondensed);
        TextCodeToSend.setText(Utils.getRefCode());

        textYes = (TextView) findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);


        textNo = (TextView) findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);

        // This check reads the text set just above, so it runs only after every view is found and
        // styled; an empty code hides the yes and no views.
        if (TextCodeToSend.getText().toString().equals("")) getOutOfHere();

    }

    public void yesClicked(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        String textToUseA = getResources().getString(R.string.shareTextHead);
        // The code is fetched again instead of read from TextCodeToSend, and there is no fallback
        // text for an empty code here.
        String refCode = Utils.getRefCode();
        String textToUseB = " '" + refCode + "' ";
        String textToUseC = getResources().getString(R.string.shareTextTail);
        String textToUseMid = textToUseA + textToUseB;


        String shareBodyText = textToUseMid + textToUseC;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        new EventTracker("share", "");

    }

    public void noClicked(View view){
        finish();
    }

    public void getOutOfHere(){
        TextCode.setText(getResources().getString(R.string.mustBeRegistered));
        textNo.setVisibility(View.INVISIBLE);
        textYes.setVisibility(View.INVISIBLE);
    }
}
