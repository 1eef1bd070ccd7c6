/*
 * Asks the player, after a wrong answer, whether to spend a life, and returns the choice to the
 * launching activity as a "result" extra together with the received rightResponse. onCreate reads
 * the intent extras, fills the views and starts a countdown. The countdown's end counts as a yes
 * through getOut, yesClicked also goes straight to getOut, and noClicked returns "lifeNotUsed". A
 * "commLost" extra switches the text to a notice about lives used while the connection was lost,
 * showing the "difference" count that getOut passes back. The wrong-answer sound is created in
 * onResume and released on pause or on completion through the static media field.
 */
package com.valterix.ganalana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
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

public class UseLifeActivity extends AppCompatActivity {

    /**
     * rightResponse is returned unchanged in every result Intent; livesLeft only serves as the
     * fallback for livesUsed.
     */
    int rightResponse;
    int q_index;
    int livesLeft;
    int livesUsed;
    String tag = "Lana";
    Typeface robotoCondensed;
    Typeface roboto;

    TextView textUseYourLife;
    TextView textWrongResponse;
    TextView textWantToUseIt;
    TextView textYes;
    TextView textNo;
    TextView textYouveUsed;
    TextView textLivesUsed;
    boolean commLost;
    int difference;

    //Cuenta regresiva
    int interval;
    CountDownTimer timer;

