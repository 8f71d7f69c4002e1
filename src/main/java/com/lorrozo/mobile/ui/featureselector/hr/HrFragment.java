/*
 * Shows the HR documents page in a WebView behind a password lock, and downloads and opens files
 * that the page links to. onCreateView sets up the WebView and adds an HrSecureFragment child in
 * its own container. Then onResume and onHiddenChanged compare the stored HR expiration, held in
 * epoch seconds, with the current time and either show the lock or reveal the content. The child
 * calls back through OnHrSecureActionListener to store a new expiration and unlock. A link tap
 * that carries fileName and mimeType query parameters starts a DownloadTask behind a blocking
 * progress dialog. onTaskResult then opens the file in another app, in the in-app PDF renderer or
 * through a share chooser.
 */
package com.lorrozo.mobile.ui.featureselector.hr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.helper.download.DownloadHelper;
import com.lorrozo.mobile.helper.download.IDownloadHelper;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.IAsyncTaskResult;
import com.lorrozo.mobile.task.hr.DownloadTask;
import com.lorrozo.mobile.task.hr.DownloadTaskResult;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.featureselector.IFeatureSelectorReloadable;
import com.lorrozo.mobile.ui.featureselector.PdfRendererFragment;
import com.lorrozo.mobile.ui.featureselector.SCWebViewClient;

public class HrFragment extends Fragment implements IFeatureSelectorReloadable, IAsyncTaskResult, HrSecureFragment.OnHrSecureActionListener {

	/**
	 * Counted in seconds, not milliseconds: 15 * 60 = 900 is added to the current epoch seconds
	 * when the password is accepted.
	 */
	public static final long HR_EXPIRATION_THRESHOLD = 15 * 60; // 15 minutes, threshold to unlock hr documents hub

	private WebView hrWebView;
	private RelativeLayout mContentLayout;
	/**
	 * Added once in onCreateView; lock and unlock only show or hide this instance, so it has to
	 * exist before onResume runs.
	 */
	private HrSecureFragment hrSecureFragment;
	private FrameLayout hrSecureFragmentLayout;
	/**
	 * The host activity, cast once in onCreateView; the page-finished callback and onTaskResult
	 * depend on it.
	 */
	FeatureSelectorActivity mActivity;
	IData mData;
	IDownloadHelper mDownloadHelper;
	/**
	 * Replaced by each downloadFile call; onDetach dismisses it so it does not stay on screen
	 * after the fragment leaves its activity.
	 */
	private ProgressDialog mProgressDialog;
	private View mView;
	/**
	 * True once the documents URL has been requested; setLoaded(false) lets the next reload(false)
	 * load it again.
	 */
	private boolean mLoaded;

