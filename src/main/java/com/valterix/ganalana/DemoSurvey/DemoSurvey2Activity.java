/*
 * Asks for the year of birth with a NumberPicker whose range is computed from the current year.
 * Next starts non-clickable, and only the picker's change listener enables it, so the user must
 * move the picker at least once, even to keep the default. Next stores the picked year as decimal
 * text under "DemoSurvey2" and replaces this screen with DemoSurvey3Activity. Back returns to
 * DemoSurvey1Activity with a right-side fade.
 */
package com.valterix.ganalana.DemoSurvey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.PaymentFormActivity;
import com.valterix.ganalana.PopupActivity;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Singleton;

import java.util.Calendar;

public class DemoSurvey2Activity extends AppCompatActivity {

    String tag = "Lana";

    TextView textQuestion;
    TextView textQuestionNr;
    TextView textNext;
    Typeface roboto;
    Typeface robotoCondensed;
    int tappedResponse;
    /**
     * Its value is the year number itself, not an index, so it can be stored directly.
     */
    NumberPicker pickerYear;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_demosurvey2);

        prepareLayout();

    }



    public void prepareLayout() {
        //Fonts

        this.robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        this.roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");


        this.textQuestionNr = (TextView)findViewById(R.id.textQuestionNr);
        this.textQuestionNr.setTypeface(this.robotoCondensed);


        this.textQuestion = (TextView)findViewById(R.id.textQuestion);



        this.pickerYear = (NumberPicker)findViewById(R.id.pickerYear);
        // With the current year Y, the picker spans Y-100 to Y-10 inclusive, giving 91 selectable
        // years, and starts at Y-22.
        pickerYear.setMinValue(Calendar.getInstance().get(Calendar.YEAR) - 100);
        pickerYear.setMaxValue(Calendar.getInstance().get(Calendar.YEAR) - 10);
        pickerYear.setValue(Calendar.getInstance().get(Calendar.YEAR) - 22);



        this.textNext = (TextView)findViewById(R.id.textNext);
        this.textNext.setClickable(false);

        // The only caller of enableNext in this screen; any value change from scrolling or tapping
        // the picker makes Next usable.
        this.pickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                enableNext();
            }
        });

    }


    public void openForm(String mode) {
        // finish removes this screen once the form is open.
        Intent intent = new Intent(this.getApplicationContext(), PaymentFormActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
        finish();
    }



    public void openWarning() {
        /* Abre un popup con la advertencia de verificar el correo */
        Intent intent = new Intent(this, PopupActivity.class);

        intent.putExtra("textToDisplay", this.getResources().getString(R.string.verifyEmailWarningMsg));
        startActivity(intent);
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

        // getValue returns the picked year number, which is saved as its decimal text for the
        // tenth screen to send.
        edit.putString("DemoSurvey2", Integer.toString(this.pickerYear.getValue()));
        edit.commit();

        this.openNext();
    }


    public void openNext() {
        Intent intent = new Intent(this, DemoSurvey3Activity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }



    @Override
    public void onBackPressed() {
        // A new DemoSurvey1Activity is started, and it saves a new start time and shows its popup
        // again.
        Intent intent = new Intent(this.getApplicationContext(), DemoSurvey1Activity.class);
        startActivity(intent);
        // The right-side fade marks a backward step, in contrast with the plain fade used by
        // openNext.
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        finish();
    }


    /* Activa la acción de back del arrow */
    public void arrowClicked(View view) {
        this.onBackPressed();
    }

}
