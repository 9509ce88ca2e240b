package com.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's flat button: a borderless text button, as used for the Yes/No/OK actions of its
 * dialogs.
 */
public class ButtonFlat extends Button {

    public ButtonFlat(Context context) {
        this(context, null);
    }

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.borderlessButtonStyle);
    }
}
