/*
 * Adds no behaviour of its own: each constructor passes its arguments straight up, so masking and
 * the error background work exactly as in PasswordEditText.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The password field of the login screen.
 */
public class PasswordInputView extends PasswordEditText {

    public PasswordInputView(Context context) {
        super(context);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
