/*
 * Stores the app's user, subscription and settings values as key/value pairs in one private
 * SharedPreferences file named "USER_PREFS". Each getter reads one fixed key and returns a default
 * when the key is absent: an empty string for text, 0 for counts and true for flags. Each setter
 * puts one key and commits at once, so the value is on disk before the call returns. Every
 * instance opens the same file, so a value saved through one instance is seen by any other, such
 * as those made in SettingsAct and SplashScreen.
 */
package com.gallero.kettlelend;

import android.content.Context;
import android.content.SharedPreferences;

public class Shared_Preference {
    /**
     * Opened once in the constructor from the given Context; the getters read straight from it.
     */
    private SharedPreferences appSharedPrefs;
    /**
     * One editor is made in the constructor and reused by every setter. Each setter puts a single
     * key and then calls commit(), which writes synchronously on the calling thread.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * The file name; each Context of the app that opens this name gets the same stored data.
     */
    private static final String USER_PREFS = "USER_PREFS";

    public Shared_Preference(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.appSharedPrefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    public String getuserid() {
        // An empty string means no user id has been stored.
        return appSharedPrefs.getString("userid", "");
    }

    public void setuserid(String userid) {
        prefsEditor.putString("userid", userid).commit();
    }

    public String getusername() {
        return appSharedPrefs.getString("username", "");
    }

    public void setusername(String Username) {
        prefsEditor.putString("username", Username).commit();
    }

    public String getpassword() {
        return appSharedPrefs.getString("password", "");
    }

    public void setpassword(String password) {
        prefsEditor.putString("password", password).commit();
    }

    public String getfirstname() {
        return appSharedPrefs.getString("firstname", "");
    }

    public void setfirstname(String firstname) {
        prefsEditor.putString("firstname", firstname).commit();
    }

    public String getlastname() {
        return appSharedPrefs.getString("lastname", "");
    }

    public void setlastname(String lastname) {
        prefsEditor.putString("lastname", lastname).commit();
    }

    public String getphone() {
        return appSharedPrefs.getString("phone", "");
    }

    public void setphone(String phone) {
        prefsEditor.putString("phone", phone).commit();
    }

    public String getemail() {
        return appSharedPrefs.getString("email", "");
    }

    public void setemail(String email) {
        prefsEditor.putString("email", email).commit();
    }

    public String getaccesstoken() {
        // SplashScreen treats the empty default as logged out and sends the user to Login.
        return appSharedPrefs.getString("accesstoken", "");
    }

    public void setaccesstoken(String accesstoken) {
        prefsEditor.putString("accesstoken", accesstoken).commit();
    }

    public String getprofileimage() {
        return appSharedPrefs.getString("profileimage", "");
    }

    public void setprofileimage(String profileimage) {
        prefsEditor.putString("profileimage", profileimage).commit();
    }

    public String getdeviceid() {
        return appSharedPrefs.getString("deviceid", "");
    }

    public void setdeviceid(String did) {
        prefsEditor.putString("deviceid", did).commit();
    }

    public String getlogintype() {
        return appSharedPrefs.getString("logintype", "");
    }

    public void setlogintype(String logintype) {
        prefsEditor.putString("logintype", logintype).commit();
    }

    public int getitemcount() {
        // Counts default to 0 when nothing has been stored yet.
        return appSharedPrefs.getInt("itemcount", 0);
    }

    public void setitemcount(int itemcount) {
        prefsEditor.putInt("itemcount", itemcount).commit();
    }

    public int getfriendcount() {
        return appSharedPrefs.getInt("friendcount", 0);
    }

    public void setfriendcount(int friendcount) {
        prefsEditor.putInt("friendcount", friendcount).commit();
    }

    public String getSubscriptionStatus() {
        // The subscription values, including the notification days, are stored as strings, so a
        // caller that needs a number must parse the value itself.
        return appSharedPrefs.getString("subscriptionstatus", "");
    }

    public void setSubscriptionStatus(String status) {
        prefsEditor.putString("subscriptionstatus", status).commit();
    }

    public String getSubscriptionMessage() {
        return appSharedPrefs.getString("subscriptionmessage", "");
    }

    public void setSubscriptionMessage(String message) {
        prefsEditor.putString("subscriptionmessage", message).commit();
    }

    public String getSubscriptionExpiryDate() {
        return appSharedPrefs.getString("subscriptionexpirydate", "");
    }

    public void setSubscriptionExpiryDate(String expirydate) {
        prefsEditor.putString("subscriptionexpirydate", expirydate).commit();
    }

    public String getSubscriptionNotification() {
        return appSharedPrefs.getString("subscriptionnotification", "");
    }

    public void setSubscriptionNotification(String notificationstatus) {
        prefsEditor.putString("subscriptionnotification", notificationstatus).commit();
    }

    public String getSubscriptionNotificationDays() {
        return appSharedPrefs.getString("subscriptionnotificationdays", "");
    }

    public void setSubscriptionNotificationDays(String notificationdays) {
        prefsEditor.putString("subscriptionnotificationdays", notificationdays).commit();
    }

    public boolean getNotificationStatus() {
        // Defaults to true, so notifications count as on until the user turns them off in
        // SettingsAct.
        return appSharedPrefs.getBoolean("notificationstatus", true);
    }

    public void setNotificationStatus(boolean status) {
        prefsEditor.putBoolean("notificationstatus", status).commit();
    }

    public boolean getSoundStatus() {
        return appSharedPrefs.getBoolean("soundstatus", true);
    }

    public void setSoundStatus(boolean status) {
        prefsEditor.putBoolean("soundstatus", status).commit();
    }

    public boolean getVibrateStatus() {
        return appSharedPrefs.getBoolean("vibratestatus", true);
    }

    public void setVibrateStatus(boolean status) {
        prefsEditor.putBoolean("vibratestatus", status).commit();
    }

    public boolean getShowDialog() {
        // Keys are case-sensitive; "SHOWDIALOG" and "AppTour" must be spelled exactly like this,
        // unlike the lowercase keys above.
        return appSharedPrefs.getBoolean("SHOWDIALOG", true);
    }

    public void setShowDialog(boolean status) {
        prefsEditor.putBoolean("SHOWDIALOG", status).commit();
    }

    public boolean getAppTour() {
        // Defaults to true until setAppTour(false) is stored.
        return appSharedPrefs.getBoolean("AppTour", true);
    }

    public void setAppTour(boolean status) {
        prefsEditor.putBoolean("AppTour", status).commit();
    }
}
