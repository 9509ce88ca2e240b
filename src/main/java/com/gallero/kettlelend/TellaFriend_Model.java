package com.gallero.kettlelend;

import android.graphics.Bitmap;

/**
 * One entry of a share or picker sheet: the label, the package it stands for, the share type and
 * its icon.
 */
public class TellaFriend_Model {
    String item, packageName, type;
    Bitmap bitmap;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
