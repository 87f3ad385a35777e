package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that keeps one watcher of its own and can mark its input as wrong by swapping
 * its background for an error drawable.
 */
public class ClearEditText extends EditText {

    private Drawable normalBackground;
    private Drawable errorDrawable;
    private TextWatcher textWatcher;
    private boolean inputError;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        normalBackground = getBackground();
    }

    /**
     * Replaces the watcher set by an earlier call; watchers added through
     * addTextChangedListener stay.
     */
    public void setTextChangedListener(TextWatcher watcher) {
        if (textWatcher != null) {
            removeTextChangedListener(textWatcher);
        }
        textWatcher = watcher;
        if (watcher != null) {
            addTextChangedListener(watcher);
        }
    }

    /**
     * The background shown while the input is marked as wrong.
     */
    public void setErrorDrawable(Drawable drawable) {
        errorDrawable = drawable;
        if (inputError) {
            swapBackground(drawable);
        }
    }

    /**
     * True shows the error drawable (when one is set), false the background the view had at
     * first. The padding is kept.
     */
    public void setStateInputError(boolean error) {
        if (error == inputError) {
            return;
        }
        inputError = error;
        swapBackground(error && errorDrawable != null ? errorDrawable : normalBackground);
    }

    private void swapBackground(Drawable background) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setBackground(background);
        setPadding(left, top, right, bottom);
    }
}
