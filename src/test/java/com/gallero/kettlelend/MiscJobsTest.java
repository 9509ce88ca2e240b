/*
 * Robolectric tests that drive the app's history, profile, edit-profile, password, settings,
 * share, feedback, terms, privacy and about screens against a live test server. Server-side state
 * (users, friends, loops, items, accepted requests) is built first through TestSession calls.
 * Screens are then opened directly or through the navigation drawer of another screen. Each UI
 * action is followed by idling the main looper so posted work runs. Network-bound results are
 * polled with until(), which advances the looper clock between real sleeps. Session data lives in
 * the app's stored preferences, written by login() and read back through Shared_Preference to
 * check what the screens saved.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Jobs 40-48: history, profile, password, settings, telling a friend, feedback, terms, about. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /** Picks a drawer item on a screen and returns the screen it starts. */
    private static Intent drawer(Activity host, int item) {
        // The drawer's NavigationView must exist on the host layout; a null here means the screen
        // has no drawer.
        NavigationView nav = (NavigationView) host.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's selection handling as if it were tapped, without
        // opening the drawer first.
        nav.getMenu().performIdentifierAction(item, 0);
        // The handler may post its startActivity or finish, so the looper is drained before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity pops the intent, so a later call on the same host sees only what
        // starts afterwards; it gives null if nothing was started.
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Builds the screen through its full start-up lifecycle, then drains the looper so work posted
     * from onCreate or onResume, such as the first server request, has begun; a null intent leaves
     * Robolectric to supply a default one.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T act = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** Taps a list row as a finger would. */
    private static void tapRow(RecyclerView list, int position) {
        // The row must already be laid out; findViewByPosition gives null for positions scrolled
        // out of view.
        View row = list.getLayoutManager().findViewByPosition(position);
        // Centre of the row in the list's coordinates, since getX/getY are relative to the parent
        // RecyclerView.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, form a tap, so the row's own click or
        // touch handling fires rather than a direct performClick.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The click handler may post its result, such as starting an activity or dismissing a
        // sheet, so the looper is drained before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app on the device that takes ACTION_SEND of this type. */
    private static void shareApp(Context c, String pkg, String label, String type) {
        // A hand-built ResolveInfo makes the package manager report an installed app that handles
        // ACTION_SEND with the given MIME type.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Share";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the system returns for the app, so a chooser built from
        // this entry shows this text.
        ri.activityInfo.applicationInfo.nonLocalizedLabel = label;
        // Registration is keyed on the exact action plus type, so a query with another type does
        // not find this entry.
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), ri);
    }

    /** Lets the screen's tasks reach the server and their replies be handled (the clock runs too). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 s of wall time; each pass sleeps 10 ms so background threads can
        // reach the server, then advances the looper's clock by 100 ms so delayed callbacks and
        // reply handlers run.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more after the deadline, so a timeout fails the test here
        // instead of letting it continue with unloaded data.
        assertTrue(done.getAsBoolean());
    }

    /** A user signed up, subscribed and logged in on the server, and that session kept by the app. */
    private static JSONObject login(String name) throws Exception {
        // The second argument marks the new user as subscribed; the unsubscribed case passes
        // false.
        JSONObject me = TestSession.newUser(name, true);
        // Stored in the application context, so every screen opened afterwards finds this user's
        // session.
        TestSession.storeSession(RuntimeEnvironment.getApplication(), me);
        return me;
    }

    private static JSONObject ok(JSONObject reply) {
        // The whole reply is the assertion message, so a failed call shows the server's answer.
        assertEquals(reply.toString(), "true", reply.optString("status"));
        return reply;
    }

    /** asker asks owner for one of the item (type 4-7) and owner accepts, dated answeredAt. */
    private static void lend(JSONObject owner, JSONObject asker, String itemid, String type, String answeredAt) throws Exception {
        // The asker's request carries status 1 and quantity 1, dated answeredAt; the type decides
        // the history label, with 5 shown as LEND and 4 as SOLD in the tests below.
        ok(TestSession.call(asker, "itemrequest", "itemid", itemid, "request_type", type, "status", "1", "quantity", "1", "request_datetime", answeredAt));
        // Takes the first entry of the owner's request list, so the request just made must come
        // first; the tests accept each request before making the next, leaving it the only one
        // pending.
        String rid = ok(TestSession.call(owner, "getrequestitems", "time_zone", "UTC")).getJSONArray("data").getJSONObject(0).getString("requestid");
        // Status 2 accepts the request, and the response date is what the history later sorts and
        // groups by.
        ok(TestSession.call(owner, "itemresponse", "requestid", rid, "status", "2", "quantity", "1", "response_datetime", answeredAt));
    }

    /**
     * Creates a 30-unit item with the given flag set, such as lend or sell, shared with the
     * owner's friends, and without images; it returns the new item's id.
     */
    private static String item(JSONObject owner, String name, String flag) throws Exception {
        return ok(TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", "30", flag, "1",
                "share_item_with", "1", "imagecheck", "false")).getString("itemid");
    }

    /**
     * Reads a TextView's current text by id; a wrong id or a non-TextView fails with an exception.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A user's pick in a spinner: the finger touches it, then the entry is chosen (the two-argument
     * setSelection, because Robolectric's one-argument one also calls the listener itself).
     */
    private static void choose(Spinner spinner, int position) {
        // Down then cancel at (1,1) delivers a touch to the spinner without completing a click, so
        // its drop-down does not open.
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Passing false skips the scroll animation; the selection listener then runs on the next
        // layout pass, which the idle below triggers.
        spinner.setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text of one view in a laid-out history row; the row must be on screen, which rows() ensures
     * by scrolling.
     */
    private static String row(History h, int position, int id) {
        RecyclerView list = (RecyclerView) h.findViewById(R.id.recycler_view);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id)).getText().toString();
    }

    /** The arrow a history row shows between the user and the friend. */
    private static String arrow(History h, int position) {
        View row = ((RecyclerView) h.findViewById(R.id.recycler_view)).getLayoutManager().findViewByPosition(position);
        // Only one of the send and receive groups is expected to be visible; when the send group
        // is hidden the receive group is read, without checking that it is visible.
        View shown = row.findViewById(row.findViewById(R.id.rlsend).getVisibility() == View.VISIBLE ? R.id.rlsend : R.id.rlreceive);
        // The arrow text is the group's first child, so the layout must keep that TextView first.
        return ((TextView) ((ViewGroup) shown).getChildAt(0)).getText().toString();
    }

    /** Scrolls down the history until all count rows (all of one item when only is given) are loaded. */
    private static void rows(History h, int count, String only) throws InterruptedException {
        RecyclerView list = (RecyclerView) h.findViewById(R.id.recycler_view);
        until(() -> {
            // Scrolling to the last loaded position each pass makes the list ask for its next
            // page; max(0, …) keeps position 0 when the adapter is empty.
            list.scrollToPosition(Math.max(0, list.getAdapter().getItemCount() - 1));
            // Passes only when the list holds exactly count entries, none null, and, when only is
            // given, every entry has that item name; for example, count 21 with "Drill" fails
            // while a row for another item remains.
            return h.mItems.size() == count && h.mItems.stream().allMatch(m -> m != null && (only == null || m.get_itemname().equals(only)));
        });
    }

    @Test
    public void job40_historyAfterRealLendingFiltersAndPages() throws Exception {
        // Three users: the logged-in one owns a lend item, the second friend owns a sell item, and
        // only the first friend joins the loop made here.
        JSONObject ann = login("Ann");
        JSONObject bob = TestSession.newUser("Bob", true), cat = TestSession.newUser("Cat", true);
        ok(TestSession.call(ann, "addfriends", "phone", bob.getString("phone"), "friend_displayname", "Bob B"));
        ok(TestSession.call(ann, "addfriends", "phone", cat.getString("phone"), "friend_displayname", "Cat C"));
        String loopid = ok(TestSession.call(ann, "createloops", "loopname", "Street", "loop_admin", "admin")).getString("loopid");
        ok(TestSession.call(ann, "addfriendstoloops", "loopid", loopid, "friend_id", bob.getString("userid")));
        String drill = item(ann, "Drill", "lend"), ladder = item(bob, "Ladder", "sell");
        // i % 10 cycles through ten suffixes, so the 21 lendings to the first friend share ten
        // answer times, all in one month.
        for (int i = 0; i < 21; i++) {
            lend(ann, bob, drill, "5", "2024-03-1" + (i % 10) + " 10:00:00");
        }
        // One lending to the second friend and one purchase from the first friend, both in an
        // earlier month than the 21, bring the history to 23 entries.
        lend(ann, cat, drill, "5", "2024-02-10 10:00:00");
        lend(bob, ann, ladder, "4", "2024-02-11 10:00:00");

        // Opened from the profile screen's drawer so the history sees the intent that the drawer
        // builds.
        History h = open(History.class, drawer(open(MyProfile.class, null), R.id.nav_history));
        // The first page holds 20 of the 23 entries.
        until(() -> h.mItems.size() == 20);
        Spinner sortby = (Spinner) h.findViewById(R.id.spinnersortby);
        // Five sort choices, with Item last at index 4; the indices 1 to 4 used below rely on this
        // order.
        assertEquals(5, sortby.getCount());
        assertEquals("Item", sortby.getItemAtPosition(4));
        // most recent first: Ann bought Bob's ladder, then lent the drill to Cat
        assertEquals("SOLD", row(h, 0, R.id.tvrequesttype));
        assertEquals("Ladder(1)", row(h, 0, R.id.tvdescription));
        assertEquals("Ann Tester", row(h, 0, R.id.tvsender));
        assertEquals("Bob B", row(h, 0, R.id.tvreceiver));
        // The arrow points back toward the user for an item the user received, and away for one
        // lent out.
        assertEquals("<-", arrow(h, 0));
        assertEquals("LEND", row(h, 1, R.id.tvrequesttype));
        assertEquals("Cat C", row(h, 1, R.id.tvreceiver));
        assertEquals("->", arrow(h, 1));

        // scrolling to the end loads the next page
        rows(h, 23, null);

        // Sort choice 1 filters by month; the month spinner starts on the month of the 21 repeated
        // lendings, so 21 drill rows show.
        sortby.setSelection(1, false);
        rows(h, 21, "Drill");
        Spinner month = (Spinner) h.findViewById(R.id.spinnermonth);
        assertEquals("March 2024", month.getSelectedItem());
        // The second month entry holds the other two history rows, the purchase and the lending to
        // the second friend.
        choose(month, 1);
        rows(h, 2, null);

        // Sort choice 2 filters by person; the test does not fix the spinner's order, so it checks
        // which friend comes first.
        sortby.setSelection(2, false);
        Spinner person = (Spinner) h.findViewById(R.id.spinnerperson);
        boolean catFirst = person.getItemAtPosition(0).equals("Cat C");
        // The second friend has 1 row; the first friend has 21 lendings plus 1 purchase, 22 rows.
        rows(h, catFirst ? 1 : 22, null);
        if (!catFirst) {
            choose(person, 1);
        }
        // With the second friend selected either way, the single row is that friend's drill
        // lending.
        rows(h, 1, "Drill");
        assertEquals("Cat C", row(h, 0, R.id.tvreceiver));

        // Sort choice 3 filters by loop; only the first friend is in the loop, so their 22 rows
        // show.
        sortby.setSelection(3, false);
        rows(h, 22, null);
        assertTrue(h.mItems.stream().allMatch(m -> m.get_friend_displayname().equals("Bob B")));
        assertEquals("Street", ((Spinner) h.findViewById(R.id.spinnerloop)).getSelectedItem());

        // Sort choice 4 filters by item: the first entry is the drill with 22 rows, the second the
        // bought item with 1.
        sortby.setSelection(4, false);
        rows(h, 22, "Drill");
        choose((Spinner) h.findViewById(R.id.spinneritems), 1);
        rows(h, 1, "Ladder");
        assertEquals("SOLD", row(h, 0, R.id.tvrequesttype));

        // The server's own count confirms the 23 entries the screen paged through.
        assertEquals(23, ok(TestSession.call(ann, "gethistory", "start", "0", "time_zone", "UTC")).getInt("count"));
    }

    @Test
    public void job40_check_noHistoryAndNoLoops() throws Exception {
        // A fresh user with no lendings and no loops.
        JSONObject dan = login("Dan");
        History h = open(History.class, drawer(open(MyProfile.class, null), R.id.nav_history));
        // The empty-state layout appears only after the server replies, so it is polled.
        until(() -> h.findViewById(R.id.llnorecords).getVisibility() == View.VISIBLE);
        assertEquals("No lending history yet", text(h, R.id.tvnorecords));
        // The sort controls stay hidden while there is nothing to sort.
        assertEquals(View.GONE, h.findViewById(R.id.llsortby).getVisibility());

        // one lending, with a friend in no shared loop: Loop is offered, but picking it only says so
        JSONObject eve = TestSession.newUser("Eve", true);
        ok(TestSession.call(dan, "addfriends", "phone", eve.getString("phone"), "friend_displayname", "Eve E"));
        lend(dan, eve, item(dan, "Tent", "lend"), "5", "2024-05-01 09:00:00");
        // A second history screen, opened from the first one's drawer, loads the new lending.
        History again = open(History.class, drawer(h, R.id.nav_history));
        until(() -> again.mItems.size() == 1);
        Spinner sortby = (Spinner) again.findViewById(R.id.spinnersortby);
        assertEquals("Loop", sortby.getItemAtPosition(3));
        // The user belongs to no loop, so choosing Loop shows the empty message while keeping the
        // loaded entry.
        sortby.setSelection(3, false);
        until(() -> again.findViewById(R.id.llnorecords).getVisibility() == View.VISIBLE);
        assertEquals("No history in any of your loops", text(again, R.id.tvnorecords));
        // The list still holds the lending and its row still renders under the message.
        assertEquals(1, again.mItems.size());
        assertEquals("Tent(1)", row(again, 0, R.id.tvdescription));
    }

    @Test
    public void job41_myProfileShowsTheStoredProfileAndItsLinks() throws Exception {
        JSONObject fay = login("Fay");
        // The profile is reached from another screen's drawer, and its fields come from the
        // session that login() stored.
        MyProfile profile = open(MyProfile.class, drawer(open(TermsofUse.class, null), R.id.nav_myprofile));
        assertEquals("Fay Tester", text(profile, R.id.tvname));
        assertEquals(fay.getString("email"), text(profile, R.id.tvemail));
        assertEquals(fay.getString("phone"), text(profile, R.id.tvphone));
        NavigationView nav = (NavigationView) profile.findViewById(R.id.nav_view);
        // The drawer header repeats the stored name.
        assertEquals("Fay Tester", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvusername)).getText().toString());
        profile.findViewById(R.id.rlmyitems).performClick();
        // Each link starts its screen; the started intents are popped in order.
        assertEquals(MyItems.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.rlchangepassword).performClick();
        assertEquals(ChangePassword.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Opening the password screen leaves the profile in place.
        assertFalse(profile.isFinishing());
        profile.findViewById(R.id.btnedit).performClick();
        assertEquals(EditProfile.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Opening the edit screen finishes the profile, so the edit screen later starts a new
        // profile screen to come back to.
        assertTrue(profile.isFinishing());
    }

    /** The profile photo the server holds for a user ("" for none). */
    private static String serverPhoto(JSONObject user) throws Exception {
        // Reads straight from the test server's database; parsing the id as a long means only
        // digits reach the SQL text.
        try (Connection c = TestServer.db(); ResultSet r = c.createStatement().executeQuery(
                "SELECT profile_image FROM users WHERE userid=" + Long.parseLong(user.getString("userid")))) {
            // The user is expected to exist, so the single row is read without checking next's
            // result.
            r.next();
            // A database null is reported as "", matching the empty value the app stores when
            // there is no photo.
            return r.getString(1) == null ? "" : r.getString(1);
        }
    }

    @Test
    public void job42_editProfileWithANewAndARemovedPhoto() throws Exception {
        JSONObject gus = login("Gus");
        MyProfile profile = open(MyProfile.class, null);
        profile.findViewById(R.id.btnedit).performClick();
        // The edit screen is started with the intent the profile issued, so it sees the same
        // extras.
        EditProfile edit = open(EditProfile.class, shadowOf(profile).getNextStartedActivity());
        assertEquals("Gus", ((TextView) edit.findViewById(R.id.etfirstname)).getText().toString());

        // a picture from the gallery is made smaller and uploaded at once
        edit.findViewById(R.id.ivprofileimage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo sheet is a dialog holding a RecyclerView of choices.
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // With no photo yet, the sheet offers two choices; the first one leads to the gallery.
        assertEquals(2, sheet.getAdapter().getItemCount());
        tapRow(sheet, 0);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 2000×1500 image encoded as PNG serves as the picked photo, large enough for the app to
        // scale it down before upload.
        BufferedImage photo = new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns a fresh stream of the PNG for each open of the picked URI,
        // so the image can be read more than once.
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Feeds the gallery result back as if the user had chosen the image.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Shared_Preference prefs = new Shared_Preference(edit);
        // The upload runs in the background; the stored image name changes from "" once the server
        // accepts it.
        until(() -> !prefs.getprofileimage().equals(""));
        // The stored name and the server's record must match.
        assertEquals(prefs.getprofileimage(), serverPhoto(gus));
        assertEquals("Your profile picture has been updated", ShadowToast.getTextOfLatestToast());

        // the names are saved, and MyProfile comes back showing them
        ((TextView) edit.findViewById(R.id.etfirstname)).setText("Gustav");
        ((TextView) edit.findViewById(R.id.etlastname)).setText("Berg");
        // The user id makes the address unique for each new user.
        String email = "gustav" + gus.getString("userid") + "@mail.example";
        ((TextView) edit.findViewById(R.id.etemail)).setText(email);
        edit.findViewById(R.id.btnsave).performClick();
        // Saving sends the names and finishes the screen only once the server has replied.
        until(edit::isFinishing);
        // The finishing edit screen starts a new profile screen, which is built here from that
        // intent.
        MyProfile shown = open(MyProfile.class, shadowOf(edit).getNextStartedActivity());
        assertEquals("Gustav Berg", text(shown, R.id.tvname));
        assertEquals(email, text(shown, R.id.tvemail));
        View header = ((NavigationView) shown.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Gustav Berg", ((TextView) header.findViewById(R.id.tvusername)).getText().toString());
        // both load the uploaded photo back from the server
        until(() -> shown.findViewById(R.id.progress).getVisibility() == View.GONE && header.findViewById(R.id.progress).getVisibility() == View.GONE);
        // A GlideBitmapDrawable shows the image was loaded through Glide rather than left as a
        // placeholder.
        assertTrue(((ImageView) shown.findViewById(R.id.ivprofileimage)).getDrawable() instanceof GlideBitmapDrawable);
        assertTrue(((ImageView) header.findViewById(R.id.ivprofileimage)).getDrawable() instanceof GlideBitmapDrawable);
        // A fresh login against the server proves the changes were stored there, not only in the
        // app.
        JSONObject relogin = ok(TestSession.call("login", "username", gus.getString("username"), "password", "secret1",
                "device_id", "test", "device_type", "android", "login_type", "custom", "versioncode", "13", "osname", "android")).getJSONObject("data");
        assertEquals("Gustav", relogin.getString("firstname"));
        assertEquals(email, relogin.getString("email"));
        // The photo name returned at login matches the one the app stored.
        assertEquals(prefs.getprofileimage(), relogin.getString("profile_image"));

        // the sheet now offers to remove the photo
        shown.findViewById(R.id.btnedit).performClick();
        EditProfile again = open(EditProfile.class, shadowOf(shown).getNextStartedActivity());
        again.findViewById(R.id.ivprofileimage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Once a photo exists, the sheet has a third choice; tapping it removes the photo.
        assertEquals(3, sheet.getAdapter().getItemCount());
        tapRow(sheet, 2);
        // Removal clears the stored name once the server confirms it, and the server record
        // becomes empty too.
        until(() -> prefs.getprofileimage().equals(""));
        assertEquals("", serverPhoto(gus));
        // Back from the edit screen starts a new profile screen instead of only closing.
        again.onBackPressed();
        MyProfile without = open(MyProfile.class, shadowOf(again).getNextStartedActivity());
        until(() -> without.findViewById(R.id.progress).getVisibility() == View.GONE);
        // With no photo on the server, the profile image view ends up with no drawable.
        assertNull(((ImageView) without.findViewById(R.id.ivprofileimage)).getDrawable());
    }

    @Test
    public void job42_check_firstNameAndEmailAreChecked() throws Exception {
        // A stored session is needed for the edit screen to open, though these checks run before
        // any request.
        login("Hal");
        EditProfile edit = open(EditProfile.class, null);
        ((TextView) edit.findViewById(R.id.etfirstname)).setText(" ");
        edit.findViewById(R.id.btnsave).performClick();
        assertEquals("Please enter your first name", ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.etfirstname)).setText("Hal");
        ((TextView) edit.findViewById(R.id.etemail)).setText("hal@mail");
        edit.findViewById(R.id.btnsave).performClick();
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        // Each failed check only shows a toast; the screen stays open.
        assertFalse(edit.isFinishing());
    }

    /**
     * Fills the three fields and presses update in one step, so the validation runs on exactly
     * these values.
     */
    private static void typePasswords(Activity a, String current, String fresh, String confirm) {
        ((TextView) a.findViewById(R.id.etcurrentpassword)).setText(current);
        ((TextView) a.findViewById(R.id.etnewpassword)).setText(fresh);
        ((TextView) a.findViewById(R.id.etconfirmpassword)).setText(confirm);
        a.findViewById(R.id.btnupdatepassword).performClick();
    }

    @Test
    public void job43_changedPasswordIsTheOneTheNextLoginTakes() throws Exception {
        JSONObject ivy = login("Ivy");
        MyProfile profile = open(MyProfile.class, null);
        profile.findViewById(R.id.rlchangepassword).performClick();
        // Opened with the intent the profile's link started.
        ChangePassword change = open(ChangePassword.class, shadowOf(profile).getNextStartedActivity());
        typePasswords(change, "secret1", "newsecret2", "newsecret2");
        // The screen finishes after the server confirms the change.
        until(change::isFinishing);
        assertEquals("Your password has been changed", ShadowToast.getTextOfLatestToast());
        // The new password is also written to the stored session.
        assertEquals("newsecret2", new Shared_Preference(change).getpassword());
        // login[3] is the password value, so it can be swapped to retry with the old one.
        String[] login = {"username", ivy.getString("username"), "password", "newsecret2", "device_id", "test",
                "device_type", "android", "login_type", "custom", "versioncode", "13", "osname", "android"};
        ok(TestSession.call("login", login));
        login[3] = "secret1";
        // After the change the old password is refused by the server.
        assertEquals("false", TestSession.call("login", login).getString("status"));
    }

    @Test
    public void job43_check_emptyOrMismatchedFieldsSendNothing() throws Exception {
        login("Jon");
        ChangePassword change = open(ChangePassword.class, null);
        // Fields are checked in order: current, new, confirm, then match; each case leaves only
        // one of them wrong.
        typePasswords(change, "", "a", "a");
        assertEquals("Please enter your current password", ShadowToast.getTextOfLatestToast());
        typePasswords(change, "secret1", "", "a");
        assertEquals("Please enter a new password", ShadowToast.getTextOfLatestToast());
        typePasswords(change, "secret1", "a", "");
        assertEquals("Please confirm the new password", ShadowToast.getTextOfLatestToast());
        typePasswords(change, "secret1", "newsecret2", "newsecret3");
        assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
        // Nothing was sent, so draining the looper must leave the screen open and the stored
        // password unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(change.isFinishing());
        assertEquals("secret1", new Shared_Preference(change).getpassword());

        // a wrong current password is refused by the server, and its message shown
        typePasswords(change, "wrong1", "newsecret2", "newsecret2");
        // The server's refusal arrives asynchronously, and its message is shown as a toast.
        until(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
    }

    @Test
    public void unsubscribedUserIsSentToTheExpiryScreen() throws Exception {
        // The user is created unsubscribed, so the server answers the password request with a
        // subscription message.
        TestSession.storeSession(RuntimeEnvironment.getApplication(), TestSession.newUser("Kim", false));
        ChangePassword change = open(ChangePassword.class, null);
        typePasswords(change, "secret1", "newsecret2", "newsecret2");
        // Waits for an intent without popping it, then reads it with getNextStartedActivity.
        until(() -> shadowOf(change).peekNextStartedActivity() != null);
        Intent expiry = shadowOf(change).getNextStartedActivity();
        assertEquals(ExpiryDialog.class.getName(), expiry.getComponent().getClassName());
        // The extras carry an empty classname and a non-empty subscription message.
        assertEquals("", expiry.getStringExtra("classname"));
        assertTrue(expiry.getStringExtra("subscription_message").length() > 0);
        // The refused change leaves the stored password as it was.
        assertEquals("secret1", new Shared_Preference(change).getpassword());
    }

    @Test
    public void staleSessionEndsInTheSessionExpiredDialog() throws Exception {
        login("Lea");
        Shared_Preference prefs = new Shared_Preference(RuntimeEnvironment.getApplication());
        // A token the server does not know makes the history request fail as an expired session.
        prefs.setaccesstoken("expired-token");
        open(History.class, null);
        // The app clears the stored user id when it handles the expired session.
        until(() -> prefs.getuserid().equals(""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title view shows the expiry message.
        assertEquals("Session expired, Please login again to continue.", ((TextView) dialog.findViewById(R.id.tvtitle)).getText().toString());
        // The stored token is cleared too, so the next screen cannot reuse it.
        assertEquals("", prefs.getaccesstoken());
    }

    @Test
    public void job44_settingsLastAcrossRestart() throws Exception {
        login("Max");
        Activity profile = open(MyProfile.class, null);
        Intent next = drawer(profile, R.id.nav_settings);
        SettingsAct settings = open(SettingsAct.class, next);
        Switch sound = (Switch) settings.findViewById(R.id.switchsound);
        Switch vibrate = (Switch) settings.findViewById(R.id.switchvibrate);
        // Sound and vibrate start switched on for a new session.
        assertTrue(sound.isChecked() && vibrate.isChecked());
        sound.performClick();
        vibrate.performClick();
        // Back just finishes the settings screen and leaves the profile that opened it.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(profile.isFinishing());

        // A new settings screen, built from the same intent, reads its switches back from storage.
        SettingsAct again = open(SettingsAct.class, next);
        // Notifications were not touched and stay on.
        assertTrue(((Switch) again.findViewById(R.id.switchnotification)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchsound)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.switchvibrate)).isChecked());
        Shared_Preference prefs = new Shared_Preference(again);
        assertTrue(prefs.getNotificationStatus());
        // The preference getters agree with the switches.
        assertFalse(prefs.getSoundStatus() || prefs.getVibrateStatus());
    }

    @Test
    public void job45_tellAFriendHandsTheMessageToTheChosenApp() throws Exception {
        login("Ned");
        Activity profile = open(MyProfile.class, null);
        // Grants the internet permission to the application before the share screen opens.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Three share targets are registered: one for mail (message/rfc822) and two for plain
        // text.
        shareApp(profile, "com.google.android.gm", "Gmail", "message/rfc822");
        shareApp(profile, "com.whatsapp", "WhatsApp", "text/plain");
        shareApp(profile, "com.google.android.apps.plus", "Google+", "text/plain");
        String[] labels = {"Gmail", "WhatsApp", "Google+", "Facebook"};
        Intent[] sent = new Intent[4];
        // Each pass opens a new share screen from the same profile, because picking a row finishes
        // the screen.
        for (int row = 0; row < 4; row++) {
            TellAFriend tell = open(TellAFriend.class, drawer(profile, R.id.nav_tellafriend));
            RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
            // Four rows are shown each time, and the fourth label matches none of the registered
            // apps.
            assertEquals(4, list.getAdapter().getItemCount());
            // Rows keep a fixed order, so row i carries labels[i].
            assertEquals(labels[row], ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.textView)).getText().toString());
            tapRow(list, row);
            sent[row] = shadowOf(tell).getNextStartedActivity();
            // picking an app closes the sheet, and with it the screen
            assertTrue(tell.isFinishing());
        }
        // The mail target gets a subject and text asking for a phone number.
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("message/rfc822", sent[0].getType());
        assertEquals("com.google.android.gm", sent[0].getPackage());
        assertEquals("Check out this new app, Kettle.Lend!!", sent[0].getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent[0].getStringExtra(Intent.EXTRA_TEXT).contains("send me your phone number"));
        assertEquals("text/plain", sent[1].getType());
        assertEquals("com.whatsapp", sent[1].getPackage());
        // The plain-text target gets a shorter text with a store link but without the phone-number
        // request.
        assertFalse(sent[1].getStringExtra(Intent.EXTRA_TEXT).contains("send me your phone number"));
        assertTrue(sent[1].getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        // Google+ through the PlusShare stand-in: text plus the feature graphic written to storage
        assertEquals("com.google.android.apps.plus", sent[2].getPackage());
        // The third target receives a stream extra pointing to an image file written to storage.
        assertTrue(sent[2].getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("kettlelend.png"));
        // Facebook isn't installed: its link-share dialog is handed to the SDK's own screen
        assertEquals("com.facebook.FacebookActivity", sent[3].getComponent().getClassName());
        assertTrue(sent[3].getExtras().toString().contains("play.google.com"));
    }

    @Test
    public void job45_check_facebookOfflineOnlyWarns() throws Exception {
        login("Oli");
        Activity profile = open(MyProfile.class, null);
        // Clearing the active network makes the app see no connection.
        shadowOf((ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TellAFriend tell = open(TellAFriend.class, drawer(profile, R.id.nav_tellafriend));
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // The last row is the same fourth target as before.
        tapRow(list, list.getAdapter().getItemCount() - 1);
        assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
        // Offline, it only shows a toast: nothing starts and the screen stays open.
        assertNull(shadowOf(tell).getNextStartedActivity());
        assertFalse(tell.isFinishing());
    }

    @Test
    public void job46_feedbackOpensAnEmailToSupport() throws Exception {
        login("Pam");
        Activity profile = open(MyProfile.class, null);
        // Two apps accept plain text, and the feedback mail is sent to the mail app's package.
        shareApp(profile, "com.android.messaging", "Messages", "text/plain");
        shareApp(profile, "com.google.android.gm", "Gmail", "text/plain");
        // The feedback item starts a send intent directly from the profile's drawer, with no
        // screen of its own.
        Intent mail = drawer(profile, R.id.nav_feedback);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for Kettle", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        // Sending feedback leaves the profile open.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void job47_termsAndPrivacyFromTheDrawerNeedTwoBacks() throws Exception {
        login("Quin");
        Activity profile = open(MyProfile.class, null);
        // Unlike the about screen, opening terms from the drawer finishes the profile.
        TermsofUse terms = open(TermsofUse.class, drawer(profile, R.id.nav_terms));
        assertTrue(profile.isFinishing());
        assertEquals("Terms of Use", ((Toolbar) terms.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(text(terms, R.id.termsofuse_tvheader1).length() > 0);
        // Moving from terms to privacy through the drawer finishes terms too.
        PrivacyPolicy privacy = open(PrivacyPolicy.class, drawer(terms, R.id.nav_privacy));
        assertTrue(terms.isFinishing());
        assertTrue(text(privacy, R.id.privacypolicy_tv1).length() > 0);

        // with the drawer open, Back only closes it
        ((DrawerLayout) privacy.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        privacy.onBackPressed();
        // With the drawer open, Back closes it without the exit warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((DrawerLayout) privacy.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // one Back only warns; after 5 s the warning is forgotten; two quick Backs leave
        privacy.onBackPressed();
        // The first Back only warns.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(privacy.isFinishing());
        // After 5 s on the looper clock the warning has lapsed, so the next Back warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        privacy.onBackPressed();
        assertFalse(privacy.isFinishing());
        // Two warnings so far: one before the wait and one after.
        assertEquals(2, ShadowToast.shownToastCount());
        // A second Back within the time window finishes the screen.
        privacy.onBackPressed();
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void job47_asChildScreensTheyShowABackArrow() throws Exception {
        login("Sam");
        // A classname extra marks the screen as opened from another screen rather than from the
        // drawer.
        Intent child = new Intent().putExtra("classname", "Login");
        TermsofUse terms = open(TermsofUse.class, child);
        Toolbar bar = (Toolbar) terms.findViewById(R.id.toolbar);
        // The toolbar shows a navigation icon and the drawer is locked closed.
        assertNotNull(bar.getNavigationIcon());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) terms.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        // As a child screen, Back finishes straight away with no warning.
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        PrivacyPolicy privacy = open(PrivacyPolicy.class, child);
        Toolbar arrowBar = (Toolbar) privacy.findViewById(R.id.toolbar);
        // The navigation icon is an ImageButton inside the toolbar, so clicking it acts as an
        // up-arrow tap.
        for (int i = 0; i < arrowBar.getChildCount(); i++) {
            if (arrowBar.getChildAt(i) instanceof ImageButton) {
                arrowBar.getChildAt(i).performClick();
            }
        }
        assertTrue(privacy.isFinishing());
        // The up arrow also finishes without a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job48_aboutShowsNameAndVersionOnTop() throws Exception {
        login("Ros");
        Activity profile = open(MyProfile.class, null);
        // About opens over the profile and leaves it running.
        About about = open(About.class, drawer(profile, R.id.nav_about));
        assertFalse(profile.isFinishing());
        assertEquals("Kettle.Lend", text(about, R.id.tvappname));
        // The version line joins the version name and the version code.
        assertEquals("Version 1.3 (13)", text(about, R.id.tvversion));
        // Back finishes the about screen without a warning.
        about.onBackPressed();
        assertTrue(about.isFinishing());
    }
}
