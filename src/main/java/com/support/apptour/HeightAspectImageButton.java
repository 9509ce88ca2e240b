/*
 * An image button whose width follows its measured height. After normal measuring, the width is
 * reset to the height times an aspect ratio, which comes from XML attributes or defaults to 1.0.
 */
package com.support.apptour;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.gallero.kettlelend.R;

public class HeightAspectImageButton extends AppCompatImageButton {

    private float aspect;

    private static final float DEFAULT_ASPECT = 1.0f;

    public HeightAspectImageButton(Context context) {
        super(context);
        aspect = DEFAULT_ASPECT;
    }

    public HeightAspectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeightAspectImageButton);
        // Index 0 is the first attribute of the HeightAspectImageButton styleable, and 1.0 is used
        // when it is not set.
        aspect = a.getFloat(0, DEFAULT_ASPECT);
        a.recycle();
    }

    public HeightAspectImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeightAspectImageButton);
        aspect = a.getFloat(0, DEFAULT_ASPECT);
        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, height 100 with aspect 1.5 gives width 150. The cast truncates, so aspect
        // 1.337 gives 133.
        setMeasuredDimension((int) (getMeasuredHeight() * aspect), getMeasuredHeight());
    }

    public float getAspect() {
        return aspect;
    }
}
