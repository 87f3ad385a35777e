/*
 * Collects texts, listeners and flags through chained setters; show then puts the chosen layout
 * into a title-less Dialog and binds each known view by its id through bindText and bindButton.
 * The window is widened to 85% of the screen only once it is on screen. A custom layout is bound
 * only where it reuses the same ids.
 */
package com.obmevio.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obmevio.android.R;

/**
 * Builds a dialog from a layout holding the views dialog_title, dialog_message,
 * dialog_btn_positive, dialog_btn_negative and dialog_btn_single (any of them may be absent).
 * A button dismisses the dialog, then calls its listener; a button that was not set is hidden,
 * and so is the title or message when none was given.
 */
public class AlertDialogBuilder {

    private final Context context;
    /**
     * This is the default layout; setLayout swaps it, and views in the new layout are found only
     * by the fixed dialog_* ids.
     */
    @LayoutRes
    private int layoutRes = R.layout.alert_dialog_vertical_btn_layout;
    private String title;
    private String message;
    /**
     * A value of 0 keeps the layout's own text size, and show applies only values above 0.
     */
    private float messageSp;
    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private String singleText;
    private View.OnClickListener singleListener;
    /**
     * A single flag governs both the back key and a touch outside the dialog.
     */
    private boolean cancelable = true;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setLayout(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        // Resetting the size here means a plain message never inherits a size from an earlier
        // two-argument call.
        this.messageSp = 0;
        return this;
    }

    /**
     * The message in the given text size, in sp.
     */
    public AlertDialogBuilder setMessage(String message, float sp) {
        this.message = message;
        this.messageSp = sp;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    /**
     * The single button, shown on its own below the message.
     */
    public AlertDialogBuilder setButton(String text, View.OnClickListener listener) {
        this.singleText = text;
        this.singleListener = listener;
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Builds and shows the dialog. It is not shown when the context is an activity that is
     * finishing; the dialog is returned either way.
     */
    public Dialog show() {
        final Dialog dialog = new Dialog(context);
        // This has to come before setContentView, because the framework refuses window features
        // requested once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        // findViewById returns null when the layout lacks the view, and bindText then does
        // nothing.
        bindText(dialog.findViewById(R.id.dialog_title), title);
        TextView messageView = dialog.findViewById(R.id.dialog_message);
        bindText(messageView, message);
        // The null check covers layouts without a message view; a size of 0 or less keeps the
        // layout's size.
        if (messageView != null && messageSp > 0) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageSp);
        }
        // All three buttons are bound independently, so a layout holding both the pair and the
        // single button shows whichever ones received text.
        bindButton(dialog, R.id.dialog_btn_positive, positiveText, positiveListener);
        bindButton(dialog, R.id.dialog_btn_negative, negativeText, negativeListener);
        bindButton(dialog, R.id.dialog_btn_single, singleText, singleListener);

        // For a finishing activity, the built dialog is returned without ever being shown, and its
        // window is left untouched.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return dialog;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background means only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
        if (window != null) {
            // For example, a display 1080 px wide gives (int) (1080 × 0.85) = 918 px, while the
            // height follows the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static void bindText(TextView view, String text) {
        if (view == null) {
            return;
        }
        // Only null hides the view; an empty string leaves it visible with no text.
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void bindButton(final Dialog dialog, int id, String text,
                                   final View.OnClickListener listener) {
        View view = dialog.findViewById(id);
        if (view == null) {
            return;
        }
        // A button without text stays hidden and gets no click handler, even if a listener was
        // given.
        if (text == null) {
            view.setVisibility(View.GONE);
            return;
        }
        // A button that is not a TextView (an image, say) only gets its visibility and its click
        // handler set.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs; with a null listener, a
                // click just closes the dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
