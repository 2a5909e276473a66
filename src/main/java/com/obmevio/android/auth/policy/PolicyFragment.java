/*
 * Shows the user agreement and privacy policy texts fetched from the CDN service for the current
 * game code, and records when the user accepts both. getLayoutId reads the EXTRA_VIEW_ONLY
 * argument into viewOnly, which picks the layout and later suppresses the policy-updated alert.
 * viewOnly is set only there, so initViews sees the flag only if getLayoutId has already run. The
 * confirm button requires both checkboxes, asks for confirmation showing the current time, then
 * stores that time in the user context and calls skip. Cancel hands control to the auth listener.
 */
package com.obmevio.android.auth.policy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.response.PolicyResponse;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.event.EventError;
import com.obmevio.android.utility.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PolicyFragment extends AuthFragment {
    /**
     * Shared formatter for the acceptance time; Locale.ENGLISH keeps the digits and separators
     * independent of the device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private TextView agreementView, policyView;
    private CheckBox agreementCheckBox, policyCheckBox;
    private Button confirmButton;
    /**
     * True when the page is opened only for reading, as the register screen's hint link does;
     * false when there are no arguments.
     */
    private boolean viewOnly;

    @Override
    protected int getLayoutId() {
        if (getArguments() != null) {
            // Bundle.getBoolean returns false when the key is absent, so arguments without this
            // key behave like normal mode.
            viewOnly = getArguments().getBoolean("EXTRA_VIEW_ONLY");
        }
        return viewOnly ? R.layout.fragment_auth_policy_for_register : R.layout.fragment_auth_policy;
    }

    @Override
    protected void initViews(View view) {
        agreementView = view.findViewById(R.id.textview_agreement);
        // ScrollingMovementMethod lets the long text scroll inside the TextView instead of needing
        // a surrounding ScrollView.
        agreementView.setMovementMethod(ScrollingMovementMethod.getInstance());

        policyView = view.findViewById(R.id.textview_policy);
        policyView.setMovementMethod(ScrollingMovementMethod.getInstance());

        agreementCheckBox = view.findViewById(R.id.checkbox_agreement);
        policyCheckBox = view.findViewById(R.id.checkbox_policy);

        view.findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authListener.cancel();
            }
        });

        confirmButton = view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes must be checked; otherwise only a warning is shown and nothing is
                // stored.
                if (!agreementCheckBox.isChecked() || !policyCheckBox.isChecked()) {
                    showMessage(R.string.wgstring_policy_warning);
                    return;
                }
                // The time is captured once so the dialog text and the saved value are the same
                // string.
                final String date = dateFormat.format(System.currentTimeMillis());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.wgstring_remind)
                        .setMessage(getString(R.string.wgstring_agree_action, date))
                        .setPositiveButton(R.string.wgstring_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button saves; dismissing the dialog leaves the
                                // stored timestamp and the page unchanged.
                                WGSDK.get().getUserContext().saveAgreeTimestamp(date);
                                skip();
                            }
                        });
                DialogHelper.showDialog(builder);
            }
        });

        // Asynchronous fetch: onSuccess fills both texts and enables confirm, while a failure only
        // shows the error message and leaves the texts and button as they were.
        ServiceManager.getInstance().getCdnService()
                .getPolicy(WGSDK.get().getGameCode())
                .enqueue(new ApiCallback<PolicyResponse>() {
                    @Override
                    public void onSuccess(PolicyResponse resp) {
                        agreementView.setText(resp.getAgreement());
                        policyView.setText(resp.getPolicy());
                        confirmButton.setEnabled(true);
                    }

                    @Override
                    public void onFailed(EventError t) {
                        showMessage(t.getMessage());
                    }
                });

        // Previously saved acceptance time, shown with the same string resource the confirm dialog
        // uses.
        String agreeTime = WGSDK.get().getUserContext().getAgreeTimestamp();
        TextView label = view.findViewById(R.id.textview_agree_timestamp);
        label.setText(getString(R.string.wgstring_agree_action, agreeTime));

        // A stored time means an earlier acceptance, so outside view-only mode a non-cancelable
        // alert says the policy was updated; its button has no listener and only closes the alert.
        if (!TextUtils.isEmpty(agreeTime) && !viewOnly) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.wgstring_system_alert)
                    .setMessage(R.string.wgstring_policy_updated)
                    .setPositiveButton(R.string.wgstring_go, null)
                    .setCancelable(false);
            DialogHelper.showDialog(builder);
        }
    }
}
