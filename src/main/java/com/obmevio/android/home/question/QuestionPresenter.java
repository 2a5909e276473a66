/*
 * Loads data for the question screen. For registered users, start sends two independent
 * asynchronous requests, one for server groups and one for the reply notice, and forwards each
 * result to the view. A failure from either request goes to view.showMessage. For unregistered
 * users no request is sent, so the view keeps its initial empty state. This code does not fix the
 * order in which the two responses arrive.
 */
package com.obmevio.android.home.question;

import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;

public class QuestionPresenter implements QuestionContract.Presenter {

    private QuestionContract.QuestionView view;

    QuestionPresenter(QuestionContract.QuestionView view) {
        this.view = view;

        // Registering with the view at construction means creating the presenter is enough to
        // connect both sides.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        if (WGSDK.get().getUserContext().isRegistered()) {

            ServiceManager.getInstance().getApiService()
                    .getServers("").enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // onSuccess delivers a plain Object, and the cast expects an
                            // ApiResponse.
                            ApiResponse response = (ApiResponse)object;

                            handleResponse(response);
                        }

                        @Override
                        public void onFailed(EventError error) {
                            view.showMessage(error.getMessage());
                        }

                        private void handleResponse(ApiResponse response) {
                            view.showGroups(response.getData());
                        }
                    });

            ServiceManager.getInstance().getApiService()
                    .getReplyNotify("").enqueue(new ApiCallback() {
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
                            // Count and link travel together: the view shows the count and opens
                            // the link when the count is tapped.
                            view.showLastReply(response.getData().getCount(), response.getData().getLink());
                        }
                    });
        }
    }
}
