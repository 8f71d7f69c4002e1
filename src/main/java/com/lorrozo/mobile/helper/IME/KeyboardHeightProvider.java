package com.lorrozo.mobile.helper.IME;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's window layout and reports the soft keyboard's height, the part of the
 * screen the window cannot show, to its observer whenever it changes.
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    private final Activity mActivity;
    private KeyboardHeightObserver mObserver;
    private View mRootView;
    private int mKeyboardHeight = 0;

    public KeyboardHeightProvider(Activity activity) {
        mActivity = activity;
    }

    /**
     * Starts watching; call once the activity's layout has a window.
     */
    public void start() {
        // Must run after the activity has a window; onGlobalLayout relies on mRootView being set
        // here.
        mRootView = mActivity.getWindow().getDecorView();
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Stops watching and drops the observer.
     */
    public void close() {
        if (mRootView != null) {
            // Skipped when start() was never called, so close() before start() only drops the
            // observer.
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        mObserver = null;
    }

    /**
     * A null observer stops the reports until another is set.
     */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onGlobalLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);

        // Screen height less the visible frame's bottom, e.g. 1920 - 1200 = 720 with the keyboard
        // up. A frame reaching past the screen gives zero rather than a negative height.
        int height = Math.max(0, screenSize.y - visible.bottom);
        // Reports only changes, so the many layout passes with the keyboard unchanged send
        // nothing.
        if (height != mKeyboardHeight) {
            mKeyboardHeight = height;
            if (mObserver != null) {
                mObserver.onKeyboardHeightChanged(height, mActivity.getResources().getConfiguration().orientation);
            }
        }
    }
}
