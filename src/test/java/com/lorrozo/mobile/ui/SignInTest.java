package com.lorrozo.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.helper.instanceid.FirebaseInstanceIdHelper;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;
import com.lorrozo.mobile.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start, site and hub sign-in, stored credentials and the primers.
 */
public class SignInTest extends AppTest {

    private LoginActivity openLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity registers the device first; LoginActivity is then built fresh, not from the
        // started intent.
        assertEquals(LoginActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void signInWith(LoginActivity login, String username, String password) throws Exception {
        type(login, R.id.usernameText, username);
        type(login, R.id.passwordText, password);
        login.findViewById(R.id.login_button).performClick();
        // Returns once the tasks have ended, and checks that the spinner is gone.
        waitFor(() -> login.findViewById(R.id.login_progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void startRegistersTheDeviceThenOpensSignIn() throws Exception {
        openLogin();
        assertTrue(BACK_END.calls().contains("/mobile/device.register"));
        assertEquals(data().getInstanceId(), new FirebaseInstanceIdHelper().getInstanceId());
    }

    @Test
    public void aRotationDuringRegistrationOpensSignInOnce() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreated while registration is still held, so its result reaches the new instance.
        main.recreate();
        assertEquals(LoginActivity.class.getName(), waitForStart(main.get()).getComponent().getClassName());
        // Only one start: sign-in must not open a second time for the first instance.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void startShowsTheErrorAndRetries() throws Exception {
        // Nothing is expected to listen on port 1, so registration fails.
        pointAt("http://127.0.0.1:1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = main.findViewById(R.id.main_retry_button);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) main.findViewById(R.id.main_text_error)).getText().toString().startsWith("Unexpected error occurred"));

        retry.performClick();
        // The retry hides itself and shows progress at once, before its task runs.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_progress_bar).getVisibility());
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
    }

    @Test
    public void startWithAStoredUserOpensTheFeatureSelector() throws Exception {
        signIn("alice", "alice1", null);
        BACK_END.calls().clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FeatureSelectorActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        // The stored instance id still matches: no second registration.
        assertFalse(BACK_END.calls().contains("/mobile/device.register"));
    }

    @Test
    public void siteSignInThenPrimersThenFeatureSelector() throws Exception {
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.login_button);
        // The button stays disabled until both fields have text.
        assertFalse(button.isEnabled());
        type(login, R.id.usernameText, "alice");
        assertFalse(button.isEnabled());
        type(login, R.id.passwordText, "alice1");
        assertTrue(button.isEnabled());

        button.performClick();
        // The notification primer is shown in the login activity after sign-in.
        waitFor(() -> login.findViewById(R.id.notifications_ok_button) != null);
        assertEquals("alice", data().getActiveUser().getUsername());
        login.findViewById(R.id.notifications_ok_button).performClick();
        // Idled so the location primer is in place before its button is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        login.findViewById(R.id.skip_location_button).performClick();

        assertEquals(FeatureSelectorActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(data().getPrimersDisplayed());
    }

    @Test
    public void enablingLocationAsksForThePermissionAndEndsWithTheAnswer() throws Exception {
        LoginActivity login = openLogin();
        signInWith(login, "alice", "alice1");
        login.findViewById(R.id.notifications_ok_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        login.findViewById(R.id.enable_location_button).performClick();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request also shows as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        // Even a denial leads on to the feature selector.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(FeatureSelectorActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorsShowAsTheirMessages() throws Exception {
        LoginActivity login = openLogin();
        TextView message = login.findViewById(R.id.login_message);
        // Each row: username, password, expected message.
        String[][] cases = {
                {"alice", "wrong", login.getString(R.string.login_presenter_user_unauthorized)},
                {"erin", "erin1", login.getString(R.string.login_presenter_user_forbidden)},
                {"dave", "dave1", login.getString(R.string.login_presenter_user_terminated)}};
        for (String[] c : cases) {
            signInWith(login, c[0], c[1]);
            // The username is the assertion message, naming the failing case.
            assertEquals(c[0], c[2], message.getText().toString());
            assertEquals(View.VISIBLE, message.getVisibility());
        }
    }

    @Test
    public void anUnknownDeviceGoesBackToTheStart() throws Exception {
        LoginActivity login = openLogin();
        // Changed after registration, so the sign-in sends an id the back end does not know.
        data().setInstanceId("unknown-device");
        type(login, R.id.usernameText, "alice");
        type(login, R.id.passwordText, "alice1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The id is cleared, so the start registers the device again.
        assertNull(data().getInstanceId());
    }

    @Test
    public void aUserOfSeveralSitesChoosesOne() throws Exception {
        LoginActivity login = openLogin();
        signInWith(login, "bob", "bob1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is Riverside; choosing it signs in to site 102.
        assertEquals("Riverside", shadowOf(dialog).getItems()[1].toString());

        shadowOf(dialog).clickOnItem(1);
        waitFor(() -> data().getActiveUser() != null);
        assertEquals(Integer.valueOf(102), data().getActiveUser().getSite());
    }

    @Test
    public void hubSignInNeedsTheAppCode() throws Exception {
        LoginActivity login = openLogin();
        View appCode = login.findViewById(R.id.appCodeText);
        TextView switchButton = login.findViewById(R.id.switch_login_button);
        // The switch button is labelled with the other mode: hub first, then the main sign-in.
        assertEquals(login.getString(R.string.wf_hub_login_message), switchButton.getText().toString());
        switchButton.performClick();
        assertTrue(appCode.isShown());
        assertEquals(login.getString(R.string.main_login_message), switchButton.getText().toString());

        type(login, R.id.usernameText, "hank");
        type(login, R.id.passwordText, "hank1");
        // In hub mode the button stays disabled until the app code is typed.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());
        type(login, R.id.appCodeText, "HUB42");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> data().getActiveUser() != null);
        assertTrue(BACK_END.calls().contains("/mobile/user.hub.login"));
        assertTrue(data().getActiveUser().getPrefersHubLogin());
        assertEquals(Integer.valueOf(201), data().getActiveUser().getSite());
    }

    @Test
    public void storedCredentialsFillTheFieldsAndSignInAtOnce() throws Exception {
        signIn("alice", "alice1", null);
        // Built right after signIn stored the user; the stored credentials sign in with no click.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice", ((EditText) login.findViewById(R.id.usernameText)).getText().toString());
        Intent next = waitForStart(login);
        assertEquals(FeatureSelectorActivity.class.getName(), next.getComponent().getClassName());
    }
}
