/*
 * Shows survey question six as up to eight tappable answers, stores the one picked and moves on to
 * question seven. onCreate inflates the layout, then prepareLayout binds the views and calls
 * populateQuestions, which fills the answer labels from a JSON array held in the Singleton
 * parameter "demoSurveyQ6". Each textRnClicked handler highlights its answer, greys the other
 * seven, copies its text into chosenResponse and calls enableNext. nextClicked saves
 * chosenResponse to shared preferences under "DemoSurvey6" and calls openNext to start
 * DemoSurvey7Activity. The back key and the arrow open DemoSurvey5Activity instead, and both paths
 * finish this activity.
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

public class DemoSurvey6Activity extends AppCompatActivity {

    /**
     * Log tag used by onCreate.
     */
    String tag = "Lana";
    /**
     * Next button; it stays unclickable until some answer handler calls enableNext.
     */
    TextView textNext;
    /**
     * Each answer uses two views: textRn carries the answer text and textRnBgnd carries the
     * highlight drawable, and every click handler restyles both of each pair.
     */
    TextView textR1;
    TextView textR1Bgnd;
    TextView textR2;
    TextView textR2Bgnd;
    TextView textR3;
    TextView textR3Bgnd;
    TextView textR4;
    TextView textR4Bgnd;
    TextView textR5;
    TextView textR5Bgnd;
    TextView textR6;
    TextView textR6Bgnd;
    TextView textR7;
    TextView textR7Bgnd;
    TextView textR8;
    TextView textR8Bgnd;
    /**
     * Holds the face loaded from the Bold asset file, while robotoCondensed holds the Regular one.
     */
    Typeface roboto;
    Typeface robotoCondensed;
    TextView textQuestion;
    /**
     * Parsed answer array, assigned by populateQuestions when the parameter parses.
     */
    JSONArray jA;
    TextView textQuestionNr;
    /**
     * Text of the tapped answer label. It stays null until a click handler runs, and nextClicked
     * writes it out.
     */
    String chosenResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // The layout must be inflated before prepareLayout, because every findViewById call there
        // depends on it.
        setContentView(R.layout.activity_demosurvey6);
        prepareLayout();

    }

    /**
     * Binds every view and sets up the answers. populateQuestions is called only after all eight
     * answer labels are assigned, since it writes to them.
     */
    public void prepareLayout() {

        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        // Only the question-number label gets a custom typeface here.
        textQuestionNr.setTypeface(robotoCondensed);

        textR2Bgnd = (TextView) findViewById(R.id.textR2Bgnd);
        textR2 = (TextView) findViewById(R.id.textR2);

        textR1Bgnd = (TextView) findViewById(R.id.textR1Bgnd);
        textR1 = (TextView) findViewById(R.id.textR1);

        textR3Bgnd = (TextView) findViewById(R.id.textR3Bgnd);
        textR3 = (TextView) findViewById(R.id.textR3);

        textR4Bgnd = (TextView) findViewById(R.id.textR4Bgnd);
        textR4 = (TextView) findViewById(R.id.textR4);

        textR5Bgnd = (TextView) findViewById(R.id.textR5Bgnd);
        textR5 = (TextView) findViewById(R.id.textR5);

        textR6Bgnd = (TextView) findViewById(R.id.textR6Bgnd);
        textR6 = (TextView) findViewById(R.id.textR6);

        textR7Bgnd = (TextView) findViewById(R.id.textR7Bgnd);
        textR7 = (TextView) findViewById(R.id.textR7);

        textR8Bgnd = (TextView) findViewById(R.id.textR8Bgnd);
        textR8 = (TextView) findViewById(R.id.textR8);

        textQuestion = (TextView) findViewById(R.id.textQuestion);

        // Must stay below the eight label lookups; moving it above them would make
        // populateQuestions call setText on null fields.
        populateQuestions();

        textNext = (TextView) findViewById(R.id.textNext);
        // Next begins disabled so the user cannot continue without choosing; enableNext reverses
        // this.
        textNext.setClickable(false);
    }

    /**
     * Parses the parameter text as a JSON array and copies element i into label i+1. For example,
     * with ["A","B","C"] the length is 3, so textR1 to textR3 get A, B and C, while textR4 to
     * textR8 keep their layout text. Elements past the eighth are ignored.
     */
    public void populateQuestions() {

        String param = Singleton.getInstance().getParam("demoSurveyQ6").p_value;

        try {

            // Text that is not a valid JSON array throws JSONException here, so no label is
            // changed and the catch shows a toast instead.
            jA = new JSONArray(param);

            int length = jA.length();

            // Each guard keeps the index below length, so a short array never makes getString go
            // out of range.
            if (length > 0)
                textR1.setText(jA.getString(0));
            if (length > 1)
                textR2.setText(jA.getString(1));
            if (length > 2)
                textR3.setText(jA.getString(2));
            if (length > 3)
                textR4.setText(jA.getString(3));
            if (length > 4)
                textR5.setText(jA.getString(4));
            if (length > 5)
                textR6.setText(jA.getString(5));
            if (length > 6)
                textR7.setText(jA.getString(6));
            if (length > 7)
                textR8.setText(jA.getString(7));

        } catch (JSONException e) {

            // Parse failures only produce this short message; the screen stays open with the
            // layout's default labels.
            Toast.makeText(getApplicationContext(), "No hay pregunta 6 cargada", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restyles Next as active and makes it clickable. Calling it again after another tap just
     * reapplies the same state.
     */
    public void enableNext() {

        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    /**
     * Single-choice selection: all eight pairs are set explicitly, so whichever answer was
     * highlighted before is cleared, whatever it was.
     */
    public void textR1Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR1.setTextColor(Color.WHITE);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        // The saved value is read from the label, so a label that populateQuestions did not fill
        // stores its layout text.
        chosenResponse = textR1.getText().toString();

        enableNext();
    }

    /**
     * Same pattern as textR1Clicked, with answer two selected.
     */
    public void textR2Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR2.setTextColor(Color.WHITE);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR2.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer three selected.
     */
    public void textR3Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR3.setTextColor(Color.WHITE);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR3.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer four selected.
     */
    public void textR4Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR4.setTextColor(Color.WHITE);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR4.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer five selected.
     */
    public void textR5Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR5.setTextColor(Color.WHITE);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR5.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer six selected. The pairs are styled in a different order here, but
     * each of the eight is still set once.
     */
    public void textR6Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        // Answer six is the only pair given the olive drawable and white text.
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR6.setTextColor(Color.WHITE);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR6.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer seven selected; again every pair is set once.
     */
    public void textR7Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR7.setTextColor(Color.WHITE);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        chosenResponse = textR7.getText().toString();

        enableNext();
    }

    /**
     * Same pattern, with answer eight selected.
     */
    public void textR8Clicked(View v) {

        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR8.setTextColor(Color.WHITE);
        chosenResponse = textR8.getText().toString();

        enableNext();
    }

    /**
     * Persists the selection and then advances. It is reached only after Next was made clickable,
     * which means a handler has already set chosenResponse.
     */
    public void nextClicked(View v) {

        Context ctx = getApplicationContext();
        // Stores the application context in the Singleton's static field for use elsewhere.
        Singleton.context = getApplicationContext();

        // Private preference file shared by the app; the answer is stored under the key
        // "DemoSurvey6".
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                "com.valterix.ganalana", MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        try {

            editor.putString("DemoSurvey6", chosenResponse);
            // commit writes synchronously, so the value is on disk before the next screen starts.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when saving threw, because the exception is only printed.
        openNext();
    }

    /**
     * Starts question seven with a fade. Calling finish removes this screen, so it is not left
     * underneath.
     */
    public void openNext() {

        Intent question = new Intent(this, DemoSurvey7Activity.class);
        startActivity(question);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }

    /**
     * Does not call super. Instead it starts question five explicitly with the right-side
     * animations and finishes this screen, so back always goes to DemoSurvey5Activity whatever the
     * task stack holds.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(getApplicationContext(), DemoSurvey5Activity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        finish();
    }

    /**
     * The on-screen arrow reuses the back-key path.
     */
    public void arrowClicked(View v) {

        onBackPressed();
    }
}
