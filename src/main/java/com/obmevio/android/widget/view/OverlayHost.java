package com.obmevio.android.widget.view;

import android.app.Fragment;

/**
 * Host of the SDK screens over the game: fragments, back stack, progress and messages. The
 * floating ball listener calls land on the same methods.
 */
public interface OverlayHost extends FloatingBallListener {
    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);

    void popBackStack();

    void showProgress();

    void hideProgress();

    void showMessage(String message);

    @Override
    default void onShow() {
        showProgress();
    }

    @Override
    default void onHide() {
        hideProgress();
    }

    @Override
    default void onDismiss() {
        popBackStack();
    }

    @Override
    default void onPositionChanged(String message) {
        showMessage(message);
    }
}
