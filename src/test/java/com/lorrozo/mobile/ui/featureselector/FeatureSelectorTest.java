/*
 * Drives FeatureSelectorActivity under Robolectric after a real sign-in, checking where it sends
 * the user, how it renews or drops the signed-in user, and which pages its buttons and dashboard
 * tiles load. The helpers open the activity with setup(), read the last URL loaded into a WebView
 * through its shadow, and reach the dashboard by selecting the second tab. Tests wait for the
 * app's background tasks with waitFor, which runs every held task and idles the main looper before
 * checking its condition once.
 */
package com.lorrozo.mobile.ui.featureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.data.dto.User;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.ui.MainActivity;
import com.lorrozo.mobile.ui.featureselector.companymessages.CompanyMessagesFragment;
import com.lorrozo.mobile.ui.profile.ProfileActivity;
import com.lorrozo.mobile.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import phone.ShadowUpNavigation;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The feature selector after a real sign-in, and the presenter's branches.
 */
public class FeatureSelectorTest extends AppTest {

    /**
     * Each call builds and sets up a new activity from a plain intent, so what it shows depends
     * only on what earlier calls stored.
     */
    private FeatureSelectorActivity open() {
        return Robolectric.buildActivity(FeatureSelectorActivity.class).setup().get();
    }

    /**
     * Returns the URL last passed to loadUrl on the WebView with the given id, as recorded by its
     * shadow.
     */
    private String lastUrl(FeatureSelectorActivity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    private TextView text(FeatureSelectorActivity activity, int id) {
        return activity.findViewById(id);
    }

    private FeatureSelectorActivity openMyDashboard(String username, String password) throws Exception {
        signIn(username, password, null);
        FeatureSelectorActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.dashboardlayout);
        // Index 1 is the second tab; the wait below shows it is the dashboard, whose content
        // layout turns visible once the summary has loaded.
        tabs.getTabAt(1).select();
        waitFor(() -> activity.findViewById(R.id.dashboard_content_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void withoutAUserItGoesToTheStart() {
        FeatureSelectorActivity activity = open();
        // With no active user stored, setup alone starts MainActivity, and there is no task to
        // wait for.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aJwtNearExpiryIsRenewedAndTheFeaturesShown() throws Exception {
        // A token that lives only 120 seconds makes opening the activity renew it; tokens issued
        // after this line last an hour.
        BACK_END.setTokenSeconds(120);
        signIn("alice", "alice1", null);
        String oldJwt = data().getActiveUser().getJwt();
        BACK_END.setTokenSeconds(3600);
        // Sign-in stored these already: other values show that the renewal stores them.
        data().setSiteId(7);
        data().setLastConnectionDateTimeToNowIfNecessary();

        FeatureSelectorActivity activity = open();
        // Right after setup no feature is shown yet; one appears only after the renewal task has
        // run and its result has been delivered on the main looper.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.feature_container));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.feature_container) != null);
        assertNotEquals(oldJwt, data().getActiveUser().getJwt());
        // Site 101 and a cleared last-connection time show that the renewal overwrote the values
        // set above.
        assertEquals(Integer.valueOf(101), data().getSiteId());
        assertNull(data().getLastConnectionDateTime());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void renewalRefusedSignsOut() throws Exception {
        // 403: a user without mobile access; 401: a device the back end does not know.
        String[][] cases = {{"erin", "erin1", "registered"}, {"alice", "alice1", "unknown"}};
        for (String[] c : cases) {
            // Each round signs alice in again so that a registered device and a user with info
            // exist, then swaps in a user whose 60-second JWT the renewal will refuse.
            signIn("alice", "alice1", null);
            // Only the name, password and token come from the case; the site is 101, and the info
            // is copied from the signed-in user.
            User user = new User(c[0], c[1], BACK_END.jwtFor(c[0], 60), "u-x", false, 101, null, false,
                    data().getActiveUser().getInfo());
            data().save(user);
            data().setActiveUser(user);
            // Only the 401 case replaces the instance id, so the back end sees a device it never
            // registered.
            if (c[2].equals("unknown")) {
                data().setInstanceId("unknown-device");
            }
            FeatureSelectorActivity activity = open();
            // Either refusal finishes the activity, and signing out clears both the active user
            // and the stored instance id.
            waitFor(activity::isFinishing);
            assertNull(c[0], data().getActiveUser());
            assertNull(data().getInstanceId());
        }
    }

    @Test
    public void offlineTheUserStaysForTenDaysThenIsSignedOut() throws Exception {
        // With a short-lived token, opening the activity tries a renewal, which the offline setup
        // below makes fail.
        BACK_END.setTokenSeconds(120);
        signIn("alice", "alice1", null);
        // No network: the system reports none, and no host name resolves.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The client field is private, so it is set by reflection; the new client fails every host
        // lookup.
        Field http = HttpHelper.class.getDeclaredField("mHttp");
        http.setAccessible(true);
        http.set(HttpHelper.getSharedInstance(), new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build());

        FeatureSelectorActivity activity = open();
        // A renewal that fails while offline stores a last connection time and keeps the user, so
        // the features are still shown.
        waitFor(() -> data().getLastConnectionDateTime() != null);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.feature_container));
        assertNotNull(data().getActiveUser());

        // Moving the stored time 11 days back puts it beyond the ten days named by the test, so
        // the next open signs the user out.
        storeLastConnection(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11));
        FeatureSelectorActivity later = open();
        waitFor(later::isFinishing);
        assertNull(data().getActiveUser());
    }

    @Test
    public void dashboardShowsTheTimeClockAndTheSummaryTiles() throws Exception {
        FeatureSelectorActivity activity = openMyDashboard("alice", "alice1");
        String jwt = data().getActiveUser().getJwt();
        // The time clock page is the back end's base URL with these flags and the current JWT
        // appended, in exactly this order.
        assertEquals(BACK_END.url() + "/?enclosed=true&mobile=true&grow=true&jwt=" + jwt, lastUrl(activity, R.id.timeclockwebview));

        // Hours worked shows two decimals, such as 12.50; the counts 3 and 2 and the next shift
        // text match what the back end returns for alice.
        assertTrue(text(activity, R.id.dashboard_tile_hours_worked_hours).getText().toString().matches("\\d+\\.\\d\\d"));
        assertEquals("3", text(activity, R.id.dashboard_tile_open_shifts_count).getText().toString());
        assertEquals("2", text(activity, R.id.dashboard_tile_company_messages_count).getText().toString());
        assertTrue(text(activity, R.id.dashboard_tile_next_shift_date).getText().toString().contains("9:15am-3:45pm\nFront/Cashier"));
        // The pay date is a newline, three letters, a space, three letters, a space, two digits
        // and a closing newline.
        assertTrue(text(activity, R.id.dashboard_tile_next_pay_date_date).getText().toString().matches("\\n\\w{3} \\w{3} \\d\\d\\n"));
    }

    @Test
    public void aFailedSummaryShowsTheErrorAndRefreshLoadsAgain() throws Exception {
        FeatureSelectorActivity activity = openMyDashboard("alice", "alice1");
        // A JWT the back end refuses makes the summary fail.
        User user = data().getActiveUser();
        // A user saved under the active user's id with an unreadable JWT replaces the stored one,
        // so the next summary request is refused.
        data().save(new User("alice", "alice1", "bad.jwt.value", user.getId(), false, 101, null, false, user.getInfo()));
        View refresh = activity.findViewById(R.id.feature_refresh_button);
        refresh.performClick();
        // The refresh button stays disabled while the summary loads and is enabled again once it
        // has either failed or succeeded.
        assertFalse(refresh.isEnabled());
        waitFor(() -> activity.findViewById(R.id.dashboard_error_text).getVisibility() == View.VISIBLE);
        assertTrue(refresh.isEnabled());

        // Saving the original user restores a valid JWT, so the second refresh shows the content
        // again.
        data().save(user);
        refresh.performClick();
        waitFor(() -> activity.findViewById(R.id.dashboard_content_layout).getVisibility() == View.VISIBLE);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void tilesOpenTheirFeatures() throws Exception {
        FeatureSelectorActivity activity = openMyDashboard("alice", "alice1");
        // The hours worked and next pay date tiles both open the time card page; each tile
        // overwrites the same feature web view.
        activity.findViewById(R.id.dashboard_hours_worked_tile).performClick();
        assertTrue(lastUrl(activity, R.id.feature_webview).contains("/ess/timecard/?"));
        activity.findViewById(R.id.dashboard_next_shift_tile).performClick();
        assertTrue(lastUrl(activity, R.id.feature_webview).contains("schedule.html?"));
        activity.findViewById(R.id.dashboard_next_pay_date_tile).performClick();
        assertTrue(lastUrl(activity, R.id.feature_webview).contains("/ess/timecard/?"));
        activity.findViewById(R.id.dashboard_open_shifts_tile).performClick();
        assertTrue(lastUrl(activity, R.id.feature_webview).contains("&subFeature=openShifts"));
        activity.findViewById(R.id.dashboard_company_messages_tile).performClick();
        // The company messages tile adds a fragment found by its tag, once the pending work has
        // run.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("company_messages") instanceof CompanyMessagesFragment);
    }

    @Test
    public void webPagesKeepJavaScriptWhenTheScreenIsRecreated() throws Exception {
        // hank's account shows the HR button, which the role test below shows hidden for alice and
        // carol.
        signIn("hank", "hank1", null);
        ActivityController<FeatureSelectorActivity> controller = Robolectric.buildActivity(FeatureSelectorActivity.class).setup();
        // Opening HR, then the dashboard, then the messages tile creates the three fragments whose
        // web views are checked after recreation.
        controller.get().findViewById(R.id.feature_hr_button).performClick();
        controller.get().findViewById(R.id.feature_dashboard_button).performClick();
        waitFor(() -> controller.get().findViewById(R.id.dashboard_content_layout).getVisibility() == View.VISIBLE);
        controller.get().findViewById(R.id.dashboard_company_messages_tile).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // recreate destroys the activity and restores its fragments in a new one, so the settings
        // read below belong to the restored views.
        controller.recreate();
        Set<Integer> pages = new HashSet<>();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            for (int id : new int[]{R.id.hrwebview, R.id.timeclockwebview, R.id.company_messages_webview}) {
                // A fragment without a view is skipped.
                WebView page = fragment.getView() == null ? null : fragment.getView().findViewById(id);
                if (page != null) {
                    assertTrue(fragment.toString(), page.getSettings().getJavaScriptEnabled());
                    pages.add(id);
                }
            }
        }
        // All three page ids must be found, so a web view lost in the restore fails the test even
        // if the others kept JavaScript.
        assertEquals(3, pages.size());
    }

    @Test
    public void scheduleTimeCardAndTimeOffPagesFollowTheRole() throws Exception {
        // Each row holds a user, the expected time card and time off paths, and how the schedule
        // URL ends: alice gets the employee pages and carol the manager portal.
        String[][] cases = {{"alice", "alice1", "/ess/timecard/?", "/ess/tor/?", "#/schedule/employee"},
                {"carol", "carol1", "/manager/portal/timeCard.html?", "/manager/portal/timeOff.html?", "#/schedule/manager"}};
        for (String[] c : cases) {
            signIn(c[0], c[1], null);
            FeatureSelectorActivity activity = open();
            activity.findViewById(R.id.feature_timecard_button).performClick();
            assertTrue(lastUrl(activity, R.id.feature_webview).contains(c[2]));
            activity.findViewById(R.id.feature_timeoff_button).performClick();
            assertTrue(lastUrl(activity, R.id.feature_webview).contains(c[3]));
            activity.findViewById(R.id.feature_schedule_button).performClick();
            String url = lastUrl(activity, R.id.feature_webview);
            // The schedule URL carries the current JWT, followed directly by Advanced=true.
            assertTrue(url, url.contains("jwt=" + data().getActiveUser().getJwt() + "&Advanced=true"));
            assertTrue(url.endsWith(c[4]));
            // Neither alice nor carol sees the HR button.
            assertEquals(View.GONE, activity.findViewById(R.id.feature_hr_button).getVisibility());
        }
    }

    @Test
    @Config(shadows = ShadowUpNavigation.class)
    public void profileAndSettingsGoBackUpToTheFeatureSelector() throws Exception {
        signIn("alice", "alice1", null);
        FeatureSelectorActivity activity = open();
        activity.findViewById(R.id.feature_profile_button).performClick();
        // follow builds the activity from the intent the selector started, so the profile screen
        // gets the same extras.
        ProfileActivity profile = follow(activity);
        assertTrue(shadowOf((WebView) profile.findViewById(R.id.profile_webview)).getLastLoadedUrl()
                .endsWith("/ess/employee-profile/?mobile=true&jwt=" + data().getActiveUser().getJwt()));
        profile.findViewById(R.id.close_profile_button).performClick();
        // The declared parent is FeatureSelectorActivity, and the close button finishes the
        // profile screen.
        assertEquals(FeatureSelectorActivity.class.getName(), NavUtils.getParentActivityName(profile));
        assertTrue(profile.isFinishing());

        activity.findViewById(R.id.feature_settings_button).performClick();
        SettingsActivity settings = follow(activity);
        settings.findViewById(R.id.manageNotifications).performClick();
        // Manage notifications opens the system's per-app notification settings by their action.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());
        settings.findViewById(R.id.feedbackLink).performClick();
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback opens a mail app through a mailto URI.
        assertEquals("mailto", feedback.getData().getScheme());
        settings.findViewById(R.id.close_view_button).performClick();
        assertEquals(FeatureSelectorActivity.class.getName(), NavUtils.getParentActivityName(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void signOutDeregistersAndGoesToTheStart() throws Exception {
        signIn("alice", "alice1", null);
        String userId = data().getActiveUser().getId();
        FeatureSelectorActivity activity = open();
        // Sign-out starts MainActivity and removes the user within the click itself; only the
        // deregister request runs as a task, which the waitFor below finishes.
        activity.findViewById(R.id.feature_sign_out_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(data().getActiveUser());
        assertNull(data().getUserById(userId));
        // The back end records each path it is called with, so this confirms that the deregister
        // request was sent.
        waitFor(() -> BACK_END.calls().contains("/mobile/user.deregister"));
    }
}
