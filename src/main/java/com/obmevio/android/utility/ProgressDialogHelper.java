package com.obmevio.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.obmevio.android.R;

/**
 * A non-cancelable progress dialog over one activity, and small helpers for messages.
 */
public class ProgressDialogHelper {

    private final Activity activity;
    private ProgressDialog dialog;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the dialog, creating it the first time; nothing while the activity is finishing.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.wgstring_loading));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached.
            }
        }
    }

    /**
     * Shows the message as a short Toast, on the UI thread; nothing for an empty message.
     */
    public static void showMessage(final Activity activity, final String message) {
        if (activity == null || TextUtils.isEmpty(message)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates and shows the dialog the builder describes.
     */
    public static void showDialog(AlertDialog.Builder builder) {
        if (builder == null) {
            return;
        }
        builder.create().show();
    }
}
