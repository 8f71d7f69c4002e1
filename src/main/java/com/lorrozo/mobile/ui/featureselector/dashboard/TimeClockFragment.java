/*
 * Shows a time clock page in a WebView, loaded from the configured REST endpoint with the active
 * user's JWT, and connects that page to native code. onCreate gets the shared data store.
 * onCreateView sets up the WebView and registers two JavaScript bridges: this fragment, for
 * drop-down focus events, and a WebClock object backed by a location helper. It then loads the
 * page only when the user's mobile punch flag is set. The same location helper is started in
 * onStart and stopped in onStop, in each case only when fine location permission is granted, and
 * mLoaded makes reload do nothing after the first load unless it is forced or reset.
 */
package com.lorrozo.mobile.ui.featureselector.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.location.ILocationHelper;
import com.lorrozo.mobile.helper.location.LocationHelper;
import com.lorrozo.mobile.ui.MainActivity;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.featureselector.IFeatureSelectorReloadable;
import com.lorrozo.mobile.ui.featureselector.SCWebView;
import com.lorrozo.mobile.ui.featureselector.SCWebViewClient;
import com.lorrozo.mobile.ui.featureselector.webclock.WebClockInterface;

public class TimeClockFragment extends Fragment implements IFeatureSelectorReloadable
{
	/**
	 * Assigned in onCreateView, and reload uses it directly, so reload must not run before the
	 * view has been created.
	 */
	private SCWebView timeClockWeb;
	/**
	 * Built in onCreateView and handed to the WebClock bridge, so the page's location calls and
	 * the start and stop in onStart and onStop all act on the same instance.
	 */
	ILocationHelper mLocationHelper;
	IData mData;
	/**
	 * True once a URL has been requested; setLoaded(false) clears it so that the next
	 * reload(false) loads the page again.
	 */
	private boolean mLoaded;

	public TimeClockFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dependency Injections
		mData = KeyVal.getSharedInstance(this.getContext());
	}

	@SuppressLint({"JavascriptInterface", "NewApi"})
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mLocationHelper = new LocationHelper(this.getContext());
		View view = inflater.inflate(R.layout.fragment_time_clock, container, false);
		// ADJUST_RESIZE is a setting for the whole activity window: it shrinks the window while
		// the soft keyboard is up, so inputs in the page stay visible.
		this.getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		timeClockWeb = view.findViewById(R.id.timeclockwebview);
		timeClockWeb.getSettings().setLoadWithOverviewMode(true);
		timeClockWeb.getSettings().setUseWideViewPort(true);
		timeClockWeb.getSettings().setJavaScriptEnabled(true);
		// Page script reaches webViewDropDownFocus and webViewDropDownBlur through the name
		// Android.
		timeClockWeb.addJavascriptInterface(this, "Android");
		timeClockWeb.addJavascriptInterface(new WebClockInterface(this.getContext(), mLocationHelper), "WebClock");
		timeClockWeb.setWebViewClient(new SCWebViewClient());
		// Page console output goes to logcat; returning true marks each message as handled.
		timeClockWeb.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("DashboardWebViewLog", cm.message());
				return true;
			}
			// Location requests from any origin are answered with the app's current fine location
			// permission state, and the final false means the answer is not retained, so every
			// request is checked again.
			public  void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback ) {
				callback.invoke(origin,
						ContextCompat.checkSelfPermission(TimeClockFragment.this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED,
						false);
			}
		});
		timeClockWeb.setVerticalScrollBarEnabled(true);
		timeClockWeb.getSettings().setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// A user with no info or no mobile settings counts as not enabled, so the WebView stays
		// empty until reload is called.
		if (isMobilePunchEnabled()) {
			this.reload(false);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		startListening();
	}

	@Override
	public void onStop() {
		super.onStop();

		stopListening();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void reload(boolean force) {
				// Load timeclock Url
			if (force || !mLoaded) {
				// The URL is the endpoint, then fixed query flags, then the active user's JWT
				// appended as the last parameter.
				String restEndpoint = BuildConfig.PROPS.get("restEndpoint");
				timeClockWeb.loadUrl(restEndpoint+"/?enclosed=true&mobile=true&grow=true&jwt="+mData.getActiveUser().getJwt());
				mLoaded = true;
			}
	}

	@Override
	public void setLoaded(boolean loaded) {
		mLoaded = loaded;
	}

	/**
	 * Walks user info and then its mobile settings; a null at either step gives false instead of
	 * throwing.
	 */
	private boolean isMobilePunchEnabled() {
		User user = mData.getActiveUser();
		if (user.getInfo() != null && user.getInfo().getMobile() != null) {
			return user.getInfo().getMobile().getMobilePunchEnabled();
		} else {
			return false;
		}
	}

	/**
	 * The permission check comes first so the helper is only started while permission is granted.
	 * If it still throws SecurityException, for example because permission was revoked in between,
	 * the user is sent to MainActivity and this activity is finished.
	 */
	private void startListening() {
		if (ContextCompat.checkSelfPermission(TimeClockFragment.this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			try {
				mLocationHelper.startListening(null);
			} catch (SecurityException e) {
				//This shouldn't ever happen, because we've checked permissions
				//But if it does, boot the user back to main activity
				startActivity(new Intent(this.getContext(), MainActivity.class));
				this.getActivity().finish();
			}
		}
	}

	/**
	 * Uses the same check as startListening, so when permission was never granted no stop call is
	 * made.
	 */
	private void stopListening() {
		if (ContextCompat.checkSelfPermission(TimeClockFragment.this.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			mLocationHelper.stopListening();
		}
	}

	/**
	 * Page script calls this on the WebView's JavaScript thread, and it passes the call on to the
	 * host activity, which must be a FeatureSelectorActivity or the cast fails.
	 */
	@JavascriptInterface
	public void webViewDropDownFocus() {
		((FeatureSelectorActivity)this.getActivity()).webViewDropDownFocus();
	}

	@JavascriptInterface
	public void webViewDropDownBlur() {
		((FeatureSelectorActivity)this.getActivity()).webViewDropDownBlur();
	}
}
