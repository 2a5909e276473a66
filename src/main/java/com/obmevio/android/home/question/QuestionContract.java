/*
 * Pairs the question screen's view, which renders groups, the last-reply count with its link, and
 * error messages, with a presenter that declares nothing beyond the base presenter.
 */
package com.obmevio.android.home.question;

import com.obmevio.android.BasePresenter;
import com.obmevio.android.BaseView;
import com.obmevio.android.api.response.ResponseData;

public interface QuestionContract {

    interface QuestionView extends BaseView<Presenter> {

        void showLastReply(int count, String link);

        void showGroups(ResponseData data);

        void showMessage(String message);
    }

    interface Presenter extends BasePresenter {

    }
}
