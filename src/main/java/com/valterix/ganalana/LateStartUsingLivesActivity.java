package com.valterix.ganalana;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.globals.Singleton;

/**
 * Offers a player who arrives after the show started to spend one life per question already
 * played and join. It returns "joinGame" or "dismiss" in "result".
 */
public class LateStartUsingLivesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uselife);

        ((TextView) findViewById(R.id.textUseYourLife)).setText(getResources().getString(R.string.uWereLate));
        ((TextView) findViewById(R.id.textWantToUseIt)).setText(getResources().getString(R.string.wantToUse) + " "
                + Integer.toString(Singleton.ongoing_question) + " " + getResources().getString(R.string.lives));
    }

    public void yesClicked(View view) {
        giveResult("joinGame");
    }

    public void noClicked(View view) {
        giveResult("dismiss");
    }

    @Override
    public void onBackPressed() {
        giveResult("dismiss");
    }

    public void giveResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_OK, intent);
        finish();
    }
}
