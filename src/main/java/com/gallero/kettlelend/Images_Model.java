/*
 * Holds one photo's four strings plus an optional in-memory bitmap, and is Parcelable so lists of
 * photos can travel in intents. writeToParcel and CREATOR move the four strings in one fixed
 * order; the bitmap is never written.
 */
package com.gallero.kettlelend;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of an item: a "local" file picked on this device or a "server" image. Items_Model
 * carries a list of these between screens; the bitmap stays out of the parcel.
 */
public class Images_Model implements Parcelable {
    /**
     * Fields default to empty strings, so the getters return "" rather than null until a setter
     * stores null.
     */
    String filepath = "", type = "", imageurl = "", imageid = "";
    /**
     * Held only in memory: any copy rebuilt by createFromParcel has a null bitmap.
     */
    Bitmap bitmap;

    public Images_Model() {
    }

    public String get_filepath() {
        return filepath;
    }

    public void set_filepath(String filepath) {
        this.filepath = filepath;
    }

    public Bitmap get_bitmap() {
        return bitmap;
    }

    public void set_bitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String get_type() {
        return type;
    }

    public void set_type(String type) {
        this.type = type;
    }

    public String get_imageurl() {
        return imageurl;
    }

    public void set_imageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String get_imageid() {
        return imageid;
    }

    public void set_imageid(String imageid) {
        this.imageid = imageid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (filepath, type, imageurl, imageid) must match the read order in
        // createFromParcel; changing one side alone would swap fields between them.
        dest.writeString(filepath);
        dest.writeString(type);
        dest.writeString(imageurl);
        dest.writeString(imageid);
    }

    public static final Parcelable.Creator<Images_Model> CREATOR = new Parcelable.Creator<Images_Model>() {
        @Override
        public Images_Model createFromParcel(Parcel source) {
            Images_Model x = new Images_Model();
            x.filepath = source.readString();
            x.type = source.readString();
            x.imageurl = source.readString();
            x.imageid = source.readString();
            return x;
        }

        @Override
        public Images_Model[] newArray(int size) {
            return new Images_Model[size];
        }
    };
}
