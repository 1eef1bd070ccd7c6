/*
 * Shows one single-choice survey question with up to nine answer options and saves the picked
 * answer before moving on. onCreate inflates the layout, prepareLayout binds the views, and
 * populateQuestions fills the option labels from a JSON array that Singleton returns for the
 * parameter "demoSurveyQ7". Tapping an option runs its textRNClicked handler. The handler
 * highlights that option, greys the other eight, records its label in chosenResponse and makes the
 * Next button clickable. nextClicked writes chosenResponse to shared preferences, then openNext
 * replaces this screen with DemoSurvey8Activity; back navigation replaces it with
 * DemoSurvey6Activity instead.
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

/**
 * Each answer option is a pair of views. textRNBgnd receives the background drawable and textRN
 * receives the label and its text colour, so selection styling has to update both views of every
 * pair.
 */
public class DemoSurvey7Activity extends AppCompatActivity
{
    /**
     * Log tag used for the onCreate trace line.
     */
    String tag = "Lana";
    /**
     * Both typefaces are created in prepareLayout; robotoCondensed is the one applied here, to the
     * question number label.
     */
    Typeface roboto, robotoCondensed;
    TextView textQuestionNr,
            textQuestion,
            textR1,textR2,textR3,textR4,textR5,textR6,textR7,textR8,textR9,
            textR1Bgnd,textR2Bgnd,textR3Bgnd,textR4Bgnd,textR5Bgnd,textR6Bgnd,textR7Bgnd,textR8Bgnd,textR9Bgnd,
            textNext;
    /**
     * Parsed option list from populateQuestions; it stays null if the stored value fails to parse.
     */
    JSONArray jsonArray;
    /**
     * Null until an option is tapped, after which it holds that option's displayed label text
     * rather than its position.
     */
    String chosenResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // The content view must be set before prepareLayout runs, because findViewById searches
        // this layout and would return null for every id otherwise.
        setContentView(R.layout.activity_demosurvey7);
        prepareLayout();
    }

    public void prepareLayout()
    {
        // The regular condensed font goes into robotoCondensed and the bold one into roboto, so
        // the field names do not match the weights.
        robotoCondensed = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
        textQuestionNr.setTypeface(robotoCondensed);

        // All nine label views are bound before populateQuestions is called, because it calls
        // setText on them and would fail on unbound fields.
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
        textR9Bgnd = (TextView) findViewById(R.id.textR9Bgnd);
        textR9 = (TextView) findViewById(R.id.textR9);

        textQuestion = (TextView) findViewById(R.id.textQuestion);
        populateQuestions();

        textNext = (TextView) findViewById(R.id.textNext);
        // Next starts out non-clickable, and enableNext is the only place that turns it on. That
        // happens only after an option handler has stored chosenResponse.
        textNext.setClickable(false);
    }

    public void populateQuestions()
    {
        // The parameter value is parsed as a JSON array of option labels in display order. For
        // example, ["A","B","C"] fills textR1 to textR3 with A, B and C.
        String q7 = Singleton.getInstance().getParam("demoSurveyQ7").p_value;

        try
        {
            jsonArray = new JSONArray(q7);
            // Each guard compares against this length. With qty 3 only the first three checks
            // pass, so textR4 to textR9 keep their layout text, and entries past the ninth are
            // never shown.
            int qty = jsonArray.length();

            if (qty > 0) textR1.setText(jsonArray.getString(0));
            if (qty > 1) textR2.setText(jsonArray.getString(1));
            if (qty > 2) textR3.setText(jsonArray.getString(2));
            if (qty > 3) textR4.setText(jsonArray.getString(3));
            if (qty > 4) textR5.setText(jsonArray.getString(4));
            if (qty > 5) textR6.setText(jsonArray.getString(5));
            if (qty > 6) textR7.setText(jsonArray.getString(6));
            if (qty > 7) textR8.setText(jsonArray.getString(7));
            if (qty > 8) textR9.setText(jsonArray.getString(8));
        }
        catch (JSONException e)
        {
            // A value that is not a valid JSON array lands here, shows a short toast, and leaves
            // every label with its layout text.
            Toast.makeText(getApplicationContext(),"No hay pregunta 7 cargada",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches Next to the pink style with white text and makes it clickable. Calling it again
     * after another tap simply reapplies the same state.
     */
    public void enableNext()
    {
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    /**
     * Every handler restyles all nine options instead of tracking the previous choice, so exactly
     * one option ends up olive with white text however many taps came before.
     */
    public void textR1Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        // The answer is read back from the label on screen, so it is whatever populateQuestions
        // set there, or the layout's own text if the array was too short to reach this option.
        chosenResponse = textR1.getText().toString();
        enableNext();
    }

    /**
     * Same steps as textR1Clicked, with option 2 highlighted. A styling change has to be repeated
     * in all nine handlers to keep them consistent.
     */
    public void textR2Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR2.getText().toString();
        enableNext();
    }

    /**
     * Option 3 variant of the shared pattern; the only differences between handlers are which pair
     * gets the olive drawable and which label is read.
     */
    public void textR3Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR3.getText().toString();
        enableNext();
    }

    /**
     * Option 4 variant; the other eight pairs are reset to grey with black text.
     */
    public void textR4Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR4.getText().toString();
        enableNext();
    }

    /**
     * Option 5 variant of the same reset-then-highlight sequence.
     */
    public void textR5Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR5.getText().toString();
        enableNext();
    }

    /**
     * Option 6 variant of the same reset-then-highlight sequence.
     */
    public void textR6Clicked(View v)
    {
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
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR6.setTextColor(Color.WHITE);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR6.getText().toString();
        enableNext();
    }

    /**
     * Option 7 variant of the same reset-then-highlight sequence.
     */
    public void textR7Clicked(View v)
    {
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
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR7.setTextColor(Color.WHITE);
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR7.getText().toString();
        enableNext();
    }

    /**
     * Option 8 variant of the same reset-then-highlight sequence.
     */
    public void textR8Clicked(View v)
    {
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
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR9.setTextColor(Color.BLACK);

        chosenResponse = textR8.getText().toString();
        enableNext();
    }

    /**
     * Option 9 variant, covering the last slot that populateQuestions can fill (array index 8).
     */
    public void textR9Clicked(View v)
    {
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
        textR8Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR8.setTextColor(Color.BLACK);
        textR9Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR9.setTextColor(Color.WHITE);

        chosenResponse = textR9.getText().toString();
        enableNext();
    }

    public void nextClicked(View v)
    {
        Context context = getApplicationContext();
        // Stores the application context rather than this activity in Singleton's static field, so
        // the reference stays valid after this screen calls finish().
        Singleton.context = getApplicationContext();
        // The same file name and MODE_PRIVATE must be used wherever these answers are read back.
        SharedPreferences sp = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        try
        {
            // Key "DemoSurvey7" in the "com.valterix.ganalana" preferences file is where this
            // screen's answer lives.
            editor.putString("DemoSurvey7", chosenResponse);
            // commit writes synchronously on the UI thread and returns a success flag that is not
            // checked here.
            editor.commit();
        }
        catch (Exception e)
        {
            // Any failure while saving is only printed. Control still falls through to openNext,
            // so the survey advances even when the answer was not stored.
            e.printStackTrace();
        }

        openNext();
    }

    public void openNext()
    {
        // Explicit intent to the following survey screen; nothing about the answer is passed
        // along, since it travels only through the preferences file.
        Intent intent = new Intent(DemoSurvey7Activity.this, DemoSurvey8Activity.class);
        startActivity(intent);
        // The transition override has to come right after startActivity to apply to this switch.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // Finishing removes this screen from the back stack, so leaving DemoSurvey8Activity does
        // not pop back here through the stack.
        finish();
    }

    /**
     * super.onBackPressed is not called, so the default finish-and-return is replaced by an
     * explicit jump to the previous survey screen.
     */
    @Override
    public void onBackPressed()
    {
        // Starts a new DemoSurvey6Activity rather than resuming an earlier one, so that screen
        // goes through its own onCreate setup again.
        Intent intent = new Intent(getApplicationContext(), DemoSurvey6Activity.class);
        startActivity(intent);
        // Right-hand fade animations distinguish moving backward from the plain fades used when
        // advancing.
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        finish();
    }

    public void arrowClicked(View v)
    {
        // The on-screen arrow delegates here so that it and the system back action take the same
        // path.
        onBackPressed();
    }
}
