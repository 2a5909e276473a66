package com.obmevio.android;

/**
 * Presenter side of a view/presenter pair.
 */
public interface BasePresenter {
    /**
     * Called by the view once setPresenter has handed it the presenter.
     */
    void start();
}
