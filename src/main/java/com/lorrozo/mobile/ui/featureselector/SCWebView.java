package com.lorrozo.mobile.ui.featureselector;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView used by the time clock page; it only exists so layouts can name it.
 */
public class SCWebView extends WebView {

    public SCWebView(Context context) {
        super(context);
    }

    public SCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SCWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
