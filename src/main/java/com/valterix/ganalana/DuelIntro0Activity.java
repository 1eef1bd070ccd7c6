/*
 * Lets the player pick a duel type and opens the next intro screen with that type in the
 * "typeOfGame" extra. The friendly option is always available. The "5" option is marked active,
 * with a pink background, only when pending earnings exceed 5.0. Tapping it while it is inactive
 * opens a popup about insufficient funds and keeps this screen open.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Models.User;

public class DuelIntro0Activity extends AppCompatActivity {
    TextView textLine1, textFriendly, text5;
    boolean text5Active;
    Typeface roboto, robotoCondensed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_intro0);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        prepareLayout();
    }

    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textLine1 = findViewById(R.id.textLine1);
        textLine1.setTypeface(robotoCondensed);
        textFriendly = findViewById(R.id.textFriendly);
        textFriendly.setTypeface(robotoCondensed);
        text5 = findViewById(R.id.text5);
        text5.setTypeface(robotoCondensed);
        text5Active = false;
        enable5IfProceeds();
    }

    public void enable5IfProceeds() {
        double pending, won, inProgress;
        // All three amounts are parsed before the check, so if any of them fails to parse, the
        // option stays inactive even when the pending amount would qualify.
        try {
            pending = Double.parseDouble(User.getInstance().earningsPending);
            won = Double.parseDouble(User.getInstance().earningsAmountWon);
            inProgress = Double.parseDouble(User.getInstance().earningsInProgress);
            // The comparison is strict: "5.0" pending leaves the option inactive, while "5.01"
            // activates it.
            if(pending > 5.0) {
                text5.setBackground(getResources().getDrawable(R.drawable.roundbutton_pink_small));
                text5Active = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void friendlyClicked(View view) {
        Intent intent = new Intent(getApplicationContext(), DuelIntro1Activity.class);
        intent.putExtra("typeOfGame", "friendly");
        // Finishing here removes the chooser from the back stack once a type is picked.
        startActivity(intent);
        this.finish();
    }

    public void text5Clicked(View view) {
        if(!text5Active) {
            // The popup opens on top of this screen, so after closing it the player is back on
            // this chooser.
            Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
            intent.putExtra("textToDisplay", getResources().getString(R.string.insufficientFunds));
            startActivity(intent);
        }
        else {
            if(text5Active) {
                Intent intent = new Intent(this, DuelIntro1Activity.class);
                intent.putExtra("typeOfGame", "5");
                startActivity(intent);
            }
            this.finish();
        }
    }
}
