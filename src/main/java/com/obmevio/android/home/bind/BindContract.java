package com.obmevio.android.home.bind;

import com.obmevio.android.BasePresenter;
import com.obmevio.android.BaseView;

public interface BindContract {

    interface BindViewContract extends BaseView<BindPresenterContract> {
        void showBindSuccess();
    }

    interface BindPresenterContract extends BasePresenter {
        void bindAccount(BindRequest request);
    }
}
