/*
 * Hosts the login screen as the passive view for LoginPresenter: it exposes its text fields
 * through ILoginActivity and forwards button clicks to the presenter, which reports back through
 * the show, hide and navigate callbacks. On create, the presenter may fill in a saved user and log
 * in at once; otherwise text watchers enable the login button only while the required fields are
 * non-blank. After a successful login, the notification and location primer fragments run until a
 * stored flag says they have been seen, and then the feature selector held in nextIntent starts. A
 * keyboard height observer adds bottom margin under the username field so the login button stays
 * above the soft keyboard.
 */
package com.lorrozo.mobile.ui.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dal.IData;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.helper.IME.KeyboardHeightObserver;
import com.lorrozo.mobile.helper.IME.KeyboardHeightProvider;
import com.lorrozo.mobile.ui.MainActivity;
import com.lorrozo.mobile.ui.base.BaseActivity;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.primer.LocationPrimerFragment;
import com.lorrozo.mobile.ui.primer.NotificationPrimerFragment;

import java.util.Map;

/**
 * Authenticates the user
 */
public class LoginActivity extends BaseActivity
        implements ILoginActivity,
        LocationPrimerFragment.OnFragmentInteractionListener,
        NotificationPrimerFragment.OnFragmentInteractionListener,
    KeyboardHeightObserver {

    private static final String TAG = "LoginActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code goes to the superclass.
     */
    private static final int MY_REQUEST_ACCESS_FINE = 0;
    /* Constant and variables declaration */
    IData mData;
    ILoginPresenter mPresenter;

    /**
     * Set by navigateToFeatureSelector and started once the primers are closed or skipped, or at
     * once if they were already seen.
     */
    private Intent nextIntent;
    private LinearLayout progressOverlay;
    private Button loginButton;
    private Button switchLoginButton;
    /**
     * Held only in memory through setSiteId; the presenter reads it on each login, so it stays
     * null until a site is chosen.
     */
    private String siteId;
    /**
     * Created in onCreate, started from a posted runnable, attached and detached with onResume and
     * onPause, and closed in onDestroy.
     */
    private KeyboardHeightProvider keyboardHeightProvider;

    /*
     * Method that will execute when an instance of this activity
     * (LoginActivity) is created
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mData = KeyVal.getSharedInstance(getApplicationContext());
        mPresenter = new LoginPresenter(this);

        /* Create a uiView interface  for login_activity */
        this.setContentView(R.layout.activity_login);

        progressOverlay = findViewById(R.id.login_progress);
        loginButton = findViewById(R.id.login_button);
        switchLoginButton = findViewById(R.id.switch_login_button);

        // This activity registers itself, so onKeyboardHeightChanged receives every height report.
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        keyboardHeightProvider.setKeyboardHeightObserver(this);

        // start the keyboard height provider
        findViewById(R.id.login_layout).post(new Runnable() {
            @Override
            public void run() {
                // Runs on a later pass of the main thread's queue, after onCreate has returned and
                // the layout is attached, rather than inside onCreate.
                keyboardHeightProvider.start();
            }
        });

        // Must come after setContentView and the view lookups, because the presenter writes into
        // the text fields and, with a saved user, calls login at once, which uses progressOverlay
        // and loginButton.
        boolean filledCredentials = mPresenter.fillCredentials();
        if (!filledCredentials) {
            // we don't have credentials, but let's default the log in button to disabled.
            // if they enter valid text in the required text boxes, we'll enable it.
            // if they remove the text again, we'll disable the button
            loginButton.setEnabled(false);
            // Watchers are only added when no saved user exists; with a saved user, showHubLogin
            // sets the button state once and login then disables it while the request runs.
            setLoginTextWatchers();

        }

    }

    /**
     * Receives the keyboard height in pixels, 0 when the keyboard is closed. When it is open and
     * the login button's bottom edge lies below the space left above it, the overflow plus 400 px
     * becomes the username field's bottom margin; when closed, the margin goes back to 0.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {

         Log.i(TAG, "onKeyboardHeightChanged in pixels: " + height + " " + (orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
        View rootView = findViewById(R.id.login_layout).getRootView();

        // determine the height of the window
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // get a handle to the username field
        EditText usernameField = findViewById(R.id.usernameText);

        // get a handle to the layout params for the username field
        ConstraintLayout.LayoutParams usernameParams = (ConstraintLayout.LayoutParams)usernameField.getLayoutParams();

        // if we detect that the keyboard has pushed the login button out of view, add some bottom margin
        // so that the window doesn't scroll up when they type in the username or password
        if (height > 0) {
            // determine how much above the keyboard the login button is
            Button loginButton = findViewById(R.id.login_button);
            int loginBottom = loginButton.getHeight();
            final int loginLocation[] = {0, 0};
            loginButton.getLocationInWindow(loginLocation);

            // Window y of the button's bottom edge: the top y from getLocationInWindow plus the
            // button's height.
            loginBottom = loginLocation[1] + loginBottom;
            // Example: a root height of 2000 and a keyboard of 800 leave 1200 px; a button bottom
            // at 1350 overflows by 150, so the margin becomes 150 + 400 = 550.
            int visibleLoginSpace = rootView.getHeight() - height;

            // if the login button is above the keyboard we are fine.  no need to do anything
            if (loginBottom > visibleLoginSpace) {
                // otherwise calculate how much space we need to add below the password field
                int pushButtonMargin = loginLocation[1] + loginButton.getHeight() - visibleLoginSpace +400;
                // Only the bottom margin changes; the other three are copied from the current
                // params.
                usernameParams.setMargins(usernameParams.leftMargin, usernameParams.topMargin, usernameParams.rightMargin, pushButtonMargin);
                usernameField.setLayoutParams(usernameParams);
            }
        } else {
            // reset the margin to zero if the keyboard has been closed so that the UI appears normal
            usernameParams.setMargins(usernameParams.leftMargin, usernameParams.topMargin, usernameParams.rightMargin, 0);
            // Setting the params again is what makes the layout pick up the changed margin.
            usernameField.setLayoutParams(usernameParams);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused, so keyboard events make no layout changes; onResume attaches it
        // again.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }


    private int convertPixelsToDp(int px, DisplayMetrics displayMetrics){
        return Math.round(px / ((float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public String getUsername() {
        // Each accessor looks the view up again instead of caching it, so it always reads the
        // current text.
        EditText txtUsername = findViewById(R.id.usernameText);
        return txtUsername.getText().toString();
    }
    @Override
    public void setUsername(String username) {
        EditText txtUsername = findViewById(R.id.usernameText);
        txtUsername.setText(username);
    }

    @Override
    public String getPassword() {
        EditText txtPassword = findViewById(R.id.passwordText);
        return txtPassword.getText().toString();
    }

    @Override
    public void setPassword(String password) {
        EditText txtPassword = findViewById(R.id.passwordText);
        txtPassword.setText(password);
    }

    @Override
    public String getAppCode() {
        EditText txtAppCode = findViewById(R.id.appCodeText);
        return txtAppCode.getText().toString();
    }

    @Override
    public void setAppCode(String appCode) {
        EditText txtAppCode = findViewById(R.id.appCodeText);
        txtAppCode.setText(appCode);
    }

    /**
     * Hub login is inferred from the app code field's visibility; isShown is true only when the
     * field and every ancestor are visible and attached to a window, so showHubLogin is what flips
     * this value.
     */
    @Override
    public Boolean getPrefersHubLogin() {
        EditText txtAppCode = findViewById(R.id.appCodeText);
        return txtAppCode.isShown();
    }

    @Override
    public String getSiteId() {
        // Null until setSiteId is called; the presenter passes it to the login task as is.
        return siteId;
    }

    @Override
    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public void showProgress() {
        // Also disables the button so a second login can't start while one runs; hideProgress
        // enables it again without checking the field contents.
        progressOverlay.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
    }

    @Override
    public void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
        loginButton.setEnabled(true);
    }

    @Override
    public void showError(String message) {
        TextView messageView = findViewById(R.id.login_message);
        // A null message falls back to the generic unknown-error string; the presenter passes null
        // when the response is not ok.
        if (message == null) {
            messageView.setText(R.string.login_presenter_unknown_error);
        } else {
            messageView.setText(message);
        }
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(int message) {
        // The int is a string resource id, resolved here and routed through the String overload.
        showError(getString(message));
    }

    @Override
    public void hideError() {
        TextView messageView = findViewById(R.id.login_message);
        // INVISIBLE rather than GONE keeps the message's space, so the form does not shift when
        // errors come and go.
        messageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showSiteSelection(Map<String, Object>[] siteData) {
        // Hides the overlay and enables the button again, so the user can log in once more after
        // picking a site.
        hideProgress();

        SiteSelectionFragment siteSelectionFragment = new SiteSelectionFragment();
        siteSelectionFragment.setSiteData(siteData);
        // Uses the platform fragment manager, while the primers use the support manager from
        // getSupportFragmentManager.
        siteSelectionFragment.show(getFragmentManager(), "LoginActivity");
    }

    @Override
    public void navigateToFeatureSelector() {
        // navigate to the feature selector screen
        nextIntent = new Intent(this, FeatureSelectorActivity.class);
        // Does not start the activity here; showPrimers either shows the primers first or starts
        // nextIntent at once.
        showPrimers();
    }

    @Override
    public void navigateToHome() {
        // navigate to the home screen
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void showPrimers() {

        // Closes the soft keyboard first so it does not cover the primer fragments.
        hideKeyboard();

        // Within this code the flag is set only in closeLocationPrimer, so the primers come back
        // on each login until the location primer has been closed once.
        if (!mData.getPrimersDisplayed()) {
            // remove the button panel
            loginButton.setVisibility(View.GONE);
            switchLoginButton.setVisibility(View.GONE);
            progressOverlay.setVisibility(View.GONE);
            // Starts the chain: the notification primer's OK button opens the location primer in
            // onFragmentInteraction.
            displayNotificationsPrimer();
        } else {
            startActivity(nextIntent);
            finish();
        }

    }

    private void hideKeyboard(){
        View viewRoot = findViewById(android.R.id.content);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            // Uses the content root's window token, so whichever field has focus loses the
            // keyboard.
            imm.hideSoftInputFromWindow(viewRoot.getWindowToken(), 0);
        }
    }


    private void displayNotificationsPrimer() {
        addFragment(NotificationPrimerFragment.newInstance());
    }

    private void closeNotificationsPrimer() {
        // Removes whatever fragment currently sits in fragment_container.
        removeFragment();
    }

    private void displayLocationPrimer() {
        addFragment(LocationPrimerFragment.newInstance());
    }

    private void closeLocationPrimer() {
        removeFragment();
        // The flag is stored before the views are cleared; every caller then starts nextIntent and
        // finishes this activity.
        mData.setPrimersDisplayed(true);

        // this is a hard reset of the view so that no fragments remain on screen
        ViewGroup vg = findViewById(android.R.id.content);
        // Clears the whole content view, including the login form, leaving a blank screen until
        // the next activity shows.
        vg.removeAllViews();
    }

    public void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Adds rather than replaces, so the previous primer has to be removed first to keep one
        // fragment in the container.
        fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();

    }

    public void removeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Finds the fragment in the container; if none is present, nothing is committed.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public void onFragmentInteraction(View view) {
        // Routes clicks from both primer fragments by the id of the button pressed.
        switch (view.getId()) {
            case R.id.notifications_ok_button: {
                closeNotificationsPrimer();
                // The remove and the add are committed in that order, so the location primer takes
                // the notification primer's place.
                displayLocationPrimer();
            }
            break;
            case R.id.enable_location_button: {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION );
                // Without the permission, the request is made and the primer stays up;
                // onRequestPermissionsResult then finishes the flow whatever the answer.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_REQUEST_ACCESS_FINE);
                    break;
                }

                // Permission already granted: close the primer and go straight on to the feature
                // selector.
                closeLocationPrimer();
                startActivity(nextIntent);
                finish();
            }
            break;
            case R.id.skip_location_button: {
                // Skipping takes the same exit as a grant, and the primers are still marked as
                // seen.
                closeLocationPrimer();
                startActivity(nextIntent);
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant and a denial both continue to the feature selector, and only the log line
            // differs; an empty result array, as on cancellation, counts as not granted.
            case MY_REQUEST_ACCESS_FINE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "ACCESS_FINE has now been granted");
                } else
                    Log.i(TAG, "ACCESS_FINE was NOT granted.");
                // We're done.  Close the panel and let the activity continue
                closeLocationPrimer();
                startActivity(nextIntent);
                finish();
            }
            break;
            default:
                // Requests this activity did not make are passed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the start in onCreate and releases the provider when the activity goes away.
        keyboardHeightProvider.close();
    }

    public void login(View view) {
        // The keyboard is hidden before the presenter shows progress and reads the fields to start
        // the login task.
        hideKeyboard();
        mPresenter.login();
    }

    public void switchLogin(View view) {
        // The presenter flips the current hub-login state and calls showHubLogin with the result.
        mPresenter.switchLogin();
    }

    @Override
    public void showHubLogin(Boolean hubLogin) {
        EditText appCodeField = findViewById(R.id.appCodeText);
        // This local shadows the field of the same name and looks up the same view.
        Button switchLoginButton = findViewById(R.id.switch_login_button);

        // hubLogin is unboxed here, so a null value throws a NullPointerException.
        if (hubLogin) {
            appCodeField.setVisibility(View.VISIBLE);
            switchLoginButton.setText(R.string.main_login_message);
        } else {
            // INVISIBLE makes getPrefersHubLogin return false, so setLoginEnabledState stops
            // requiring an app code.
            appCodeField.setVisibility(View.INVISIBLE);
            switchLoginButton.setText(R.string.wf_hub_login_message);
        }

        // The app code requirement has just changed, so the button state is checked again.
        setLoginEnabledState();
    }

    private void setLoginTextWatchers() {
        EditText usernameField = findViewById(R.id.usernameText);
        EditText passwordField = findViewById(R.id.passwordText);
        EditText appCodeField = findViewById(R.id.appCodeText);

        // add a listener to the input fields so we can determine if the login button should be enabled
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit in any of the three fields runs the full check again.
                setLoginEnabledState();
            }
        };

        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        appCodeField.addTextChangedListener(textWatcher);
    }

    private void setLoginEnabledState() {
        // Trimming makes whitespace-only input count as empty: "  " trims to length 0.
        boolean hasUsername = getUsername().trim().length() > 0;
        boolean hasPassword = getPassword().trim().length() > 0;
        boolean hasAppCode = false;
        // The app code is required only while its field is shown; otherwise it counts as present.
        if (getPrefersHubLogin()) {
            hasAppCode = getAppCode().trim().length() > 0;
        } else {
            hasAppCode = true;
        }
        loginButton.setEnabled(hasUsername && hasPassword && hasAppCode);
    }

}
