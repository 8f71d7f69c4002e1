/*
 * Provides the password lock screen that HrFragment places over the HR documents. Tapping unlock
 * compares the typed text with the active user's stored password. On a match it hides the error,
 * asks the parent to store an expiration of now plus HR_EXPIRATION_THRESHOLD seconds, and unlocks;
 * on a mismatch it shows the error. Either way the keyboard is hidden and the field cleared. The
 * parent fragment must implement OnHrSecureActionListener, and onAttach enforces this before any
 * click can use it.
 */
package com.lorrozo.mobile.ui.featureselector.hr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;

public class HrSecureFragment extends Fragment {

	private static final String TAG = "HrSecureFragment";

	IData mData;
	FeatureSelectorActivity mActivity;
	private EditText mPasswordText;
	private TextView mPasswordErrorTextView;
	private OnHrSecureActionListener mListener;
	private Button mUnlockButton;
	private View mView;

	public HrSecureFragment() {

	}

	/**
	 * Implemented by the parent fragment; setHrExpiration receives absolute epoch seconds and is
	 * always called before unlock.
	 */
	public interface OnHrSecureActionListener {
		void setHrExpiration(long seconds);
		void unlock();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dependency Injections
		mData = KeyVal.getSharedInstance(this.getContext());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_hr_secure, container, false);
		mActivity = ((FeatureSelectorActivity) getActivity());
		// ADJUST_PAN is a setting for the whole activity window and stays in effect for other
		// screens of the activity until something changes it.
		mActivity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mPasswordText = mView.findViewById(R.id.hr_secure_password);
		mPasswordErrorTextView = mView.findViewById(R.id.hr_secure_error_message);
		mUnlockButton = mView.findViewById(R.id.hr_secure_unlock_button);
		mUnlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mData.getActiveUser().getPassword().equals(mPasswordText.getText().toString())) {
					hideError();
					// For example, a current time of 1,700,000,000 seconds gives an expiration of
					// 1,700,000,900.
					mListener.setHrExpiration((System.currentTimeMillis()/1000) + HrFragment.HR_EXPIRATION_THRESHOLD);
					mListener.unlock();
				} else {
					showError();
				}
				// Runs after both outcomes, so every attempt, including a failed one, leaves an
				// empty field behind.
				hideKeyboard();
				mPasswordText.getText().clear();
			}
		});
		// Alpha 255 makes the background fully opaque.
		mView.getBackground().setAlpha(255);
		return mView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Check that the parent fragment implements OnHrSecureActionListener
		if (getParentFragment() instanceof OnHrSecureActionListener) {
			mListener = (OnHrSecureActionListener) this.getParentFragment();
		} else {
			throw new RuntimeException(this.getParentFragment().toString()
					+ " must implement OnHrSecureActionListener");
		}
	}

	public void showError() {
		mPasswordErrorTextView.setVisibility(View.VISIBLE);
	}

	public void hideError() {
		mPasswordErrorTextView.setVisibility(View.GONE);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
		mUnlockButton.setCursorVisible(false);
	}
}
