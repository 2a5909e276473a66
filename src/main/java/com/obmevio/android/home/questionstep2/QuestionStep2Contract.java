package com.obmevio.android.home.questionstep2;

import com.obmevio.android.BasePresenter;
import com.obmevio.android.BaseView;
import com.obmevio.android.api.response.ResponseData;

/**
 * The view and presenter of the category step refer to each other only through these types.
 */
public interface QuestionStep2Contract {

    /**
     * View side of the category step; both calls arrive from network callbacks.
     */
    interface CategoryView extends BaseView<Presenter> {

        void showCategories(ResponseData data);

        void showMessage(String message);
    }

    interface Presenter extends BasePresenter {

    }
}
