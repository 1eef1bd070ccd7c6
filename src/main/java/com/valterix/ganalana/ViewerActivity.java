/*
 * Shows one item passed in the launching intent (an image loaded from a URL, a video streamed from
 * a URI, or the URL string itself as text) and then closes. onCreate reads the "type", "url" and
 * "seconds" extras and reduces the type to a subtype. prepareLayout then makes only the matching
 * view visible and starts the image timer, and showContent loads the item. An image closes after
 * the given seconds and a video closes when playback completes. Text stays up until terminate is
 * called.
 */
package com.valterix.ganalana;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

public class ViewerActivity extends AppCompatActivity {

    Typeface robotoCondensed;
    Typeface roboto;

    VideoView videoView;
    ImageView  imageView;
    TextView textView;


    String type;
    String subtype = "image";
    String url;
    int seconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        // Below Android O the screen is locked to portrait; on O and later no orientation is
        // requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        try {
            type = getIntent().getStringExtra("type");
            // Later matches win: a type containing both "image" and "text" ends as "text". A type
            // with none of the three words stays "image", and a null type throws and falls back to it.
            if (type.contains("image")) {
                subtype = "image";
            }
            if (type.contains("video")) {
                subtype = "video";
            }
            if (type.contains("text")) {
                subtype = "text";
            }
        } catch (Exception e) {
            e.printStackTrace();
            subtype = "image";
        }
        try {
            // getStringExtra returns null rather than throwing when the extra is absent, so url
            // can be null here; the catch sets an empty string only for other failures.
            url = getIntent().getStringExtra("url");
        } catch (Exception e) {
            e.printStackTrace();
            url = "";
        }
        try {
            // A missing extra yields the default of 3 seconds, so an image with no timing stays up
            // for 3 s.
            seconds = getIntent().getIntExtra("seconds", 3);
        } catch (Exception e) {
            e.printStackTrace();
            seconds = 3;
        }
        prepareLayout();
    }

    public void prepareLayout() {

        robotoCondensed = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        roboto          = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");


        imageView  = findViewById(R.id.imageView);
        videoView  = findViewById(R.id.videoView);
        textView   = findViewById(R.id.textView);


        // Only one of the three blocks runs, because subtype always holds exactly one of the three
        // words. The image timer starts before Picasso is asked to load, so the seconds count from
        // layout, not from when the picture appears.
        if (subtype.equals("image")) {
            startCountdown();
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }
        if (subtype.equals("video")) {
            imageView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }
        if (subtype.equals("text")) {
            imageView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
        }
        showContent();
    }


    public void showContent() {
        if (subtype.equals("image")) {
            try {
                Picasso.with(getApplicationContext())
                        .load(url)
                        .into(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (subtype.equals("text")) {
            try {
                // For text, the "url" extra is displayed as the message itself.
                textView.setText(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (subtype.equals("video")) {
            // start is called at once and again in onPrepared once the media is ready. The
            // completion listener closes the viewer when the clip ends.
            Uri uri = Uri.parse(url);
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    terminate(null);
                }
            });
        }
    }

    public void startCountdown() {
        int   countDownInterval = 1000; // increments to display = 1 second
        // Seconds become milliseconds, e.g. 3 gives 3000 ms; the per-second ticks do nothing and
        // only onFinish acts.
        int   totalTime     = seconds*1000;
        new CountDownTimer(totalTime, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                terminate(null);
            }
        }.start();
    }

    public void terminate(View view) {
        finish();
    }
}
