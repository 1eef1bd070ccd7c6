package com.valterix.ganalana;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Blocks a version that the server no longer accepts: it only offers the store page of the app.
 */
public class DeprecatedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deprecated);
    }

    public void updateClicked(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
