/*
 * Asks the player to enter or confirm an e-mail address, stores it on the user and sends it to the
 * server. An address passed in the "email" extra prefills the field and hides the newsletter and
 * alert checkboxes, which changes where the opt-in value comes from and whether preferences are
 * saved. Confirming, either by tap or with the keyboard's enter action, validates the text, queues
 * two requests, saves opt-in preferences for a new address only, and finishes. Replies to both
 * requests are ignored, and the back button is blocked with a reminder toast.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfirmemailActivity extends AppCompatActivity {
    TextView textConfirmEmail, textYes;
    String tag = "Lana", preEmail;
    Typeface roboto, robotoCondensed;
    EditText editEmail;
    AppCompatCheckBox checkBoxOptin, checkBoxAlerts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_confirmemail);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        preEmail = "";


        // getStringExtra returns null when the extra is absent, so null is turned into "".
        // Everywhere else in the class, "" means no prefilled address.
        try {preEmail = getIntent().getStringExtra("email");}catch(Exception e) {e.printStackTrace(); preEmail = ""; }
        if(preEmail == null) {
            preEmail = "";
        }
        prepareLayout();
    }

    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textConfirmEmail = findViewById(R.id.textConfirmEmail);
        textConfirmEmail.setTypeface(roboto);
        editEmail = findViewById(R.id.editEmail);
        editEmail.setTypeface(robotoCondensed);
        editEmail.getBackground().setColorFilter(Color.parseColor("#9f9f9f"), PorterDuff.Mode.SRC_IN);
        textYes = findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);
        checkBoxOptin = findViewById(R.id.checkBoxOptin);
        checkBoxOptin.setTypeface(robotoCondensed);
        checkBoxAlerts = findViewById(R.id.checkBoxAlerts);
        checkBoxAlerts.setTypeface(robotoCondensed);
        // KEYCODE_ENTER is used as the custom action id, which is the value the editor listener
        // below checks for.
        editEmail.setImeActionLabel("Email", KeyEvent.KEYCODE_ENTER);
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Identifier of the action. This will be either the identifier you supplied,
                // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
                if (actionId == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    yesClicked(null);
                    return true;
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });
        // With a prefilled address the checkboxes are hidden; they still exist, but their values
        // are then neither sent nor saved.
        if(!preEmail.equals("")) {
            editEmail.setText(preEmail);
            checkBoxAlerts.setVisibility(View.INVISIBLE);
            checkBoxOptin.setVisibility(View.INVISIBLE);
        }
    }

    public void sendEmail() {
        String url;
        Map<String, String> map = new HashMap<String, String>();


        try {
            // If building a field throws, the later fields are skipped and the request is sent
            // with the ones already added.
            map.put("token", Singleton.getInstance().generateToken());
            map.put("username", User.getInstance().username);
            map.put("email", editEmail.getText().toString());
            // The opt-in is sent as "Y" or "N".
            // A prefilled e-mail keeps the choice the profile's newsletter switch shows.
            map.put("optin", (preEmail.equals("") ? checkBoxOptin.isChecked() : getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE).getBoolean("newsletter", false)) ? "Y" : "N");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        url = Constants.BASE_URL + "data_models/lana_send_email";
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(map), sendEmailSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    public void sendVerificationEmail() {
        String url;
        Map<String, String> map = new HashMap<String, String>();


        try {
            map.put("token", Singleton.getInstance().generateToken());
            map.put("username", User.getInstance().username);
            map.put("email", editEmail.getText().toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Same payload as sendEmail minus the opt-in flag, sent to a second endpoint. It shares
        // sendEmailSuccess and globalFailure, so its outcome is ignored as well.
        url = Constants.BASE_URL + "data_models/lana_send_sendgrid_email";
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(map), sendEmailSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    private Response.Listener<JSONObject> sendEmailSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The result is checked, but nothing follows either way; a reply without
                    // "response" only logs an exception.
                    if(response.get("response").equals("OK"))
                    {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Errors are dropped silently. yesClicked finishes the activity right after queuing, so there
     * is no screen left to report them on.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    public void quitIt() {
        finish();
    }

    public boolean validate() {
        boolean result = false;
        String emailTest = editEmail.getText().toString();
        if(emailTest.contains(".") && emailTest.contains("@")) {
            result = true;
        }
        else {
            // On failure, this shows an invalid-format toast and returns false without changing
            // the field.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.invalidFormat), Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            result = false;
        }
        return result;
    }

    public void saveOptin() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // optinShown2 records that the choice was made. The opt-in box is stored under three keys,
        // and the alerts box is stored under all three game notification keys.
        editor.putBoolean("optinShown2", true);
        editor.putBoolean("optinValue", checkBoxOptin.isChecked());

        editor.putBoolean("optin", checkBoxOptin.isChecked());
        editor.putBoolean("newsletter", checkBoxOptin.isChecked());

        editor.putBoolean("game1Notification", checkBoxAlerts.isChecked());
        editor.putBoolean("game2Notification", checkBoxAlerts.isChecked());
        editor.putBoolean("game3Notification", checkBoxAlerts.isChecked());

        editor.commit();
    }

    public void yesClicked(View view) {
        if(validate()) {
            // Clicks are disabled before sending so that a second tap can't queue the requests
            // twice.
            textYes.setClickable(false);
            User.getInstance().email = editEmail.getText().toString();
            User.getInstance().saveUser();
            sendEmail();
            sendVerificationEmail();
            // Preferences are saved only for a newly typed address, which matches the checkboxes
            // being hidden in the prefilled case.
            if(preEmail.equals("")) {
                saveOptin();
            }
            // Finishes without waiting for either request to complete.
            quitIt();
        }
    }

    public void noClicked(View view) {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        Toast.makeText(this, getResources().getString(R.string.confirmEmail), Toast.LENGTH_SHORT).show();
    }
}
