/*
 * Drives the start, sign-in and account screens, and the app's automatic reactions, through
 * Robolectric, checking what each screen starts, stores and shows. Tests that call
 * TestServer.start() talk to the local server replacement and read or change its storage through
 * query and TestServer.db(). The other tests only use preferences, shadowed system services and
 * the screens themselves. Screens are chained by hand: a test takes the intent one screen started,
 * opens its target with open, and hands results back with receiveResult. Waits go through waitFor,
 * which idles the main looper between sleeps so delayed and posted work can run.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sinch.verification.SinchVerification;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Jobs 1-11 (start, sign-in, account), 49 (log out) and 50-52 (automatic reactions). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Runs before every test, so each test starts with the Play services metadata read by
     * TestServer.
     */
    @Before
    public void playServices() {
        TestServer.readPlayServicesMetaData();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each round so
     * posted callbacks and delayed routing run. It returns quietly when time runs out, so the
     * caller's next assertion is what reports the failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts SplashScreen and waits out its 3 s delay; returns the screen it routed to. */
    static Intent splashRoute(Activity splash) throws InterruptedException {
        // Peeks first so the intent stays queued, then takes it. The 10 second ceiling of waitFor
        // comfortably covers the splash delay.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * A fresh wrapper over the running application's preferences. Each call reads the same stored
     * values, so tests can write through one call and read through another.
     */
    static Shared_Preference prefs() {
        return new Shared_Preference(RuntimeEnvironment.getApplication());
    }

    /** One value from the server's storage. */
    static String query(String sql, Object... args) throws Exception {
        // Binds args to the placeholders in order, starting at index 1 as JDBC requires. Returns
        // column 1 of the first row, or null when there are no rows, which several tests assert.
        // Connection, statement and result set are closed by try-with-resources.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The showing dialog that holds this view (Google's connection error dialog may show as well). */
    static Dialog dialogWith(int id) {
        // Returns the first dialog that is still showing and holds the given view id, or null.
        // Matching on a view id picks the app's own dialog even when another one is open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    static void setMinVersion(int v) throws Exception {
        // Changes the shared server configuration for Android, which the app compares against its
        // own version. Callers must put the value back, as job50 does in its finally block.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement("UPDATE config SET min_versioncode=? WHERE osname='android'")) {
            st.setInt(1, v);
            st.executeUpdate();
        }
    }

    /** A ten-digit number no user has yet. */
    static String newPhone() {
        // Puts 30 in front of the last eight digits of nanoTime, zero-padded. For example, a
        // nanoTime of 1234567890123 gives 67890123, so the number is 3067890123.
        return String.format("30%08d", System.nanoTime() % 100000000);
    }

    /**
     * setText goes through any text watchers on the field, so typed values are cleaned the same
     * way as user input.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a view and waits until the screen starts another one (the server's answer is handled). */
    static Intent tapAndWait(Activity a, int id) throws InterruptedException {
        // If nothing is started within the waitFor window, the result is null.
        a.findViewById(id).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the Google sign-in button (the tap lands on the button inside it); returns the hand-over to Google. */
    static ShadowActivity.IntentForResult tapGoogle(Login login) {
        ((ViewGroup) login.findViewById(R.id.btngoogle)).getChildAt(0).performClick();
        // A for-result start is recorded in the plain started list as well. Taking it from there
        // keeps later peeks on that list from mistaking it for the next screen.
        shadowOf(login).getNextStartedActivity();
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /**
     * Builds the activity with the given intent and runs it to the resumed state; tests pass null
     * when the screen needs no extras.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Google's sign-in screen answering with this account (the SDK reads it from the result intent). */
    static Intent googleAnswer(String id, String first, String last, String email) throws Exception {
        // The JSON is passed to GoogleSignInAccount.zaa, and the resulting account is put in the
        // intent with a success status. This way the sign-in result handler receives a filled-in
        // account without any real Google sign-in.
        JSONObject json = new JSONObject().put("id", id).put("email", email).put("displayName", first + " " + last)
                .put("givenName", first).put("familyName", last).put("expirationTime", "9999999999")
                .put("obfuscatedIdentifier", id).put("grantedScopes", new org.json.JSONArray());
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /**
     * With no stored session the splash goes to Login and finishes itself.
     */
    @Test
    public void job3_noSessionOpensLoginScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = splashRoute(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnlogin).getVisibility());

        // Back during the delay leaves the app: nothing opens afterwards.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Pressing back before the splash delay ends must cancel the pending route. The 3.5 second
        // sleep outlasts the delay, so any leftover route would have started by then.
        splash.onBackPressed();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void job1_offlineStartWaitsInNonCancelableDialog() throws Exception {
        // A null active network makes the connectivity check report the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> dialogWith(R.id.tvyes) != null);
        Dialog dialog = dialogWith(R.id.tvyes);
        // The offline dialog cannot be dismissed by back or an outside tap. Retrying while still
        // offline keeps it showing and starts nothing; choosing no finishes the splash without
        // opening any screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.tvyes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.findViewById(R.id.tvno).performClick();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void job2_pushNoticesOpenTheirAlertThenItems() throws Exception {
        prefs().setaccesstoken("token");
        prefs().setusername("jane");
        // A push message is split on ':' into kind, text and day count. Here the kind is
        // subscription and the count is 3, which the alert shows as "Days left: 3".
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("message", "subscription:Your subscription ends soon:3");
        Activity splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        Intent next = splashRoute(splash);
        assertEquals(Notification_Expiry.class.getName(), next.getComponent().getClassName());
        // Unlike a normal start, the splash stays alive while the alert shows, and only finishes
        // once the alert's OK button has opened Items2.
        assertFalse(splash.isFinishing());
        Activity alert = Robolectric.buildActivity(Notification_Expiry.class, next).setup().get();
        assertEquals("Your subscription ends soon", ((TextView) alert.findViewById(R.id.tvtitle)).getText().toString());
        assertEquals("Days left: 3", ((TextView) alert.findViewById(R.id.tvdetails)).getText().toString());
        alert.findViewById(R.id.btnok).performClick();
        Intent items = shadowOf(alert).getNextStartedActivity();
        assertEquals(Items2.class.getName(), items.getComponent().getClassName());
        assertEquals("splashscreen", items.getStringExtra("classname"));
        assertTrue(alert.isFinishing());
        assertTrue(splash.isFinishing());

        push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("message", "pendingrequest:Jane asked to borrow your drill");
        splash = Robolectric.buildActivity(SplashScreen.class, push).setup().get();
        next = splashRoute(splash);
        assertEquals(PendingNotificationAlert.class.getName(), next.getComponent().getClassName());
        alert = Robolectric.buildActivity(PendingNotificationAlert.class, next).setup().get();
        assertEquals("Jane asked to borrow your drill", ((TextView) alert.findViewById(R.id.tvtitle)).getText().toString());

        // A notice without its ':' parts still opens, blank.
        for (String bare : new String[] {"subscription", "pendingrequest"}) {
            push = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("message", bare);
            next = splashRoute(Robolectric.buildActivity(SplashScreen.class, push).setup().get());
            assertEquals("", next.getStringExtra("message"));
            assertNull(next.getStringExtra("days"));
        }
    }

    @Test
    public void job2_relaunchFromRecentsDoesNotReopenNotice() throws Exception {
        prefs().setaccesstoken("token");
        prefs().setusername("jane");
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a relaunch from recents. The stored message is
        // then ignored and the splash goes to Items2 as it would with a plain session.
        Intent recents = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("message", "subscription:Your subscription ends soon:3")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Activity splash = Robolectric.buildActivity(SplashScreen.class, recents).setup().get();
        assertEquals(Items2.class.getName(), splashRoute(splash).getComponent().getClassName());
    }

    @Test
    public void job4_emptyUsernameIsRefusedAndLeadingSpaceCleared() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText etusername = login.findViewById(R.id.etusername);
        // The leading space makes the text watcher empty the field, so the login attempt has no
        // username and is refused by a toast before any request is sent.
        etusername.setText(" jane");
        assertEquals("", etusername.getText().toString());
        ((EditText) login.findViewById(R.id.etpassword)).setText("secret");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals(login.getString(R.string.lbl_login_edtusername), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job6_impossibleNumberTurnsRedAndDisablesNext() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), GetPhoneNumber.class).putExtra("phone", "");
        GetPhoneNumber screen = Robolectric.buildActivity(GetPhoneNumber.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText etphone = screen.findViewById(R.id.etphone);
        View next = screen.findViewById(R.id.btnnext);
        etphone.setText("12");
        assertEquals(Color.RED, etphone.getCurrentTextColor());
        assertFalse(next.isEnabled());
        // A ten-digit number that is plausible for the default country turns the field black and
        // enables Next.
        etphone.setText("2025550123");
        assertEquals(Color.BLACK, etphone.getCurrentTextColor());
        assertTrue(next.isEnabled());
        // the same digits are too long for a number of Malta
        CountrySpinner spinner = screen.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals("Malta")) spinner.setSelection(i);
        }
        // The spinner's selection callback is posted, so the looper must idle before the new
        // country takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(next.isEnabled());
    }

    @Test
    public void job11_tourGoesPageByPageThenOpensItems() {
        // The tour flag is set so the tour is shown.
        prefs().setAppTour(true);
        IntroAppTour tour = Robolectric.buildActivity(IntroAppTour.class).setup().get();
        View previous = tour.findViewById(R.id.btnprevious);
        View next = tour.findViewById(R.id.btnnext);
        assertEquals(View.INVISIBLE, previous.getVisibility());
        // Back is ignored inside the tour: the activity does not finish.
        tour.onBackPressed();
        assertFalse(tour.isFinishing());
        // After four forward taps the tour is on its last page, and Previous is visible from the
        // second page on.
        for (int page = 1; page <= 4; page++) {
            next.performClick();
            assertEquals(View.VISIBLE, previous.getVisibility());
        }
        previous.performClick();
        // Stepping back and forward again returns to the last page without leaving it. Only a tap
        // of Next on the last page opens Items2, clears the tour flag and finishes the tour.
        next.performClick();
        assertNull(shadowOf(tour).getNextStartedActivity());
        next.performClick();
        Intent items = shadowOf(tour).getNextStartedActivity();
        assertEquals(Items2.class.getName(), items.getComponent().getClassName());
        assertEquals("login", items.getStringExtra("classname"));
        assertFalse(prefs().getAppTour());
        assertTrue(tour.isFinishing());
    }

    @Test
    public void job52_offlineToastOnlyWhileAppInFrontAndPastSplash() {
        // The offline toast depends on three things: the network being down, the process being in
        // the foreground, and the top activity not being SplashScreen. Each is faked through the
        // shadowed system services.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, SplashScreen.class);
        shadowOf(am).setTasks(Collections.singletonList(task));

        // A connectivity broadcast while the splash is on top shows no toast, because the splash
        // has its own offline dialog.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        task.topActivity = new ComponentName(app, Items2.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Once the process is only cached, it counts as in the background, so the same broadcast
        // stays silent.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job1_sessionOpensItems() throws Exception {
        // An access token and a username together count as a session, and the splash goes to
        // Items2 with the splashscreen origin.
        prefs().setaccesstoken("token");
        prefs().setusername("jane");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = splashRoute(splash);
        assertEquals(Items2.class.getName(), next.getComponent().getClassName());
        assertEquals("splashscreen", next.getStringExtra("classname"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void job4_loginWithPasswordOpensTourThenItems() throws Exception {
        TestServer.start();
        // The second argument of newUser marks whether the user is subscribed. A subscribed user
        // goes straight past the subscription gate to the tour.
        JSONObject jane = TestSession.newUser("jane", true);
        Login login = open(Login.class, null);
        type(login, R.id.etusername, jane.getString("username"));
        type(login, R.id.etpassword, jane.getString("password"));
        Intent next = tapAndWait(login, R.id.btnlogin);
        assertEquals(IntroAppTour.class.getName(), next.getComponent().getClassName());
        assertEquals(jane.getString("userid"), prefs().getuserid());
        assertEquals("true", prefs().getSubscriptionStatus());
        // Three things are checked on the server side: the stored token belongs to the user, and
        // the device id holds the messaging token this device reports.
        assertEquals(jane.getString("userid"), query("SELECT userid FROM tokens WHERE token=?", prefs().getaccesstoken()));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), query("SELECT device_id FROM users WHERE userid=?", jane.getString("userid")));
    }

    @Test
    public void job4_wrongPasswordShowsServerMessage() throws Exception {
        TestServer.start();
        JSONObject jane = TestSession.newUser("jane", true);
        Login login = open(Login.class, null);
        type(login, R.id.etusername, jane.getString("username"));
        type(login, R.id.etpassword, "not-" + jane.getString("password"));
        login.findViewById(R.id.btnlogin).performClick();
        // Only the server can judge the password, so the test waits for the toast it sends back.
        // No token may be stored after a refusal.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getaccesstoken());
    }

    @Test
    public void job5_googleSignInHandsOverThenSignsInLinkedAccount() throws Exception {
        TestServer.start();
        String gid = "g-" + System.nanoTime();
        // Registers a Google-linked account directly on the server and subscribes it, so the app's
        // sign-in finds an existing, paid user.
        JSONObject gina = TestSession.call("socialmediaregistration", "login_type", "google", "google_facebook_id", gid,
                "displayname", "Gina Green", "firstname", "Gina", "lastname", "Green", "email", gid + "@mail.example",
                "phone", "", "device_id", "d", "device_type", "android", "profile_image", "", "versioncode", "13", "osname", "android")
                .getJSONObject("data");
        TestServer.subscribe(gina.getString("userid"));
        // With the tour flag off, the sign-in goes straight to Items2 instead of the tour.
        prefs().setAppTour(false);
        Login login = open(Login.class, null);
        ShadowActivity.IntentForResult handOver = tapGoogle(login);
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", handOver.intent.getAction());
        // Gives the sign-in hand-over a successful answer, carrying the same id that the server
        // account was registered with.
        shadowOf(login).receiveResult(handOver.intent, Activity.RESULT_OK, googleAnswer(gid, "Gina", "Green", gid + "@mail.example"));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Items2.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("classname"));
        assertEquals(gina.getString("userid"), prefs().getuserid());
        assertEquals("google", prefs().getlogintype());
    }

    @Test
    public void job5_failedSignInIsToldAndNothingStored() throws Exception {
        Login login = open(Login.class, null);
        ShadowActivity.IntentForResult google = tapGoogle(login);
        // A canceled Google result shows the failure toast and stores nothing.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        assertEquals(login.getString(R.string.lbl_login_failed), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.btnfacebook).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());
        // Facebook returning OK with an empty intent is still treated as a failed sign-in, and no
        // token is stored.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent());
        assertEquals(login.getString(R.string.lbl_login_fblogin), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getaccesstoken());
    }

    @Test
    public void job6_newSocialAccountVerifiesPhoneThenRegisters() throws Exception {
        TestServer.start();
        // Verification needs the phone, SMS and network permissions granted before the phone
        // screen runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        String gid = "g-" + System.nanoTime();
        String phone = newPhone();
        Login login = open(Login.class, null);
        Intent google = tapGoogle(login).intent;
        shadowOf(login).receiveResult(google, Activity.RESULT_OK, googleAnswer(gid, "Hal", "Hill", gid + "@mail.example"));
        // A Google id the server has never seen leads to the phone screen, started for result,
        // instead of signing in.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent toPhone = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(GetPhoneNumber.class.getName(), toPhone.getComponent().getClassName());

        GetPhoneNumber getPhone = open(GetPhoneNumber.class, toPhone);
        type(getPhone, R.id.etphone, phone);
        getPhone.findViewById(R.id.btnnext).performClick();
        waitFor(() -> shadowOf(getPhone).peekNextStartedActivityForResult() != null);
        Intent toVerify = shadowOf(getPhone).getNextStartedActivityForResult().intent;
        // The verification screen receives the number with the default country's +1 code in front.
        assertEquals("+1" + phone, toVerify.getStringExtra(GetPhoneNumber.INTENT_PHONENUMBER));

        VerificationActivity verify = open(VerificationActivity.class, toVerify);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup input = verify.findViewById(R.id.inputContainer);
        assertEquals(View.VISIBLE, input.getVisibility());
        // The third child of the input container submits the code. An empty code leaves the input
        // showing, so it is ignored.
        input.getChildAt(2).performClick(); // an empty code is ignored
        assertEquals(View.VISIBLE, input.getVisibility());
        // The code is the one the verification library reports it sent to that number, so the
        // check succeeds and the screen finishes.
        type(verify, R.id.inputCode, SinchVerification.codeSentTo("+1" + phone));
        input.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(verify.isFinishing());

        // Results are passed back by hand: verification to the phone screen, then the phone screen
        // to Login. Once verified, Login registers the account and opens the subscription gate.
        shadowOf(getPhone).receiveResult(toVerify, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertTrue(getPhone.isFinishing());
        shadowOf(login).receiveResult(toPhone, shadowOf(getPhone).getResultCode(), shadowOf(getPhone).getResultIntent());
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent gate = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ExpiryDialog.class.getName(), gate.getComponent().getClassName());
        // The server stores the phone without the country code, and the user id it assigns is the
        // one kept in preferences.
        assertEquals(phone, query("SELECT phone FROM users WHERE login_type='google' AND social_id=?", gid));
        assertEquals(query("SELECT userid FROM users WHERE social_id=?", gid), prefs().getuserid());
    }

    @Test
    public void job7_registerCreatesAccountThenReturnsToLogin() throws Exception {
        TestServer.start();
        String name = "reg" + System.nanoTime();
        Login login = open(Login.class, null);
        Intent toRegister = tapAndWait(login, R.id.tvregister);
        Register register = open(Register.class, toRegister);
        type(register, R.id.etfirstname, "Rita");
        type(register, R.id.etlastname, "Reed");
        type(register, R.id.etemail, name + "@mail.example");
        type(register, R.id.etphone, newPhone());
        type(register, R.id.etusername, name);
        type(register, R.id.etpassword, "pass1234");
        type(register, R.id.etconfirmpassword, "pass1234");
        Intent back = tapAndWait(register, R.id.btnregister);
        assertEquals(Login.class.getName(), back.getComponent().getClassName());
        assertEquals("Your account has been created", ShadowToast.getTextOfLatestToast());
        assertEquals(name + "@mail.example", query("SELECT email FROM users WHERE username=?", name));
        // A direct login call with the new credentials proves the account works on the server, not
        // only on the screen.
        assertEquals("true", TestSession.call("login", "username", name, "password", "pass1234").getString("status"));
    }

    @Test
    public void job7_invalidEmailIsRefusedBeforeSending() throws Exception {
        Register register = open(Register.class, null);
        type(register, R.id.etfirstname, "Rita");
        // rita@mail has no dotted ending, so the e-mail check refuses it with a toast and no
        // screen is started.
        type(register, R.id.etemail, "rita@mail");
        register.findViewById(R.id.btnregister).performClick();
        assertEquals(register.getString(R.string.lbl_register_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void job8_forgotPasswordSendsNewOne() throws Exception {
        TestServer.start();
        JSONObject fred = TestSession.newUser("fred", false);
        Login login = open(Login.class, null);
        ForgotPassword forgot = open(ForgotPassword.class, tapAndWait(login, R.id.tvforpassword));
        // Submitting an empty field is refused locally before any request is made.
        forgot.findViewById(R.id.btnsubmit).performClick();
        assertEquals(forgot.getString(R.string.lbl_forgotpassword_empty), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.etemail, fred.getString("email"));
        assertEquals(Login.class.getName(), tapAndWait(forgot, R.id.btnsubmit).getComponent().getClassName());
        assertEquals("A new password has been sent to " + fred.getString("email"), ShadowToast.getTextOfLatestToast());
        // Exactly one mail is queued for the address, and the old password no longer logs in.
        assertEquals("1", query("SELECT COUNT(*) FROM outbox WHERE to_address=?", fred.getString("email")));
        assertEquals("false", TestSession.call("login", "username", fred.getString("username"), "password", fred.getString("password")).getString("status"));
    }

    @Test
    public void job9_firstStartAsksDetailsAndLeavesUsername() throws Exception {
        TestServer.start();
        JSONObject hana = TestSession.newUser("hana", true);
        // Blanking the username on the server and in preferences makes the splash treat this as a
        // first start and open GetUserDetails.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement("UPDATE users SET username='' WHERE userid=?")) {
            st.setString(1, hana.getString("userid"));
            st.executeUpdate();
        }
        TestSession.storeSession(RuntimeEnvironment.getApplication(), hana);
        prefs().setusername("");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        GetUserDetails details = open(GetUserDetails.class, splashRoute(splash));
        String email = "hana" + System.nanoTime() + "@mail.example";
        type(details, R.id.etfirstname, "Hana");
        type(details, R.id.etlastname, "Hart");
        type(details, R.id.etemail, email);
        Intent next = tapAndWait(details, R.id.btnsave);
        assertEquals(Items2.class.getName(), next.getComponent().getClassName());
        String username = query("SELECT username FROM users WHERE userid=?", hana.getString("userid"));
        // Saving the details makes the server assign a non-empty username, which is then copied
        // into preferences.
        assertFalse(username.isEmpty());
        assertEquals(username, prefs().getusername());
        assertEquals("Hana", query("SELECT firstname FROM users WHERE email=?", email));
    }

    @Test
    public void job10_renewGoesThroughBillingAndTheServerRefusesWhatItCannotConfirm() throws Exception {
        TestServer.start();
        // An unsubscribed user is used, so the login ends at the subscription gate.
        JSONObject ivy = TestSession.newUser("ivy", false);
        Login login = open(Login.class, null);
        type(login, R.id.etusername, ivy.getString("username"));
        type(login, R.id.etpassword, ivy.getString("password"));
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gate = shadowOf(login).getNextStartedActivityForResult();
        // The gate is started for result with request code 199, which is how Login tells its
        // answer apart.
        assertEquals(199, gate.requestCode);
        ExpiryDialog expiry = open(ExpiryDialog.class, gate.intent);
        Intent toBilling = tapAndWait(expiry, R.id.btnsubscribe);
        InAppBillingTest billing = open(InAppBillingTest.class, toBilling);

        // The billing client first answers unpaid, so the screen shows the not-bought toast and
        // stays open.
        billing.findViewById(R.id.btnsubscribe).performClick(); // billing answers unpaid
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(billing.getString(R.string.lbl_billing_notbought), ShadowToast.getTextOfLatestToast());
        assertFalse(billing.isFinishing());

        // The static paid field of BillingClient is flipped by reflection so the next purchase
        // succeeds. The finally block resets it so later tests see an unpaid client again.
        Field paid = BillingClient.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        try {
            billing.findViewById(R.id.btnsubscribe).performClick(); // the purchase goes to updatesubscriptionstatus
            waitFor(() -> "The purchase could not be confirmed".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            paid.setBoolean(null, false);
        }
        // The server cannot confirm the purchase. The screen therefore stays open without
        // RESULT_OK, no expiry is stored, and a later getloops2 call still gets 402.
        assertFalse(billing.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
        assertNull(query("SELECT subscription_expiry FROM users WHERE userid=?", ivy.getString("userid")));
        assertEquals("402", TestSession.call("getloops2", "accesstoken", prefs().getaccesstoken(), "userid", prefs().getuserid(),
                "versioncode", "13", "osname", "android").getString("status_code"));
    }

    @Test
    public void job10_declineClosesLogin() throws Exception {
        TestServer.start();
        JSONObject jon = TestSession.newUser("jon", false);
        Login login = open(Login.class, null);
        type(login, R.id.etusername, jon.getString("username"));
        type(login, R.id.etpassword, jon.getString("password"));
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent gate = shadowOf(login).getNextStartedActivityForResult().intent;
        ExpiryDialog expiry = open(ExpiryDialog.class, gate);
        // No expiry is stored for this user before the gate is answered.
        assertNull(query("SELECT subscription_expiry FROM users WHERE userid=?", jon.getString("userid")));
        expiry.findViewById(R.id.btncancel).performClick();
        assertTrue(expiry.isFinishing());
        // The gate's cancel result is handed back to Login, which then finishes.
        shadowOf(login).receiveResult(gate, shadowOf(expiry).getResultCode(), null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void expiredSubscriptionReplyOpensGate() throws Exception {
        TestServer.start();
        JSONObject kim = TestSession.newUser("kim", false);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), kim);
        // Saving details with an unsubscribed session makes the server answer with an expired
        // subscription. The app then opens the gate with an empty classname extra, and the gate
        // shows the server's subscription message.
        GetUserDetails details = open(GetUserDetails.class, null);
        type(details, R.id.etemail, "kim" + System.nanoTime() + "@mail.example");
        type(details, R.id.etfirstname, "Kim");
        Intent gate = tapAndWait(details, R.id.btnsave);
        assertEquals(ExpiryDialog.class.getName(), gate.getComponent().getClassName());
        assertEquals("", gate.getStringExtra("classname"));
        ExpiryDialog expiry = open(ExpiryDialog.class, gate);
        assertEquals(kim.getString("subscription_message"), ((TextView) expiry.findViewById(R.id.tvdetails)).getText().toString());
        // Back closes the gate with RESULT_CANCELED.
        expiry.onBackPressed();
        assertTrue(expiry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(expiry).getResultCode());
    }

    @Test
    public void job51_staleTokenEndsSessionAndLeadsToLogin() throws Exception {
        TestServer.start();
        JSONObject lea = TestSession.newUser("lea", true);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), lea);
        // Prefixing the real token makes it unknown to the server. The next request is refused,
        // and the app ends the session.
        prefs().setaccesstoken("stale" + lea.getString("accesstoken"));
        GetUserDetails details = open(GetUserDetails.class, null);
        type(details, R.id.etemail, "lea" + System.nanoTime() + "@mail.example");
        details.findViewById(R.id.btnsave).performClick();
        waitFor(() -> dialogWith(R.id.btncancel) != null);
        Dialog dialog = dialogWith(R.id.btncancel);
        assertFalse(shadowOf(dialog).isCancelable());
        // Token and user id are cleared as soon as the refusal arrives, before the dialog is
        // answered.
        assertEquals("", prefs().getaccesstoken());
        assertEquals("", prefs().getuserid());
        dialog.findViewById(R.id.btncancel).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Login opens with FLAG_ACTIVITY_CLEAR_TASK, so no screen of the ended session stays
        // beneath it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void job49_logoutFromDrawerEndsSessionOnServer() throws Exception {
        TestServer.start();
        JSONObject max = TestSession.newUser("max", true);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), max);
        TermsofUse terms = open(TermsofUse.class, null);
        android.support.design.widget.NavigationView nav = terms.findViewById(R.id.nav_view);
        // Logging out from the drawer is triggered through the menu action directly, without
        // opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(terms.isFinishing());
        assertEquals("", prefs().getaccesstoken());
        // The server no longer holds the old token, so the session is ended there too and not only
        // in preferences.
        assertEquals("0", query("SELECT COUNT(*) FROM tokens WHERE token=?", max.getString("accesstoken")));
    }

    @Test
    public void job50_outdatedVersionMustUpdate() throws Exception {
        TestServer.start();
        JSONObject ned = TestSession.newUser("ned", true);
        // The minimum version is raised to 99 so the app's own version falls below it. The finally
        // block sets it back to 0 for later tests.
        setMinVersion(99);
        try {
            Login login = open(Login.class, null);
            type(login, R.id.etusername, ned.getString("username"));
            type(login, R.id.etpassword, ned.getString("password"));
            login.findViewById(R.id.btnlogin).performClick();
            waitFor(() -> dialogWith(R.id.btnupdate) != null);
            Dialog dialog = dialogWith(R.id.btnupdate);
            // The update dialog cannot be dismissed. Its button opens the store page for this
            // package and finishes Login with no token stored.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.findViewById(R.id.btnupdate).performClick();
            Intent store = shadowOf(login).getNextStartedActivity();
            assertEquals("market://details?id=com.gallero.kettlelend", store.getDataString());
            assertTrue(login.isFinishing());
            assertEquals("", prefs().getaccesstoken());
        } finally {
            setMinVersion(0);
        }
    }
}
