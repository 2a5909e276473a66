/*
 * Provides a password field with an eye icon at its right end that toggles between masked and
 * plain text. init sets the password input type, puts the hidden-state icon in place and records
 * its bounds. onTouch compares each release's x with those bounds and flips the transformation
 * method and icon together through setPasswordVisible.
 */
package com.obmevio.android.widget.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.obmevio.android.R;

public class PasswordEditText extends AppCompatEditText implements View.OnTouchListener {
    private Drawable showIcon;
    private Drawable hideIcon;
    private Rect iconBounds;

    public PasswordEditText(Context context) {
        super(context);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        showIcon = ContextCompat.getDrawable(context, R.drawable.pass_show);
        hideIcon = ContextCompat.getDrawable(context, R.drawable.pass_hide);

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setPasswordVisible(false);
        // Index 2 is the right-hand drawable, which exists only after setPasswordVisible has run,
        // so this order matters. The bounds are measured once and used for both icons.
        iconBounds = getCompoundDrawables()[2].getBounds();
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    private void setPasswordVisible(boolean visible) {
        if (visible) {
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(null, null, showIcon, null);
        }
        else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(null, null, hideIcon, null);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The hit area is the last icon-width pixels of the view, ignoring padding: in a 600
            // px field with a 48 px icon, x of 552 or more toggles. Only that ACTION_UP is
            // consumed; other touches reach the EditText as usual.
            if (event.getX() >= getWidth() - iconBounds.width()) {
                // Matching the shared masking instance means the text is hidden now, so passing
                // true reveals it; any other method hides it.
                setPasswordVisible(getTransformationMethod() == PasswordTransformationMethod.getInstance());
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Set before super copies the view's options into editorInfo, so the full-screen extract
        // editor isn't used. This replaces any other IME options set on the view.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return super.onCreateInputConnection(editorInfo);
    }
}
