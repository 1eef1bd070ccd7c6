package com.valterix.ganalana;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valterix.ganalana.Models.User;

/**
 * Shows the survey page given in "urlToGo"; closing it goes back to the home screen, which shows the
 * lives the survey earned against the count kept here ("lives_before_lucid").
 */
public class LucidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucid);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("urlToGo"));
        getSharedPreferences("com.valterix.ganalana", MODE_PRIVATE).edit()
                .putInt("lives_before_lucid", User.getInstance().extra_lives).commit();
    }

    public void closeClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(), ComingupActivity.class).putExtra("mustCheckOnLucid", true));
        finish();
    }
}
