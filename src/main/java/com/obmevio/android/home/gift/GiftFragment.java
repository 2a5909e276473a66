/*
 * Shows the gift-code screen: it shows the player's target server name, which it gets from the
 * server list request, and the role name from WGSDK. It enables submit only while the input has
 * text, and on submit hands the text to WGSDK.clickGiftSend and empties the field. The text
 * watcher uses submitButton, which is assigned further down, but the watcher fires only on edits
 * made after initViews has returned.
 */
package com.obmevio.android.home.gift;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.ApiResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.event.EventError;
import com.obmevio.android.home.BaseFragment;

public class GiftFragment extends BaseFragment {

    private Button submitButton;
    private EditText inputView;
    private TextView serverNameView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_gift;
    }

    @Override
    protected void initViews(View view) {
        serverNameView = (TextView) view.findViewById(R.id.textview_server_name);
        ServiceManager.getInstance()
                .getApiService()
                .getServers("")
                .enqueue(new ApiCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        try {
                            // The name shown is the groups entry for WGSDK's current server code.
                            // Any exception on the way, such as a null in the response chain or
                            // getString on a fragment no longer attached, leaves the label as the
                            // layout set it.
                            serverNameView.setText(getString(R.string.wgstring_target_server_name, response.getData().getGroups().get(WGSDK.get().getServerCode())));
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onFailed(EventError error) {
                        showMessage(error.getMessage());
                    }
                });

        TextView roleNameView = (TextView) view.findViewById(R.id.textview_role_name);
        roleNameView.setText(getString(R.string.wgstring_target_role_name, WGSDK.get().getRoleName()));

        inputView = (EditText) view.findViewById(R.id.edittext_input);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state follows the text length. Typing "A" gives length 1 and enables
                // it; the clear after a send gives length 0 and disables it again.
                submitButton.setEnabled(s.length() > 0);
            }
        });

        submitButton = (Button) view.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WGSDK.get().clickGiftSend(inputView.getText().toString());
                // Clearing runs afterTextChanged, so the button is disabled again until new text
                // is entered.
                inputView.getText().clear();
            }
        });
    }
}
