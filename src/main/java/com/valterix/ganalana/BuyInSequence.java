/*
 * Offers the player a chance to buy a life for the current question with pending earnings, and
 * reports the outcome to the calling activity. onCreate reads the question index and
 * right-response extras and looks up the price for that question. It then either starts a timeout
 * or, when earnings don't exceed the price, leaves at once through noClicked. Tapping yes posts a
 * purchase request: a server "OK" deducts the price locally and returns "lifeBought", while any
 * other reply, a network error or the timeout returns "lifeNotBought". Both results use RESULT_OK
 * and pass rightResponse back unchanged.
 */
package com.valterix.ganalana;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valterix.ganalana.Managers.VolleyManager;
import com.valterix.ganalana.Models.Parameter;
import com.valterix.ganalana.Models.User;
import com.valterix.ganalana.globals.Constants;
import com.valterix.ganalana.globals.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuyInSequence extends AppCompatActivity {

    TextView textBuyLife, textBuyLifeEx, textLifeCost, textLifePrice, textWantToBuyIt, textYes, textNo;
    int q_index, lifePrice, rightResponse, livesLeft, livesUsed, interval, difference;
    double earningsPending;
    Typeface roboto, robotoCondensed;
    String tag = "Lana";
    /**
     * Static, so the completion listener, onPause and responseSound all act on the one player, and
     * each of those paths sets it to null after releasing it.
     */
    static MediaPlayer media;
    MediaPlayer.OnCompletionListener completeListenerCD;
    boolean commLost;


    public BuyInSequence() {
        // Releases the player as soon as the sound finishes instead of holding it until onPause;
        // any exception is only logged.
        completeListenerCD = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    media.stop();
                    media.release();
                    media = null;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_buyinsequence);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // getIntExtra already returns 0 for a missing extra, and the catch falls back to the same
        // 0.
        try {rightResponse = getIntent().getIntExtra("rightResponse", 0);} catch (Exception e) {e.printStackTrace(); rightResponse = 0;}
        try {q_index = getIntent().getIntExtra("q_index", 0);} catch(Exception e) {e.printStackTrace(); q_index = 0;}

        // Must run after q_index is read, since the price key is built from it.
        lifePrice = getLivesPrice();
        prepareLayout();
        try {earningsPending = Double.parseDouble(User.getInstance().earningsPending);} catch (Exception e) { earningsPending = 0.0; e.printStackTrace();}
        // The comparison is strict: with a price of 5, pending earnings of 5.0 skip the offer,
        // while 5.5 show it.
        if(lifePrice < earningsPending) {
            startCountdown();
        }
        else {
            noClicked(null);
        }
    }

    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textBuyLife = findViewById(R.id.textBuyLife);
        textBuyLife.setTypeface(roboto);
        textBuyLifeEx = findViewById(R.id.textBuyLifeEx);
        textBuyLifeEx.setTypeface(robotoCondensed);
        textLifeCost = findViewById(R.id.textLifeCost);
        textLifeCost.setTypeface(robotoCondensed);
        textLifePrice = findViewById(R.id.textLivesPrice);
        textLifePrice.setTypeface(robotoCondensed);
        textWantToBuyIt = findViewById(R.id.textWantToBuyIt);
        textWantToBuyIt.setTypeface(robotoCondensed);
        textYes = findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);
        textYes.setEnabled(true);
        textNo = findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);
        textLifePrice.setText("$" + Integer.toString(lifePrice));
    }

    public int getLivesPrice() {
        Parameter param = new Parameter();
        // Looks up the parameter named "price_life_q" plus the index, e.g. "price_life_q7" for
        // q_index 7. If reading or parsing its value throws, the catch falls back to a price of 5.
        param = Singleton.getInstance().getParam("price_life_q" + Integer.toString(q_index));
        int price = 0;
        try {
            price = Integer.parseInt(param.p_value);
        }
        catch (Exception e) {
            e.printStackTrace();
            price = 5;
        }
        return price;
    }

    @Override
    public void onPause() {
        super.onPause();
        // If no player exists, the resulting exception is caught and only logged.
        try {
            media.stop();
            media.release();
            media = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any earlier reference, then plays the "wrong" sound again on every resume.
        media = null;
        responseSound("wrong");
    }


    public void buy_life() {
        String url;
        Map<String, String> map = new HashMap<String, String>();


        try {
            // An exception stops the map from being filled at that key, and the request is still
            // sent with the keys already added.
            map.put("token", Singleton.getInstance().generateToken());
            map.put("username", User.getInstance().username);
            map.put("show_id", Integer.toString(Singleton.getInstance().show_id));
            map.put("q_order", Integer.toString(q_index));
        } catch (Exception e) {
            e.printStackTrace();
        }

        url = Constants.BASE_URL + "data_models/lana_buy_life";
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(map), useLifeSuccess(), globalFailure());
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);

    }

    private Response.Listener<JSONObject> useLifeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String data;
                try {
                    // Only the exact string "OK" counts as success; anything else shows a toast
                    // chosen by the "data" message when present and leaves without a life.
                    if (response.get("response").equals("OK")) {
                        getOutBuying();
                    }
                    else {
                        // Data messages other than the two known ones show no toast, but they
                        // still end the screen through noClicked.
                        if(response.has("data")) {
                            data = response.getString("data");
                            if(data.equals("No more lives available for this show")) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noMoreLives), Toast.LENGTH_SHORT).show();
                            }
                            if(data.equals("Not enough lives")) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.notEnoughLives), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT).show();
                        }
                        noClicked(null);
                    }
                } catch (Exception e) {
                    // A malformed reply, e.g. one with no "response" key, lands here and leaves
                    // the screen open until the timeout ends it or the player taps.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT).show();
                noClicked(null);
            }
        };
    }

    public void startCountdown() {
        int period;

        Log.d("communicator", "starting countdown");
        try {
            // The fallback of 300,000 ms (5 minutes) is used only if reading the parameter throws.
            period = Singleton.PARAM_USE_LIFE_PERIOD;
        }
        catch (Exception e) {
            e.printStackTrace();
            period = 300000;
        }


        interval = 1000;
        // Ticks do nothing; only the end matters, where the purchase is declined through
        // noClicked.
        CountDownTimer t = new CountDownTimer(period, interval) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                noClicked(null);
            }
        };

        t.start();
    }

    /**
     * Reports that no life was bought; the view argument is unused, so internal callers pass null.
     */
    public void noClicked(View view) {
        Intent intent=new Intent();
        intent.putExtra("result","lifeNotBought");
        intent.putExtra("rightResponse", rightResponse);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    public void yesClicked(View view) {
        // Disabled before the request so that repeat taps can't send a second purchase while one
        // is pending.
        textYes.setEnabled(false);
        buy_life();
    }

    public void getOutBuying() {
        // Deducts the price locally to match the charge: 12.5 pending with a price of 5 is saved
        // as "7.5".
        earningsPending -= lifePrice;
        User.getInstance().earningsPending = Double.toString(earningsPending);
        User.getInstance().saveUser();
        Intent intent=new Intent();
        intent.putExtra("result","lifeBought");
        intent.putExtra("rightResponse", rightResponse);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    public void responseSound(String resp) {
        // MediaPlayer.create returns a player that is already prepared, so the start() below plays
        // it, and the prepared listener only starts it if it is not already playing. Any string
        // other than "right" or "wrong" leaves media null, and the resulting exception is caught.
        try { media = null; if(resp.equals("right")) {media = MediaPlayer.create(this, R.raw.right);} if(resp.equals("wrong")) {media = MediaPlayer.create(this, R.raw.wrong); }
            media.setOnCompletionListener(completeListenerCD);
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(!mp.isPlaying()) {
                        mp.start();
                    }
                }

            });
            media.start();
        }
        catch (Exception e) { e.printStackTrace(); }
    }


}