	public HrFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dependency Injections
		mData = KeyVal.getSharedInstance(this.getContext());
		mDownloadHelper = new DownloadHelper(this.getContext());
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_hr, container, false);

		mActivity = ((FeatureSelectorActivity) getActivity());
		hrWebView = mView.findViewById(R.id.hrwebview);
		hrSecureFragmentLayout = mView.findViewById(R.id.hr_fragment_container);

		hrWebView.getSettings().setJavaScriptEnabled(true);

		hrWebView.addJavascriptInterface(this, "Android");

		hrWebView.setWebViewClient(new SCWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Hide webview until page loads
				view.setVisibility(View.GONE);
			}

			/**
			* After the page and its children have finished loading, show the webview
			* and enable the refresh button.
			*/
			@Override
			public void onPageAndChildrenFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Display webview after page loads
				view.setVisibility(View.VISIBLE);
				HrFragment.this.mActivity.setRefreshButtonEnabled(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation returns true, so the WebView never follows a link itself. A URL
				// that has both fileName and mimeType, such as
				// ...?fileName=a.pdf&mimeType=application/pdf, is downloaded. Any other URL,
				// including one with only one of the two parameters, goes to an ACTION_VIEW intent
				// for another app.
				Uri uri = Uri.parse(url);
				String file = uri.getQueryParameter("fileName");
				String type = uri.getQueryParameter("mimeType");
				if (file != null && type != null) {
					downloadFile(url, file, type);
				} else {
					Context context = view.getContext();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}
		});
		hrWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("HrWebViewLog", cm.message());
				return true;
			}
		});

		hrWebView.setDownloadListener(new DownloadListener() {
			//Indicates a file to be downloaded
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// The URL that the download helper returns for this download is loaded into the
				// WebView instead of a system download being started.
				hrWebView.loadUrl(mDownloadHelper.getData(url));
			}
		});

		mContentLayout = mView.findViewById(R.id.hr_content);

		hrSecureFragment = new HrSecureFragment();
		// The transaction is committed asynchronously; after this, lock and unlock only show or
		// hide the same child.
		getChildFragmentManager().beginTransaction().add(R.id.hr_fragment_container, hrSecureFragment).commit();
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-lock content if the unlock has expired
		if (isHrExpired()){
			lock();
		} else {
			unlock();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Null until the first download starts.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Switching fragments with hide and show does not resume this one, so the expiration check
		// is repeated whenever it becomes visible.
		if (!hidden) {
			// Re-lock content when this fragment is shown again and the unlock has expired.
			if (isHrExpired()){
				lock();
			} else {
				unlock();
			}
		}
	}

	@Override
	public void reload(boolean force) {
		// Only load Url if not loaded already, or if forcing
		if (force || !mLoaded) {
			String restEndpoint = BuildConfig.PROPS.get("restEndpoint");
			// Loads the documents page with the active user's JWT appended as the last query
			// parameter.
			hrWebView.loadUrl(restEndpoint+"/hub-components/documents.html?mobile=true&jwt="+mData.getActiveUser().getJwt());
			mLoaded = true;
		}
	}

	@Override
	public void setLoaded(boolean loaded) {
		mLoaded = loaded;
	}

	@JavascriptInterface
	public void canSwipeToRefresh(final boolean enabled) {
	}

	@JavascriptInterface
	public void webViewDropDownFocus() {
		((FeatureSelectorActivity)this.getActivity()).webViewDropDownFocus();
	}

	@JavascriptInterface
	public void webViewDropDownBlur() {
		((FeatureSelectorActivity)this.getActivity()).webViewDropDownBlur();
	}

	/**
	 * The stored value is in epoch seconds, so the milliseconds are divided by 1000. A stored time
	 * equal to now already counts as expired: stored 1000 with now 1000 gives true.
	 */
	public boolean isHrExpired() {
		return mData.getHrExpiration() <= System.currentTimeMillis()/1000;
	}

	/**
	 * Called by HrSecureFragment with an absolute time in epoch seconds; the value is kept in the
	 * shared data store rather than in a field of this fragment.
	 */
	@Override
	public void setHrExpiration(long seconds) {
		mData.setHrExpiration(seconds);
	}

	/**
	 * Shows the lock fragment and its container and hides the document content.
	 */
	public void lock() {
		getChildFragmentManager().beginTransaction().show(hrSecureFragment).commit();
		hrSecureFragmentLayout.setVisibility(View.VISIBLE);
		mContentLayout.setVisibility(View.GONE);
	}

	/**
	 * Does the reverse of lock; the child is hidden rather than removed, so a later lock can show
	 * it again without adding it again.
	 */
	@Override
	public void unlock() {
		hrSecureFragmentLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		getChildFragmentManager().beginTransaction().hide(hrSecureFragment).commit();
	}

	/**
	 * Download the file in the background while showing a progress dialog
	 * @param url
	 * @param filename
	 * @param filetype
	 */
	public void downloadFile(String url, String filename, String filetype) {
		// The dialog cannot be cancelled, so the user waits until onTaskResult dismisses it.
		mProgressDialog = new ProgressDialog(this.getContext());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading ...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.show();
		DownloadTask downloadTask = new DownloadTask(this.getContext());
		// Results come back through onTaskResult, and the arguments are passed in the order url,
		// filename, filetype.
		downloadTask.delegate = this;
		downloadTask.execute(url, filename, filetype);
	}

	/**
	 * Opens the downloaded file if it was found
	 * Otherwise displays an error dialog
	 */
	@Override
	public void onTaskResult(AsyncTaskResult asyncTaskResult) {
		// Dismiss the progress dialog
		mProgressDialog.dismiss();
		// A download that ends after the fragment left its activity opens nothing.
		if (!isAdded()) {
			return;
		}
		// A null error means success, and the result is then a DownloadTaskResult; the read flag
		// grants the receiving app permission to read the file's URI.
		if (asyncTaskResult.getError() == null) {
			DownloadTaskResult downloadTaskResult = (DownloadTaskResult) asyncTaskResult.getResult();
			Intent target = new Intent();
			target.setAction(Intent.ACTION_VIEW);
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			target.setDataAndType(downloadTaskResult.getUri(), downloadTaskResult.getMimeType());
			// When no installed app handles this URI and type, a PDF opens in the in-app
			// PdfRendererFragment, shown as a dialog with its title and file name as arguments;
			// any other type is offered through a share chooser.
			if (target.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(target);
			} else {
				// use internal renderer
				if (downloadTaskResult.getMimeType().equals("application/pdf")) {
					Bundle arguments = new Bundle();
					arguments.putString("title", downloadTaskResult.getTitle());
					arguments.putString("filename", downloadTaskResult.getFileName());
					FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
					PdfRendererFragment pdfRendererFragment = new PdfRendererFragment();
					pdfRendererFragment.setArguments(arguments);
					pdfRendererFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.PdfTheme);
					pdfRendererFragment.show(transaction, "pdf_renderer");
				} else {
					ShareCompat.IntentBuilder.from(mActivity)
							.setStream(downloadTaskResult.getUri())
							.setType(downloadTaskResult.getMimeType())
							.startChooser();
				}
			}
		} else {
			// The dialog can only be closed with OK, and that button does nothing beyond closing
			// it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder.setMessage("There was an error downloading the file.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
}
