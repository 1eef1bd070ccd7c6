/*
 * Shows a streak count and the number of lives it rewards, both read from intent extras with a
 * default of 5. The screen closes itself after five seconds, or when yesClicked runs. onCreate
 * reads the extras before prepareLayout, which fills the views and starts the timer. onDestroy
 * cancels that timer so onFinish cannot call finish after the activity is gone.
 */
package com.valterix.ganalana;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Models.User;

public class StreakActivity extends AppCompatActivity {

    int streak_number;
    int streak_reward;
    String tag = "Lana";
    Typeface robotoCondensed;
    Typeface roboto;

    TextView TextTitle;
    TextView textLine1;
    TextView textLine2;
    TextView textLine3;
    TextView textLine4;
    TextView textStreak;
    TextView TextNumberOfLives;
    ImageView ImageHeart;
    TextView textYes;
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        setContentView(R.layout.activity_streak);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //Recepción de parámetros
        try {
            // getIntExtra returns the default 5 when an extra is absent, so a missing value shows
            // 5; the catch covers only an unexpected exception while reading the intent.
            streak_number = getIntent().getIntExtra("streak_number", 5);
            streak_reward = getIntent().getIntExtra("streak_reward", 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prepareLayout();

    }

    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        TextTitle = (TextView) findViewById(R.id.textTitle);
        TextTitle.setTypeface(roboto);
        textLine1 = (TextView) findViewById(R.id.textLine1);
        textLine2 = (TextView) findViewById(R.id.textLine2);
        textLine3 = (TextView) findViewById(R.id.textLine3);
        textLine4 = (TextView) findViewById(R.id.textLine3);
        textStreak = (TextView) findViewById(R.id.textStreak);
        textYes = (TextView) findViewById(R.id.textYes);
        textYes.setTypeface(robotoCondensed);
        // textYes is hidden, so unless another view calls yesClicked, the timer is what closes
        // this screen.
        textYes.setVisibility(View.GONE);
        textStreak.setText(Integer.toString(User.getInstance().getStreak()));
        TextNumberOfLives = (TextView) findViewById(R.id.TextNumberOfLives);

        // The streak_number extra is the value left on screen, because it is set after the User
        // streak.
        textStreak.setText(Integer.toString(streak_number));
        TextNumberOfLives.setText(Integer.toString(streak_reward));

        startCountdown();

    }

    public void startCountdown() {
        Log.d("streak", "starting generic countdown");
        // Runs for 5000 ms with 1000 ms ticks. onTick is empty, so only onFinish matters, and it
        // finishes through yesClicked(null).
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                yesClicked(null);
            }
        };
        timer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is assigned during onCreate through prepareLayout, so it is non-null here; cancel
        // stops a pending onFinish.
        timer.cancel();
    }

    public void yesClicked(View view) {
        finish();
    }

}
