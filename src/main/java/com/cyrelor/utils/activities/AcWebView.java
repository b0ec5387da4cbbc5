/*
 * Shows the URL passed in EXTRA_URL in a JavaScript-enabled WebView. Back and the action bar's Up
 * button walk back through the page history before closing the activity.
 */
package com.cyrelor.utils.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;

public class AcWebView extends ActionBarActivity {

    public static final String EXTRA_URL = "extra_url";

    WebView faq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_web);

        // Callers must put EXTRA_URL in the starting intent; with no extras at all getExtras()
        // returns null.
        Bundle extras = getIntent().getExtras();
        final String url = extras.getString(EXTRA_URL);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        faq = (WebView) findViewById(R.id.wvFaq);

        WebSettings set = faq.getSettings();
        set.setJavaScriptEnabled(true);

        // Keep link navigation inside this WebView
        faq.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                // Returning true tells the WebView the load was handled here, so it does not hand
                // the URL to another app.
                return true;
            }
        });
        faq.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up is routed through onBackPressed so it also steps back through the page history.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        SWAGLogger.Log(AcWebView.class.getSimpleName(), "onBackPressed()");

        if (faq.canGoBack()) {
            faq.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
