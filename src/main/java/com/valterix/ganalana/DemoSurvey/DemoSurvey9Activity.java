/*
 * Shows demo survey question 9 as two tappable responses filled from a JSON array parameter, and
 * records the one picked. prepareLayout binds the views, fills them through populateQuestions and
 * leaves Next disabled. Each response handler highlights its row, sets chosenResponse and calls
 * enableNext. nextClicked stores the text in shared preferences, and openNext moves on to question
 * 10, while back or the arrow relaunches question 8.
 */
package com.valterix.ganalana.DemoSurvey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Singleton;

import org.json.JSONArray;
import org.json.JSONException;

public class DemoSurvey9Activity extends AppCompatActivity {
    String tag = "Lana";
    Typeface robotoCondensed;
    Typeface roboto;
    JSONArray jA;
    String chosenResponse;

    TextView textQuestionNr;
    TextView textQuestion;
    TextView textNext;

    TextView textR1;
    TextView textR2;

    TextView textR1Bgnd;
    TextView textR2Bgnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_demosurvey9);
        prepareLayout();
    }

    /**
     * textR1 and textR2 must be bound before populateQuestions writes to them. Next stays
     * non-clickable until enableNext runs after a pick.
     */
    public void prepareLayout () {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);

        textR2Bgnd = findViewById(R.id.textR2Bgnd);
        textR2 = findViewById(R.id.textR2);
        textR1Bgnd = findViewById(R.id.textR1Bgnd);
        textR1 = findViewById(R.id.textR1);

        textQuestion = findViewById(R.id.textQuestion);
        populateQuestions();

        textNext = findViewById(R.id.textNext);
        textNext.setClickable(false);
    }

    /**
     * Only the first two array entries are used. A one-entry array fills textR1 alone and leaves
     * textR2 with its layout text, and a third entry is ignored. A malformed value goes to the
     * catch, which shows a toast.
     */
    public void populateQuestions () {
        String preguntas = Singleton.getInstance().getParam("demoSurveyQ9").p_value;
        try {
            jA = new JSONArray(preguntas);
            int cantrespuestas = jA.length();
            if (cantrespuestas > 0) {textR1.setText(jA.getString(0));}
            if (cantrespuestas > 1) {textR2.setText(jA.getString(1));}

        } catch (JSONException e) {
            Toast toast = Toast.makeText(getApplicationContext(), "No hay pregunta 9 cargada", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void enableNext() {
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    };

    /**
     * Tapping a row makes it olive with white text and turns the other row grey with black text,
     * so only one row looks selected.
     */
    public void textR1Clicked (View view) {
        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR1.setTextColor(Color.WHITE);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);

        chosenResponse = textR1.getText().toString();
        enableNext();
    }

    public void textR2Clicked (View view) {
        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR2.setTextColor(Color.WHITE);

        chosenResponse = textR2.getText().toString();
        enableNext();
    }

    /**
     * Writes chosenResponse under DemoSurvey9 in the same preference file that question 8 uses, so
     * each answer keeps its own key. Exceptions are printed and navigation proceeds anyway.
     */
    public void nextClicked(View view) {
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString("DemoSurvey9", chosenResponse);

            editor.commit();
        } catch (Exception e) {e.printStackTrace();}

        openNext();
    }

    public void openNext () {
        Intent startIntent = new Intent(this, DemoSurvey10Activity.class);
        this.startActivity(startIntent);
        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        this.finish();
    }

    /**
     * Starts a new question 8 screen because openNext finished the earlier one. That screen
     * refills its responses, but its chosenResponse starts out null again.
     */
    @Override
    public void onBackPressed() {
        Intent startIntent = new Intent(getApplicationContext(), DemoSurvey8Activity.class);
        this.startActivity(startIntent);
        this.overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        this.finish();
    }

    public void arrowClicked (View view) {
        this.onBackPressed();
    }

}
