/*
 * Pairs a bind screen, which also takes floating ball events and reports success, with a presenter
 * that starts a bind.
 */
package com.obmevio.android.home.bind;

import com.obmevio.android.BasePresenter;
import com.obmevio.android.BaseView;
import com.obmevio.android.widget.view.FloatingBallListener;

public interface BindContract {

    interface BindViewContract extends BaseView<BindPresenterContract>, FloatingBallListener {
        void showBindSuccess();
    }

    interface BindPresenterContract extends BasePresenter {
        void bindAccount(BindRequest request);
    }
}