    //Audio
    static MediaPlayer media = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_uselife);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //Recepción de parámetros
        try {
            // getIntExtra already returns 0 for a missing extra; these catch blocks set the same
            // defaults only if reading the intent throws.
            rightResponse = getIntent().getIntExtra("rightResponse", 0);
        } catch (Exception e) {
            e.printStackTrace();
            rightResponse = 0;
        }
        try {
            livesLeft = getIntent().getIntExtra("livesLeft", 0);
        } catch (Exception e) {
            e.printStackTrace();
            livesLeft = 0;
        }
        try {
            q_index = getIntent().getIntExtra("q_index", 0);
        } catch (Exception e) {
            e.printStackTrace();
            q_index = 0;
        }
        try {
            // If reading livesUsed throws, it falls back to livesLeft rather than 0.
            livesUsed = getIntent().getIntExtra("livesUsed", 0);
        } catch (Exception e) {
            e.printStackTrace();
            livesUsed = livesLeft;
        }

        // prepareLayout runs before startCountdown, so difference is already read when a
        // timer-driven getOut puts it into the result.
        prepareLayout();

        startCountdown();

    }


    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textUseYourLife = (TextView) findViewById(R.id.textUseYourLife);
        textUseYourLife.setTypeface(roboto);
        textWrongResponse = (TextView) findViewById(R.id.textWrongResponse);
        textWrongResponse.setTypeface(robotoCondensed);
        textWantToUseIt = (TextView) findViewById(R.id.textWantToUseIt);
        textWantToUseIt.setTypeface(robotoCondensed);
        textYes = (TextView) findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);
        // textYes starts enabled; yesClicked disables it so a second tap does not call getOut
        // again.
        textYes.setEnabled(true);
        textNo = (TextView) findViewById(R.id.textNo);
        textNo.setTypeface(robotoCondensed);
        textYouveUsed = (TextView) findViewById(R.id.textYouveUsed);
        textYouveUsed.setTypeface(robotoCondensed);
        textYouveUsed.setText(getResources().getString(R.string.youveused));
        textLivesUsed = (TextView) findViewById(R.id.textLivesUsed);
        textLivesUsed.setText(Integer.toString(livesUsed));
        textLivesUsed.setTypeface(roboto);

        // Outside "moneyForAll" mode, the message names the limit from maxLivesParam, for example
        // head + " 3 " + tail when max_lives is unusable; in that mode a fixed all-lives text is
        // used. mode must be non-null, because this equals call is not guarded.
        if(!Singleton.getInstance().mode.equals("moneyForAll")) {
            textWrongResponse.setText(getResources().getString(R.string.wrongResponseHead) + " " + Integer.toString(maxLivesParam()) + " " + getResources().getString(R.string.wrongResponseTail));
        } else {
            textWrongResponse.setText(getResources().getString(R.string.wrongResponseAllLives));
        }


        //Comm lost correction.
        try {
            // commLost is read from the "commLost" extra that QuizActivity.launchSubtract puts.
            commLost = getIntent().getBooleanExtra("commLost", false);
            difference = getIntent().getIntExtra("difference", 0);
        } catch (Exception e) {
            commLost = false;
            difference = 0;
        }
        // When commLost is set, the title and used-lives counter are hidden and the question
        // becomes wantToUse plus difference. A value of 1 adds the "life" word and anything above
        // 1 adds "lives". For example, difference 2 yields wantToUse + " 2  " + lives + " ", while
        // 0 or less gets no noun.
        if (commLost) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.commLostLivesUsed), Toast.LENGTH_SHORT);
            toast.show();
            textUseYourLife.setVisibility(View.INVISIBLE);
            textYouveUsed.setVisibility(View.INVISIBLE);
            textLivesUsed.setVisibility(View.INVISIBLE);
            textWrongResponse.setText(getResources().getString(R.string.commLostLivesUsed));
            textWantToUseIt.setText(getResources().getString(R.string.wantToUse) + " " + Integer.toString(difference) + " ");
            if(difference == 1) {
                textWantToUseIt.setText( textWantToUseIt.getText().toString() + " " + getResources().getString(R.string.life)+ " ");
            }
            if(difference > 1) {
                textWantToUseIt.setText(textWantToUseIt.getText().toString() + " " + getResources().getString(R.string.lives) + " ");
            }

        }

        }

    /**
     * Parses p_value of the "max_lives" parameter. The result is 3 when the parameter is null, its
     * value is null or it is not an integer; for example "5" gives 5 and "five" gives 3.
     */
    public int maxLivesParam() {
        Parameter param = new Parameter();
        int ret = 3;
        param = Singleton.getInstance().getParam("max_lives");
        try {
            ret = Integer.parseInt(param.p_value);
        } catch (Exception e) {
            e.printStackTrace();
            ret = 3;
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        // media is already null if completeListenerCD released it; the exception this raises is
        // caught, so pausing after the sound ended only logs a stack trace.
        try {
            media.stop();
            media.release();
            media = null;

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        //Audio
        media = null;
        responseSound("wrong");
    }



    /**
     * Posts token, username and the current show_id to lana_life_used. useLifeSuccess leaves
     * through getOut on OK and through noClicked on any other reply, and network errors go through
     * globalFailure to noClicked.
     */
    public void use_life() {
        Map<String, String> postParam = new HashMap<String, String>();

        try {
            postParam.put("token", Singleton.getInstance().generateToken());
            postParam.put("username", User.getInstance().username);
            postParam.put("show_id", Integer.toString(Singleton.getInstance().show_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String suffix = "data_models/lana_life_used";
        String url = Constants.BASE_URL + suffix;
        JsonObjectRequest CBCRequest = new JsonObjectRequest(url,
                new JSONObject(postParam), useLifeSuccess(),
                globalFailure());

        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        requestQueue.add(CBCRequest);
    }

    private Response.Listener<JSONObject> useLifeSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.get("response").equals("OK")) {
                        getOut();
                    } else {
                        //ERROR CBC RESPONSE
                        if (response.has("data")) {
                            String data = response.getString("data");

                            // Only these two exact data texts get specific toasts; any other data
                            // value shows no toast before noClicked returns "lifeNotUsed".
                            if (data.equals("No more lives available for this show")) {
                                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.noMoreLives), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                            if (data.equals("Not enough lives")) {
                                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notEnoughLives), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        noClicked(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener globalFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request counts as not using a life: after the toast the caller receives
                // "lifeNotUsed".
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.couldntUseLife), Toast.LENGTH_SHORT);
                toast.show();
                noClicked(null);
            }

        };
    }



    /**
     * PARAM_USE_LIFE_PERIOD is in milliseconds, and 300000 is used only if reading it throws.
     */
    public void startCountdown() {
        Log.d("communicator", "starting countdown");
        int millisInFuture;
        try {
            millisInFuture =  Singleton.getInstance().PARAM_USE_LIFE_PERIOD;
        } catch (Exception e) {
            millisInFuture = 300000;
            e.printStackTrace();
        }

        interval = 1000;
        // Ticks every second, but onTick is empty. When the period ends with no choice made,
        // onFinish takes the getOut path, so timing out reports "lifeUsed" just like a yes.
        timer = new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                getOut();
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from calling getOut after the activity has already been
        // closed, for example by noClicked.
        timer.cancel();
    }


    /**
     * Returns "lifeNotUsed" with rightResponse but without difference.
     */
    public void noClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("result", "lifeNotUsed");
        intent.putExtra("rightResponse", rightResponse);
        setResult(RESULT_OK, intent);
        finish();


    }

    public void yesClicked(View view) {
        textYes.setEnabled(false);
        getOut();

    }

    /**
     * Reached from yesClicked, the countdown's end and an OK reply in useLifeSuccess. It returns
     * "lifeUsed" with rightResponse and difference, which stays 0 unless a difference extra was
     * read.
     */
    public void getOut(){
        Intent intent = new Intent();
        intent.putExtra("result", "lifeUsed");
        intent.putExtra("rightResponse", rightResponse);
        intent.putExtra("difference", difference);
        setResult(RESULT_OK, intent);
        finish();
    }
    //-------------------------------------------------------Audio--------------------------------
    public void responseSound(String sound) {
        try {
            media = null;
            if(sound.equals("right")) {
                media = MediaPlayer.create(this, R.raw.right);
            }
            if(sound.equals("wrong")) {
                media = MediaPlayer.create(this, R.raw.wrong);
            }
            media.setOnCompletionListener(completeListenerCD);
            // The prepared listener starts the player only if it is not already playing, so it
            // does not start playback a second time alongside the direct start() below.
            media.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if(!player.isPlaying()) {
                        player.start();
                    }
                }
            });
            media.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops and releases the player held in the static media field and clears it, so a later
     * onPause finds null and passes through its catch.
     */
    MediaPlayer.OnCompletionListener completeListenerCD = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            try {
                media.stop();
                media.release();
                media = null;


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    //-----------------------------------------------------End audio-------------------------


}
