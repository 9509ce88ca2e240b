/*
 * Static helpers that convert dp values and find where views sit on screen.
 */
package com.support;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public class Utils {
    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float dipOrDpToFloat(String viewText){
        float flotDp;
        // Text that contains "dp" has it removed, and any other text has "dip" removed. For
        // example, "16dp" gives 16.0 and "8dip" gives 8.0. Any leftover text that is not a number
        // makes parseFloat throw.
        if(viewText.indexOf("dp") != -1){
            String s = viewText.replace("dp", "");
            flotDp = Float.parseFloat(s);
        }else{
            String s = viewText.replace("dip", "");
            flotDp = Float.parseFloat(s);
        }
        return flotDp;
    }

    public static int getRelativeTop(View myView) {
        Rect r = new Rect();
        myView.getGlobalVisibleRect(r);
        return r.top;
    }

    public static int getRelativeLeft(View myView) {
        // Adds the left offset of the view and each of its ancestors, stopping at the
        // android.R.id.content view, whose own left offset ends the sum.
        if (myView.getId() == android.R.id.content)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
}
