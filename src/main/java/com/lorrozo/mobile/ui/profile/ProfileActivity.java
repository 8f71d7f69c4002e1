/*
 * Shows the employee profile web page in a WebView, with a close button that navigates up to the
 * parent screen. onCreate builds a ProfilePresenter over the shared KeyVal store and sets the
 * layout. It then loads a URL that carries the active user's token, read through the presenter.
 * Links open inside the same WebView, and page console output goes to the debug log.
 */
package com.lorrozo.mobile.ui.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.app.NavUtils;

import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.ui.base.BaseActivity;
import com.lorrozo.mobile.ui.featureselector.SCWebViewClient;

public class ProfileActivity extends BaseActivity implements IProfileView {

    ProfilePresenter presenter;
    WebView profileWebView;
    ProfileActivity profileActivity;
    ImageButton closeProfile;
    private View.OnClickListener closeProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NavUtils.navigateUpFromSameTask(profileActivity);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because instantiateWebView reads the token through it.
        this.presenter = new ProfilePresenter(KeyVal.getSharedInstance(this));
        profileActivity = this;
        // Must precede the findViewById calls, which return null until a layout is set.
        setContentView(R.layout.activity_profile);
        closeProfile = findViewById(R.id.close_profile_button);
        closeProfile.setOnClickListener(closeProfileListener);

        instantiateWebView();
    }

    private void instantiateWebView() {
        // Empty when no user is active, which yields a URL ending in jwt= with no value.
        final String jwt = presenter.getJwt();
        String restEndpoint = String.format(
                "%s/ess/employee-profile/?mobile=true&jwt=%s",
                BuildConfig.PROPS.get("restEndpoint"),
                jwt
        );

        profileWebView = this.findViewById(R.id.profile_webview);
        WebSettings webSettings = profileWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        profileWebView.setWebViewClient(new SCWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every followed link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        profileWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("TimeCardWebViewLog", consoleMessage.message());

                return true;
            }
        });

        profileWebView.loadUrl(restEndpoint);
    }
}
