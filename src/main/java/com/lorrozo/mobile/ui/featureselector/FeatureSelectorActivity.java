/*
 * Hosts the signed-in user's features. onCreate wires the bar buttons and the web view, then hands
 * the intent extras to the presenter, which drives the screen through calls such as
 * showFeatureView and navigateToHome. Every switch goes through showFeature: it records
 * mCurrentFeature, hides both fragments, shows the chosen fragment or loads a URL in the web view,
 * commits at once, then lets reloadCurrentFeature load what is needed. The fragments are kept once
 * created so their pages survive switching, and reloadViews marks them stale. Page script calls
 * back through the "Android" JavaScript interface.
 */
package com.lorrozo.mobile.ui.featureselector;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dto.EssInfo;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.url.URLFactory;
import com.lorrozo.mobile.helper.url.URLType;
import com.lorrozo.mobile.ui.MainActivity;
import com.lorrozo.mobile.ui.base.BaseActivity;
import com.lorrozo.mobile.ui.featureselector.companymessages.CompanyMessagesFragment;
import com.lorrozo.mobile.ui.featureselector.dashboard.DashboardFragment;
import com.lorrozo.mobile.ui.featureselector.dashboard.MyDashboardFragment;
import com.lorrozo.mobile.ui.featureselector.hr.HrFragment;
import com.lorrozo.mobile.ui.profile.ProfileActivity;
import com.lorrozo.mobile.ui.settings.SettingsActivity;

/**
 * The screen after sign-in: a bar of the features the user's info enables, the dashboard and HR
 * fragments (added once, switched with show/hide) and one web view for schedule, time card and
 * time off.
 */
