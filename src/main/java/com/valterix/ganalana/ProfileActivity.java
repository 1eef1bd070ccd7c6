/*
 * Shows the signed-in user's profile screen: picture, email, referral code, badges for
 * verification and rewards, and switches for three game alerts plus a newsletter opt-in. onCreate
 * binds the views, fills the profile from the User singleton, formats game times from the
 * "game_times" parameter, then sets the switches from shared preferences. onPause writes the
 * switch states back to the same preferences, refreshes alarms and posts the newsletter choice to
 * the server. Child screens are started with request codes 1 (logout), 2 (ten lives) and 3
 * (ads-free confirmation), and onActivityResult acts on each reply. Sharing runs on two timers: a
 * 3-second delay before the chooser and a 6-second one that hides the spinner.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.valterix.ganalana.globals.Utils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    String tag = "Lana";

    TextView text10lives;
    ImageView imageAdsFree;

    ImageView imageShutDown;
    TextView textLetMeKnow;
    ImageView imageProfile;
    TextView textUsercode;
    TextView textEmail;
    TextView textAlerts;
    TextView textGame1;
    TextView textGame2;
    TextView textGame3;
    TextView textNewsletter;
    SwitchCompat switch1;
    SwitchCompat switch2;
    SwitchCompat switch3;
    SwitchCompat switchNewsletter;
    ImageView imageUnverifiedEmail;
    TextView textUnverified;
    ImageView imageShare;
    ProgressBar spinningWheel;

    Typeface robotoCondensed;
    Typeface roboto;
    Typeface robotoSimple;

    private AdView adViewHomepage;

    CountDownTimer shareTimer;

    /**
     * Order matters here: prepareLayout must run first, because every later step writes into view
     * fields that stay null until it assigns them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_profile);

        prepareLayout();

        populateProfile();

        getGameTimes();

        populateGames();

    }

    /**
     * Must run after setContentView, or findViewById finds nothing. The field roboto is loaded
     * from the bold condensed font file and robotoSimple from the regular Roboto file. The method
     * also starts loading the banner ad.
     */
    public void prepareLayout(){
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Bold.ttf");
        robotoSimple = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Regular.ttf");

        imageShutDown = findViewById(R.id.imageShutDown);

        textLetMeKnow  = findViewById(R.id.textLetMeKnow);
        textLetMeKnow.setTypeface(roboto);

        imageProfile = findViewById(R.id.imageProfile);
        textUsercode = findViewById(R.id.textUsercode);
        textEmail = findViewById(R.id.textEmail);

        textAlerts = findViewById(R.id.textAlerts);
        textAlerts.setTypeface(robotoCondensed);

        textGame1 = findViewById(R.id.textGame1);
        textGame1.setTypeface(robotoSimple);
        switch1 = findViewById(R.id.switch1);

        textGame2 = findViewById(R.id.textGame2);
        textGame2.setTypeface(robotoSimple);
        switch2 = findViewById(R.id.switch2);

        textGame3 = findViewById(R.id.textGame3);
        textGame3.setTypeface(robotoSimple);
        switch3 = findViewById(R.id.switch3);

        textNewsletter = findViewById(R.id.textNewsletter);
        textNewsletter.setTypeface(robotoSimple);
        switchNewsletter = findViewById(R.id.switchNewsletter);

        imageUnverifiedEmail = findViewById(R.id.imageUnverifiedEmail);
        textUnverified = findViewById(R.id.textUnverified);

        // The field adViewHomepage is bound to the adViewProfile layout id, and the ad request
        // carries no extra targeting.
        adViewHomepage = findViewById(R.id.adViewProfile);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewHomepage.loadAd(adRequest);

        spinningWheel = (ProgressBar)findViewById(R.id.spinningWheel);
        imageShare = findViewById(R.id.textShare);

        text10lives = findViewById(R.id.text10lives);
        text10lives.setTypeface(roboto);
        imageAdsFree = findViewById(R.id.imageAdsFree);
    }

    /**
     * Does nothing when the User singleton reports no data, so the views keep their layout
     * defaults. Otherwise it loads the picture for the user's username into a circle-cropped
     * image, shows the email and referral code, and toggles three badges. It runs again after a
     * successful ads-free purchase so that offer disappears.
     */
    public void populateProfile(){
        if( User.getInstance().hasData()){
            Picasso.with(getApplicationContext()).load("https://graph.facebook.com/"+ User.getInstance().username+"/picture?type=normal")
                    .transform(new CircleTransform()).into( imageProfile);

            textEmail.setText( User.getInstance().email );
            textUsercode.setText( Utils.getRefCode());

            // The unverified icon and label show only when email_verified is false; INVISIBLE
            // keeps their space in the layout so nothing shifts.
            if( User.getInstance().email_verified == false ){
                imageUnverifiedEmail.setVisibility(View.VISIBLE);
                textUnverified.setVisibility(View.VISIBLE);
            }else{
                imageUnverifiedEmail.setVisibility(View.INVISIBLE);
                textUnverified.setVisibility(View.INVISIBLE);
            }

            // The ten-lives offer stays visible until the user has redeemed it.
            if( User.getInstance().tenLivesRedeemed){
                text10lives.setVisibility(View.INVISIBLE);
            } else{
                text10lives.setVisibility(View.VISIBLE);
            }

            // The ads-free offer shows only when the user is not already ads-free and
            // checkIfEnoughFunds finds pending earnings at least equal to the toll.
            if( User.getInstance().go_ads_free == true ){
                imageAdsFree.setVisibility(View.INVISIBLE);
            } else{
                imageAdsFree.setVisibility(View.VISIBLE);
                if( !checkIfEnoughFunds() ){
                    imageAdsFree.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    /**
     * Restores switch states from the app's private preferences file. A key never written reads as
     * false, so every switch starts off on first run. The key names must match those written in
     * updateAsRequested.
     */
    public void populateGames(){
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
        switch1.setChecked( prefs.getBoolean("game1Notification", false) );
        switch2.setChecked( prefs.getBoolean("game2Notification", false) );
        switch3.setChecked( prefs.getBoolean("game3Notification", false) );
        switchNewsletter.setChecked( prefs.getBoolean("newsletter", false));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        updateAsRequested();
    }

    /**
     * Reads "game_times" as a JSON array of GMT time strings and turns each one into a formatted
     * local time through Utils. Indexes 0, 1 and 2 fill the three labels, and any extra entries
     * are ignored. For example, a two-entry array fills game1 and game2, and game3 stays empty. If
     * the value is not a JSON array, the exception is printed and all three times stay empty.
     */
    public void getGameTimes(){
        String game1= "";
        String game2= "";
        String game3= "";

        Parameter param = Singleton.getInstance().getParam("game_times");
        try {
            JSONArray jsonArray = new JSONArray( param.p_value );
            String dinamicTime="";
            for( int i = 0; i < jsonArray.length(); i++){
                dinamicTime = Utils.getFormattedLocalTimeFromGMTTime(  jsonArray.getString(i) );

                if( i == 0){
                    game1 = dinamicTime;
                }
                if( i == 1){
                    game2 = dinamicTime;
                }
                if( i == 2){
                    game3 = dinamicTime;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each label is the alertGame string, a space, then the time, which may be empty.
        textGame1.setText( getResources().getString(R.string.alertGame ) +" "+  game1 );
        textGame2.setText( getResources().getString(R.string.alertGame ) +" "+  game2 );
        textGame3.setText( getResources().getString(R.string.alertGame ) +" "+  game3 );

    }

    /**
     * commit writes synchronously, so the new switch values are stored before alarms are updated
     * and the opt-in request is queued.
     */
    public void updateAsRequested(){
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( "game1Notification", switch1.isChecked());
        editor.putBoolean( "game2Notification", switch2.isChecked());
        editor.putBoolean( "game3Notification", switch3.isChecked());
        editor.putBoolean( "newsletter", switchNewsletter.isChecked());
        editor.commit();

        Singleton.getInstance().updateAlarms( getApplicationContext() );

        ApiCallToUpdateOptin();
    }

    /**
     * Sends the token, the user's facebook_id under the key "username", and "Y" or "N" from the
     * newsletter switch. A Volley JsonObjectRequest with a body is sent as a POST. If building the
     * map throws, the exception is printed and the request goes out with whatever keys were
     * already put.
     */
    public void ApiCallToUpdateOptin(){
        Map<String, Object> jsonValues = new HashMap<String, Object>();

        try {
            //Populate the request parameters
            jsonValues.put("token", Singleton.getInstance().generateToken() );
            jsonValues.put("username",  User.getInstance().facebook_id);
            jsonValues.put("optin", switchNewsletter.isChecked() ? "Y" : "N" );

        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = Constants.BASE_URL +"data_models/lana_update_optin";
        JsonObjectRequest volleyRequest=new JsonObjectRequest(URL,new JSONObject(jsonValues)
                ,updateOptinSuccess(),globalFailure());

        // Volley delivers responses on the main thread by default, so the listeners can show
        // toasts and touch views directly.
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(volleyRequest);
    }

    /**
     * An "OK" reply needs no action; any other value shows the generic error toast. A reply
     * without a "response" key throws, and that exception is only printed.
     */
    private Response.Listener<JSONObject> updateOptinSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if( response.get("response").equals("OK") ){

                    } else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Both requests on this screen share this listener; any network or server error shows the
     * connection-error text with " globalFailure" appended.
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
     * Opens RedeemInappActivity with request code 1; an "isLogout" result from it triggers the
     * logout branch in onActivityResult.
     */
    public void shutdownClicked( View v ){
        Bundle bundle = new Bundle();
        try{
            bundle.putString( "item_id", "4");
            bundle.putString( "item_name", "Comingup");
            bundle.putString( "content_type", "ThreeDotsClicked");
        } catch (Exception e){
            e.printStackTrace();
        }

        Intent intent = new Intent(this, RedeemInappActivity.class);
        startActivityForResult(intent,1);
    }

    /**
     * Dispatches on the request code. Code 1 with "isLogout" logs the user out, code 2 with
     * "lifeAdded" hides the ten-lives offer, and code 3 with "yes" starts the ads-free purchase.
     * Anything other than RESULT_OK, or any other result string, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if(result.equals("isLogout")){

                    // Logs the User model out and sets "isLogout" in preferences. It then signs
                    // out of the Facebook login only if both an access token and a profile exist,
                    // and finally opens MainActivity and closes this screen.
                    User.getInstance().logoutUser();

                    // Opens the same preferences file through the context held on Singleton, not
                    // through this activity.
                    Context context = Singleton.context;
                    SharedPreferences prefs = context.getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean( "isLogout", true);
                    editor.commit();

                    //If the profile is FB, clear it
                    try {
                        if (AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null ) {
                            LoginManager.getInstance().logOut();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();

                }
            }
        }

        // Check which request we're responding to
        if (requestCode == 2) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if(result.equals("lifeAdded")){
                    text10lives.setVisibility( View.INVISIBLE );
                }
            }
        }

        if (requestCode == 3) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if(result.equals("yes")){
                    goAdsFree();
                }
            }
        }
    }

    /**
     * Passes the email text currently shown on screen to ConfirmemailActivity as the "email"
     * extra.
     */
    public void verifyEmailClicked(View v){
        Intent intent = new Intent(this, ConfirmemailActivity.class);
        intent.putExtra("email", textEmail.getText().toString());
        startActivity(intent);
    }


    /**
     * Starts three things together: the 3-second share timer, the popup and the 6-second spinner
     * timer. The chooser opens at about 3 s and shows the spinner, which is hidden again at about
     * 6 s.
     */
    public void shareClicked(View v){
        holdOn();
        openPopup();
        selfDestruction();
    }

    /**
     * Shows a popup with a fixed message and "chachin" set to false; this screen does not wait for
     * any result from it.
     */
    public void openPopup(){
        Intent intent = new Intent(this, PopupActivity.class);
        intent.putExtra("textToDisplay", "¡Por cada persona que utilice tu código, recibirás tres vidas");
        intent.putExtra("chachin", false );
        startActivity(intent);
    }

    /**
     * Only onFinish matters; ticks are ignored. The shared text is the head string, then the
     * referral code in single quotes, then the tail string. A tap again restarts the wait, for one chooser.
     */
    public void holdOn(){
        if (shareTimer != null) shareTimer.cancel();
        shareTimer = new CountDownTimer(3000, 1000){

            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                // A "shared_lives" event is recorded each time the timer finishes, before the
                // chooser opens.
                new EventTracker( "shared_lives", "" );

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                String text = getResources().getString(R.string.shareTextHead)+" '"+ Utils.getRefCode()+"' ";
                text += getResources().getString(R.string.shareTextTail);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                String title = "Share via";

                Intent chooser = Intent.createChooser(sendIntent, title);
                startActivity(chooser);

                // Turned on only after the chooser is launched; the selfDestruction timer turns it
                // off.
                spinningWheel.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending share from launching the chooser after this screen is
        // gone.
        if (shareTimer != null) shareTimer.cancel();
        super.onDestroy();
    }

    /**
     * Each call starts its own 6-second timer, and its only effect when it ends is to hide the
     * spinner.
     */
    public void selfDestruction(){

        new CountDownTimer(6000, 1000){

            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                spinningWheel.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * Opens RedeemActivity with request code 2; after a successful redemption it returns
     * "lifeAdded".
     */
    public void tenLivesClicked(View v){

        //Open Activity to add 10 lives
        Intent intent = new Intent( getApplicationContext(), RedeemActivity.class);
        startActivityForResult(intent, 2);

    }

    /**
     * Compares the "ads_free_toll" parameter, parsed as an integer, with the user's pending
     * earnings parsed as a double. For example, a toll of "50" with earnings of "62.5" gives true,
     * while "49.99" gives false. If the earnings cannot be parsed, the exception is printed and
     * the result stays false.
     */
    public boolean checkIfEnoughFunds(){
        boolean gtg = false;

        double toll = Integer.parseInt( Singleton.getInstance().getParam("ads_free_toll").p_value ) ;

        try {
            if( toll <= Double.parseDouble( User.getInstance().earningsPending ) ){
                gtg = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return gtg;
    }

    /**
     * Asks for confirmation with the toll amount shown in the text. "mustReturn" set to true and
     * request code 3 send a "yes" answer on to goAdsFree.
     */
    public void adsFreeClicked(View v){
        Intent intentGo = new Intent( getApplicationContext(), PopupActivityYesNo.class);
        intentGo.putExtra("textToDisplay", "Compras evitar videos publicitarios en práctica y duelos por $"+ Integer.parseInt( Singleton.getInstance().getParam("ads_free_toll").p_value)+ " pesos");
        intentGo.putExtra("chachin", false );
        intentGo.putExtra("mustReturn", true );
        startActivityForResult( intentGo, 3);
    }

    /**
     * Posts the token and facebook_id as "username" to the ads-free endpoint. Nothing changes
     * locally until the success listener sees "OK".
     */
    public void goAdsFree(){
        Map<String, Object> jsonValues = new HashMap<String, Object>();
        try {
            jsonValues.put("token", Singleton.getInstance().generateToken() );
            jsonValues.put("username", User.getInstance().facebook_id );

        } catch (Exception e) {
            e.printStackTrace();
        }

        String URL = Constants.BASE_URL +"data_models/lana_go_ads_free";
        JsonObjectRequest volleyRequest=new JsonObjectRequest(URL,new JSONObject(jsonValues)
                , goAdsFreeSuccess(),globalFailure());

        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(volleyRequest);
    }

    /**
     * On "OK" it sets go_ads_free, saves the user and reruns populateProfile, which hides the
     * ads-free offer. Any other reply shows the generic error toast.
     */
    private Response.Listener<JSONObject> goAdsFreeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if( response.get("response").equals("OK") ){
                        Toast.makeText( getApplicationContext(), "No verás más vídeos en prácticas ni duelos", Toast.LENGTH_SHORT).show();
                        User.getInstance().go_ads_free = true;
                        User.getInstance().saveUser();
                        populateProfile();
                    } else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
