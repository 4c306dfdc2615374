/*
 * Shows a full-screen WebView that loads the embedded player page for the video id in the "path"
 * extra, titled with the "name" extra. JavaScript is enabled for the player, and the view is
 * destroyed together with the activity.
 */
package com.fenberel.hamaraapp.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays one YouTube video in YouTube's embedded web player. The video id comes from the "path"
 * extra and the title from "name".
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onDestroy destroys the same view that onCreate created.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("name"));

        webView = new WebView(this);
        // The embedded player runs on script, so it shows nothing useful without JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Keeps the player's own navigation inside this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // A missing "path" extra concatenates as "null", giving a URL that ends in "null".
        webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("path"));
    }

    @Override
    protected void onDestroy() {
        // Stops playback, which would otherwise go on after the screen is closed.
        webView.destroy();
        super.onDestroy();
    }
}
