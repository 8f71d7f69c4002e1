package com.lorrozo.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.lorrozo.mobile.data.dal.KeyVal;
import com.lorrozo.mobile.helper.http.HttpHelper;
import com.lorrozo.mobile.helper.instanceid.FirebaseInstanceIdHelper;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.device.RegisterTask;
import com.lorrozo.mobile.task.user.LoginTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackEnd;

/**
 * Base of the tests: a fresh app state against the back-end stand-in, and waits for the app's
 * background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final BackEnd BACK_END = BackEnd.start();

    protected Context mContext;

    @Before
    public void setUpApp() throws Exception {
        BACK_END.reset();
        pointAt(BACK_END.url());
        mContext = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots, and every test has another files folder.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Lets the tasks still running finish, so that none ends in the next test.
     */
    @After
    public void finishTasks() throws Exception {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
            Thread.sleep(10);
        }
    }

    /**
     * Points the app at a base URL: HttpHelper and KeyVal are made anew on their next use.
     */
    protected static void pointAt(String url) throws Exception {
        BuildConfig.PROPS.put("restEndpoint", url);
        for (Class<?> singleton : new Class<?>[]{HttpHelper.class, KeyVal.class}) {
            java.lang.reflect.Field field = singleton.getDeclaredField("sharedInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected KeyVal data() {
        return KeyVal.getSharedInstance(mContext);
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * The next activity the given one started, as the system would start it.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until the activity starts another one, and returns that one's intent.
     */
    protected static Intent waitForStart(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Registers the device and signs in as the app's own tasks do; the primers count as shown.
     */
    protected AsyncTaskResult signIn(String username, String password, String site) throws Exception {
        final AsyncTaskResult[] result = new AsyncTaskResult[1];
        RegisterTask register = new RegisterTask(HttpHelper.getSharedInstance(), data(), new FirebaseInstanceIdHelper(), new Gson());
        register.delegate = r -> result[0] = r;
        register.execute();
        waitFor(() -> result[0] != null);
        result[0] = null;
        LoginTask login = new LoginTask(HttpHelper.getSharedInstance(), data(), new Gson(), mContext);
        login.delegate = r -> result[0] = r;
        login.execute(username, password, site, null, "false");
        waitFor(() -> result[0] != null);
        data().setPrimersDisplayed(true);
        return result[0];
    }
}
