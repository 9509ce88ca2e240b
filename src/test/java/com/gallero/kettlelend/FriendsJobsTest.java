/*
 * Runs the item-request, friend-notification and friends screens end to end under Robolectric
 * against a test server. Each test makes users through TestSession calls, builds friendships,
 * items and loops on the server, stores one user's session in the app, opens a screen, taps rows
 * and dialog buttons, then checks toasts, started intents, the app's stored counts and what the
 * server now returns to the other users. Each test stores a session before it opens a screen.
 * Background tasks run inline, but main-looper work waits for idle(), so each UI action is
 * followed by idle() before its effects are asserted. Contacts serves static rows that a test sets
 * before AddFriends opens.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;

/**
 * Jobs 22-30 (item requests, friend notifications, friends), each with two or more users on the
 * server replacement: one asks, the other answers, both see the outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {
    /**
     * The application whose strings, shared preferences and permissions the tests read;
     * storeSession writes the chosen user's session into it.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before each test, ahead of every TestSession call the test makes.
        TestServer.start();
        // each AsyncTask's doInBackground runs where it is started; onPostExecute waits for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ------------------------------------------------------------------ helpers

    static void idle() {
        // Runs main-looper tasks due within the next 50 ms of the paused clock, which delivers
        // onPostExecute results and the toasts, dialogs and activity starts a click posts; without
        // it those stay queued and an assertion would see the state from before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * setup() drives the activity through create, start and resume with the given intent, so the
     * extras a test puts in (classname, friend_id) are what the activity's getIntent returns.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        // a second on screen before the first tap (the clock here starts near 0, a device's doesn't)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /** The list laid out as on a phone screen, so its rows exist. */
    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        // Exact 1080 by 1920 measure and layout make the RecyclerView bind and attach its visible
        // rows; before a layout it has no children, so getChildAt would return null. Rows that
        // fall below 1920 px would not exist, which the short lists here never reach. Each call
        // lays out again, so a call made after the adapter changes sees the new rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** A finger tap on a row (for the lists that take taps through RecyclerTouchListener). */
    static void tap(RecyclerView rv, int position) {
        // A child index, which matches the adapter position because list() leaves the list
        // scrolled to its top.
        View v = rv.getChildAt(position);
        // The row's centre in the list's coordinates; a row at top 0, 1080 wide and 200 high gives
        // (540, 100).
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart make a short tap rather than a long press;
        // both times come from the paused uptime clock.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Types into a search field; the list's filter runs on its own thread, so wait for its rows. */
    static RecyclerView search(Activity a, int field, String text, int listId, int rows) throws Exception {
        ((EditText) a.findViewById(field)).setText(text);
        // Polls at most 100 times, sleeping 20 ms and idling each round (about two seconds in
        // all), until the adapter holds the expected row count; if it never does, the loop simply
        // ends and the caller's assertion on the count fails.
        for (int i = 0; i < 100 && list(a, listId).getAdapter().getItemCount() != rows; i++) {
            // A real sleep, because the filter thread runs outside the paused looper and advancing
            // the fake clock does not wait for it.
            Thread.sleep(20);
            idle();
        }
        // Laid out again so the returned list's children are the filtered rows.
        return list(a, listId);
    }

    static void click(Dialog d, int id) {
        // performClick calls the button's listener directly with no touch event; a dialog without
        // that id throws a NullPointerException here.
        d.findViewById(id).performClick();
        idle();
    }

    static int indexOf(JSONArray rows, String key, String value) throws Exception {
        // Returns the first row whose key equals value, so a test does not depend on the order the
        // server returns rows in; a row lacking the key makes getString throw.
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString(key).equals(value)) return i;
        // The failure message lists all rows, showing what the screen actually loaded.
        throw new AssertionError(value + " not in " + rows);
    }

    static JSONArray rows(JSONObject user, String endpoint, String... parts) throws Exception {
        // parts alternate field name and value, as in every call in this class; the reply's "data"
        // array is returned.
        return TestSession.call(user, endpoint, parts).getJSONArray("data");
    }

    /** a asks b, and b asks back, which makes them friends. */
    static void befriend(JSONObject a, JSONObject b) throws Exception {
        // One sendfriendrequest alone only leaves a pending request (the job24 tests accept it on
        // screen), so both sides ask; the display names are left empty.
        TestSession.call(a, "sendfriendrequest", "phone", b.getString("phone"), "friend_displayname", "");
        TestSession.call(b, "sendfriendrequest", "phone", a.getString("phone"), "friend_displayname", "");
    }

    /** An item the owner shares with all friends; returns its id. */
    static String item(JSONObject owner, String name, String quantity, String type) throws Exception {
        // type ("lend", "giveaway" or "sell" here) goes in as a field name with value "1"; the
        // returned itemid is a string, which tests parse to a long for db queries.
        return TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", quantity, type, "1",
                "share_item_with", "1").getString("itemid");
    }

    static void request(JSONObject asker, JSONObject owner, String itemid, String type, String quantity) throws Exception {
        // request_type is the code each test pairs with the item's kind ("5" with lend, "7" with
        // giveaway, "4" with sell); status "1" is the pending state, the value the item_requests
        // table still holds when an accept is refused. Both durations are empty.
        JSONObject r = TestSession.call(asker, "itemrequest", "itemid", itemid, "receiverid", owner.getString("userid"),
                "request_type", type, "status", "1", "quantity", quantity, "from_duration", "", "to_duration", "");
        // Fails with the whole reply as the message unless the server answered status "true".
        assertEquals(r.toString(), "true", r.getString("status"));
    }

    static String loop(JSONObject owner, String name, JSONObject... members) throws Exception {
        // Called with no members it leaves a loop holding no friends, as job26 does for its third
        // loop.
        String loopid = TestSession.call(owner, "createloops", "loopname", name, "loop_admin", "admin").getString("loopid");
        // Members are added one call each, by userid.
        for (JSONObject m : members) TestSession.call(owner, "addfriendstoloops", "loopid", loopid, "friend_id", m.getString("userid"));
        return loopid;
    }

    static String db(String sql, Object arg) throws Exception {
        // Both the connection and the statement close when the block ends, and the result set
        // closes with its statement.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement(sql)) {
            st.setObject(1, arg);
            ResultSet rs = st.executeQuery();
            // Only the first column of the first row is read; no rows gives null, and further rows
            // are ignored.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The device's contacts provider: the phone rows and e-mail rows a test puts in. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself, so the rows are set on the class
         * just before AddFriends opens; each addFriends call overwrites both arrays. Each row is
         * {display name, phone or e-mail}.
         */
        static String[][] phones = {}, emails = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Both kinds of query get the same two columns, named as the contacts provider's
            // display_name and data1.
            MatrixCursor c = new MatrixCursor(new String[]{"display_name", "data1"});
            // A path containing "emails" gets the e-mail rows and any other query the phone rows;
            // projection, selection, arguments and sort order are ignored, so any search filtering
            // is the app's own.
            for (String[] row : uri.getPath().contains("emails") ? emails : phones) c.addRow(row);
            return c;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Friends' button opens AddFriends over these contacts. */
    AddFriends addFriends(String[][] phones, String[][] emails, boolean granted) {
        Contacts.phones = phones;
        Contacts.emails = emails;
        // Registered under the contacts authority, so the app's contacts queries reach this
        // provider instead of the device's.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The permission is set before the screen opens, so AddFriends finds it granted or denied
        // from its first check.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        else shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Friends friends = open(Friends.class, new Intent());
        friends.findViewById(R.id.fab).performClick();
        // The intent started by Friends' button is passed on, so AddFriends opens exactly as
        // Friends asked; had no activity been started it would be null and this would fail.
        return open(AddFriends.class, shadowOf(friends).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ C. requests and notifications

    @Test
    public void job22_ownerAcceptsPartOfABorrowRequest() throws Exception {
        // The second argument true gives a subscribed user; with false the screens send the user
        // to the expiry screen, as the last tests show.
        JSONObject owner = TestSession.newUser("Olga", true), asker = TestSession.newUser("Ben", true);
        befriend(owner, asker);
        String drill = item(owner, "Drill", "5", "lend");
        request(asker, owner, drill, "5", "3");
        // A second item adds a second row, so the tap below must find the drill's row by its
        // itemid.
        request(asker, owner, item(owner, "Ladder", "1", "lend"), "5", "1");
        TestSession.storeSession(app, owner);

        // classname is the extra the screen passes on when it reloads itself, as job23_check
        // asserts.
        ItemsNotification screen = open(ItemsNotification.class, new Intent().putExtra("classname", "Items2"));
        RecyclerView rv = list(screen, R.id.recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Opening the list is expected to leave the stored unread item count at zero.
        assertEquals(0, new Shared_Preference(app).getitemcount());
        tap(rv, indexOf(screen.jarr, "itemid", drill));
        Dialog d = ShadowDialog.getLatestDialog();
        EditText quantity = (EditText) d.findViewById(R.id.etquantity);
        // The dialog comes filled in with the requested quantity, 3.
        assertEquals("3", quantity.getText().toString());
        quantity.setText("");
        // append, not setText, so the field's input checks see a typed character, as a keyboard
        // would send it.
        quantity.append("2");
        click(d, R.id.tvaccept);

        assertEquals("The request has been accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(ItemsNotification.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Accepting 2 of a stock of 5 leaves 3: 5 - 2 = 3.
        assertEquals("3", db("SELECT quantity FROM items WHERE itemid=?", Long.parseLong(drill)));
        // the asker's bell counts the answer; the owner's has nothing left unread
        assertEquals("1", TestSession.call(asker, "getnotificationcount").getString("item_unread_count"));
        assertEquals("0", TestSession.call(owner, "getnotificationcount").getString("item_unread_count"));
        // The asker's newest row is the answer: notification_type "1", status "2" for accepted,
        // and the accepted quantity 2 rather than the 3 asked for.
        JSONObject answer = rows(asker, "getrequestitems", "time_zone", "UTC").getJSONObject(0);
        assertEquals("1", answer.getString("notification_type"));
        assertEquals("2", answer.getString("status"));
        assertEquals("2", answer.getString("quantity"));
    }

    @Test
    public void job22_check_quantityMustBeGivenAndWithinTheRequest() throws Exception {
        JSONObject owner = TestSession.newUser("Olga", true), asker = TestSession.newUser("Ben", true);
        befriend(owner, asker);
        request(asker, owner, item(owner, "Tent", "4", "lend"), "5", "2");
        TestSession.storeSession(app, owner);
        ItemsNotification screen = open(ItemsNotification.class, new Intent());
        tap(list(screen, R.id.recycler_view), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        EditText quantity = (EditText) d.findViewById(R.id.etquantity);

        quantity.setText("");
        click(d, R.id.tvaccept);
        // An empty quantity only shows a toast; the dialog stays open.
        assertEquals(app.getString(R.string.lbl_itemnotification_toastquantity), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        quantity.append("3");
        // Typing 3 against a request for 2 clears the field; the limit is the requested quantity,
        // not the stock of 4.
        assertEquals("", quantity.getText().toString());
        assertEquals("Quantity cannot be zero (or) greater than 2", ShadowToast.getTextOfLatestToast());
        // The request is still pending, since no accept went through.
        assertEquals("1", db("SELECT status FROM item_requests WHERE senderid=?", Long.parseLong(asker.getString("userid"))));
    }

    @Test
    public void job22_answeredRequestOpensReadOnlyDetails() throws Exception {
        JSONObject owner = TestSession.newUser("Olga", true), asker = TestSession.newUser("Ben", true);
        befriend(owner, asker);
        request(asker, owner, item(owner, "Saw", "2", "lend"), "5", "1");
        String requestid = rows(owner, "getrequestitems", "time_zone", "UTC").getJSONObject(0).getString("requestid");
        // The owner answers through the server directly; status "3" is the one the dialog shows as
        // Cancelled.
        TestSession.call(owner, "itemresponse", "requestid", requestid, "status", "3", "quantity", "1");
        // The asker's session, so the screen lists the owner's answer instead of a request to
        // answer.
        TestSession.storeSession(app, asker);

        ItemsNotification screen = open(ItemsNotification.class, new Intent());
        tap(list(screen, R.id.recycler_view), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Cancelled", ((TextView) d.findViewById(R.id.tvstatus)).getText().toString());
        assertEquals("Saw", ((TextView) d.findViewById(R.id.tvfor)).getText().toString());
        // An answered request opens without an accept button.
        assertNull(d.findViewById(R.id.tvaccept));
    }

    @Test
    public void job23_givingTheWholeStockAwayCancelsTheOtherRequests() throws Exception {
        JSONObject owner = TestSession.newUser("Olga", true), ben = TestSession.newUser("Ben", true), cat = TestSession.newUser("Cat", true);
        befriend(owner, ben);
        befriend(owner, cat);
        // A giveaway with a stock of 1, requested by two friends.
        String bike = item(owner, "Bike", "1", "giveaway");
        request(ben, owner, bike, "7", "1");
        request(cat, owner, bike, "7", "1");
        TestSession.storeSession(app, owner);

        ItemsNotification screen = open(ItemsNotification.class, new Intent().putExtra("classname", "Items2"));
        tap(list(screen, R.id.recycler_view), indexOf(screen.jarr, "senderid", ben.getString("userid")));
        // Accepting the prefilled quantity of 1 gives away the whole stock, which brings up the
        // notice below.
        click(ShadowDialog.getLatestDialog(), R.id.tvaccept);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Neither this notice nor the question after it can be dismissed by back or an outside
        // tap, so the owner must press a button.
        assertFalse(shadowOf(notice).isCancelable());
        assertEquals(app.getString(R.string.lbl_notify_givenaway), ((TextView) notice.findViewById(R.id.tvtitle1)).getText().toString());
        click(notice, R.id.btndismiss);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(ask).isCancelable());
        click(ask, R.id.btnyes);

        assertEquals("The other request has been cancelled", ShadowToast.getTextOfLatestToast());
        // gave is set to 1 for the item.
        assertEquals("1", db("SELECT gave FROM items WHERE itemid=?", Long.parseLong(bike)));
        // The other asker's request turns to status "3" (cancelled), while the accepted one is
        // "2".
        assertEquals("3", rows(cat, "getrequestitems", "time_zone", "UTC").getJSONObject(0).getString("status"));
        assertEquals("2", rows(ben, "getrequestitems", "time_zone", "UTC").getJSONObject(0).getString("status"));
    }

    @Test
    public void job23_check_noJustReloadsAndLeavesTheOthersPending() throws Exception {
        JSONObject owner = TestSession.newUser("Olga", true), ben = TestSession.newUser("Ben", true), cat = TestSession.newUser("Cat", true);
        befriend(owner, ben);
        befriend(owner, cat);
        String lamp = item(owner, "Lamp", "1", "sell");
        request(ben, owner, lamp, "4", "1");
        request(cat, owner, lamp, "4", "1");
        TestSession.storeSession(app, owner);

        ItemsNotification screen = open(ItemsNotification.class, new Intent().putExtra("classname", "Items2"));
        tap(list(screen, R.id.recycler_view), indexOf(screen.jarr, "senderid", ben.getString("userid")));
        click(ShadowDialog.getLatestDialog(), R.id.tvaccept);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_notify_sold), ((TextView) notice.findViewById(R.id.tvtitle1)).getText().toString());
        click(notice, R.id.btndismiss);
        // Drops the activity start queued when the notice was dismissed, so the next intent read
        // is the one No starts.
        shadowOf(screen).getNextStartedActivity();
        click(ShadowDialog.getLatestDialog(), R.id.btnno);

        // No reloads the list with the same classname extra it was opened with.
        Intent reload = shadowOf(screen).getNextStartedActivity();
        assertEquals(ItemsNotification.class.getName(), reload.getComponent().getClassName());
        assertEquals("Items2", reload.getStringExtra("classname"));
        assertEquals("1", db("SELECT sold FROM items WHERE itemid=?", Long.parseLong(lamp)));
        // The second request is still pending with status "1".
        assertEquals("1", db("SELECT status FROM item_requests WHERE senderid=?", Long.parseLong(cat.getString("userid"))));
    }

    @Test
    public void job24_acceptAFriendRequest() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true), cat = TestSession.newUser("Cat", true);
        TestSession.call(ben, "sendfriendrequest", "phone", me.getString("phone"), "friend_displayname", "Mia");
        // Two one-sided requests, so the list holds two pending friend notifications and neither
        // sender is a friend yet.
        TestSession.call(cat, "sendfriendrequest", "phone", me.getString("phone"), "friend_displayname", "Mia");
        TestSession.storeSession(app, me);

        FriendsNotification screen = open(FriendsNotification.class, new Intent().putExtra("classname", "Items2"));
        RecyclerView rv = list(screen, R.id.recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The sender's row found through the screen's rows, since the order of the two is not set
        // by the test.
        View row = rv.getChildAt(indexOf(screen.jarr, "senderid", ben.getString("userid")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llacceptreject).getVisibility());
        // A pending request shows accept and reject buttons and hides its date.
        assertEquals(View.GONE, row.findViewById(R.id.tvdate).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.tvdetails)).getText().toString().contains("sent you a friend request"));
        row.findViewById(R.id.ivaccept).performClick();
        idle();

        assertEquals("You are now friends with Ben Tester", ShadowToast.getTextOfLatestToast());
        Intent reload = shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendsNotification.class.getName(), reload.getComponent().getClassName());
        // Items2.resultcode is a static field the accept sets, so it is read without Items2
        // running.
        assertEquals(Activity.RESULT_OK, Items2.resultcode);
        assertEquals(0, new Shared_Preference(app).getfriendcount());
        // The friendship exists in both directions, each side listing the other's userid.
        assertEquals(me.getString("userid"), rows(ben, "getfriendslist").getJSONObject(0).getString("friend_id"));
        assertEquals(ben.getString("userid"), rows(me, "getfriendslist").getJSONObject(0).getString("friend_id"));
        assertTrue(rows(ben, "getfriendsnotification", "time_zone", "UTC").getJSONObject(0).getString("message").contains("accepted"));
        // The other pending sender is still not a friend.
        assertEquals(0, rows(cat, "getfriendslist").length());
    }

    @Test
    public void job24_check_secondAcceptTapWithinASecondIsIgnored() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        TestSession.call(ben, "sendfriendrequest", "phone", me.getString("phone"), "friend_displayname", "Mia");
        TestSession.storeSession(app, me);
        FriendsNotification screen = open(FriendsNotification.class, new Intent());
        View accept = list(screen, R.id.recycler_view).getChildAt(0).findViewById(R.id.ivaccept);

        accept.performClick();
        // Two clicks with no time passing between them; only the first is expected to act, which
        // is why open() lets a second pass before any tap.
        accept.performClick();
        idle();
        // One toast only, so the second accept never reached the server.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("You are now friends with Ben Tester", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ D. friends

    @Test
    public void job25_seeMyFriends() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true), cat = TestSession.newUser("Cat", true);
        befriend(me, ben);
        befriend(me, cat);
        // A loop holding only the first friend, so the rows show loop counts 1 and 0.
        loop(me, "Climbers", ben);
        TestSession.storeSession(app, me);

        Friends screen = open(Friends.class, new Intent());
        RecyclerView rv = list(screen, R.id.recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlheader).getVisibility());
        // The first friend is expected as the first row.
        View benRow = rv.getChildAt(0);
        assertEquals("Ben Tester", ((TextView) benRow.findViewById(R.id.tvname)).getText().toString());
        assertEquals("1", ((TextView) benRow.findViewById(R.id.tvloops)).getText().toString());
        assertEquals("0", ((TextView) rv.getChildAt(1).findViewById(R.id.tvloops)).getText().toString());
        tap(rv, 0);

        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(ben.getString("userid"), details.getStringExtra("friend_id"));
        assertEquals("Ben Tester", details.getStringExtra("friend_displayname"));
        // Friends finishes when it opens the details screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void job25_check_noFriendsShowsTheNoRecordsView() throws Exception {
        TestSession.storeSession(app, TestSession.newUser("Mia", true));
        Friends screen = open(Friends.class, new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llnorecords).getVisibility());
        // With no friends the no-records view replaces the list.
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_view).getVisibility());
    }

    Intent detailsOf(JSONObject friend) throws Exception {
        // The display name extra is always the same string and loop_count "0"; the loops shown
        // come from the server, as job26 gets two rows despite this count.
        return new Intent().putExtra("friend_id", friend.getString("userid")).putExtra("friend_displayname", "Ben Tester")
                .putExtra("loop_count", "0");
    }

    @Test
    public void job26_seeAFriendsDetailsAndSharedLoops() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        loop(me, "Readers", ben);
        loop(me, "Hikers", ben);
        // A loop without this friend, which must not appear in the list.
        loop(me, "Cooks");
        TestSession.storeSession(app, me);

        FriendDetails screen = open(FriendDetails.class, detailsOf(ben));
        assertEquals("Ben Tester", ((TextView) screen.findViewById(R.id.tvname)).getText().toString());
        RecyclerView rv = list(screen, R.id.recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        // The assertion fixes this order although the loops were created the other way round.
        assertEquals("Hikers", ((TextView) rv.getChildAt(0).findViewById(R.id.tvname)).getText().toString());
        assertEquals("Readers", ((TextView) rv.getChildAt(1).findViewById(R.id.tvname)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvinloop).getVisibility());
    }

    @Test
    public void job27_unfriend() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        loop(me, "Readers", ben);
        TestSession.storeSession(app, me);
        FriendDetails screen = open(FriendDetails.class, detailsOf(ben));

        screen.findViewById(R.id.btnunfriend).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The unfriend question cannot be cancelled, so Yes or No must be pressed.
        assertFalse(shadowOf(confirm).isCancelable());
        click(confirm, R.id.btnyes);

        assertEquals("Ben Tester has been removed from your friends", ShadowToast.getTextOfLatestToast());
        assertEquals(Friends.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, rows(me, "getfriendslist").length());
        assertEquals(0, rows(ben, "getfriendslist").length());
        // Unfriending also removes the friend from the loop they shared.
        assertEquals(0, rows(ben, "getloops2").length());
    }

    @Test
    public void job27_check_noKeepsTheFriend() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        TestSession.storeSession(app, me);
        FriendDetails screen = open(FriendDetails.class, detailsOf(ben));
        screen.findViewById(R.id.btnunfriend).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnno);

        // No starts nothing and the friendship stays.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, rows(me, "getfriendslist").length());
    }

    @Test
    public void job28_addAFriendToOneOfMyLoops() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        loop(me, "Readers", ben);
        loop(me, "Hikers");
        TestSession.storeSession(app, me);
        FriendDetails details = open(FriendDetails.class, detailsOf(ben));
        assertEquals(1, list(details, R.id.recycler_view).getAdapter().getItemCount());
        details.findViewById(R.id.rladdfriendstoloops).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();

        PickALoop screen = open(PickALoop.class, pick);
        RecyclerView rv = list(screen, R.id.recycler_view);
        // The picker lists all of the user's loops, both the one the friend is in and the one they
        // are not.
        assertEquals(2, rv.getAdapter().getItemCount());
        tap(rv, indexOf(screen.jarr, "loopname", "Hikers"));
        click(ShadowDialog.getLatestDialog(), R.id.btnconfirm);

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Hikers"));
        // Picking a loop sets RESULT_OK and finishes the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver a finished activity's result to its caller, so the test
        // hands the OK result to the details screen itself; the list then reloads with 2 loops.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, null);
        idle();
        assertEquals(2, list(details, R.id.recycler_view).getAdapter().getItemCount());
        assertEquals(2, rows(ben, "getloops2").length());
    }

    @Test
    public void job28_aNewLoopWithThisFriend() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        TestSession.storeSession(app, me);
        // Opened straight with classname ContactsList; after creating a loop the screen goes to
        // Friends.
        PickALoop screen = open(PickALoop.class, new Intent().putExtra("friend_id", ben.getString("userid")).putExtra("classname", "ContactsList"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llnorecords).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, R.id.btnadd);
        // Adding with an empty name only shows the toast asking for a loop name.
        assertEquals(app.getString(R.string.lbl_loops_loopname), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.edittext)).setText("Campers");
        click(d, R.id.btnadd);

        assertEquals("The loop Campers has been created with 1 friend", ShadowToast.getTextOfLatestToast());
        assertEquals(Friends.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Campers", rows(ben, "getloops2").getJSONObject(0).getString("loopname"));
    }

    @Test
    public void job28_check_detailsReloadOnlyWhenALoopWasPicked() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        befriend(me, ben);
        TestSession.storeSession(app, me);
        FriendDetails details = open(FriendDetails.class, detailsOf(ben));
        details.findViewById(R.id.rladdfriendstoloops).performClick();
        Intent pick = shadowOf(details).getNextStartedActivity();
        PickALoop screen = open(PickALoop.class, pick);
        // Back with no loop picked gives RESULT_CANCELED.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A loop is added on the server after the picker closed, so a reload would show it.
        loop(me, "Readers", ben);

        shadowOf(details).receiveResult(pick, Activity.RESULT_CANCELED, null);
        idle();
        // The no-records view is still shown, proving a cancelled result does not reload the list.
        assertEquals(View.VISIBLE, details.findViewById(R.id.llnorecords).getVisibility());
    }

    /**
     * The dialled number given to contacts who have no account on the server here.
     */
    static final String NOT_ON_APP = "+1 (555) 010-0001";

    @Test
    public void job29_addAFriendFromContactsWithTheSearch() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), amy = TestSession.newUser("Amy", true);
        String p = amy.getString("phone");
        // The user's ten-digit phone written as dialled: digits abcdefghij become "+1 (abc)
        // def-ghij"; substring(6) takes every digit left, so a longer phone would keep them all in
        // the last group.
        String amyAsDialled = "+1 (" + p.substring(0, 3) + ") " + p.substring(3, 6) + "-" + p.substring(6);
        TestSession.storeSession(app, me);
        AddFriends screen = addFriends(new String[][]{{"Amy Adams", amyAsDialled}, {"Andrew", NOT_ON_APP}, {"Bob", "555 0100 02"}},
                new String[0][], true);
        RecyclerView rv = list(screen, R.id.recycler_view);
        // All three contacts are listed before any search.
        assertEquals(3, rv.getAdapter().getItemCount());
        // "a" keeps the two names containing an a and drops the third.
        assertEquals(2, search(screen, R.id.etsearch, "a", R.id.recycler_view, 2).getAdapter().getItemCount());
        // "AM" keeps one row, so the search ignores case.
        rv = search(screen, R.id.etsearch, "AM", R.id.recycler_view, 1);
        assertEquals(1, rv.getAdapter().getItemCount());
        rv.getChildAt(0).performClick();
        // The adapter holds the user's bare phone, so the dialled form's brackets, spaces, dash
        // and country code are dropped before matching.
        assertEquals(p, ((Fragment_AddFriends_Phone_Adapter) rv.getAdapter()).phone);
        click(ShadowDialog.getLatestDialog(), R.id.btnconfirm);

        assertEquals("Your friend request has been sent to Amy Adams", ShadowToast.getTextOfLatestToast());
        JSONObject request = rows(amy, "getfriendsnotification", "time_zone", "UTC").getJSONObject(0);
        assertEquals("1", request.getString("type"));
        assertEquals(me.getString("userid"), request.getString("senderid"));
        // The invited user accepts with status "2" through the server, making the friendship.
        TestSession.call(amy, "friendresponse", "notificationid", request.getString("notificationid"), "status", "2");
        assertEquals(amy.getString("userid"), rows(me, "getfriendslist").getJSONObject(0).getString("friend_id"));
        // The friend's display name is the contact's name from the device.
        assertEquals("Amy Adams", rows(me, "getfriendslist").getJSONObject(0).getString("friend_displayname"));
    }

    @Test
    public void job29_check_contactsPermissionDeniedOrInterrupted() throws Exception {
        TestSession.storeSession(app, TestSession.newUser("Mia", true));
        AddFriends screen = addFriends(new String[][]{{"Amy", "5550100"}}, new String[0][], false);
        // button1 is the positive button of the dialog shown while the permission is denied.
        click(ShadowDialog.getLatestDialog(), android.R.id.button1);
        // The first fragment in the pager is the phone contacts tab.
        Fragment_AddFriends_Phone phone = (Fragment_AddFriends_Phone) screen.getSupportFragmentManager().getFragments().get(0);
        // an interrupted request delivers no results
        phone.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(app.getString(R.string.lbl_addfriend_contactpermission), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees a new toast, not the one just checked.
        ShadowToast.reset();
        phone.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.lbl_addfriend_contactpermission), ShadowToast.getTextOfLatestToast());
        // With the permission refused no contacts are loaded, so no adapter is made.
        assertNull(phone.adapter);
    }

    @Test
    public void job30_inviteAContactWhoIsNotOnTheApp() throws Exception {
        TestSession.storeSession(app, TestSession.newUser("Mia", true));
        AddFriends screen = addFriends(new String[][]{{"Andrew", NOT_ON_APP}},
                new String[][]{{"Zed", "zed@mail.example"}, {"Amy", "amy@mail.example"}}, true);
        list(screen, R.id.recycler_view).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnconfirm);
        // Confirming a contact with no account asks whether to invite; Yes starts the SMS app.
        click(ShadowDialog.getLatestDialog(), R.id.btnyes);

        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes to the contact's number with only its digits kept, the plus sign, brackets,
        // spaces and dash removed.
        assertEquals("smsto:5550100001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://play.google.com/store/apps/details?id=com.gallero.kettlelend"));

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Switching to the e-mail tab takes an idle for its list to appear.
        idle();
        assertEquals(2, list(screen, R.id.recycler_view_email).getAdapter().getItemCount());
        // "z" leaves one of the two e-mail contacts.
        RecyclerView emails = search(screen, R.id.etsearch_email, "z", R.id.recycler_view_email, 1);
        assertEquals(1, emails.getAdapter().getItemCount());
        emails.getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnconfirm);
        // An e-mail contact is invited straight after confirming, with no further question.
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"zed@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void job30_check_noSendsNoInvite() throws Exception {
        TestSession.storeSession(app, TestSession.newUser("Mia", true));
        AddFriends screen = addFriends(new String[][]{{"Andrew", NOT_ON_APP}}, new String[0][], true);
        list(screen, R.id.recycler_view).getChildAt(0).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btnconfirm);
        click(ShadowDialog.getLatestDialog(), R.id.btnno);
        // No starts no invite at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void unsubscribedUserIsSentToTheExpiryScreen() throws Exception {
        // false gives a user without a subscription.
        TestSession.storeSession(app, TestSession.newUser("Mia", false));
        Friends screen = open(Friends.class, new Intent());
        Intent expiry = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpiryDialog.class.getName(), expiry.getComponent().getClassName());
        // The expiry screen gets the server's subscription message as an extra.
        assertTrue(expiry.getStringExtra("subscription_message").contains("subscription"));
    }

    @Test
    public void rejectedTokenEndsTheSession() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true);
        // The stored access token is replaced, so the server refuses the screen's first call.
        TestSession.storeSession(app, me.put("accesstoken", "stale"));
        open(FriendsNotification.class, new Intent());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Session expired, Please login again to continue.", ((TextView) d.findViewById(R.id.tvtitle)).getText().toString());
        // The refused token also clears the stored access token to an empty string.
        assertEquals("", new Shared_Preference(app).getaccesstoken());
    }

    @Test
    public void rejectingAFriendRequestMakesNoFriendship() throws Exception {
        JSONObject me = TestSession.newUser("Mia", true), ben = TestSession.newUser("Ben", true);
        TestSession.call(ben, "sendfriendrequest", "phone", me.getString("phone"), "friend_displayname", "Mia");
        TestSession.storeSession(app, me);
        FriendsNotification screen = open(FriendsNotification.class, new Intent());
        // The reject button is clicked directly on the row, without a tap.
        list(screen, R.id.recycler_view).getChildAt(0).findViewById(R.id.ivreject).performClick();
        idle();
        assertEquals("The friend request from Ben Tester has been declined", ShadowToast.getTextOfLatestToast());
        // A declined request leaves the sender with no friends.
        assertEquals(0, rows(ben, "getfriendslist").length());
    }
}
