/*
 * Shows demo survey question 8 as up to five tappable responses whose texts come from a JSON array
 * parameter, and records the one picked. onCreate inflates the layout, and prepareLayout binds the
 * views, fills them through populateQuestions and leaves Next disabled. Each response handler
 * highlights one row, stores its text in chosenResponse and calls enableNext. nextClicked then
 * writes that text to shared preferences, and openNext moves forward to question 9. Back, by key
 * or by arrow, relaunches question 7 instead of popping the stack, and both directions finish this
 * screen.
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

public class DemoSurvey8Activity extends AppCompatActivity {
    String tag = "Lana";
    Typeface robotoCondensed;
    Typeface roboto;
    JSONArray jA;
    /**
     * Displayed text of the last tapped response. It stays null until a handler runs, and it is
     * the value nextClicked saves.
     */
    String chosenResponse;

    TextView textQuestionNr;
    TextView textQuestion;
    TextView textNext;

    TextView textR1;
    TextView textR2;
    TextView textR3;
    TextView textR4;
    TextView textR5;

    TextView textR1Bgnd;
    TextView textR2Bgnd;
    TextView textR3Bgnd;
    TextView textR4Bgnd;
    TextView textR5Bgnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_demosurvey8);
        prepareLayout();
    }

    /**
     * The response views must be bound before populateQuestions runs, because it writes to textR1
     * through textR5. textNext is looked up afterwards because filling the responses does not
     * touch it.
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
        textR3Bgnd = findViewById(R.id.textR3Bgnd);
        textR3 = findViewById(R.id.textR3);
        textR4Bgnd = findViewById(R.id.textR4Bgnd);
        textR4 = findViewById(R.id.textR4);
        textR5Bgnd = findViewById(R.id.textR5Bgnd);
        textR5 = findViewById(R.id.textR5);

        textQuestion = findViewById(R.id.textQuestion);
        populateQuestions();

        textNext = findViewById(R.id.textNext);
        // Next starts non-clickable. Only enableNext makes it clickable again, and that happens
        // after a response has set chosenResponse.
        textNext.setClickable(false);
    }

    /**
     * Parses the parameter value as a JSON array and copies its first five entries, in order, into
     * the five response views. With three entries, for example, only textR1 to textR3 get new
     * text, and textR4 and textR5 keep their layout text. Entries past the fifth are ignored.
     */
    public void populateQuestions () {
        String preguntas = Singleton.getInstance().getParam("demoSurveyQ8").p_value;
        try {
            jA = new JSONArray(preguntas);
            int cantrespuestas = jA.length();
            if (cantrespuestas > 0) {textR1.setText(jA.getString(0));}
            if (cantrespuestas > 1) {textR2.setText(jA.getString(1));}
            if (cantrespuestas > 2) {textR3.setText(jA.getString(2));}
            if (cantrespuestas > 3) {textR4.setText(jA.getString(3));}
            if (cantrespuestas > 4) {textR5.setText(jA.getString(4));}

        } catch (JSONException e) {
            Toast toast = Toast.makeText(getApplicationContext(), "No hay pregunta 8 cargada", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public void enableNext() {
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    };

    /**
     * Each response handler paints its own row olive with white text and every other row grey with
     * black text, so exactly one row looks selected whatever the order of taps. The View parameter
     * matches the signature Android needs for a handler named in a layout's onClick attribute.
     */
    public void textR1Clicked (View view) {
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

        // The saved value is the shown label, so a row that the JSON did not fill saves its layout
        // text.
        chosenResponse = textR1.getText().toString();
        enableNext();
    }

    public void textR2Clicked (View view) {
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

        chosenResponse = textR2.getText().toString();
        enableNext();
    }

    public void textR3Clicked (View view) {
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

        chosenResponse = textR3.getText().toString();
        enableNext();
    }

    public void textR4Clicked (View view) {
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

        chosenResponse = textR4.getText().toString();
        enableNext();
    }

    public void textR5Clicked (View view) {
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

        chosenResponse = textR5.getText().toString();
        enableNext();
    }

    /**
     * Saves chosenResponse under the key DemoSurvey8 in the private preference file named after
     * the package. commit writes synchronously, and any exception is only printed, so openNext
     * runs whether or not the save succeeded.
     */
    public void nextClicked(View view) {
        Context context = getApplicationContext();
        Singleton.context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString("DemoSurvey8", chosenResponse);

            editor.commit();
        } catch (Exception e) {e.printStackTrace();}

        openNext();
    }

    /**
     * Fades forward to question 9 and finishes this screen, which removes it from the back stack.
     */
    public void openNext () {
        Intent startIntent = new Intent(this, DemoSurvey9Activity.class);
        this.startActivity(startIntent);
        this.overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        this.finish();
    }

    /**
     * Because openNext finishes each screen, the previous question is not waiting on the back
     * stack. A new instance of question 7 is started with right-side fades, and this screen
     * finishes.
     */
    @Override
    public void onBackPressed() {
        Intent startIntent = new Intent(getApplicationContext(), DemoSurvey7Activity.class);
        this.startActivity(startIntent);
        this.overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        this.finish();
    }

    /**
     * The on-screen arrow reuses the back-key path.
     */
    public void arrowClicked (View view) {
        this.onBackPressed();
    }

}
