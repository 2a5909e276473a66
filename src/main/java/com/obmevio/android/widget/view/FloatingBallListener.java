package com.obmevio.android.widget.view;

/**
 * Callback set for the floating ball's position and visibility changes.
 */
public interface FloatingBallListener {
    void onPositionChanged(String position);
    void onShow();
    void onHide();
    void onDismiss();
}
