/*
 * Opens the demographic survey with its first question, offering three fixed options (woman, man,
 * other) taken from string resources. On creation it stores the current time as
 * "DemoSurveyStartTime" in the "com.valterix.ganalana" SharedPreferences, which the tenth screen
 * subtracts to get the survey duration, and then starts a notice popup on top. Tapping an option
 * highlights it, keeps its label and enables Next. Next saves the label as "DemoSurvey1" and
 * replaces this screen with DemoSurvey2Activity, while Back leaves the survey for
 * ComingupActivity.
 */
package com.valterix.ganalana.DemoSurvey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.ComingupActivity;
import com.valterix.ganalana.PaymentFormActivity;
import com.valterix.ganalana.PopupActivity;
import com.valterix.ganalana.PopupDemoSurveyActivity;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Singleton;

import java.util.Date;

public class DemoSurvey1Activity extends AppCompatActivity {

    String tag = "Lana";

    TextView textQuestion, textQuestionNr, textR1, textR2, textR3;
    TextView textR1Bgnd, textR2Bgnd, textR3Bgnd;
    TextView textNext;
    Typeface roboto, robotoCondensed;
    /**
     * Position of the tapped option, 1 to 3, set alongside chosenResponse by each click handler.
     */
    int tappedResponse;
    /**
     * Label of the tapped option; null until a tap, which Next cannot precede because it starts
     * non-clickable.
     */
    String chosenResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_demosurvey1);
        prepareLayout();

        // Runs on every creation, and DemoSurvey2Activity's Back starts a new instance, so
        // returning here restarts the survey timer and reopens the popup.
        saveStartTime();

        // Started after the layout is set so the popup opens over the first question.
        this.openPopup();

    }


    public void prepareLayout() {
        //Fonts

        this.robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        this.roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");


        this.textQuestionNr = (TextView)findViewById(R.id.textQuestionNr);
        this.textQuestionNr.setTypeface(this.robotoCondensed);


        this.textR2Bgnd = (TextView)findViewById(R.id.textR2Bgnd);
        this.textR2 = (TextView)findViewById(R.id.textR2);

        this.textR1Bgnd = (TextView)findViewById(R.id.textR1Bgnd);
        this.textR1 = (TextView)findViewById(R.id.textR1);

        this.textR3Bgnd = (TextView)findViewById(R.id.textR3Bgnd);
        this.textR3 = (TextView)findViewById(R.id.textR3);

        this.textQuestion = (TextView)findViewById(R.id.textQuestion);


        // R1 gets the woman label and R2 the man label; the answer stored is whichever label was
        // tapped, in the language the resources resolve to.
        this.textR2.setText(getResources().getString(R.string.man));
        this.textR1.setText(getResources().getString(R.string.woman));
        this.textR3.setText(getResources().getString(R.string.other));

        this.textNext = (TextView)findViewById(R.id.textNext);
        this.textNext.setClickable(false);
    }


    @Override
    public void onBackPressed() {
        // Leaves the survey entirely; finish drops this screen so it is not kept underneath.
        Intent intent = new Intent(this.getApplicationContext(), ComingupActivity.class);
        startActivity(intent);
        finish();
    }


    /* Activa la acción de back del arrow */
    public void arrowClicked(View view) {
        this.onBackPressed();
    }


    public void textR1Clicked(View view) {
        this.textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        this.textR1.setTextColor(0xFFFFFFFF);

        this.textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR2.setTextColor(0xFF000000);

        this.textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR3.setTextColor(0xFF000000);

        this.tappedResponse = 1;
        this.chosenResponse = this.textR1.getText().toString();

        this.enableNext();
    }



    public void textR2Clicked(View view) {
        this.textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR1.setTextColor(0xFF000000);

        this.textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        this.textR2.setTextColor(0xFFFFFFFF);

        this.textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR3.setTextColor(0xFF000000);

        this.tappedResponse = 2;
        this.chosenResponse = this.textR2.getText().toString();

        this.enableNext();
    }



    public void textR3Clicked(View view) {
        this.textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR1.setTextColor(0xFF000000);

        this.textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR2.setTextColor(0xFF000000);

        this.textR3Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        this.textR3.setTextColor(0xFFFFFFFF);

        this.chosenResponse = this.textR3.getText().toString();
        this.tappedResponse = 3;

        this.enableNext();
    }



    public void openForm(String mode) {
        Intent intent = new Intent(this.getApplicationContext(), PaymentFormActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
        // finish drops this screen once the form is open, so Back from the form does not come back
        // here.
        finish();
    }



    public void openWarning() {
        /* Abre un popup con la advertencia de verificar el correo */
        Intent intent = new Intent(this, PopupActivity.class);

        intent.putExtra("textToDisplay", this.getResources().getString(R.string.verifyEmailWarningMsg));
        startActivity(intent);
    }


    public void saveStartTime() {
        Context context = this.getApplicationContext();
        Singleton s = Singleton.getInstance();
        s.context = this.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Milliseconds since the epoch, the same clock DemoSurvey10Activity reads when it computes
        // the duration.
        long time = new Date().getTime();
        edit.putLong("DemoSurveyStartTime", time);
        // commit writes synchronously, so the time is stored before the user can move on.
        edit.commit();
    }


    public void enableNext() {
        this.textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        this.textNext.setTextColor(0xFFFFFFFF);
        this.textNext.setClickable(true);
    }


    public void nextClicked(View view) {
        Context context = this.getApplicationContext();
        Singleton s = Singleton.getInstance();
        s.context = this.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Stores the label text, which the tenth screen reads back from this same key when it
        // builds the request.
        edit.putString("DemoSurvey1", this.chosenResponse);
        edit.commit();

        //Procede a la siguiente pantalla
        this.openNext();
    }


    public void openNext() {
        Intent intent = new Intent(this, DemoSurvey2Activity.class);
        startActivity(intent);
        // The transition call must follow startActivity to affect this switch.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }



    public void openPopup() {
        /* Abre un popup con el aviso de la encuesta demográfica */
        Intent intent = new Intent(this, PopupDemoSurveyActivity.class);

        String textToDisplay = "Participas voluntariamente a cambio de vidas o dinero. \n";
        textToDisplay += "Tus respuestas son confidenciales y no se recopilan correo, teléfono, nombre o IP.\n";
        textToDisplay += "Te pedimos que pongas atención y contestes de forma correcta y sincera para poder seguir calificando a futuras encuestas.";


        intent.putExtra("textToDisplay", textToDisplay);
        // Besides the notice text, the popup receives "demo" under returnTo; how that is used is
        // decided by PopupDemoSurveyActivity.
        intent.putExtra("returnTo","demo");
        startActivity(intent);
    }



}
