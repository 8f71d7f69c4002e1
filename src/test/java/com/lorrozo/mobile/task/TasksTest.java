package com.lorrozo.mobile.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.gson.Gson;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.http.api.ApiAuthorizedResponse;
import com.lorrozo.mobile.helper.http.api.ApiBadRequestException;
import com.lorrozo.mobile.helper.http.api.ApiException;
import com.lorrozo.mobile.helper.http.api.ApiForbiddenException;
import com.lorrozo.mobile.helper.http.api.ApiUnauthorizedException;
import com.lorrozo.mobile.helper.http.api.DashboardSummaryInfo;
import com.lorrozo.mobile.helper.instanceid.FirebaseInstanceIdHelper;
import com.lorrozo.mobile.task.dashboard.SummaryTask;
import com.lorrozo.mobile.task.device.RegisterTask;
import com.lorrozo.mobile.task.user.RenewTask;

import org.junit.Test;

/**
 * The status handling of the tasks the jobs rest on.
 */
public class TasksTest extends AppTest {

    private AsyncTaskResult run(AsyncTask<String, ?, ?> task, String... params) throws Exception {
        final AsyncTaskResult[] result = new AsyncTaskResult[1];
        IAsyncTaskResult delegate = r -> result[0] = r;
        task.getClass().getField("delegate").set(task, delegate);
        task.execute(params);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private AsyncTaskResult summary(String jwt) throws Exception {
        return run(new SummaryTask(HttpHelper.getSharedInstance(), data()), data().getInstanceId(), jwt, "false");
    }

    private AsyncTaskResult renew(String username, String password, String site) throws Exception {
        return run(new RenewTask(HttpHelper.getSharedInstance(), data(), new Gson(), new Bundle(), mContext),
                username, password, site, null, "false");
    }

    @Test
    public void summaryIsParsedAndFailedStatusesMapped() throws Exception {
        signIn("alice", "alice1", null);
        DashboardSummaryInfo info = (DashboardSummaryInfo) summary(data().getActiveUser().getJwt()).getResult();
        assertTrue(info.payPeriod.enabled);
        assertEquals(Integer.valueOf(3), info.openShift.count);
        assertFalse(info.nextShift.isEmpty);
        assertTrue(info.nextPayDate.nextPayDate.after(info.nextPayDate.payPeriodEndDate));

        assertTrue(summary("not.a.jwt").getError() instanceof ApiUnauthorizedException);

        pointAt(BACK_END.url() + "/gone");
        Exception error = summary(data().getActiveUser().getJwt()).getError();
        assertEquals(ApiException.class, error.getClass());
    }

    @Test
    public void aSecondRegistrationIsSkippedWhenTheStoredTokenMatches() throws Exception {
        signIn("alice", "alice1", null);
        BACK_END.calls().clear();
        final AsyncTaskResult[] result = new AsyncTaskResult[1];
        RegisterTask task = new RegisterTask(HttpHelper.getSharedInstance(), data(), new FirebaseInstanceIdHelper(), new Gson());
        task.delegate = r -> result[0] = r;
        task.execute();
        waitFor(() -> result[0] != null);
        assertEquals("internal_fake", ((ApiAuthorizedResponse) result[0].getResult()).token_type);
        assertFalse(BACK_END.calls().contains("/mobile/device.register"));
    }

    @Test
    public void renewalMapsItsFailuresAndChecksBeta() throws Exception {
        signIn("alice", "alice1", null);
        Exception error = renew("alice", "changed", "101").getError();
        assertTrue(error instanceof ApiBadRequestException);
        assertEquals("user_unauthorized", error.getMessage());

        error = renew("dave", "dave1", "101").getError();
        assertTrue(error instanceof ApiForbiddenException);
        assertEquals(mContext.getString(R.string.login_presenter_user_terminated), error.getMessage());

        error = renew("ivy", "ivy1", "301").getError();
        assertEquals(ApiException.class, error.getClass());
        assertTrue(error.getMessage().startsWith("This app is not enabled for your company"));

        data().setInstanceId("unknown-device");
        assertTrue(renew("alice", "alice1", "101").getError() instanceof ApiUnauthorizedException);
    }

    @Test
    public void renewalStoresTheNewUserAndHandsBackItsBundle() throws Exception {
        signIn("bob", "bob1", "102");
        String oldJwt = data().getActiveUser().getJwt();
        Thread.sleep(1100);
        Bundle bundle = new Bundle();
        AsyncTaskResult result = run(new RenewTask(HttpHelper.getSharedInstance(), data(), new Gson(), bundle, mContext),
                "bob", "bob1", "102", null, "false");
        assertSame(bundle, result.getResult());
        assertFalse(oldJwt.equals(data().getActiveUser().getJwt()));
        assertEquals(Integer.valueOf(102), data().getSiteId());
        assertEquals(null, data().getDaysSinceLastConnection());
    }
}
