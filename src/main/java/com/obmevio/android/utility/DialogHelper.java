/*
 * Shows a loading spinner and alert dialogs only while the owning Activity is still running. An
 * instance wraps one Activity and reuses a single progress dialog that showLoading and hideLoading
 * toggle. The static methods build an alert and hand it to showDialog, which finds the Activity
 * behind the dialog's context and shows the dialog only when that Activity isn't finishing.
 */
package com.obmevio.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.obmevio.android.R;

public class DialogHelper {
    private Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void showLoading() {
        // A finishing Activity gets no spinner. The dialog is built once and reused, and the
        // isShowing check keeps repeated calls from stacking spinners.
        if (!this.activity.isFinishing()) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(activity);
                this.progressDialog.setMessage("Loading...");
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
            }
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }
    }

    public void hideLoading() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public static void showMessage(Context context, String message) {
        showDialog(new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.wgstring_confirm, null));
    }

    public static Dialog showDialog(AlertDialog.Builder builder) {
        return showDialog(builder.create());
    }

    public static Dialog showDialog(Dialog dialog) {
        Context context = dialog.getContext();
        Activity activity = null;

        // Activity is itself a ContextThemeWrapper, so this check must come first; the branch
        // below unwraps a single wrapper layer. A context with no Activity behind it leaves the
        // dialog unshown, but the dialog is still returned.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        else if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper)context).getBaseContext();
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
