/*
 * Shows one article in a WebView with its title, source host, an actions menu and a banner ad. It
 * opens either from a link, taking the page address from the url query parameter, or from
 * NewsAdapter's title, source and link extras. Chrome and page callbacks replace the shown title
 * and host as pages load. finish is overridden so a screen opened from a link returns to
 * MainActivity.
 */
package com.fenberel.hamaraapp.news;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;
import com.fenberel.hamaraapp.utils.AppUtils;

public class WebViewActivity extends AppCompatActivity {

    ProgressBar progressBar;
    String url;

    /**
     * Set in onCreate before any call to finish, so the overridden finish knows where to go.
     */
    boolean deepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        AppUtils.log("WebViewActivity, data = " + getIntent().getDataString());

        String deepLinkData = getIntent().getDataString();

        // Any intent data counts as a link, and the extras are then ignored.
        deepLink = !TextUtils.isEmpty(deepLinkData);

        String title;
        String source;

        if (deepLink) {

            Uri uri = Uri.parse(deepLinkData);

            url = uri.getQueryParameter("url");

            // A link may only open a web address; anything else goes back to the app.
            if (!URLUtil.isNetworkUrl(url)) {
                finish();
                return;
            }

            title = "HamraApp News";

            // Shown until the first page starts and onPageStarted replaces it with the host.
            source = "(Loading) " + url;

        } else {
            title = getIntent().getStringExtra("title");
            source = getIntent().getStringExtra("source");
            url = getIntent().getStringExtra("link");
        }

        final WebView webView = (WebView) findViewById(R.id.wv);
        final TextView titleView = (TextView) findViewById(R.id.news_title);
        final TextView sourceView = (TextView) findViewById(R.id.news_source);

        // Empty values leave the layout's default text in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        if (!TextUtils.isEmpty(source)) {
            sourceView.setText(source);
        }

        progressBar = (ProgressBar) findViewById(R.id.pBar);

        progressBar.setMax(100);
        progressBar.setProgress(0);

        // Progress runs from 0 to 100. The bar is hidden the first time it reaches 100 and stays
        // hidden through later reloads.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                WebViewActivity.this.setProgress(newProgress);
                progressBar.setProgress(newProgress);
                if(newProgress == 100 && progressBar.isShown()) {
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The page's own title replaces the one passed in.
                titleView.setText(title);
                AppUtils.logEvent(title);
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Every page start, including redirects and followed links, sets the source line
                // to that page's host.
                Uri uri = Uri.parse(url);

                sourceView.setText(uri.getHost());
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index of each label is its case in the switch below, so the two must be
                // reordered together.
                final CharSequence[] items = {"Share", "Copy link", "Open in browser", "Refresh"};

                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        AppUtils.log("Clicked" + item);

                        switch (item) {
                            case 0:
                                // The share, copy and open actions all use the address the screen
                                // opened with, not the page now shown.
                                startActivity(AppUtils.createShareIntent("Share link to ", url));
                                break;
                            case 1:
                                AppUtils.copyToClipboard(WebViewActivity.this, url);
                                AppUtils.showToast(WebViewActivity.this, "Copied to clipboard");
                                break;
                            case 2:
                                AppUtils.openInBrowser(WebViewActivity.this, url);
                                break;
                            case 3:
                                webView.reload();
                                AppUtils.showToast(WebViewActivity.this, "Refreshing...");
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();

            }
        });

        AdView adView = (AdView) findViewById(R.id.adView);
        // With no network no ad is requested, and its space is removed.
        if (AppUtils.isNetworkAvailable(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }

        AppUtils.logEvent("WebView," + title);
    }

    /**
     * When opened from a link, MainActivity is started with NEW_TASK and CLEAR_TOP before closing.
     * This also runs on the rejected-link path in onCreate.
     */
    @Override
    public void finish() {
        AppUtils.log("WebViewActivity, deeplink = " + deepLink);
        if (deepLink) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.finish();
        } else {
            super.finish();
        }
    }
}
