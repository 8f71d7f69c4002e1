/*
 * Checks how RenewTask reports three kinds of refused renewal, each as the error of the
 * AsyncTaskResult it hands its delegate. The renew helper runs one task to its end through
 * waitFor, so the three renewals in the test run one after another against the same signed-in
 * state.
 */
package com.lorrozo.mobile.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.Gson;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiBadRequestException;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.task.user.RenewTask;

import org.junit.Test;

/**
 * How RenewTask reports a refused sign-in, a terminated user and a company without the beta.
 */
public class TasksTest extends AppTest {

    /**
     * Runs one RenewTask with its arguments in the same order LoginTask gets them in signIn, and
     * with an empty Bundle. It returns once the delegate has filled the one-element array, which
     * waitFor guarantees by running every held task first.
     */
    private AsyncTaskResult renew(String username, String password, String site) throws Exception {
        final AsyncTaskResult[] result = new AsyncTaskResult[1];
        RenewTask task = new RenewTask(HttpHelper.getSharedInstance(), data(), new Gson(), new Bundle(), mContext);
        task.delegate = r -> result[0] = r;
        task.execute(username, password, site, null, "false");
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void renewalMapsItsFailuresAndChecksBeta() throws Exception {
        // Signing in first registers the device and stores alice, so the renewals below run
        // against a known device.
        signIn("alice", "alice1", null);
        // A wrong password comes back as ApiBadRequestException carrying the code text
        // user_unauthorized, not a translated message.
        Exception error = renew("alice", "changed", "101").getError();
        assertTrue(error instanceof ApiBadRequestException);
        assertEquals("user_unauthorized", error.getMessage());

        // For dave, the task replaces the back end's message with the app's own terminated-user
        // string.
        error = renew("dave", "dave1", "101").getError();
        assertTrue(error instanceof ApiForbiddenException);
        assertEquals(mContext.getString(R.string.login_presenter_user_terminated), error.getMessage());

        // The exact class is compared rather than using instanceof, so either subclass seen above
        // would fail here; ivy at site 301 gets a plain ApiException.
        error = renew("ivy", "ivy1", "301").getError();
        assertEquals(ApiException.class, error.getClass());
        assertTrue(error.getMessage().startsWith("This app is not enabled for your company"));
    }
}
