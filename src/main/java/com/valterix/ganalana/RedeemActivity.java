/*
 * Lets a user enter a friend's referral code to claim ten lives, in two server steps. sendCode
 * checks the code, and only an "OK" reply leads to redeem_code, which asks the server to grant the
 * lives for the current username. A successful grant stores flags and the code in the app's
 * preferences and returns "lifeAdded" to the caller. Declining stores the flags with an empty code
 * and closes without a result. Rejected codes switch the prompt to the invalid message so the user
 * can try again.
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

public class RedeemActivity extends AppCompatActivity {

    String tag = "Lana";


    TextView TextHaveACode;
    TextView TextUseFriendsCode;
    EditText EditCode;
    TextView textYes;
    TextView textNo;

    Typeface robotoCondensed;
    Typeface roboto;

    /**
     * Keeps the keyboard hidden when the screen opens; below Android O the screen is also locked
     * to portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        setContentView(R.layout.activity_redeem);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Only portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prepareLayout();
    }

    /**
     * Binds the views and fonts, tints the input underline grey, and makes the keyboard's action
     * key submit the code as if Yes were tapped.
     */
    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Bold.ttf");

        TextHaveACode = (TextView)findViewById(R.id.TextHaveACode);
        TextHaveACode.setTypeface( roboto );
        TextUseFriendsCode = (TextView)findViewById(R.id.TextUseFriendsCode);
        TextUseFriendsCode.setTypeface(robotoCondensed);
        EditCode = (EditText)findViewById(R.id.EditCode);
        EditCode.setTypeface(robotoCondensed);
        EditCode.getBackground().setColorFilter( Color.parseColor("#9f9f9f"), PorterDuff.Mode.SRC_IN);
        textYes = (TextView)findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);
        textNo = (TextView)findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);

        // The "Juega!" label is registered under action id KEYCODE_ENTER, and the listener checks
        // for that same value, so pressing the custom key submits the code.
        EditCode.setImeActionLabel("Juega!", KeyEvent.KEYCODE_ENTER);
        EditCode.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                    // A null view is passed in; yesClicked does not use its argument.
                    yesClicked(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads the code from the field once and sends it with a token to the validation endpoint; the
     * same string is handed to the success listener. An empty field is sent as an empty code, and
     * the server decides whether it is valid.
     */
    public void sendCode(){
        Map<String, Object> jsonValues = new HashMap<String, Object>();

        String code = EditCode.getText().toString();

        try {
            jsonValues.put("token", Singleton.getInstance().generateToken() );
            jsonValues.put("code", code );

        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = Constants.BASE_URL +"data_models/lana_is_valid_code";
        JsonObjectRequest volleyRequest=new JsonObjectRequest(URL,new JSONObject(jsonValues)
                ,sendCodeSuccess(code),globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(volleyRequest);
    }

    private Response.Listener<JSONObject> sendCodeSuccess(final String code) {
        return new Response.Listener<JSONObject>() {
            // Any reply other than "OK" shows the invalid message. A reply without a "response"
            // key throws, and that exception is only printed.
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The code checked is the one redeemed, even if the field was edited while the
                    // check was in flight.
                    if( response.get("response").equals("OK") ){
                        redeem_code(code);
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
     * Both requests share this listener. It shows the connection-error text plus " globalFailure"
     * and leaves the screen open so the user can retry.
     */
    private Response.ErrorListener globalFailure()
    {
        return new Response.ErrorListener() {
            // handle errors here
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Called only after a successful redeem. It stores both flags as true along with the code
     * currently in the field, then returns "lifeAdded" so ProfileActivity hides its ten-lives
     * offer.
     */
    public void quitIt(){
        noMoreQuestions( true, true, EditCode.getText().toString());
        Intent intent = new Intent();
        intent.putExtra("result", "lifeAdded");
        setResult(RESULT_OK, intent);
        finish();
    }

    public void is_invalid(){
        TextUseFriendsCode.setText( getResources().getString( R.string.isInvalid) );
    }

    /**
     * Writes the two flags and the code to the app's preferences with a synchronous commit, so
     * they are stored before either caller finishes the screen.
     */
    public void noMoreQuestions( boolean initialLifeRedeemed, boolean initialLifeAdded, String code){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        spe.putBoolean( "initialLifeRedeemed", initialLifeRedeemed);
        spe.putBoolean( "initialLifeAdded", initialLifeAdded);
        spe.putString( "code", code);
        spe.commit();

    }

    public void yesClicked(View v){
        sendCode();
    }

    /**
     * Declining records the offer as redeemed with no life added and an empty code. It finishes
     * without setting a result, so the caller gets RESULT_CANCELED and keeps its offer visible.
     */
    public void noClicked(View v){
        noMoreQuestions( true, false, "");
        finish();
    }

    /**
     * The second step sends the token, the code and the User's username to the ten-lives endpoint.
     */
    public void redeem_code( String code ){
        Map<String, Object> jsonValues = new HashMap<String, Object>();

        try {
            jsonValues.put("token", Singleton.getInstance().generateToken() );
            jsonValues.put("code", code );
            jsonValues.put("username", User.getInstance().username );

        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = Constants.BASE_URL + "data_models/lana_redeem_tenlives";
        JsonObjectRequest volleyRequest=new JsonObjectRequest(URL,new JSONObject(jsonValues)
                ,redeemSuccess(),globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(volleyRequest);
    }

    /**
     * On "OK" it shows a toast and calls quitIt. Otherwise the "data" text chooses the message:
     * the two known reasons get their own toast plus the invalid prompt. Any other reason, or a
     * reply with no "data", gets the generic toast and leaves the prompt unchanged.
     */
    private Response.Listener<JSONObject> redeemSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if( response.get("response").equals("OK") ){
                        Toast.makeText( getApplicationContext(), "Vidas añadidas", Toast.LENGTH_SHORT).show();
                        quitIt();
                    } else{
                        if( response.has("data")){
                            if( response.getString("data").equals("Ten lives already gifted")){
                                Toast.makeText( getApplicationContext(), getResources().getString(R.string.alreadyRedeemed), Toast.LENGTH_SHORT).show();
                                is_invalid();
                            } else if( response.getString("data").equals("Inviter or invitee does not exist")){
                                Toast.makeText( getApplicationContext(), getResources().getString(R.string.doesnotexist), Toast.LENGTH_SHORT).show();
                                is_invalid();
                            } else{
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                            }
                        } else{
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
