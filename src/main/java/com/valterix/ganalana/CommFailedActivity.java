/*
 * Shows a communication-failure message with a five-second countdown, then closes itself with
 * RESULT_OK. Each tick of the timer updates the seconds label. When it finishes, it calls the same
 * yesClicked that a tap would. onDestroy cancels the timer so that it never fires after the screen
 * is gone.
 */
package com.valterix.ganalana;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CommFailedActivity extends AppCompatActivity {
    TextView textCommFailed, textCountDownLate;
    String tag = "Lana";
    Typeface roboto, robotoCondensed;
    int interval;
    CountDownTimer t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        setContentView(R.layout.activity_commfailed);
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prepareLayout();
        startCountdown();
    }

    public void prepareLayout() {
        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        textCommFailed = findViewById(R.id.textCommFailed);
        textCommFailed.setTypeface(robotoCondensed);
        textCountDownLate = findViewById(R.id.textCountDownLate);
        textCountDownLate.setTypeface(robotoCondensed);
        textCommFailed.setText(getResources().getString(R.string.commFailed));
    }

    public void startCountdown() {
        Log.d("communicator", "starting countdown");


        interval = 1000;
        // Ticks every second, and the remaining time is truncated to whole seconds, so 3,999 ms
        // left shows "3".
        t = new CountDownTimer(5000, interval) {

            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                textCountDownLate.setText(Integer.toString(seconds));
            }

            public void onFinish() {
                yesClicked(null);
            }
        };

        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from calling yesClicked on an activity that has already been
        // destroyed.
        t.cancel();
    }

    public void yesClicked(View view) {
        Intent intent=new Intent();
        setResult(Activity.RESULT_OK,intent);
        // On API 21 and later, finishAndRemoveTask also removes the task from the recent-apps
        // list; older versions only finish the activity.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        else {
            this.finish();
        }
    }
}
