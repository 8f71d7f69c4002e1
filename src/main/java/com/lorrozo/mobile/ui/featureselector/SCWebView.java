package com.lorrozo.mobile.ui.featureselector;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView, named by the layouts of the time clock page and of the feature selector.
 */
public class SCWebView extends WebView {

    /**
     * Layout inflation calls this two-argument constructor, so it must stay.
     */
    public SCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
