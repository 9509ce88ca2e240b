package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 40-48: history, profile, password, settings, telling a friend, feedback, terms, about. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /** Picks a drawer item on a screen and returns the screen it starts. */
    private static Intent drawer(Activity host, int item) {
        NavigationView nav = (NavigationView) host.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T act = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** Taps a list row as a finger would. */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app on the device that takes ACTION_SEND of this type. */
    private static void shareApp(Context c, String pkg, String label, String type) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Share";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), ri);
    }

    /** Lets the screen's tasks reach the server and their replies be handled (the clock runs too). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** A user signed up, subscribed and logged in on the server, and that session kept by the app. */
    private static JSONObject login(String name) throws Exception {
        JSONObject me = TestSession.newUser(name, true);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), me);
        return me;
    }

    private static JSONObject ok(JSONObject reply) {
        assertEquals(reply.toString(), "true", reply.optString("status"));
        return reply;
    }

    /** asker asks owner for one of the item (type 4-7) and owner accepts, dated answeredAt. */
    private static void lend(JSONObject owner, JSONObject asker, String itemid, String type, String answeredAt) throws Exception {
        ok(TestSession.call(asker, "itemrequest", "itemid", itemid, "request_type", type, "status", "1", "quantity", "1", "request_datetime", answeredAt));
        String rid = ok(TestSession.call(owner, "getrequestitems", "time_zone", "UTC")).getJSONArray("data").getJSONObject(0).getString("requestid");
        ok(TestSession.call(owner, "itemresponse", "requestid", rid, "status", "2", "quantity", "1", "response_datetime", answeredAt));
    }

    private static String item(JSONObject owner, String name, String flag) throws Exception {
        return ok(TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", "30", flag, "1",
                "share_item_with", "1", "imagecheck", "false")).getString("itemid");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    /** A user's pick in a spinner: the finger touches it, then the entry is chosen. */
    private static void choose(Spinner spinner, int position) {
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(History h, int position, int id) {
        RecyclerView list = (RecyclerView) h.findViewById(R.id.recycler_view);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** Scrolls down the history until all count rows (all of one item when only is given) are loaded. */
    private static void rows(History h, int count, String only) throws InterruptedException {
        RecyclerView list = (RecyclerView) h.findViewById(R.id.recycler_view);
        until(() -> {
            list.scrollToPosition(Math.max(0, list.getAdapter().getItemCount() - 1));
            return h.mItems.size() == count && h.mItems.stream().allMatch(m -> m != null && (only == null || m.get_itemname().equals(only)));
        });
    }

    @Test
    public void job40_historyAfterRealLendingFiltersAndPages() throws Exception {
        JSONObject ann = login("Ann");
        JSONObject bob = TestSession.newUser("Bob", true), cat = TestSession.newUser("Cat", true);
        ok(TestSession.call(ann, "addfriends", "phone", bob.getString("phone"), "friend_displayname", "Bob B"));
        ok(TestSession.call(ann, "addfriends", "phone", cat.getString("phone"), "friend_displayname", "Cat C"));
        String loopid = ok(TestSession.call(ann, "createloops", "loopname", "Street", "loop_admin", "admin")).getString("loopid");
        ok(TestSession.call(ann, "addfriendstoloops", "loopid", loopid, "friend_id", bob.getString("userid")));
        String drill = item(ann, "Drill", "lend"), ladder = item(bob, "Ladder", "sell");
        for (int i = 0; i < 21; i++) {
            lend(ann, bob, drill, "5", "2024-03-1" + (i % 10) + " 10:00:00");
        }
        lend(ann, cat, drill, "5", "2024-02-10 10:00:00");
        lend(bob, ann, ladder, "4", "2024-02-11 10:00:00");

        History h = open(History.class, drawer(open(MyProfile.class, null), R.id.nav_history));
        until(() -> h.mItems.size() == 20);
        Spinner sortby = (Spinner) h.findViewById(R.id.spinnersortby);
        assertEquals(5, sortby.getCount());
        assertEquals("Item", sortby.getItemAtPosition(4));
        // most recent first: Ann bought Bob's ladder, then lent the drill to Cat
        assertEquals("SOLD", row(h, 0, R.id.tvrequesttype));
        assertEquals("Ladder(1)", row(h, 0, R.id.tvdescription));
        assertEquals("Ann Tester", row(h, 0, R.id.tvsender));
        assertEquals("Bob B", row(h, 0, R.id.tvreceiver));
        assertEquals("LEND", row(h, 1, R.id.tvrequesttype));
        assertEquals("Cat C", row(h, 1, R.id.tvreceiver));

        // scrolling to the end loads the next page
        rows(h, 23, null);

        sortby.setSelection(1);
        rows(h, 21, "Drill");
        Spinner month = (Spinner) h.findViewById(R.id.spinnermonth);
        assertEquals("March 2024", month.getSelectedItem());
        choose(month, 1);
        rows(h, 2, null);

        sortby.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner person = (Spinner) h.findViewById(R.id.spinnerperson);
        int catRow = person.getItemAtPosition(0).equals("Cat C") ? 0 : 1;
        if (person.getSelectedItemPosition() != catRow) {
            choose(person, catRow);
        }
        rows(h, 1, "Drill");
        assertEquals("Cat C", row(h, 0, R.id.tvreceiver));

        sortby.setSelection(3);
        rows(h, 22, null);
        assertTrue(h.mItems.stream().allMatch(m -> m.get_friend_displayname().equals("Bob B")));
        assertEquals("Street", ((Spinner) h.findViewById(R.id.spinnerloop)).getSelectedItem());

        sortby.setSelection(4);
        rows(h, 22, "Drill");
        choose((Spinner) h.findViewById(R.id.spinneritems), 1);
        rows(h, 1, "Ladder");
        assertEquals("SOLD", row(h, 0, R.id.tvrequesttype));

        assertEquals(23, ok(TestSession.call(ann, "gethistory", "start", "0", "time_zone", "UTC")).getInt("count"));
    }

    @Test
    public void job44_settingsLastAcrossRestart() {
        Activity profile = open(MyProfile.class, null);
        Intent next = drawer(profile, R.id.nav_settings);
        SettingsAct settings = open(SettingsAct.class, next);
        Switch sound = (Switch) settings.findViewById(R.id.switchsound);
        Switch vibrate = (Switch) settings.findViewById(R.id.switchvibrate);
        assertTrue(sound.isChecked() && vibrate.isChecked());
        sound.performClick();
        vibrate.performClick();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(profile.isFinishing());

        SettingsAct again = open(SettingsAct.class, next);
        assertTrue(((Switch) again.findViewById(R.id.switchnotification)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchsound)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchvibrate)).isChecked());
        Shared_Preference prefs = new Shared_Preference(again);
        assertTrue(prefs.getNotificationStatus());
        assertFalse(prefs.getSoundStatus() || prefs.getVibrateStatus());
    }

    @Test
    public void job45_tellAFriendHandsTheMessageToTheChosenApp() {
        Activity profile = open(MyProfile.class, null);
        shadowOf(profile.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        shareApp(profile, "com.google.android.gm", "Gmail", "message/rfc822");
        shareApp(profile, "com.whatsapp", "WhatsApp", "text/plain");
        shareApp(profile, "com.google.android.apps.plus", "Google+", "text/plain");
        String[] labels = {"Gmail", "WhatsApp", "Google+", "Facebook"};
        Intent[] sent = new Intent[4];
        for (int row = 0; row < 4; row++) {
            TellAFriend tell = open(TellAFriend.class, drawer(profile, R.id.nav_tellafriend));
            RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
            assertEquals(4, list.getAdapter().getItemCount());
            assertEquals(labels[row], ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.textView)).getText().toString());
            tapRow(list, row);
            sent[row] = shadowOf(tell).getNextStartedActivity();
            // picking an app closes the sheet, and with it the screen
            assertTrue(tell.isFinishing());
        }
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("message/rfc822", sent[0].getType());
        assertEquals("com.google.android.gm", sent[0].getPackage());
        assertEquals("Check out this new app, Kettle.Lend!!", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).contains("send me your phone number"));
        assertEquals("text/plain", sent[1].getType());
        assertEquals("com.whatsapp", sent[1].getPackage());
        assertFalse(sent[1].getStringExtra(Intent.EXTRA_TEXT).contains("send me your phone number"));
        assertTrue(sent[1].getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        // Google+ through the PlusShare stand-in: text plus the feature graphic written to storage
        assertEquals("com.google.android.apps.plus", sent[2].getPackage());
        assertTrue(sent[2].getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("kettlelend.png"));
        // Facebook isn't installed: its link-share dialog is handed to the SDK's own screen
        assertEquals("com.facebook.FacebookActivity", sent[3].getComponent().getClassName());
        assertTrue(sent[3].getExtras().toString().contains("play.google.com"));
    }

    @Test
    public void job45_check_facebookOfflineOnlyWarns() {
        Activity profile = open(MyProfile.class, null);
        shadowOf((ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TellAFriend tell = open(TellAFriend.class, drawer(profile, R.id.nav_tellafriend));
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        tapRow(list, list.getAdapter().getItemCount() - 1);
        assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tell).getNextStartedActivity());
        assertFalse(tell.isFinishing());
    }

    @Test
    public void job46_feedbackOpensAnEmailToSupport() {
        Activity profile = open(MyProfile.class, null);
        shareApp(profile, "com.android.messaging", "Messages", "text/plain");
        shareApp(profile, "com.google.android.gm", "Gmail", "text/plain");
        Intent mail = drawer(profile, R.id.nav_feedback);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Kettle", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertFalse(profile.isFinishing());
    }

    @Test
    public void job47_termsAndPrivacyFromTheDrawerNeedTwoBacks() {
        Activity profile = open(MyProfile.class, null);
        TermsofUse terms = open(TermsofUse.class, drawer(profile, R.id.nav_terms));
        assertTrue(profile.isFinishing());
        assertEquals("Terms of Use", ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(text(terms, R.id.termsofuse_tvheader1).length() > 0);
        PrivacyPolicy privacy = open(PrivacyPolicy.class, drawer(terms, R.id.nav_privacy));
        assertTrue(terms.isFinishing());
        assertTrue(text(privacy, R.id.privacypolicy_tv1).length() > 0);

        // with the drawer open, Back only closes it
        ((DrawerLayout) privacy.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        privacy.onBackPressed();
        assertNull(ShadowToast.getTextOfLatestToast());
        ((DrawerLayout) privacy.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // one Back only warns; after 5 s the warning is forgotten; two quick Backs leave
        privacy.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(privacy.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        privacy.onBackPressed();
        assertFalse(privacy.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void job47_asChildScreensTheyShowABackArrow() {
        Intent child = new Intent().putExtra("classname", "Login");
        TermsofUse terms = open(TermsofUse.class, child);
        Toolbar bar = (Toolbar) terms.findViewById(R.id.toolbar);
        assertNotNull(bar.getNavigationIcon());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) terms.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        PrivacyPolicy privacy = open(PrivacyPolicy.class, child);
        ((Toolbar) privacy.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(privacy.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job48_aboutShowsNameAndVersionOnTop() {
        Activity profile = open(MyProfile.class, null);
        About about = open(About.class, drawer(profile, R.id.nav_about));
        assertFalse(profile.isFinishing());
        assertEquals("Kettle.Lend", text(about, R.id.tvappname));
        assertEquals("Version 1.3 (13)", text(about, R.id.tvversion));
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
