package com.obmevio.android.widget.view;

import android.app.Fragment;

/**
 * Host of the SDK screens over the game: fragments, back stack, progress and messages. The
 * back stack, progress and message calls are those of FloatingBallListener.
 */
public interface OverlayHost extends FloatingBallListener {
    void addFragment(Fragment fragment);

    void replaceFragment(Fragment fragment);
}
