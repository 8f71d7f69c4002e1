package com.lorrozo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import backend.BackEnd;

/**
 * Base of the tests: a fresh app state against the back-end stand-in, and waits for the app's
 * background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One back end for the whole run; each test resets it in setUpApp instead of starting another.
     */
    protected static final BackEnd BACK_END = BackEnd.start();

    /**
     * Tasks handed to AsyncTask and held until the test waits for them.
     */
    private static final Queue<Runnable> HELD = new ConcurrentLinkedQueue<>();
    /**
     * Tasks handed to AsyncTask and not yet ended, held ones too; the lock of both.
     */
    private static final int[] RUNNING = {0};

    protected Context mContext;

    @Before
    public void setUpApp() throws Exception {
        // Reset and repointed first, so the singletons cleared by pointAt are made against this
        // test's back end on first use.
        BACK_END.reset();
        pointAt(BACK_END.url());
        mContext = RuntimeEnvironment.getApplication();
        // FileProvider keeps each authority's roots, and every test has another files folder.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Every task the app starts, whatever executor it names, is counted from here to its end.
        synchronized (RUNNING) {
            RUNNING[0] = 0;
            HELD.clear();
        }
        // Tasks are only queued here, not run; finishTasks runs them. Counting up before adding,
        // under one lock, keeps RUNNING never below HELD.size().
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (RUNNING) {
                RUNNING[0]++;
                HELD.add(() -> {
                    try {
                        task.run();
                    } finally {
                        synchronized (RUNNING) {
                            RUNNING[0]--;
                            RUNNING.notifyAll();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the tasks the app started, one after another as AsyncTask.execute does, until none is
     * left, and the main looper with their results; so none ends in the next test.
     */
    @After
    public void finishTasks() throws Exception {
        // Idled first, since posts still on the main looper may start more tasks.
        shadowOf(Looper.getMainLooper()).idle();
        // Repeats because a task's result, delivered on the main looper, may start another task.
        while (!HELD.isEmpty()) {
            while (!HELD.isEmpty()) {
                AsyncTask.SERIAL_EXECUTOR.execute(HELD.remove());
            }
            synchronized (RUNNING) {
                // Until every task handed on has ended; one may have been held meanwhile.
                long end = System.currentTimeMillis() + 15000;
                // RUNNING counts held tasks too, so the wait ends when only newly held ones
                // remain. Example: 3 handed on, 1 held meanwhile gives RUNNING 4, which falls to 1
                // = HELD.size().
                while (RUNNING[0] > HELD.size() && System.currentTimeMillis() < end) {
                    RUNNING.wait(Math.max(1, end - System.currentTimeMillis()));
                }
                // After the 15 s limit this fails, so a stuck task cannot end in the next test.
                assertEquals("tasks still running", HELD.size(), RUNNING[0]);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Points the app at a base URL: HttpHelper and KeyVal are made anew on their next use.
     */
    protected static void pointAt(String url) throws Exception {
        // Set before the singletons are cleared, so instances made afterwards see this endpoint.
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
     * Lets the app's tasks finish, then checks the condition.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // finishTasks returns only once no task is held or running, so the condition is checked
        // once, not polled.
        finishTasks();
        assertTrue("not reached", condition.call());
    }

    /**
     * Stores a last connection time, in epoch milliseconds, as KeyVal keeps it.
     */
    protected void storeLastConnection(long time) {
        // Written to the preferences directly, as a string, so any time, a past one too, can be
        // set.
        mContext.getSharedPreferences("state_keyspace", Context.MODE_PRIVATE).edit()
                .putString("last_connection_date_time", String.valueOf(time)).commit();
    }

    /**
     * The next activity the given one started, as the system would start it.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits until the activity starts another one, and returns that one's intent.
     */
    protected Intent waitForStart(Activity from) throws Exception {
        finishTasks();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", started);
        return started;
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
        // Cleared so the second wait sees the login result, not the registration one.
        result[0] = null;
        LoginTask login = new LoginTask(HttpHelper.getSharedInstance(), data(), new Gson(), mContext);
        login.delegate = r -> result[0] = r;
        login.execute(username, password, site, null, "false");
        waitFor(() -> result[0] != null);
        // Set after the login has ended, so later activities skip the first-run primers.
        data().setPrimersDisplayed(true);
        return result[0];
    }
}
