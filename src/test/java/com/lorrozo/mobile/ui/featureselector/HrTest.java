/*
 * Tests the HR documents page of FeatureSelectorActivity: the password lock in front of it, how
 * expiry brings the lock back, and what happens to a document link tapped in the page.
 * openDocuments signs in as hank and opens HR, and tapLink hands a URL to the web view's client as
 * a followed link would, which starts a download task. Depending on the type and on whether an
 * installed app views it, the download opens an in-app PDF viewer, a share chooser or a viewer
 * activity, or shows an error dialog.
 */
package com.lorrozo.mobile.ui.featureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrozo.mobile.AppTest;
import com.lorrozo.mobile.R;
import com.lorrozo.mobile.task.AsyncTaskResult;
import com.lorrozo.mobile.task.hr.DownloadTask;
import com.lorrozo.mobile.task.hr.DownloadTaskResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The HR documents behind the password check, and their downloads.
 */
public class HrTest extends AppTest {

    /**
     * Kept so that a test can drive the activity's lifecycle, as the closed-screen test does.
     */
    private ActivityController<FeatureSelectorActivity> mController;
    private FeatureSelectorActivity mActivity;

    private void openDocuments() throws Exception {
        signIn("hank", "hank1", null);
        mController = Robolectric.buildActivity(FeatureSelectorActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.feature_hr_button).performClick();
    }

    private void tapLink(String url) {
        WebView webView = mActivity.findViewById(R.id.hrwebview);
        // Calls the client's shouldOverrideUrlLoading directly, as the WebView does when a link is
        // followed; its return value is not checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private String document(String name, String type) {
        // Builds a document URL on the back end that passes the file name and MIME type as query
        // parameters.
        return BACK_END.url() + "/documents/" + name + "?fileName=" + name + "&mimeType=" + type;
    }

    @Test
    public void thePasswordUnlocksForFifteenMinutesAndTheLockReturnsAfterExpiry() throws Exception {
        openDocuments();
        assertTrue(shadowOf((WebView) mActivity.findViewById(R.id.hrwebview)).getLastLoadedUrl()
                .contains("/hub-components/documents.html?mobile=true&jwt="));
        View content = mActivity.findViewById(R.id.hr_content);
        assertEquals(View.VISIBLE, content.getVisibility());

        // The expiration is in epoch seconds; setting it one second in the past brings the lock
        // back on the next visit to HR.
        data().setHrExpiration(System.currentTimeMillis() / 1000 - 1);
        // Leaving HR and opening it again is what makes the expiration be checked again.
        mActivity.findViewById(R.id.feature_dashboard_button).performClick();
        mActivity.findViewById(R.id.feature_hr_button).performClick();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.hr_fragment_container).getVisibility());

        EditText password = mActivity.findViewById(R.id.hr_secure_password);
        password.setText("wrong");
        mActivity.findViewById(R.id.hr_secure_unlock_button).performClick();
        // A wrong password shows the error message and leaves the content hidden.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.hr_secure_error_message).getVisibility());
        assertEquals(View.GONE, content.getVisibility());

        password.setText("hank1");
        mActivity.findViewById(R.id.hr_secure_unlock_button).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // Unlocking sets the expiration 900 seconds, fifteen minutes, ahead; the range allows up
        // to ten seconds to pass during the test.
        long left = data().getHrExpiration() - System.currentTimeMillis() / 1000;
        assertTrue(left > 890 && left <= 900);
    }

    @Test
    public void aPdfWithNoViewerOpensInTheAppAndACsvInTheShareChooser() throws Exception {
        openDocuments();
        // No app here views PDFs, so the download goes to the in-app renderer fragment, whose
        // dialog shows the title and, for this file, one page image.
        tapLink(document("handbook.pdf", "application/pdf"));
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag("pdf_renderer") != null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pdf_title) != null);
        assertEquals("handbook.pdf", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pdf_title)).getText().toString());
        ViewGroup pages = ShadowDialog.getLatestDialog().findViewById(R.id.pdf_pages);
        assertTrue(pages.getChildCount() == 1 && pages.getChildAt(0) instanceof ImageView);
        // The download is saved under files/docs with its own name.
        assertTrue(new File(mActivity.getFilesDir(), "docs/handbook.pdf").length() > 0);

        tapLink(document("hours.csv", "text/csv"));
        // A CSV is offered through a chooser wrapping a send intent with a content URI, so the
        // file is shared through a FileProvider rather than by path.
        Intent chooser = waitForStart(mActivity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void aViewerAppOpensTheDownloadAndAFailedDownloadShowsTheError() throws Exception {
        openDocuments();
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.Viewer");
        // Registers an activity that views PDFs, so the download goes to it with ACTION_VIEW
        // instead of the in-app renderer.
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tapLink(document("handbook.pdf", "application/pdf"));
        Intent started = waitForStart(mActivity);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.lorrozo.mobile.fileprovider", started.getData().getAuthority());

        // missing.pdf is not served, so this download fails.
        tapLink(document("missing.pdf", "application/pdf"));
        // The "Loading ..." ProgressDialog is an AlertDialog too: the error dialog is shown after it.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was an error downloading the file.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aDownloadEndingAfterTheScreenClosedOpensNothing() throws Exception {
        openDocuments();
        tapLink(document("handbook.pdf", "application/pdf"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Closing the screen while the download is still held dismisses the progress dialog.
        mController.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Only now does the held download run; its result must not open the renderer on the
        // destroyed activity.
        finishTasks();
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("pdf_renderer"));
    }

    @Test
    public void aDownloadIsNamedFromTheLinkWithoutAHeaderAndAFailureIsReported() throws Exception {
        File notes = new File(mContext.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        List<AsyncTaskResult> results = new ArrayList<>();
        // File URIs give downloads without HTTP headers, so the name must come from the link; the
        // second file does not exist.
        for (File source : new File[]{notes, new File(mContext.getCacheDir(), "missing.txt")}) {
            DownloadTask task = new DownloadTask(mContext);
            task.delegate = results::add;
            // The arguments are the URL, the file name and the MIME type.
            task.execute(source.toURI().toString(), source.getName(), "text/plain");
        }
        // finishTasks runs held tasks one at a time in the order they were started, so the first
        // result belongs to notes.txt.
        waitFor(() -> results.size() == 2);
        assertEquals("notes.txt", ((DownloadTaskResult) results.get(0).getResult()).getTitle());
        assertTrue(new File(mContext.getFilesDir(), "docs/notes.txt").exists());
        assertTrue(results.get(1).getError() instanceof FileNotFoundException);
    }
}
