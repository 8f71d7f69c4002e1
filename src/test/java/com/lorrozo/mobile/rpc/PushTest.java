package com.lorrozo.mobile.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.helper.notification.MessagingService;
import com.lorrozo.mobile.ui.featureselector.FeatureSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import phone.Phone;
import phone.ShadowRefusingLocationManager;

/**
 * Push notifications and server commands.
 */
public class PushTest extends AppTest {

    private RpcJobService mService;
    private JobParameters mParameters;

    private void push(Map<String, String> data) {
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * A JSON-RPC 2.0 command as push data; params is a JSON string. A null id makes it a
     * notification, with no reply.
     */
    private Map<String, String> command(String id, String method) {
        Map<String, String> data = new HashMap<>();
        data.put("jsonrpc", "2.0");
        data.put("id", id);
        data.put("method", method);
        data.put("params", "{\"accuracy\":10}");
        return data;
    }

    /**
     * Runs the job the push scheduled, as the system's job scheduler would.
     */
    private boolean runScheduledJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Takes only the first pending job, so a test that pushes twice runs the job between the
        // pushes.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // Cancelled so the next push's job becomes the first pending one.
        scheduler.cancel(job.getId());
        assertEquals(RpcJobService.class.getName(), job.getService().getClassName());
        mParameters = Phone.parameters(job);
        mService = Robolectric.setupService(RpcJobService.class);
        // true while the task still runs; false when the job ended at once, as for an unknown
        // method.
        return mService.onStartJob(mParameters);
    }

    private void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private String answer() throws Exception {
        // Waits for the tasks, not for a time: the answer must exist once finishTasks has
        // returned.
        waitFor(() -> !BACK_END.answers().isEmpty());
        return BACK_END.answers().get(0);
    }

    @Test
    public void aMessageIsShownAndOpensTheFeatureSelectorWithItsData() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New schedule");
        data.put("body", "Your schedule for next week is posted.");
        data.put("week", "51");
        push(data);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New schedule", shadowOf(notification).getContentTitle().toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FeatureSelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("51", intent.getStringExtra("week"));
    }

    @Test
    public void aCommandRunsItsTaskAndTheResultGoesBack() throws Exception {
        signIn("alice", "alice1", null);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        push(command("req-7", "GetLocation"));
        assertTrue(runScheduledJob());
        // The fix comes after the job has started, so it reaches a task already waiting.
        moveTo(40.5, -111.9);

        String answer = answer();
        assertTrue(answer, answer.contains("\"id\":\"req-7\""));
        // The latitude is sent as a string.
        assertTrue(answer, answer.contains("\"latitude\":\"40.5\""));
        assertTrue(BACK_END.calls().contains("/mobile/task.success"));
    }

    @Test
    @Config(shadows = ShadowRefusingLocationManager.class)
    public void failuresGoBackAsErrors() throws Exception {
        signIn("alice", "alice1", null);
        push(command("req-8", "GetLocation"));
        // Without the permission the phone's LocationManager refuses.
        assertTrue(runScheduledJob());
        String answer = answer();
        // The refusal comes back as code 403 under the command's own id.
        assertTrue(answer, answer.contains("\"code\":403") && answer.contains("location_permission_missing"));
        assertTrue(answer, answer.contains("\"id\":\"req-8\""));

        // Cleared so answer() returns the second command's reply.
        BACK_END.answers().clear();
        push(command("req-9", "NoSuchTask"));
        // No task matches the method, so the job is not kept running.
        assertFalse(runScheduledJob());
        answer = answer();
        assertTrue(answer, answer.contains("\"code\":-1") && answer.contains("unhandled_exception"));
        // The reply names the exception raised for the unknown method.
        assertTrue(answer, answer.contains("ClassNotFoundException"));
    }

    @Test
    public void aNotificationSendsNothingBack() throws Exception {
        signIn("alice", "alice1", null);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A null id: the job still runs, but no answer may be sent.
        push(command(null, "GetLocation"));
        assertTrue(runScheduledJob());
        moveTo(40.5, -111.9);
        // Waits for the job to finish, so the empty list below is final.
        waitFor(() -> shadowOf(mService).getIsJobFinished());
        assertTrue(BACK_END.answers().isEmpty());
    }

    @Test
    public void stoppingAJobCancelsItsTask() throws Exception {
        signIn("alice", "alice1", null);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        push(command("req-10", "GetLocation"));
        assertTrue(runScheduledJob());
        // Stopped before the fix arrives; a second stop finds no task and returns false.
        assertTrue(mService.onStopJob(mParameters));
        moveTo(40.5, -111.9);
        finishTasks();
        assertTrue(BACK_END.answers().isEmpty());
        assertFalse(mService.onStopJob(mParameters));
    }

    @Test
    public void aRequestKeepsItsStringAndNumberParamsThroughItsBundle() {
        PersistableBundle params = new PersistableBundle();
        params.putString("name", "x");
        params.putDouble("accuracy", 2.5);
        params.putInt("count", 3);
        params.putBoolean("flag", true);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("jsonrpc", "2.0");
        bundle.putString("id", "1");
        bundle.putString("method", "GetLocation");
        bundle.putPersistableBundle("params", params);

        // Request to bundle to request, to check what survives the round trip.
        RpcRequest request = new RpcRequest(RpcRequest.PersistableBundleFromRpcRequest(new RpcRequest(bundle)));
        assertEquals("GetLocation", request.method);
        assertEquals("x", request.params.get("name"));
        assertEquals(2.5, request.params.get("accuracy"));
        assertEquals(3, request.params.get("count"));
        // Booleans are lost; only strings and numbers are kept.
        assertNull(request.params.get("flag"));

        bundle.remove("params");
        // A bundle without params gives an empty map, not null.
        assertTrue(new RpcRequest(bundle).params.isEmpty());
    }
}
