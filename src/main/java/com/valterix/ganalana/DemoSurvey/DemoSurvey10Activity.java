/*
 * Shows the tenth and last demographic question with two answer options and submits the whole
 * survey. The option labels come from the JSON array text in the Singleton parameter
 * "demoSurveyQ10"; tapping one highlights it, keeps its label in chosenResponse and enables Next.
 * nextClicked saves that label as "DemoSurvey10" in the "com.valterix.ganalana" SharedPreferences,
 * rebuilds all ten answers from the same preferences, adds the seconds elapsed since
 * "DemoSurveyStartTime" and posts the result with Volley. Next stays disabled while the request is
 * pending; an "OK" reply marks the survey done and moves to ComingupActivity, and any other
 * outcome shows a toast and re-enables Next.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.ComingupActivity;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.R;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoSurvey10Activity extends AppCompatActivity {

    String tag = "Lana";

    TextView textQuestion;
    TextView textQuestionNr;
    TextView textR1;
    TextView textR1Bgnd;
    TextView textR2;
    TextView textR2Bgnd;
    TextView textNext;

    Typeface roboto;
    Typeface robotoCondensed;

    /**
     * Parsed option labels; only elements 0 and 1 are shown, and any further elements are ignored.
     */
    JSONArray jA;
    /**
     * Label of the tapped option, null until textR1Clicked or textR2Clicked runs; nextClicked
     * sends whatever it holds.
     */
    String chosenResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_demosurvey10);

        prepareLayout();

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

        this.textQuestion = (TextView)findViewById(R.id.textQuestion);


        // Must run after textR1 and textR2 are looked up, since it writes the option labels into
        // them.
        this.populateQuestions();

        this.textNext = (TextView)findViewById(R.id.textNext);
        // Next starts non-clickable so no survey can be sent before an option is picked;
        // enableNext lifts this.
        this.textNext.setClickable(false);
    }



    public void populateQuestions() {


        String array = Singleton.getInstance().getParam("demoSurveyQ10").p_value;

        try {
            this.jA = new JSONArray(array);

            // With a one-element array only textR1 gets a label and textR2 keeps its layout text;
            // an empty array leaves both unchanged.
            int max = this.jA.length();

            if (max > 0) {
                this.textR1.setText(this.jA.getString(0));
            }
            if (max > 1) {
                this.textR2.setText(this.jA.getString(1));
            }

        } catch (JSONException e) {
            // Text that is not a JSON array lands here; the options keep their layout text and can
            // still be chosen.
            Toast.makeText(this.getApplicationContext(), "No hay pregunta 10 cargada", Toast.LENGTH_SHORT).show();
        }

    }



    public void enableNext() {
        this.textNext.setBackgroundResource(R.drawable.roundbutton_pink);
        this.textNext.setTextColor(0xFFFFFFFF);
        // The clickable flag is what gates taps on Next; the background and text colour only show
        // that state.
        this.textNext.setClickable(true);
    }



    public void disableNext() {
        this.textNext.setBackgroundResource(R.drawable.roundbutton_grey);
        this.textNext.setTextColor(0xFF9F9F9F);
        this.textNext.setClickable(false);
    }


    public void textR1Clicked(View view) {
        this.textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        this.textR1.setTextColor(0xFFFFFFFF);

        this.textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR2.setTextColor(0xFF000000);

        // The stored answer is the displayed label text, not an index, so it is whatever string
        // the parameter supplied.
        this.chosenResponse = this.textR1.getText().toString();
        this.enableNext();
    }



    public void textR2Clicked(View view) {
        this.textR1Bgnd.setBackgroundResource(R.drawable.roundbutton_qgrey);
        this.textR1.setTextColor(0xFF000000);

        this.textR2Bgnd.setBackgroundResource(R.drawable.roundbutton_qolive);
        this.textR2.setTextColor(0xFFFFFFFF);

        this.chosenResponse = this.textR2.getText().toString();
        this.enableNext();
    }


    public void nextClicked(View view) {

        Context context = this.getApplicationContext();
        Singleton s = Singleton.getInstance();
        s.context = this.getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // Read before DemoSurvey10 is written, so this object holds the earlier stored value (or
        // an empty string) for question 10; the put below replaces it with the current choice.
        JSONObject allQPlusToken = this.getRestOfDataToSend(sp);

        try {
            edit.putString("DemoSurvey10", this.chosenResponse);
            // commit writes synchronously, so the answer is stored before the request is built.
            edit.commit();
            allQPlusToken.put("DemoSurvey10", this.chosenResponse);

        } catch (Exception e) {
            e.printStackTrace();
        }


        /* Obtiene el inicio de encuesta, lo resta al tiempo actual y lo guarda en "duration" (segundos) */
        try {
            // Falls back to 0 when no start time was saved under this key.
            long startTime = sp.getLong("DemoSurveyStartTime", 0L);
            long finishTime = new Date().getTime();
            long duration = finishTime - startTime;
            // Integer division truncates to whole seconds: a start of 1,000,000 ms and a finish of
            // 1,045,700 ms give 45,700 ms and then 45.
            duration /= 1000;
            allQPlusToken.put("duration", Integer.toString((int)duration));

        } catch (Exception e) {
            e.printStackTrace();
        }


        /* Manda la encuesta al servicio */
        this.sendsurvey(allQPlusToken);

        // sendsurvey only queues the request, so this runs before any reply; disabling here blocks
        // a second submission until a callback re-enables Next or the screen is left.
        this.disableNext();

    }


    /* Obtiene de SharedPreferences las respuestas de las 10 preguntas para hacer POST */
    public JSONObject getRestOfDataToSend(SharedPreferences sp) {

        JSONObject json = new JSONObject();

        // Builds the keys DemoSurvey1 to DemoSurvey10; an answer that was never saved is sent as
        // an empty string.
        for (int i = 0; i < 10; i++) {
            try {
                json.put("DemoSurvey" + Integer.toString(i+1),sp.getString("DemoSurvey" + Integer.toString(i+1), ""));

            } catch (Exception e) {
                e.printStackTrace();
                // On an exception the loop stops, so the remaining keys are left out of the object
                // and sendsurvey cannot read them.
                break;
            }
        }
        return json;
    }


    /* Permite ir a la siguiente pantalla */
    public void finishIt() {
        Intent intent = new Intent(this.getApplicationContext(), ComingupActivity.class);
        startActivity(intent);
        // finish removes this screen, so Back from ComingupActivity does not return to the
        // submitted survey.
        finish();
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this.getApplicationContext(), DemoSurvey9Activity.class);
        startActivity(intent);
        // The fade transition must follow startActivity to apply to this switch; finish drops this
        // screen so it is not kept underneath.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        finish();
    }


    /* Activa la acción de back del arrow */
    public void arrowClicked(View view) {
        this.onBackPressed();
    }


    public void sendsurvey(JSONObject allQ10) {
        /* Arma y manda a llamar al servicio data_models/lana_save_demo_survey */

        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().facebook_id);

            //Tomamos los valores de las 10 preguntas y los pasamos al arreglo params
            params.put("gender", allQ10.getString("DemoSurvey1"));
            params.put("yob", allQ10.getString("DemoSurvey2"));
            params.put("country", allQ10.getString("DemoSurvey3"));
            params.put("education", allQ10.getString("DemoSurvey4"));
            params.put("trap", allQ10.getString("DemoSurvey5"));

            params.put("marital", allQ10.getString("DemoSurvey6"));
            params.put("employment", allQ10.getString("DemoSurvey7"));
            params.put("fam_members", allQ10.getString("DemoSurvey8"));
            params.put("children5", allQ10.getString("DemoSurvey9"));
            params.put("children6", allQ10.getString("DemoSurvey10"));

            params.put("duration", allQ10.getString("duration"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String myURL = Constants.BASE_URL + "data_models/lana_save_demo_survey";
        // With a non-null body this Volley constructor issues a POST whose body is the params map
        // as JSON; results arrive on the main thread through the two listeners.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(myURL, new JSONObject(params), this.sendSurveySuccess(), this.globalFailure());
        VolleyManager.getInstance(this.getApplicationContext()).getRequestQueue().add(jsObjRequest);

    }




    private Response.Listener<JSONObject> sendSurveySuccess() {
        //Función que se llama cuando se termina el enviar el Demo Survey
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Compares the "response" field with the string OK; a reply without that field
                    // throws, is only printed, and leaves Next disabled.
                    if (response.get("response").equals("OK")) {
                        //Todo salió bien

                        //Marca demo_survey done en la memoria local
                        Context context = getApplicationContext();
                        Singleton s = Singleton.getInstance();
                        s.context = getApplicationContext();
                        SharedPreferences sp = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        // Marks the survey finished locally and resets DemoSurveyLivesGiven to
                        // false before leaving the screen.
                        edit.putBoolean("DemoSurveyDone", true);
                        edit.putBoolean("DemoSurveyLivesGiven", false);
                        edit.commit();

                        finishIt();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        // Re-enabling Next lets the user resend; chosenResponse is still set, so
                        // the same answer goes out again.
                        enableNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };
    }


    private Response.ErrorListener globalFailure() {
        //Función global que se llama cuando ocurrió un error en la petición
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
                // Any Volley error, such as no connection or an HTTP error status, ends here and
                // Next becomes usable again.
                enableNext();

            }
        };
    }



}
