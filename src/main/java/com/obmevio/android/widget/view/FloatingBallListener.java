package com.obmevio.android.widget.view;

/**
 * Messages, progress and closing of the current SDK screen, as the overlay host shows them.
 */
public interface FloatingBallListener {
    void showMessage(String message);
    void showProgress();
    void hideProgress();
    void popBackStack();
}
