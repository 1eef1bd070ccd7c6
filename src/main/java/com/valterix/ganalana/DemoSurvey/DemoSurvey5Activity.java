/*
 * Shows survey question five as up to three single-choice responses, taken from a JSON array in
 * the Singleton parameter demoSurveyQ5, and saves the chosen label to shared preferences.
 * prepareLayout binds the views, fills labels through populateQuestions and keeps Next
 * non-clickable until a response handler highlights its choice, stores the label in chosenResponse
 * and calls enableNext. nextClicked writes chosenResponse under DemoSurvey5 and openNext moves on
 * to DemoSurvey6Activity, while back and the arrow return to DemoSurvey4Activity; both paths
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

public class DemoSurvey5Activity extends AppCompatActivity {

    String tag = "Lana";
    TextView textQuestionNr, textQuestion,
            textR1Bgnd,textR1,textR2Bgnd, textR2,
            textR3Bgnd,textR3, textNext;
    /**
     * Stays null until a response is tapped.
     */
    String chosenResponse;
    Typeface roboto, robotoCondensed;
    JSONArray jA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_demosurvey5);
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

        textQuestion = (TextView) findViewById(R.id.textQuestion);
        // Must follow the binding of textR1 to textR3, which it writes into.
        populateQuestions();
        textNext = (TextView) findViewById(R.id.textNext);
        // Next stays inactive until enableNext runs from a response handler.
        textNext.setClickable(false);
    }

    public void populateQuestions(){
        String param = Singleton.getInstance().getParam("demoSurveyQ5").p_value;

        try {
            jA = new JSONArray(param);
            // Worked example: with five entries total is 5, so all three guards pass and only the
            // first three labels are shown; with one entry only textR1 is filled.
            int total = jA.length();
            if(total>0) textR1.setText(jA.getString(0));
            if(total>1) textR2.setText(jA.getString(1));
            if(total>2) textR3.setText(jA.getString(2));
        } catch (JSONException e) {
            // On a parse failure the labels keep their layout text and only this short toast
            // appears (Spanish for "no question 5 loaded").
            Toast.makeText(getApplicationContext(),
                    "No hay pregunta 5 cargada", Toast.LENGTH_SHORT).show();
        }


    }

    public void enableNext(){
        textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        textNext.setTextColor(Color.WHITE);
        textNext.setClickable(true);
    }

    /**
     * Each handler restyles all three pairs so only the tapped response appears selected, then
     * records its label text, not its position.
     */
    public void textR1Clicked(View v){
        textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        textR1.setTextColor(Color.WHITE);

        textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR2.setTextColor(Color.BLACK);
        textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        textR3.setTextColor(Color.BLACK);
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
        chosenResponse = textR3.getText().toString();
        enableNext();
    }

    public void nextClicked(View v){

        // Instanciate both Singleton and context
        Context context = getApplicationContext();
        Singleton singleton = Singleton.getInstance();
        singleton.context = getApplicationContext();

        // Same private preferences file as DemoSurvey4Activity; this screen writes the key
        // DemoSurvey5.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit();
        try {
            // store the chosen answer
            editor.putString("DemoSurvey5", chosenResponse);
            // commit is synchronous; a failure is only printed, and openNext still runs
            // afterwards.
            editor.commit(); // apply changes
        } catch (Exception e) {
            e.printStackTrace();
        }

        openNext();
    }

    public void openNext(){
        Intent intent = new Intent(this, DemoSurvey6Activity.class);

        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        // finish removes this screen from the back stack, so returning here depends on the next
        // screen's own back handling.
        finish();
    }

    @Override
    public void onBackPressed(){


            // Back starts a new DemoSurvey4Activity rather than returning through the stack; that
            // screen parses its list again and shows no selection.
            Intent intent = new Intent(getApplicationContext(), DemoSurvey4Activity.class);
            startActivity(intent);
            overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
            finish();


    }
    public void arrowClicked(View v){
        // Same path as the system back button.
        onBackPressed();
    }
}
