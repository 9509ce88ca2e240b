package com.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's raised button, used for a screen's main action (log in, update password).
 */
public class ButtonRectangle extends Button {

    public ButtonRectangle(Context context) {
        this(context, null);
    }

    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
    }
}
