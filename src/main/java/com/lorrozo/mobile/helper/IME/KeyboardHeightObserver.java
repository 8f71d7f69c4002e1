/*
 * Receives keyboard height changes, each paired with an orientation value.
 */
package com.lorrozo.mobile.helper.IME;

public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
