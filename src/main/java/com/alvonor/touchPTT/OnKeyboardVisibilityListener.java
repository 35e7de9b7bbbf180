/*
 * Callback interface reporting through a single boolean whether the keyboard became visible or
 * hidden.
 */
package com.alvonor.touchPTT;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
