/*
 * Shows the result of a finished duel from the JSON passed as the "inputData" extra. loadVariables
 * parses the winner, loser, game type and duel id into fields, and prepareLayout parses the same
 * JSON again to fill the screen, including the tie ("itisatie") and forfeit variants. When the
 * local user is the winner of a non-friendly game, onCreate posts a prize payment request. Share
 * sends a referral text and closes the screen. Back, from the button or the system key, may first
 * show the ad-free purchase popup, whose "yes" result sends the user on to ComingupActivity with a
 * profile flag set.
 */
package com.valterix.ganalana;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valterix.ganalana.Managers.EventTracker;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.CircleTransform;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DuelWinnersActivity extends AppCompatActivity{

    Typeface roboto;
    Typeface robotoCondensed;
    String inputData;

    ImageView imageCircle;
    ImageView imageTrophy;
    ImageView imageUsername;

    TextView textType;
    TextView textWinnerName;
    TextView textShare;
    TextView textBack;
    TextView textHeader1;
    TextView textForfeit;
    String loser_name;
    String loser_username;
    String winner_name;
    String winner_username;
    String duel_id;
    String typeOfGame;
    AdView adViewDuels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_winners);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A missing extra yields null here and an exception from getIntent yields ""; either way
        // the JSON parsing below fails and is only logged.
        try{
            inputData = getIntent().getStringExtra("inputData");
        }catch (Exception e){
            e.printStackTrace();
            inputData = "";
        }

        loadVariables();
        prepareLayout();

        // loadVariables must run first because it sets winner_username and typeOfGame; if parsing
        // failed these stay null.
        if(winner_username.equals(User.getInstance().username)&&!typeOfGame.equals("friendly")){
            payPrize();
        }

    }

    /**
     * Any parse error stops at the first missing key, leaving that field and all later ones null.
     */
    public void loadVariables(){
        try {
            JSONObject jo = new JSONObject(inputData);
            winner_username = jo.getString("winner_username");
            winner_name = jo.getString("winner_name");

            loser_username = jo.getString("loser_username");
            loser_name = jo.getString("loser_name");

            typeOfGame = jo.getString("typeOfGame");

            duel_id = jo.getString("duel_id");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void prepareLayout(){

        robotoCondensed = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoCondensed-Bold.ttf");


        textHeader1 = (TextView)findViewById(R.id.textHeader1);
        textHeader1.setTypeface(robotoCondensed);

        imageCircle = (ImageView)findViewById(R.id.imageCircle);
        imageTrophy = (ImageView)findViewById(R.id.imageTrophy);
        imageUsername = (ImageView)findViewById(R.id.imageUsername);


        textType = (TextView)findViewById(R.id.textWinnerName);
        textType.setTypeface(robotoCondensed);
        textWinnerName = (TextView)findViewById(R.id.textType);
        textWinnerName.setTypeface(robotoCondensed);
        textShare = (TextView)findViewById(R.id.textShare);
        textShare.setTypeface(robotoCondensed);
        textBack = (TextView)findViewById(R.id.textBack);
        textBack.setTypeface(robotoCondensed);


        adViewDuels = (AdView)findViewById(R.id.adViewDuels);
        adViewDuels.setVisibility(View.VISIBLE);

        AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        adViewDuels.loadAd(adRequest);

        textForfeit = (TextView)findViewById(R.id.textForfeit);
        textForfeit.setTypeface(robotoCondensed);

        // The header and the hidden forfeit line are set before parsing, so they stay in place if
        // the JSON is bad.
        textHeader1.setText(getResources().getString(R.string.winner));
        textForfeit.setVisibility(View.INVISIBLE);


        try {
            JSONObject jo = new JSONObject(inputData);
            // Paid duels show the stake with a dollar sign, e.g. typeOfGame "5" becomes "$5".
            if(!jo.getString("typeOfGame").equals("friendly")) {
                textType.setText("$" + jo.getString("typeOfGame"));
            }else{
                textType.setText(getResources().getString(R.string.friendly));
            }
            textWinnerName.setText(jo.getString("winner_name"));
            String winnerUsername = jo.getString("winner_username");


            //handle atie here. nothing to show

            if(winnerUsername.equals("itisatie")){

                textHeader1.setText(getResources().getString(R.string.noWinnersDuel));
                textWinnerName.setText(getResources().getString(R.string.itWasAtie));
                textType.setText(getResources().getString(R.string.noPrize));


            }else{


            // transformed turns true only after the circle-cropped load returns; if that throws,
            // the plain picture is loaded from the same URL.
            boolean transformed = false;
            try{
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + winnerUsername + "/picture?type=normal").transform(new CircleTransform()).into(imageUsername);
                transformed = true;
            }catch (Exception e){
                e.printStackTrace();
            }
            if(!transformed){
                Picasso.with(this.getApplicationContext()).load("https://graph.facebook.com/" + winnerUsername + "/picture?type=normal").into(imageUsername);
            }


            }

            // The forfeit line appears only when the key exists; "forfeitBefore1" also replaces
            // the prize text with the no-prize message.
            if(jo.has("forfeit")){
                String forfeit = jo.getString("forfeit");
                textForfeit.setVisibility(View.VISIBLE);
                if(forfeit.equals("forfeit")){
                    textForfeit.setText(getResources().getString(R.string.forfeit));
                }
                if(forfeit.equals("forfeitBefore1")){
                    textForfeit.setText(getResources().getString(R.string.forfeitBefore1));
                    textType.setText(getResources().getString(R.string.noPrize));
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Opens the system share chooser with the referral text, records a "share" event and closes
     * this screen right away.
     */
    public void shareClicked(View v){



        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String msgs= getResources().getString(R.string.shareTextDuels) + " '"+ getRefCode() + "' ";
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Gana Lana");
        sendIntent.putExtra(Intent.EXTRA_TEXT,  msgs);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
        new EventTracker("share", "");

        finish();


    }

    /**
     * Builds the referral code from the user's name and the last two characters of facebook_id,
     * with spaces removed. Example: name "Ana Lopez" and id "123456789" give "AnaLopez89". A null
     * id or one shorter than two characters throws before ref is set, so "" is returned.
     */
    public String getRefCode(){
        String ref = "";

        try{
            int len = User.getInstance().facebook_id.length();
            String lastTwo = User.getInstance().facebook_id.substring(len-2);
            ref = User.getInstance().name + lastTwo;
            ref = ref.replaceAll(" ", "");

        }catch (Exception e){
            e.printStackTrace();
        }
        return ref;

    }

    public void backClicked(View v){

        checkIfPopup();


    }

    /**
     * Users without ad-free get the purchase popup on about 30% of back actions; request code 1
     * ties the popup's answer to onActivityResult.
     */
    public void checkIfPopup(){

        if(Math.random() < 0.3&&!User.getInstance().go_ads_free){

            Intent intent = new Intent(this, PopupActivitybuyAdsfree.class);
            intent.putExtra("mustReturn", true);
            startActivityForResult(intent,1);
        }else{
            //proceed with back


            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the popup acts: "yes" goes to ComingupActivity and any other
        // answer closes this screen. A cancelled popup leaves this screen open.
        if(requestCode == 1){

            if(resultCode==RESULT_OK){
                String resultText= data.getStringExtra("result");
                if(resultText.equals("yes")){
                    //proceed with back

                    backToMainBrute();
                }else{

                    //proceed with back
                    finish();
                }

            }
        }
    }

    /**
     * System back goes through the same popup check as the on-screen back button; the null view is
     * never read.
     */
    @Override
    public void onBackPressed() {
        backClicked(null);
    }

    /**
     * commit writes the directToProfile flag synchronously, so it is stored before
     * ComingupActivity starts and this screen finishes.
     */
    public void backToMainBrute(){

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.valterix.ganalana", Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sharedPref.edit();
        e.putBoolean("directToProfile", true);
        e.commit();

        Intent i = new Intent(this, ComingupActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * Asks the server to pay the prize for this duel with both players' names and usernames; if
     * token generation throws, the request is sent with the entries put so far.
     */
    public void payPrize(){
        Map<String,String> params = new HashMap<>();

        try {
            params.put("token", Singleton.getInstance().generateToken());
            params.put("username", User.getInstance().username);
            params.put("loser_name", loser_name);
            params.put("loser_username", loser_username);
            params.put("winner_username", winner_username);
            params.put("winner_name", winner_name);
            params.put("typeofgame", typeOfGame);
            params.put("duel_id", duel_id);

        }catch (Exception e){
            e.printStackTrace();
        }

        String url = Constants.BASE_URL + "data_models/duel_pay_prize";
        JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params),payprizeSuccess(),globalFailure());
        req.setRetryPolicy(new DefaultRetryPolicy(3000,3,1.5f));
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    private Response.Listener<JSONObject> payprizeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An "OK" reply needs no further action; any other value, or a missing
                    // "response" key, shows or logs an error.
                    if(response.get("response").equals("OK")){

                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
    /**
     * Network or server failures only show a toast; the prize request is not sent again from here.
     */
    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.generalconnectionerror) + " globalFailure", Toast.LENGTH_SHORT).show();

            }
        };
    }

}
