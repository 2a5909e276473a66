/*
 * Sends one asynchronous category request. It hands the response data to the view's showCategories
 * or the error text to showMessage. Attaching types to their categories is left to the view.
 */
package com.obmevio.android.home.questionstep2;

import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;

/**
 * Loads the category and type lists for step two on every start call.
 */
public class QuestionCategoryPresenter implements QuestionStep2Contract.Presenter {

    private QuestionStep2Contract.CategoryView view;

    QuestionCategoryPresenter(QuestionStep2Contract.CategoryView view) {
        this.view = view;

        // Registering with the view here is all the wiring a caller needs.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        ServiceManager.getInstance().getApiService()
                .getServiceCategories("").enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        ApiResponse response = (ApiResponse)object;

                        handleResponse(response);
                    }

                    @Override
                    public void onFailed(EventError error) {
                        view.showMessage(error.getMessage());
                    }

                    private void handleResponse(ApiResponse response) {
                        // Passes the response data through unchanged; showCategories handles null
                        // data by showing an empty list.
                        view.showCategories(response.getData());
                    }
                });
    }
}
