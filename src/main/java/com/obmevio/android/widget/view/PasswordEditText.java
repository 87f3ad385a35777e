/*
 * Each constructor first runs ClearEditText's setup, which records the first background for error
 * marking, and then its own init. Both classes declare a private init, so neither overrides the
 * other and both run in turn. This one runs after XML attributes are applied, so it overwrites
 * them.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

/**
 * A ClearEditText for passwords: the input is hidden, whatever inputType the layout gives.
 */
public class PasswordEditText extends ClearEditText {

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Setting the input type alone may not mask an existing text, so the transformation method
        // is set too.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
