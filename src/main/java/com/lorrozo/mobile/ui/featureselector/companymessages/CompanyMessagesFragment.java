/*
 * Shows company messages in a dialog by loading a server page into a WebView, using a URL built
 * from the configured REST endpoint and the active user's token. onCreateView wires everything in
 * one pass: it inflates the layout, enables JavaScript, and installs a client that swaps the
 * progress bar and WebView while a page loads. It also routes page console output to the debug log
 * and starts the load. The close button is the only click target handled, and it dismisses the
 * dialog.
 */
package com.lorrozo.mobile.ui.featureselector.companymessages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;

public class CompanyMessagesFragment  extends AppCompatDialogFragment implements View.OnClickListener {

    FeatureSelectorActivity mActivity;
    IData mData;
    private View mView;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ImageButton mButtonClose;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mData = KeyVal.getSharedInstance(this.getContext());
        mView = inflater.inflate(R.layout.fragment_company_messages, container, false);
        mActivity = (FeatureSelectorActivity) this.getActivity();

        mWebView = mView.findViewById(R.id.company_messages_webview);
        mProgressBar = mView.findViewById(R.id.company_messages_webview_progress);
        mButtonClose = mView.findViewById(R.id.close_company_messages_button);

        // JavaScript is turned on before loadUrl, so the page's scripts run on its very first
        // load.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon){
                super.onPageStarted(view, url, favicon);
                // The WebView is hidden at every page start, redirects included, so only the
                // spinner shows until onPageFinished reverses the swap.
                mProgressBar.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url){
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage){
                Log.d("CompanyMessagesLog", consoleMessage.message());
                // Returning true marks the console message as handled once it is logged under the
                // fixed tag.
                return true;
            }
        });

        mButtonClose.setOnClickListener(this);

        // The URL comes out as endpoint + "/company-messages/?jwt=" + token. getActiveUser() is
        // dereferenced here, so an active user must exist when the dialog opens.
        String apiUrl = BuildConfig.PROPS.get("restEndpoint");
        String endpoint = "company-messages/";
        String jwt = "?jwt=" + this.mData.getActiveUser().getJwt();
        String url = apiUrl + '/' + endpoint + jwt;
        mWebView.loadUrl(url);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_company_messages_button:
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
