/*
 * Asks for the country, showing the labels from the JSON array text in the Singleton parameter
 * "demoSurveyQ3" in a NumberPicker. The picker's values are indexes 0 to n-1 into that array, with
 * the labels set as its displayed values, so nextClicked maps the picked index back through the
 * same array and saves the country label under "DemoSurvey3". As on the year screen, Next becomes
 * clickable only after the picker value changes. Next moves to DemoSurvey4Activity, and Back
 * returns to DemoSurvey2Activity.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.PaymentFormActivity;
import com.valterix.ganalana.PopupActivity;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Singleton;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class DemoSurvey3Activity extends AppCompatActivity {

    String tag = "Lana";

    TextView textQuestion;
    TextView textQuestionNr;
    TextView textNext;
    Typeface roboto;
    Typeface robotoCondensed;
    int tappedResponse;
    NumberPicker pickerCountry;

    /**
     * Parsed country labels, kept so nextClicked can turn the picker index back into a label.
     */
    JSONArray jA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_demosurvey3);

        prepareLayout();

    }



    public void prepareLayout() {
        //Fonts

        this.robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        this.roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");


        this.textQuestionNr = (TextView)findViewById(R.id.textQuestionNr);
        this.textQuestionNr.setTypeface(this.robotoCondensed);


        this.textQuestion = (TextView)findViewById(R.id.textQuestion);

        this.pickerCountry = (NumberPicker)findViewById(R.id.pickerCountry);
        // Runs before the change listener is attached, so filling the picker cannot enable Next.
        this.populatePicker();

        this.textNext = (TextView)findViewById(R.id.textNext);
        this.textNext.setClickable(false);

        this.pickerCountry.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                enableNext();
            }
        });

    }



    public void populatePicker() {

        Singleton s = Singleton.getInstance();
        String array = s.getParam("demoSurveyQ3").p_value;

        try {
            this.jA = new JSONArray(array);
            // An empty array is turned into a JSONException so that it takes the same toast path
            // as unparsable text.
            if (this.jA.length() == 0) throw new JSONException("No countries");
            String[] opt = new String[this.jA.length()];
            for (int i = 0; i < this.jA.length(); i++) {
                opt[i] = this.jA.getString(i);
            }
            this.pickerCountry.setMinValue(0);
            // Example: three labels give min 0 and max 2; picking the second entry shows its label
            // while getValue returns 1.
            this.pickerCountry.setMaxValue(opt.length - 1);
            // setDisplayedValues needs at least max - min + 1 entries, and opt supplies exactly
            // that many.
            this.pickerCountry.setDisplayedValues(opt);
            this.pickerCountry.setDescendantFocusability(pickerCountry.FOCUS_BLOCK_DESCENDANTS);
            /* El setDescendantFocusability hace que el picker NO ABRA el teclado al presionarlo */

        } catch (JSONException e) {
            // Text that is not a JSON array, or an empty one, only shows this toast; the picker stays empty.
            Toast.makeText(this.getApplicationContext(), "No hay países cargados", Toast.LENGTH_SHORT).show();
        }

    }


    public void populateCountry() {

        pickerCountry.setMinValue(Calendar.getInstance().get(Calendar.YEAR) - 100);
        pickerCountry.setMaxValue(Calendar.getInstance().get(Calendar.YEAR) - 10);
        pickerCountry.setValue(Calendar.getInstance().get(Calendar.YEAR) - 22);

    }


    public void openForm(String mode) {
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

        try {
            // The picker index selects the same array element that was displayed; for example,
            // index 1 saves element 1 of jA.
            edit.putString("DemoSurvey3", this.jA.getString(this.pickerCountry.getValue()));
            edit.commit();
        } catch (JSONException e) {
            // A failed lookup is only printed, and nothing is saved under DemoSurvey3.
            e.printStackTrace();
        }

        // Runs whether or not the save above succeeded.
        this.openNext();
    }



    public void openNext() {
        Intent intent = new Intent(this, DemoSurvey4Activity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }



    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this.getApplicationContext(), DemoSurvey2Activity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in_right, R.animator.fade_out_right);
        // A fresh DemoSurvey2Activity shows its default year again, and its Next stays off until
        // the picker moves.
        finish();
    }


    /* Activa la acción de back del arrow */
    public void arrowClicked(View view) {
        this.onBackPressed();
    }

}
