/*
 * Final step of sending a support question, driven by a QuestionInfo passed in as
 * "EXTRA_QUESTION_INFO". The editor is prefilled with the chosen type's content and stays
 * editable. Send creates a service ticket with the server, the category, the numeric type id and
 * the edited text. On success the unfreeze time is stored, a success message is shown and WGSDK
 * clears the fragments quickly; on failure only the error message is shown.
 */
package com.obmevio.android.home.question2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.home.questioninfo.QuestionInfo;

public class QuestionFragment extends BaseFragment {

	private EditText contentEdit;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_widget_question_step3;
	}

	@Override
	protected void initViews(View view) {
		// The arguments must hold a QuestionInfo under this key; its type, serverId and categoryId
		// are all read below.
		final QuestionInfo questionInfo = (QuestionInfo) getArguments().getSerializable("EXTRA_QUESTION_INFO");

		contentEdit = (EditText) view.findViewById(R.id.edittext_question);
		contentEdit.setText(questionInfo.type.getContent());

		Button sendButton = (Button) view.findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each tap enqueues its own request. Integer.parseInt throws NumberFormatException
				// on the click if the type id is not numeric, before anything is sent.
				ServiceManager.getInstance().getApiService()
						.createServiceTicket("",
								questionInfo.serverId,
								questionInfo.categoryId,
								Integer.parseInt(questionInfo.type.getId()),
								"",
								contentEdit.getText().toString())
						.enqueue(new ApiCallback<ApiResponse>() {

							@Override
							public void onSuccess(ApiResponse response) {
                                // The unfreeze time from the response is saved before the
                                // fragments are cleared; a screen already left shows nothing.
                                WGSDK.get().getUserContext().setUnfreezeTime(response.getData().getUnfreezeTime());
								if (isAdded()) {
									showMessage(getString(R.string.wgstring_request_question_success));
									WGSDK.get().clearFragmentsQuickly();
								}
							}

							@Override
							public void onFailed(EventError error) {
								// The message is shown only while the fragment is still attached,
								// because showMessage needs a live screen.
								if (isAdded()) {
									showMessage(error.getMessage());
								}
							}
						});
			}
		});
	}
}
