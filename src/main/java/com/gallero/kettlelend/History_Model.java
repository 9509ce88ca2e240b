/*
 * Holds one history record of a request as fifteen string fields: ids, request type, status,
 * from/to durations, request and response times, the friend's names, item name and quantity.
 * Callers fill it through the setters, and the Parcelable methods flatten it into an Android
 * Parcel and rebuild it from one so it can pass between components. Writing and reading go field
 * by field in one fixed sequence, so the two lists must stay in step.
 */
package com.gallero.kettlelend;

import android.os.Parcel;
import android.os.Parcelable;

public class History_Model implements Parcelable {
    /**
     * Every field is a String, including quantity and the datetimes, so no parsing or validation
     * happens here. Fields are package-private because the CREATOR assigns them directly, and any
     * of them may be null, since Parcel string writes and reads carry null through.
     */
    String itemid, requestid, senderid, receiverid, request_type, status, from_duration, to_duration, request_datetime, response_datetime, formatted_response_datetime, friend_username, friend_displayname, itemname, quantity;

    public String get_itemid() {
        return itemid;
    }

    public void set_itemid(String itemid) {
        this.itemid = itemid;
    }

    public String get_requestid() {
        return requestid;
    }

    public void set_requestid(String requestid) {
        this.requestid = requestid;
    }

    public String get_senderid() {
        return senderid;
    }

    public void set_senderid(String senderid) {
        this.senderid = senderid;
    }

    public String get_receiverid() {
        return receiverid;
    }

    public void set_receiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public String get_request_type() {
        return request_type;
    }

    public void set_request_type(String request_type) {
        this.request_type = request_type;
    }

    public String get_status() {
        return status;
    }

    public void set_status(String status) {
        this.status = status;
    }

    public String get_from_duration() {
        return from_duration;
    }

    public void set_from_duration(String from_duration) {
        this.from_duration = from_duration;
    }

    public String get_to_duration() {
        return to_duration;
    }

    public void set_to_duration(String to_duration) {
        this.to_duration = to_duration;
    }

    public String get_request_datetime() {
        return request_datetime;
    }

    public void set_request_datetime(String request_datetime) {
        this.request_datetime = request_datetime;
    }

    public String get_response_datetime() {
        return response_datetime;
    }

    public void set_response_datetime(String response_datetime) {
        this.response_datetime = response_datetime;
    }

    /**
     * Stored exactly as the caller sets it. Nothing in this class derives it from
     * response_datetime, so the two can disagree.
     */
    public String get_formatted_response_datetime() {
        return formatted_response_datetime;
    }

    public void set_formatted_response_datetime(String formatted_response_datetime) {
        this.formatted_response_datetime = formatted_response_datetime;
    }

    public String get_friend_username() {
        return friend_username;
    }

    public void set_friend_username(String friend_username) {
        this.friend_username = friend_username;
    }

    public String get_friend_displayname() {
        return friend_displayname;
    }

    public void set_friend_displayname(String friend_displayname) {
        this.friend_displayname = friend_displayname;
    }

    public String get_itemname() {
        return itemname;
    }

    public void set_itemname(String itemname) {
        this.itemname = itemname;
    }

    public String get_quantity() {
        return quantity;
    }

    public void set_quantity(String quantity) {
        this.quantity = quantity;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the record holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(itemid);
        parcel.writeString(requestid);
        parcel.writeString(senderid);
        parcel.writeString(receiverid);
        parcel.writeString(request_type);
        parcel.writeString(status);
        parcel.writeString(from_duration);
        parcel.writeString(to_duration);
        parcel.writeString(request_datetime);
        parcel.writeString(response_datetime);
        parcel.writeString(formatted_response_datetime);
        parcel.writeString(friend_username);
        parcel.writeString(friend_displayname);
        parcel.writeString(itemname);
        parcel.writeString(quantity);
    }
    /**
     * Android looks up this public static final field by the exact name CREATOR when unparcelling,
     * so renaming it breaks rebuilding.
     */
    public static final Creator<History_Model> CREATOR = new Creator<History_Model>() {
        @Override
        public History_Model createFromParcel(Parcel in) {
            // Starts from the implicit no-arg constructor, so every field stays null until its
            // read below.
            History_Model history_model = new History_Model();
            // Reads must match the writeToParcel sequence one for one, starting with itemid.
            history_model.itemid = in.readString();
            history_model.requestid = in.readString();
            history_model.senderid = in.readString();
            history_model.receiverid = in.readString();
            history_model.request_type = in.readString();
            history_model.status = in.readString();
            history_model.from_duration = in.readString();
            history_model.to_duration = in.readString();
            history_model.request_datetime = in.readString();
            history_model.response_datetime = in.readString();
            history_model.formatted_response_datetime = in.readString();
            history_model.friend_username = in.readString();
            history_model.friend_displayname = in.readString();
            history_model.itemname = in.readString();
            history_model.quantity = in.readString();
            return history_model;
        }

        @Override
        public History_Model[] newArray(int i) {
            // Returns an array of i null slots, which the framework fills itself.
            return new History_Model[i];
        }
    };
}
