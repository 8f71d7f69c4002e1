// A stand-in for the phone - its screen, keyboard and job scheduler - running the app under
// Robolectric for the README's start command, with the back-end stand-in on loopback. It holds
// no logic of the app's own: it shows the app's views, passes typed commands to them and runs
// the jobs the app schedules.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.location.Location;
import android.location.LocationManager;
import android.os.*;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.helper.notification.MessagingService;

import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import backend.BackEnd;

/**
 * Runs the app as on a phone, reading one command a line from standard input until "quit" or
 * the end of the input. See {@link #HELP}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {ShadowUpNavigation.class, ShadowRefusingLocationManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final String HELP = "commands: show | type <id> <text> | tap <id, text or notification title>"
            + " | scroll <id or text> | link <web view id> <url or /path> | back | allow | deny | push <json>"
            + " | gps <latitude> <longitude> | launch | wait | shot <file.png> | quit";

    /** The app's activities, the top one last; every one below the top is stopped. */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Set<Notification> mSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private Application mApp;
    private Object mAnswered;
    private int mToasts;
    private long mClock;
    private Bitmap mScreen;

    /** Starts the back end, runs the session in Robolectric and exits 0 when it ended normally. */
    public static void main(String[] args) {
        // The session runs in Robolectric's own class loader, with its own copy of the app's
        // classes, so the back end's URL goes there as a system property.
        System.setProperty("phone.restEndpoint", BackEnd.start().url());
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        BuildConfig.PROPS.put("restEndpoint", System.getProperty("phone.restEndpoint"));
        mApp = RuntimeEnvironment.getApplication();
        mClock = System.nanoTime();
        launch();
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("quit")) {
                break;
            }
            try {
                command(words[0], words.length > 1 ? words[1] : "");
                settle();
            } catch (Exception e) {
                System.out.println("[phone] failed: " + e);
                e.printStackTrace();
            }
            System.out.flush();
        }
        while (!mStack.isEmpty()) {
            remove(mStack.size() - 1);
        }
    }

    private void command(String name, String arg) throws Exception {
        switch (name) {
            case "show": show(); break;
            case "type": type(arg); break;
            case "tap": tap(arg); break;
            case "scroll": scroll(arg); break;
            case "link": link(arg); break;
            case "back": back(); break;
            case "allow": answer(true); break;
            case "deny": answer(false); break;
            case "push": push(arg); break;
            case "gps": gps(arg); break;
            case "launch": launch(); break;
            case "wait": waitIdle(); break;
            case "shot": shot(arg); break;
            default: System.out.println("[phone] " + HELP);
        }
    }

    // ---- the screen ----

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void show() {
        System.out.println("screen: " + (top() == null ? "(home, the app is closed)" : top().getClass().getSimpleName()));
        if (top() != null) {
            print(top().getWindow().getDecorView());
        }
        if (dialog() != null) {
            System.out.println("dialog:");
            print(dialog().getWindow().getDecorView());
        }
        for (Notification n : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (mSeen.add(n)) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Prints the views one sees or may act on, each with its id name, text and state. */
    private void print(View view) {
        boolean visible = visible(view);
        boolean group = view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof WebView);
        String id = idName(view);
        if (view instanceof TextView || view instanceof WebView || view instanceof ProgressBar
                || view instanceof AdapterView || id != null && view.isClickable()) {
            StringBuilder line = new StringBuilder("  ").append(view.getClass().getSimpleName())
                    .append(' ').append(id == null ? "-" : id);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                boolean secret = text.getTransformationMethod() instanceof PasswordTransformationMethod;
                String shown = text.getText().toString();
                line.append(" \"").append(secret ? shown.replaceAll(".", "*") : shown.replace("\n", "\\n")).append('"');
                if (text.getText().length() == 0 && text.getHint() != null) {
                    line.append(" hint \"").append(text.getHint()).append('"');
                }
            }
            if (view instanceof WebView) {
                line.append(" url ").append(shadowOf((WebView) view).getLastLoadedUrl());
            }
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            }
            line.append(view.isEnabled() ? "" : " disabled").append(visible ? "" : " hidden");
            System.out.println(line);
        }
        if (view instanceof AdapterView && visible) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("    item \"" + list.getAdapter().getItem(i) + '"');
            }
        } else if (group && visible) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Shown, and not laid out wholly off the screen (as a pager's other page is). */
    private static boolean visible(View view) {
        if (!view.isShown()) {
            return false;
        } else if (view.getWidth() > 0 && view.getHeight() > 0) {
            return view.getGlobalVisibleRect(new Rect());
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        return at[0] >= 0 && at[0] <= root.getWidth() && at[1] >= 0 && at[1] <= root.getHeight();
    }

    private static String idName(View view) {
        try {
            return view.getId() <= 0 ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The visible views of the open dialog, or else of the top activity. */
    private List<View> visibleViews() {
        return views(true);
    }

    /** The views of the open dialog, or else of the top activity: shown, and on screen if asked. */
    private List<View> views(boolean onScreen) {
        List<View> views = new ArrayList<>();
        Window window = dialog() != null ? dialog().getWindow() : top() != null ? top().getWindow() : null;
        if (window != null) {
            collect(window.getDecorView(), views, onScreen);
        }
        return views;
    }

    private static void collect(View view, List<View> views, boolean onScreen) {
        if (onScreen ? visible(view) : view.isShown()) {
            views.add(view);
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), views, onScreen);
                }
            }
        }
    }

    private static boolean named(View view, String target) {
        return target.equals(idName(view)) || view instanceof TextView && target.equals(((TextView) view).getText().toString());
    }

    // ---- the keyboard and the finger ----

    private void type(String arg) {
        String[] words = arg.split("\\s+", 2);
        for (View view : visibleViews()) {
            if (view instanceof EditText && words[0].equals(idName(view))) {
                // setText puts the whole text in at once, so a TextWatcher sees one change rather
                // than one per key, as typing on a phone would give.
                view.requestFocus();
                ((EditText) view).setText(words.length > 1 ? words[1] : "");
                return;
            }
        }
        System.out.println("[phone] no shown text field " + words[0]);
    }

    private void tap(String target) throws PendingIntent.CanceledException {
        for (View view : visibleViews()) {
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (target.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                        list.performItemClick(null, i, list.getAdapter().getItemId(i));
                        return;
                    }
                }
            }
            boolean named = target.equals(idName(view));
            if (named(view, target)) {
                if (!view.isEnabled()) {
                    System.out.println("[phone] " + target + " is disabled");
                } else if (!view.performClick() && !named) {
                    // a text inside a clickable row: the tap goes to the row
                    for (View p = view; p.getParent() instanceof View; ) {
                        p = (View) p.getParent();
                        if (p.isClickable()) {
                            p.performClick();
                            break;
                        }
                    }
                }
                return;
            }
        }
        if (!tapNotification(target)) {
            System.out.println("[phone] nothing shown to tap: " + target);
        }
    }

    /** Taps a posted notification in the shade: its content intent is sent, and auto-cancel honoured. */
    private boolean tapNotification(String title) throws PendingIntent.CanceledException {
        NotificationManager manager = mApp.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(posted.getTag(), posted.getId());
                }
                return true;
            }
        }
        return false;
    }

    /** Scrolls the scroll view that holds the view just until the view is on screen, as a finger would. */
    private void scroll(String target) {
        for (View view : views(false)) {
            if (named(view, target)) {
                for (View p = view; p.getParent() instanceof View; ) {
                    p = (View) p.getParent();
                    if (p instanceof ScrollView || p instanceof HorizontalScrollView) {
                        // Passing true makes the view jump into place at once, without the gradual
                        // scroll a finger's drag gives.
                        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                        return;
                    }
                }
                System.out.println("[phone] " + target + " is in no scroll view");
                return;
            }
        }
        System.out.println("[phone] nothing shown named " + target);
    }

    /**
     * Taps a link in a web view's page, which Robolectric does not draw: a path is taken relative
     * to the page's URL; the view's client may take the URL, as on a phone, or else the view loads it.
     */
    private void link(String arg) throws Exception {
        String[] words = arg.split("\\s+", 2);
        for (View view : visibleViews()) {
            if (view instanceof WebView && words[0].equals(idName(view)) && words.length > 1) {
                WebView web = (WebView) view;
                String url = new java.net.URL(new java.net.URL(shadowOf(web).getLastLoadedUrl()), words[1]).toString();
                WebViewClient client = shadowOf(web).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
                    web.loadUrl(url);
                }
                return;
            }
        }
        System.out.println("[phone] no shown web view " + arg);
    }

    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    private void answer(boolean allow) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            System.out.println("[phone] no permission request to answer");
            return;
        }
        mAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(mApp).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The app's icon in the launcher: starts the app when it is closed, else brings its task to the front. */
    private void launch() throws Exception {
        if (top() == null) {
            open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        } else {
            System.out.println("[phone] the app is open: the launcher brings its task to the front, "
                    + top().getClass().getSimpleName() + " stays shown");
        }
    }

    // ---- push and the job scheduler ----

    private void push(String json) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            data.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        // Every pending job runs now, right after the push, whatever its constraints or delay,
        // whereas a phone's scheduler waits for those; onStopJob is never called.
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            scheduler.cancel(job.getId());
            System.out.println("[phone] running job " + job.getId() + " in " + job.getService().getShortClassName());
            @SuppressWarnings("unchecked") Class<? extends JobService> cls =
                    (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            Robolectric.setupService(cls).onStartJob(parameters(job));
        }
    }

    /** JobParameters' constructor is hidden: its arguments are filled by type from the job; tests use it too. */
    public static JobParameters parameters(JobInfo job) throws Exception {
        Constructor<?> c = Collections.max(Arrays.asList(JobParameters.class.getDeclaredConstructors()),
                Comparator.comparingInt(Constructor::getParameterCount));
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0, ints = 0; i < types.length; i++) {
            // Only the first int gets the job's id; other ints, longs and booleans get 0 or false
            // and objects null, where the system passes real values such as the job's network.
            args[i] = types[i] == PersistableBundle.class ? job.getExtras()
                    : types[i] == Bundle.class ? job.getTransientExtras()
                    : types[i] == int.class ? (ints++ == 0 ? job.getId() : 0)
                    : types[i] == long.class ? (Object) 0L : types[i] == boolean.class ? (Object) false : null;
        }
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    /** The phone's GPS reports a fix to the location listeners. */
    private void gps(String arg) {
        String[] words = arg.split("\\s+");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words[0]));
        fix.setLongitude(Double.parseDouble(words[1]));
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mApp.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    // ---- time, the main looper and the activities ----

    /** Runs the main looper, with the phone's clock kept up with real time. */
    private void tick() {
        long now = System.nanoTime();
        long millis = (now - mClock) / 1_000_000;
        mClock += millis * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        frame();
    }

    private void settle() throws Exception {
        tick();
        follow();
    }

    /**
     * Runs the main looper until the background tasks are done and the looper is idle, for at
     * least a second so that animations end, and at most 15 seconds.
     */
    private void waitIdle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        do {
            settle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() - start > 1000) {
                return;
            }
            Thread.sleep(15);
        } while (System.currentTimeMillis() - start < 15000);
        System.out.println("[phone] still busy after 15 s");
    }

    /** Follows the app's startActivity calls and drops the activities that finished. */
    private void follow() throws Exception {
        for (int round = 0; round < 50; round++) {
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (top() != null && top().isFinishing()) {
                remove(mStack.size() - 1);
                if (top() != null) {
                    mStack.get(mStack.size() - 1).restart().resume();
                }
            } else {
                for (int i = mStack.size() - 2; i >= 0; i--) {
                    if (mStack.get(i).get().isFinishing()) {
                        remove(i);
                    }
                }
                return;
            }
            tick();
        }
    }

    /** Starts one of the app's own activities over the top one; other apps' intents are printed. */
    private void open(Intent intent) throws Exception {
        // No system permission dialog is shown; the request waits for an allow or deny command.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            System.out.println("[phone] the app asks for " + String.join(", ", intent.getStringArrayExtra(
                    "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": allow or deny");
            return;
        }
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        // A phone would start the other app's activity; here only the intent is printed.
        if (info == null || !mApp.getPackageName().equals(info.activityInfo.packageName)) {
            System.out.println("[phone] intent for another app, not started: " + intent
                    + (intent.getExtras() == null ? "" : " extras " + intent.getExtras()));
            return;
        }
        // Only FLAG_ACTIVITY_CLEAR_TASK is heeded; other flags and manifest launch modes are not,
        // so each start pushes a new activity on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                remove(mStack.size() - 1);
            }
        }
        ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null) {
            below.pause();
        }
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        mStack.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** Destroys an activity; the top one is paused and stopped first. */
    private void remove(int index) {
        ActivityController<? extends Activity> c = mStack.remove(index);
        if (index == mStack.size()) {
            c.pause().stop();
        }
        c.destroy();
    }

    // ---- the picture ----

    /** Draws the screen as a phone does each frame; scrolls that advance as they draw need it. */
    private void frame() {
        int w = mApp.getResources().getDisplayMetrics().widthPixels;
        int h = mApp.getResources().getDisplayMetrics().heightPixels;
        if (mScreen == null) {
            mScreen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        mScreen.eraseColor(0xFF000000);
        Canvas canvas = new Canvas(mScreen);
        if (top() != null) {
            draw(top().getWindow().getDecorView(), canvas, w, h, true);
        }
        if (dialog() != null) {
            canvas.drawARGB(0x99, 0, 0, 0);
            draw(dialog().getWindow().getDecorView(), canvas, w * 9 / 10, h, false);
        }
    }

    private void shot(String file) throws Exception {
        frame();
        try (OutputStream out = new FileOutputStream(file)) {
            mScreen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[phone] saved " + mScreen.getWidth() + "x" + mScreen.getHeight() + " " + file);
    }

    /** Draws a window's view centred on the screen, laying it out first if it has no size. */
    private static void draw(View view, Canvas canvas, int w, int h, boolean full) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate((canvas.getWidth() - view.getWidth()) / 2f, (canvas.getHeight() - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }
}
