/*
 * Shows the same invite screen as InviteActivity but on the activity_invite layout, with its own
 * getRefCode built from the user's name and facebook_id. prepareLayout shows the code; when it is
 * empty, getOutOfHere replaces the prompt with mustBeRegistered and hides yes and no. Yes shares
 * the head, the quoted code and the tail through a chooser and logs a share event; no finishes the
 * activity.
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
import com.valterix.ganalana.Models.User;

public class InviteActivityOld extends AppCompatActivity {

    String tag = "Lana";

    TextView TextGetMoreLives;
    TextView TextInviteFriends;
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
        setContentView(R.layout.activity_invite);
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

        TextInviteFriends = (TextView) findViewById(R.id.TextInviteFriends);
        TextInviteFriends.setTypeface(robotoCondensed);

        TextCode = (TextView) findViewById(R.id.TextCode);
        TextCode.setTypeface(robotoCondensed);

        TextCodeToSend = (TextView) findViewById(R.id.TextCodeToSend);
        TextCodeToSend.setTypeface(robotoCondensed);
        // The code must be filled in before the empty check below, which reads this text.
        TextCodeToSend.setText(getRefCode());

        textYes = (TextView) findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);


        textNo = (TextView) findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);

        if (TextCodeToSend.getText().toString().equals("")) getOutOfHere();

    }

    public void yesClicked(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        String textToUseA = getResources().getString(R.string.shareTextHead);
        String refCode = getRefCode();
        String textToUseB = " '" + refCode + "' ";
        String textToUseC = getResources().getString(R.string.shareTextTail);
        String textToUseMid = textToUseA + textToUseB;


        String shareBodyText = textToUseMid + textToUseC;
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        // The event is recorded as soon as the chooser is requested.
        new EventTracker("share", "");

    }

    public void noClicked(View view){
        finish();
    }

    /**
     * Joins the name with the last two characters of facebook_id and strips the spaces; for
     * example, "Ab Cd" with "98765" gives "AbCd65". A one-character id makes substring(-1) throw;
     * the exception is printed and "" is returned, which leads prepareLayout to call getOutOfHere.
     */
    public String getRefCode(){
        String refCode = "";
        try {
            int size = User.getInstance().facebook_id.length();
            String facebook_end = User.getInstance().facebook_id.substring(size -2);

            String refCodeBase = User.getInstance().name + facebook_end;
            refCode = refCodeBase.replaceAll(" ", "");
        } catch (Exception e){
            e.printStackTrace();
        }

        return refCode;
    }
    /**
     * Only changes the prompt and hides the two choices; the activity stays open.
     */
    public void getOutOfHere(){
        TextCode.setText(getResources().getString(R.string.mustBeRegistered));
        textNo.setVisibility(View.INVISIBLE);
        textYes.setVisibility(View.INVISIBLE);
    }
}
