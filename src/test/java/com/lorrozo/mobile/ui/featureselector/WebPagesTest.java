/*
 * Checks, under Robolectric, how the web view client treats a page load, and how URLFactory builds
 * URLs. When a page starts, the view is hidden. At the first finish it is shown again. The page
 * and its children count as finished only once the extra load added by increaseRunningCounter has
 * also ended. URLFactory builds a schedule URL on the configured REST endpoint and gives null for
 * a null type.
 */
package com.lorrozo.mobile.ui.featureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.webkit.WebView;

import com.lorrozo.mobile.BuildConfig;
import com.lorrozo.mobile.helper.url.URLFactory;
import com.lorrozo.mobile.helper.url.URLType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web views' load counter and the URLs of the web features.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void thePageIsShownAgainAndFinishedOnceItsCountedLoadsEnd() {
        // A one-element array, because the anonymous subclass can only capture effectively final
        // locals but still has to bump the count.
        final int[] finished = {0};
        SCWebViewClient client = new SCWebViewClient() {
            @Override
            public void onPageAndChildrenFinished(WebView view, String url) {
                finished[0]++;
            }
        };
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        client.onPageStarted(view, "http://a", null);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // One extra running load, so the next onPageFinished is the first of two and must not yet
        // count as done.
        client.increaseRunningCounter();
        client.onPageFinished(view, "http://a");
        assertEquals(0, finished[0]);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The second finish balances the counter, so the callback fires exactly once.
        client.onPageFinished(view, "http://a");
        assertEquals(1, finished[0]);
    }

    @Test
    public void aScheduleUrlTakesItsOptionalParametersAndAnUnknownTypeNone() {
        // The expected string is built on the build config's restEndpoint, so the test holds for
        // whatever value that property has.
        String base = BuildConfig.PROPS.get("restEndpoint");
        URLFactory employee = new URLFactory("J", false, "u-1");
        // The factory's jwt J and id u-1 appear in the query, and the employee argument appears
        // after the hash.
        assertEquals(base + "/manager/portal/schedule.html?mobile=true&jwt=J&Advanced=false&startDate=2026-12-14&id=u-1#/schedule/employee",
                employee.makeURL(URLType.SCHEDULE, "employee", "no", "2026-12-14", null));
        // A null type is expected to give null rather than throw.
        assertNull(employee.makeURL(null));
    }
}
