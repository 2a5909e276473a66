package com.obmevio.android;

/**
 * View side of a view/presenter pair.
 */
public interface BaseView<T> {
    /**
     * Must be called before the view uses its presenter in any way.
     */
    void setPresenter(T presenter);
}
