/*
 * Hides the WebView while pages load and shows it after each finish. A counter tracks pending
 * loads, and subclasses can raise it; onPageAndChildrenFinished runs when the counter reaches
 * zero. Link navigations open in an external viewer.
 */
package com.lorrozo.mobile.ui.featureselector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SCWebViewClient extends WebViewClient {

    private static final String TAG = "SCWebViewClient";

    private int running = 0;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Max keeps counts added by increaseRunningCounter instead of resetting them.
        running = Math.max(running,1);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        //decrement the counter since we finished loading an html page
        running--;
        // Example: a start plus one extra count gives 2, so only the second finish reaches zero.
        if (running == 0) {
            onPageAndChildrenFinished(view,url);
        }
        view.setVisibility(View.VISIBLE);
    }

    public void onPageAndChildrenFinished(WebView view, String url){
        Log.i(TAG, "On Page Finished " + url);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Open the url in an external viewer; the view loads nothing, so no finish is counted.
        Log.i(TAG, "Should Override "+ url);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.getContext().startActivity(intent);
        // True stops the WebView from loading the url itself.
        return true;
    }


    protected void increaseRunningCounter() {
        Log.i(TAG, "Increasing counter");
        running++;
    };
}
