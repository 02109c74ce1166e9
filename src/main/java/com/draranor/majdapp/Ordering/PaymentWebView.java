/*
 * Builds the server's payment page address with the amount, description and callback URL as query
 * parameters, loads it in a JavaScript-enabled WebView, and watches every navigation for a URL
 * that starts with the callback URL. Both shouldOverrideUrlLoading overloads and onPageStarted
 * send each URL to ReturnIfCallback. That method copies the callback's query parameters into a
 * result Intent, sets RESULT_OK and finishes the activity. callbackUrl has to be set in onCreate
 * before the first load, and the done flag lets only the first callback match produce a result.
 */
package com.draranor.majdapp.Ordering;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;

/**
 * The web payment page. Opens the server's payment page for the "amount" (SAR text) and "desc"
 * extras, watches for the callback URL the page returns to, and hands its id, status, amount
 * (minor units), message and response back to the caller with RESULT_OK. Back cancels.
 */
public class PaymentWebView extends AppCompatActivity {

    WebView paymentWebView;
    ProgressBar paymentProgress;
    String callbackUrl;
    /**
     * Set on the first callback match, so any later hook that sees the same URL returns true
     * without building a second result.
     */
    boolean done = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_webview_layout);
        setTitle(getText(R.string.payOnline));

        paymentWebView = findViewById(R.id.paymentWebView);
        paymentProgress = findViewById(R.id.paymentProgress);

        String amount = getIntent().getStringExtra("amount");
        String desc = getIntent().getStringExtra("desc");
        // Matched by prefix later, so the callback itself may carry any query string.
        callbackUrl = Config.getServer(this) + "payment/callback";

        // appendQueryParameter percent-encodes each value, and a missing extra becomes an empty
        // value, so the page always receives all three keys.
        String url = Uri.parse(Config.getServer(this) + "payment").buildUpon()
                .appendQueryParameter("amount", amount == null ? "" : amount)
                .appendQueryParameter("desc", desc == null ? "" : desc)
                .appendQueryParameter("callback", callbackUrl)
                .build().toString();

        paymentWebView.getSettings().setJavaScriptEnabled(true);
        paymentWebView.setWebViewClient(new WebViewClient() {
            // Android calls this String form on older versions and the request form below on newer
            // ones. Returning true keeps the WebView from loading the callback page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return ReturnIfCallback(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return ReturnIfCallback(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A load started by loadUrl does not pass through shouldOverrideUrlLoading, so the
                // callback is checked here too. The spinner appears only for real pages.
                if (!ReturnIfCallback(url)) {
                    paymentProgress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                paymentProgress.setVisibility(View.GONE);
            }
        });
        paymentWebView.loadUrl(url);
    }

    /**
     * Finishes with the callback's fields when url is the callback URL; returns whether it was.
     */
    private boolean ReturnIfCallback(String url) {
        // For example, callbackUrl + "?id=7&status=paid" matches, while any other page returns
        // false and loads as usual.
        if (url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        if (done) {
            return true;
        }
        done = true;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        // Only keys present in the URL are copied, so the caller gets null for an absent id,
        // status or amount.
        for (String key : new String[]{"id", "status", "amount"}) {
            if (uri.getQueryParameter(key) != null) {
                intent.putExtra(key, uri.getQueryParameter(key));
            }
        }
        String message = uri.getQueryParameter("message");
        // Unlike the three keys above, message is always present and falls back to "".
        intent.putExtra("message", message == null ? "" : message);
        // The whole raw query string, or null when the callback URL has none.
        intent.putExtra("response", uri.getQuery());
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}