public class FeatureSelectorActivity extends BaseActivity implements IFeatureSelectorView,
        DashboardFragment.OnDashboardTabSelectedListener,
        MyDashboardFragment.OnDashboardActionListener,
        View.OnClickListener {

    private static final String TAG = "FeatureSelectorActivity";

    /**
     * Package-private and set in onCreate; every later presenter call assumes onCreate has run.
     */
    IFeatureSelectorPresenter mPresenter;

    private DashboardFragment mDashboardFragment;
    private HrFragment mHrFragment;
    private SCWebView mWebView;
    private View mFeatureBar;
    private View mRefreshButton;
    /**
     * The feature bar button of the feature on screen.
     */
    private int mCurrentFeature = R.id.feature_dashboard_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_selector);

        mFeatureBar = findViewById(R.id.feature_bar);
        mRefreshButton = findViewById(R.id.feature_refresh_button);
        mWebView = findViewById(R.id.feature_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches this activity's @JavascriptInterface methods as window.Android; only
        // annotated methods can be called.
        mWebView.addJavascriptInterface(this, "Android");
        mWebView.setWebViewClient(new SCWebViewClient());

        int[] buttons = {R.id.feature_dashboard_button, R.id.feature_schedule_button,
                R.id.feature_timecard_button, R.id.feature_timeoff_button, R.id.feature_hr_button,
                R.id.feature_refresh_button, R.id.feature_profile_button,
                R.id.feature_settings_button, R.id.feature_sign_out_button};
        // Every button shares this activity's onClick; onClick sends the feature buttons to
        // showFeature by their id.
        for (int button : buttons) {
            findViewById(button).setOnClickListener(this);
        }

        mPresenter = new FeatureSelectorPresenter(this, getApplicationContext());
        mPresenter.navigate(getIntent().getExtras());
    }

    @Override
    public void showFeatureView(Bundle bundle) {
        User user = mPresenter.getActiveUser();
        // A null ess hides all five optional buttons, but getInfo() itself must not be null.
        EssInfo ess = user.getInfo().getEss();
        setVisible(R.id.feature_schedule_button, ess != null && ess.getSchedule() != null && ess.getSchedule().getEnabled());
        setVisible(R.id.feature_timecard_button, ess != null && ess.getTimecard() != null && ess.getTimecard().getEnabled());
        setVisible(R.id.feature_timeoff_button, ess != null && ess.getTimeoff() != null && ess.getTimeoff().getEnabled());
        setVisible(R.id.feature_hr_button, ess != null && ess.getHr() != null && ess.getHr().getEnabled());
        setVisible(R.id.feature_profile_button, ess != null && ess.getProfile() != null && ess.getProfile().getEnabled());
        // Reshows the last chosen feature rather than the dashboard, so a repeated call keeps the
        // user's place; it starts as the dashboard.
        showFeature(mCurrentFeature, null);
    }

    @Override
    public void reloadViews() {
        // Pages loaded with the old JWT load again with the renewed one when shown.
        if (mDashboardFragment != null) {
            mDashboardFragment.setLoaded(false);
        }
        if (mHrFragment != null) {
            mHrFragment.setLoaded(false);
        }
    }

    @Override
    public void navigateToHome() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes this screen off the back stack, so Back does not return here.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Any id other than the four action buttons is treated as a feature, so a new button wired
        // in onCreate but not listed here ends up loading the time-off URL through
        // makeFeatureUrl's fallback.
        switch (view.getId()) {
            case R.id.feature_refresh_button:
                reloadCurrentFeature(true);
                break;
            case R.id.feature_profile_button:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.feature_settings_button:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.feature_sign_out_button:
                mPresenter.signOut();
                break;
            default:
                showFeature(view.getId(), null);
                break;
        }
    }

    /**
     * Shows one feature: a fragment, created and added on first use, or the web view at the
     * feature's URL; the schedule takes a sub feature, such as its open shifts.
     */
    private void showFeature(int feature, String subFeature) {
        // Set first so reloadCurrentFeature at the end acts on the new feature.
        mCurrentFeature = feature;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Both fragments are hidden before one is shown, so at most one is visible; they are never
        // removed, which keeps their loaded pages.
        if (mDashboardFragment != null) {
            transaction.hide(mDashboardFragment);
        }
        if (mHrFragment != null) {
            transaction.hide(mHrFragment);
        }

        Fragment fragment = null;
        if (feature == R.id.feature_dashboard_button) {
            if (mDashboardFragment == null) {
                mDashboardFragment = new DashboardFragment();
                // Added in the same transaction that shows it, so no separate commit is needed.
                transaction.add(R.id.feature_container, mDashboardFragment);
            }
            fragment = mDashboardFragment;
        } else if (feature == R.id.feature_hr_button) {
            if (mHrFragment == null) {
                mHrFragment = new HrFragment();
                transaction.add(R.id.feature_container, mHrFragment);
            }
            fragment = mHrFragment;
        }

        if (fragment != null) {
            transaction.show(fragment);
            mWebView.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.VISIBLE);
            // The URL is rebuilt with the current JWT and loaded each time a web feature is
            // chosen, whereas fragments load only when not loaded yet.
            mWebView.loadUrl(makeFeatureUrl(feature, subFeature));
        }
        // commitNow applies the transaction synchronously, so a new fragment is attached before
        // reloadCurrentFeature calls reload on it.
        transaction.commitNow();
        setRefreshButtonVisibility(View.VISIBLE);
        // With false, a web feature does nothing more, since loadUrl has already run.
        reloadCurrentFeature(false);
    }

    private String makeFeatureUrl(int feature, String subFeature) {
        User user = mPresenter.getActiveUser();
        URLFactory urlFactory = new URLFactory(mPresenter.getJwt(), mPresenter.getIsManager(), user.getId());
        if (feature == R.id.feature_schedule_button) {
            // Assumes the schedule section exists, as showFeatureView requires before it shows the
            // schedule button.
            boolean advanced = user.getInfo().getEss().getSchedule().getAdvanced();
            String path = mPresenter.getIsManager() ? "manager" : "employee";
            // For example, a manager on the advanced schedule asking for open shifts passes
            // "manager", "true", null and "openShifts".
            return urlFactory.makeURL(URLType.SCHEDULE, path, String.valueOf(advanced), null, subFeature);
        } else if (feature == R.id.feature_timecard_button) {
            return urlFactory.makeURL(URLType.TIMECARD);
        }
        // Any other id, time off included, gets the time-off URL.
        return urlFactory.makeURL(URLType.TIMEOFF);
    }

    /**
     * Loads the feature on screen: forced by the refresh button, else only when not yet loaded.
     */
    private void reloadCurrentFeature(boolean force) {
        // A forced reload disables refresh and a plain show enables it, so switching to the
        // dashboard right after a refresh tap enables the button again.
        if (mCurrentFeature == R.id.feature_dashboard_button) {
            // MyDashboardFragment enables the button again once its summary is in.
            setRefreshButtonEnabled(!force);
            // showFeature has already created the fragment, so it is non-null whenever the
            // dashboard is current; the same holds for HR below.
            mDashboardFragment.reload(force);
        } else if (mCurrentFeature == R.id.feature_hr_button) {
            mHrFragment.reload(force);
        } else if (force) {
            // Web features reload only when forced, since showFeature has already loaded their
            // URL.
            mWebView.reload();
        }
    }

    private void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRefreshButtonVisibility(int visibility) {
        mRefreshButton.setVisibility(visibility);
    }

    /**
     * Public so fragments can change the button, as MyDashboardFragment does once its summary is
     * in.
     */
    public void setRefreshButtonEnabled(boolean enabled) {
        mRefreshButton.setEnabled(enabled);
    }

    /**
     * Called by page script off the UI thread: while a page's drop-down has focus the feature
     * bar is hidden, to leave the drop-down the room.
     */
    @JavascriptInterface
    public void webViewDropDownFocus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the bar's space goes to the page.
                mFeatureBar.setVisibility(View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void webViewDropDownBlur() {
        // Posted to the UI thread like the focus call; it brings the bar back once the drop-down
        // loses focus.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFeatureBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDashboardTabSelected(boolean isClockTab) {
        // A tab's page loads when first shown.
        mDashboardFragment.reload(false);
    }

    @Override
    public void hoursWorkedClicked() {
        // Hours worked and the next pay date both open the time card; the next shift opens the
        // schedule with no sub feature.
        showFeature(R.id.feature_timecard_button, null);
    }

    @Override
    public void nextShiftClicked() {
        showFeature(R.id.feature_schedule_button, null);
    }

    @Override
    public void openShiftsClicked() {
        // The sub feature reaches the schedule URL through makeFeatureUrl.
        showFeature(R.id.feature_schedule_button, "openShifts");
    }

    @Override
    public void nextPayDateClicked() {
        showFeature(R.id.feature_timecard_button, null);
    }

    @Override
    public void companyMessagesClicked() {
        // Shown over the current feature; mCurrentFeature and the visible fragment are left as
        // they were.
        new CompanyMessagesFragment().show(getSupportFragmentManager(), "company_messages");
    }
}
