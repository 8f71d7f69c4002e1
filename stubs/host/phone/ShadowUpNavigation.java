// A stand-in for the system's up navigation (Activity.navigateUpTo, where
// NavUtils.navigateUpFromSameTask ends), which Robolectric does not carry out. As Android does for
// a parent that is in the task, it finishes the activities above the parent that the up intent
// names; the phone stand-in then shows that parent. Applied by the phone's @Config; tests may
// apply it too.
package phone;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The task is the app's activities that are neither destroyed nor finishing, in the order they
 * were made. When the parent is not in it, only this activity finishes, as on a phone.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {

    private static long sMade;

    private final long mMade = sMade++;
    @RealObject
    private Activity mActivity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        List<Activity> task = new ArrayList<>();
        for (Stage stage : Stage.values()) {
            if (stage != Stage.DESTROYED) {
                task.addAll(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage));
            }
        }
        task.removeIf(activity -> activity.isFinishing() && activity != mActivity);
        task.sort(Comparator.comparingLong(activity -> ((ShadowUpNavigation) Shadow.extract(activity)).mMade));
        int top = task.indexOf(mActivity);
        int parent = top - 1;
        while (parent >= 0 && !task.get(parent).getComponentName().equals(upIntent.getComponent())) {
            parent--;
        }
        for (int i = top, end = parent >= 0 ? parent : top - 1; i > end; i--) {
            task.get(i).finish();
        }
        // The parent stays as it is and never gets the up intent; Android delivers it or recreates
        // the parent.
        return parent >= 0;
    }
}
