/*
 * Shows survey question four as up to seven single-choice responses, taken from a JSON array in
 * the Singleton parameter demoSurveyQ4, and saves the picked label to shared preferences. onCreate
 * inflates the layout. prepareLayout binds the views, fills the response labels through
 * populateQuestions and leaves Next non-clickable. Each textRnClicked handler highlights its own
 * response, greys the other six, records the label in chosenResponse and calls enableNext.
 * nextClicked saves chosenResponse under DemoSurvey4 and then openNext moves on to
 * DemoSurvey5Activity, while back and the arrow go to DemoSurvey3Activity; both paths finish this
 * activity.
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

public class DemoSurvey4Activity extends AppCompatActivity {

    /**
     * Log tag, used only by onCreate.
     */
    String tag = "Lana";
    /**
     * Each response n is a pair: textRnBgnd carries the highlight drawable, and textRn carries the
     * label and text colour and supplies the saved answer.
     */
    TextView textQuestionNr, textQuestion,
            textR1Bgnd,textR1,textR2Bgnd, textR2, textR3Bgnd,textR3,
            textR4Bgnd, textR4,textR5Bgnd, textR5,
            textR6Bgnd, textR6,textR7Bgnd, textR7, textNext;
    /**
     * Label text of the last response tapped; it stays null until one of the response handlers
     * runs.
     */
    String chosenResponse;
    /**
     * roboto is loaded from the Bold asset and robotoCondensed from the Regular asset;
     * robotoCondensed is the one set on the question number.
     */
    Typeface roboto, robotoCondensed;
    /**
     * Parsed response list, kept in a field after populateQuestions returns.
     */
    JSONArray jA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        // The layout must be set before prepareLayout, because its findViewById calls look up
        // views in this content.
        setContentView(R.layout.activity_demosurvey4);
        prepareLayout();
    }

    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        textQuestionNr = (TextView) findViewById(R.id.textQuestionNr);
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

        textQuestion = (TextView) findViewById(R.id.textQuestion);
        // populateQuestions writes into textR1 through textR7, so it must run after they are
        // bound; it does not touch textNext, which is bound afterwards.
        populateQuestions();
        textNext = (TextView) findViewById(R.id.textNext);
        // Next starts inactive; enableNext, called from the response handlers, is the only place
        // here that makes it clickable again.
        textNext.setClickable(false);
    }

    public void populateQuestions(){
        // The parameter value is parsed as a JSON array of label strings, for example
        // ["A","B","C"].
        String param = Singleton.getInstance().getParam("demoSurveyQ4").p_value;

        try {
            jA = new JSONArray(param);
            // Worked example: with three entries total is 3, so only the first three guards pass;
            // textR1 to textR3 get the labels and textR4 to textR7 keep their layout text. Entries
            // past the seventh are ignored.
            int total = jA.length();
            if(total>0) textR1.setText(jA.getString(0));
            if(total>1) textR2.setText(jA.getString(1));
            if(total>2) textR3.setText(jA.getString(2));
            if(total>3) textR4.setText(jA.getString(3));
            if(total>4) textR5.setText(jA.getString(4));
            if(total>5) textR6.setText(jA.getString(5));
            if(total>6) textR7.setText(jA.getString(6));
        } catch (JSONException e) {
            // When the value is not a JSON array, no label is set and only this short toast
            // appears (Spanish for "no question 4 loaded"); the response views stay tappable.
            Toast.makeText(getApplicationContext(),
                    "No hay pregunta 4 cargada", Toast.LENGTH_SHORT).show();
        }


    }

    public void enableNext(){
        // A pink background with white text shows Next as active.
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    /**
     * Every handler sets all seven pairs, so exactly one response looks selected whatever was
     * picked before; the View argument is not used.
     */
    public void textR1Clicked(View v){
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

        // The saved answer is the label text, not its position, so it is whatever textR1 currently
        // displays.
        chosenResponse = textR1.getText().toString();
        enableNext();
    }

    public void textR2Clicked(View v){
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

        chosenResponse = textR2.getText().toString();
        enableNext();
    }

    public void textR3Clicked(View v){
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

        chosenResponse = textR3.getText().toString();
        enableNext();
    }

    public void textR4Clicked(View v){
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

        chosenResponse = textR4.getText().toString();
        enableNext();
    }

    public void textR5Clicked(View v){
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

        chosenResponse = textR5.getText().toString();
        enableNext();
    }

    public void textR6Clicked(View v){
        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR1.setTextColor(Color.BLACK);
        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
        textR4Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR4.setTextColor(Color.BLACK);
        // R6 is styled before R5 here, unlike the other handlers; each pair is still set once, so
        // the end state matches.
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR6.setTextColor(Color.WHITE);
        textR5Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR5.setTextColor(Color.BLACK);
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR7.setTextColor(Color.BLACK);

        chosenResponse = textR6.getText().toString();
        enableNext();
    }

    public void textR7Clicked(View v){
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

        // R7 is styled before R6 here, but as each pair is set once, the result is the same as in
        // the other handlers.
        textR7Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR7.setTextColor(Color.WHITE);
        textR6Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR6.setTextColor(Color.BLACK);

        chosenResponse = textR7.getText().toString();
        enableNext();
    }

    public void nextClicked(View v){

        // Instanciate both Singleton and context
        Context context = getApplicationContext();
        Singleton singleton = Singleton.getInstance();
        // The application context is handed to the shared Singleton before this screen is left.
        singleton.context = getApplicationContext();

        // Preferences file com.valterix.ganalana in private mode; DemoSurvey5Activity writes into
        // the same file under its own key.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        try {
            // store the chosen answer
            editor.putString("DemoSurvey4", chosenResponse);
            // commit writes synchronously; any exception is only printed and openNext still runs,
            // so the screen advances whether or not the answer was saved.
            editor.commit(); // apply changes
        } catch (Exception e) {
            e.printStackTrace();
        }

        openNext();
    }

    public void openNext(){
        Intent intent = new Intent(this, DemoSurvey5Activity.class);

        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // finish drops this screen from the back stack, so going back from the next screen relies
        // on its own onBackPressed.
        finish();
    }

    @Override
    public void onBackPressed(){


        // Back starts a new DemoSurvey3Activity instead of returning through the stack, with
        // right-side fades, and then finishes this screen.
        Intent intent = new Intent(getApplicationContext(), DemoSurvey3Activity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        finish();


    }
    public void arrowClicked(View v){
        // The on-screen arrow follows the same path as the system back button.
        onBackPressed();
    }
}
