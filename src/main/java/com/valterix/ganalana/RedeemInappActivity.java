/*
 * Offers a one-time extra life in exchange for a friend's code, or a choice to log out, and hands
 * the outcome back to the launching activity as a "result" extra. onCreate builds the layout with
 * the code-entry views hidden. checkInitialLife then asks the server whether the courtesy life was
 * already redeemed, unless the "initialLifeAdded" preference is already set; only an OK reply
 * whose data is not "yes" reveals the code entry. Entering a code posts it through Volley to
 * lana_redeem_code, and redeemSuccess either closes through quitIt, which stores the preference
 * and sets "lifeAdded", or explains the failure and reopens entry through is_invalid. Logout
 * returns "isLogout"; noClicked and transparentClicked just finish.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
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

import com.android.volley.RequestQueue;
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

public class RedeemInappActivity extends AppCompatActivity {

    String tag = "Lana";
    Typeface robotoCondensed;
    Typeface roboto;

    /**
     * TextHaveACode, TextUseFriendsCode, EditCode and textEnterCode form the code-entry group:
     * prepareLayout sets all four to GONE and courtesylifeSuccess is the only place that shows
     * them.
     */
    TextView TextHaveACode;

    TextView TextUseFriendsCode;
    EditText EditCode;
    TextView textEnterCode;
    TextView TextLogout;
    TextView textBtnStay;
    TextView textBtnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        // Keeps the keyboard closed when the screen opens; at that point EditCode is hidden anyway
        // until courtesylifeSuccess reveals it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_redeem_inapp);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // prepareLayout runs first so the view fields are assigned before courtesylifeSuccess or
        // is_invalid touch them.
        prepareLayout();
        checkInitialLife();

    }

    /**
     * Must run after setContentView, because the findViewById lookups depend on the inflated
     * layout. Views outside the code-entry group keep their layout visibility.
     */
    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        // The field roboto is loaded from the Bold condensed file, while robotoCondensed holds the
        // Regular one.
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        TextHaveACode = (TextView) findViewById(R.id.TextHaveACode);
        TextHaveACode.setTypeface(roboto);
        TextHaveACode.setVisibility(View.GONE);
        TextUseFriendsCode = (TextView) findViewById(R.id.TextUseFriendsCode);
        TextUseFriendsCode.setTypeface(robotoCondensed);
        TextUseFriendsCode.setVisibility(View.GONE);
        EditCode = (EditText) findViewById(R.id.EditCode);
        EditCode.setTypeface(robotoCondensed);
        // SRC_IN recolours the EditText background drawable to gray while keeping its shape and
        // alpha.
        EditCode.getBackground().setColorFilter(Color.parseColor("#9f9f9f"), PorterDuff.Mode.SRC_IN);
        EditCode.setVisibility(View.GONE);
        textEnterCode = (TextView) findViewById(R.id.textEnterCode);
        textEnterCode.setTypeface(robotoCondensed);
        textEnterCode.setVisibility(View.GONE);

        TextLogout = (TextView) findViewById(R.id.TextLogout);
        TextLogout.setTypeface(roboto);

        textBtnStay = (TextView) findViewById(R.id.textBtnStay);
        textBtnStay.setTypeface(robotoCondensed);
        textBtnLogout = (TextView) findViewById(R.id.textBtnLogout);
        textBtnLogout.setTypeface(robotoCondensed);

        // KeyEvent.KEYCODE_ENTER is used here as the custom IME action id for the "Juega!" key,
        // and onEditorAction matches actionId against that same value, so changing one requires
        // changing the other.
        EditCode.setImeActionLabel("Juega!", KeyEvent.KEYCODE_ENTER);
        EditCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == KeyEvent.KEYCODE_ENTER) {
                    // Hides the keyboard before submitting; returning true consumes the action so
                    // the editor does no default handling of its own.
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    enterCodeClicked(null);
                    return true;
                }
                // Any other action id is not consumed and falls through to the default editor
                // handling.
                return false;
            }
        });

    }

    /**
     * Reads the same preferences file that quitIt writes. Once "initialLifeAdded" is true, no
     * request is made and the code-entry group stays hidden, leaving only the logout prompt.
     */
    public void checkInitialLife() {
        Singleton singleton = Singleton.getInstance();
        SharedPreferences prefs =
                singleton.context.getSharedPreferences(
                        "com.valterix.ganalana", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("initialLifeAdded", false)) {
            isCourtesyLifeRedeemed();
        }
    }

    /**
     * Posts a token and the current username to lana_courtesylife_redeemed. The answer arrives
     * later in courtesylifeSuccess, and network errors go to globalFailure.
     */
    public void isCourtesyLifeRedeemed() {
        Map<String, String> postParam = new HashMap<String, String>();

        // If generateToken or the User lookup throws, the map keeps whatever was put before the
        // failure and the request is still sent.
        try {
            postParam.put("token", Singleton.getInstance().generateToken());
            postParam.put("username", User.getInstance().username);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String suffix = "data_models/lana_courtesylife_redeemed";
        String url = Constants.BASE_URL + suffix;
        // In Volley, a JsonObjectRequest built without a method argument and with a non-null body
        // is sent as a POST.
        JsonObjectRequest CBCRequest = new JsonObjectRequest(url,
                new JSONObject(postParam), courtesylifeSuccess(),
                globalFailure());

        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        requestQueue.add(CBCRequest);
    }

    private Response.Listener<JSONObject> courtesylifeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // response.get throws if the "response" key is missing; the catch below then
                    // only logs, so no toast appears and the code entry stays hidden.
                    if (response.get("response").equals("OK")) {
                        if (response.has("data")) {
                            String data = response.getString("data");
                            // Any data other than exactly "yes", such as "no", reveals the four
                            // code-entry views; "yes" keeps them hidden.
                            if (!data.equals("yes")) {
                                TextUseFriendsCode.setVisibility(View.VISIBLE);
                                EditCode.setVisibility(View.VISIBLE);
                                textEnterCode.setVisibility(View.VISIBLE);
                                TextHaveACode.setVisibility(View.VISIBLE);
                            }
                        } else {
                            //ERROR NO DATA
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } else {
                        //ERROR CBC RESPONSE
                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Posts the text in EditCode with a token, but no username, to lana_is_valid_code.
     * sendCodeSuccess closes through quitIt on OK and marks the code invalid otherwise.
     */
    public void sendCode() {
        Map<String, String> postParam = new HashMap<String, String>();
        String code = EditCode.getText().toString();
        try {
            postParam.put("token", Singleton.getInstance().generateToken());
            postParam.put("code", code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String suffix = "data_models/lana_is_valid_code";
        String url = Constants.BASE_URL + suffix;
        JsonObjectRequest CBCRequest = new JsonObjectRequest(url,
                new JSONObject(postParam), sendCodeSuccess(),
                globalFailure());

        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        requestQueue.add(CBCRequest);
    }

    private Response.Listener<JSONObject> sendCodeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only "OK" counts as valid; any other value shows the invalid message and
                    // makes textEnterCode clickable again through is_invalid.
                    if (response.get("response").equals("OK")) {
                        quitIt();
                    } else {
                        is_invalid();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A network or HTTP failure shows a toast, keeps this screen open and lets the code be sent again.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT);
                toast.show();
                textEnterCode.setClickable(true);
            }

        };
    }

    /**
     * Redeems the code for the current user; the outcome is handled in redeemSuccess.
     */
    public void redeem_code(String code) {
        Map<String, String> postParam = new HashMap<String, String>();
        try {
            postParam.put("token", Singleton.getInstance().generateToken());
            postParam.put("code", code);
            // Unlike sendCode, this request also carries the current username.
            postParam.put("username", User.getInstance().username);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String suffix = "data_models/lana_redeem_code";
        String url = Constants.BASE_URL + suffix;
        JsonObjectRequest CBCRequest = new JsonObjectRequest(url,
                new JSONObject(postParam), redeemSuccess(),
                globalFailure());

        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        requestQueue.add(CBCRequest);
    }

    private Response.Listener<JSONObject> redeemSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Handles the negative case first. The two known data texts each get their own
                    // toast and reopen entry through is_invalid, while an unknown data value or
                    // missing data shows only the generic toast.
                    if (!response.get("response").equals("OK")) {
                        if (response.has("data")) {
                            String data = response.getString("data");
                            // data is compared as exact strings, so any difference in wording or
                            // case falls through to the generic message.
                            if (data.equals("already redeemed")) {
                                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.alreadyRedeemed), Toast.LENGTH_SHORT);
                                toast.show();
                                is_invalid();
                            } else {
                                if (data.equals("code does not exist")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.doesnotexist), Toast.LENGTH_SHORT);
                                    toast.show();
                                    is_invalid();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else {
                        // On OK the toast text is a fixed Spanish string rather than a resource;
                        // quitIt then records the redemption and closes the screen.
                        Toast toast = Toast.makeText(getApplicationContext(), "Vida extra añadida", Toast.LENGTH_SHORT);
                        toast.show();
                        quitIt();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Writes "initialLifeAdded" to the same preferences that checkInitialLife reads, so later
     * openings skip the server check. apply() saves asynchronously, and the value is read again
     * only on a later onCreate.
     */
    public void quitIt() {
        Singleton singleton = Singleton.getInstance();
        singleton.context.getSharedPreferences(
                "com.valterix.ganalana", Context.MODE_PRIVATE).edit().
                putBoolean("initialLifeAdded", true).apply();

        // The caller reads the "result" extra: "lifeAdded" here and "isLogout" from logoutClicked.
        // noClicked and transparentClicked set nothing, so the default canceled result with no
        // data is returned.
        Intent intent = new Intent();
        intent.putExtra("result", "lifeAdded");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the invalid-code message in TextUseFriendsCode, replacing its prompt text, which is
     * not restored later. textEnterCode becomes clickable again for another attempt.
     */
    public void is_invalid(){

        TextUseFriendsCode.setText(getResources().getString(R.string.isInvalid));
        textEnterCode.setClickable(true);
    }
    /**
     * Accepts a null view, which the IME path passes. Volley delivers the response later on the
     * main thread, so disabling textEnterCode after queueing still happens before is_invalid or
     * globalFailure can re-enable it. An empty EditCode is sent as it is.
     */
    public void enterCodeClicked(View view) {
        redeem_code(EditCode.getText().toString());
        textEnterCode.setClickable(false);

    }

    public void noClicked(View view) {
        finish();
    }

    /**
     * logoutUser has already run by the time the caller receives "isLogout".
     */
    public void logoutClicked(View view) {
        User.getInstance().logoutUser();
        Intent intent = new Intent();
        intent.putExtra("result", "isLogout");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Behaves like noClicked: finishes without setting a result.
     */
    public void transparentClicked(View view) {
        finish();
    }
}
