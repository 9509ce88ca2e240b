/*
 * Robolectric tests that drive the Items2 home screen and the MyItems list against a test server,
 * seeding data through TestSession calls and, where needed, direct SQL on TestServer.db. Before
 * each test, the paused AsyncTask executor is routed through a single daemon thread that counts
 * the tasks started and still running. settle uses those counts to idle the main looper until
 * every request and its reply have been handled. Tests compare the started count before and after
 * an action to show that a screen did or did not ask the server. The stored session is Ann's, so
 * every screen opened here acts as Ann.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 12-15: the home screen Items2 (friends' items, sorting, my items, search) and MyProfile's MyItems. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ItemsHomeJobsTest {
    /** The app's AsyncTasks run one at a time, as AsyncTask.execute does; started counts the requests the screens make. */
    final AtomicInteger started = new AtomicInteger(), running = new AtomicInteger();
    /**
     * me is Ann, whose session the app uses; friend is Ben, whose items shared with all friends
     * show on Ann's home screen once he has added her.
     */
    JSONObject me, friend;

    /**
     * Runs before each test and rebuilds the executor hook, the two users, their friendship and
     * the stored session, so no test depends on another.
     */
    @Before
    public void users() throws Exception {
        // One thread keeps the tasks strictly one after another. A daemon thread cannot keep the
        // JVM alive if a task never ends.
        final ExecutorService one = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
        // Both counters go up before the task is handed to the thread, so running cannot read 0 in
        // the gap between submitting a task and its start. settle relies on this.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            started.incrementAndGet();
            running.incrementAndGet();
            // The decrement sits in finally so a task that throws still counts as done; otherwise
            // settle would wait out its whole limit and fail.
            one.execute(() -> { try { r.run(); } finally { running.decrementAndGet(); } });
        });
        me = TestSession.newUser("Ann", true);
        friend = TestSession.newUser("Ben", true);
        // Ben adds Ann from his contacts: an active friendship both ways, and a notification for Ann
        ok(TestSession.call(friend, "addfriends", "phone", me.getString("phone"), "friend_displayname", "Ann", "created_datetime", "2024-05-01 10:00:00"));
        // Stored last, after the server calls, so the screens opened by each test read Ann's token
        // and user id.
        TestSession.storeSession(RuntimeEnvironment.getApplication(), me);
    }

    /** Lets the background requests finish and their replies be handled on the main thread. */
    void settle() throws Exception {
        // Up to 400 rounds with a 25 ms sleep each, about 10 seconds of waiting in all before the
        // test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) {
                // Handling a reply on the main thread can start another request, which raises
                // running again; idling once more and checking a second time catches that before
                // returning.
                shadowOf(Looper.getMainLooper()).idle();
                if (running.get() == 0) return;
            }
            Thread.sleep(25);
        }
        fail("the screen's requests did not finish");
    }

    /**
     * The server's status must be the string "true". The whole reply is the failure message, so a
     * refused call shows the server's reason.
     */
    static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), "true", reply.getString("status"));
        return reply;
    }

    /** An item to lend, shared with all friends (or, with share "3", with nobody), as AddItems posts it. */
    static String addItem(JSONObject user, String name, String share) throws Exception {
        // Every offer flag is 0 except lend, and no images are sent. The new item's id is read
        // from the reply's itemid.
        return ok(TestSession.call(user, "additemsmultipleimages", "name", name, "quantity", "1", "brand", "", "description", name + " to lend",
                "borrow", "0", "buy", "0", "rent", "0", "sell", "0", "lend", "1", "rentout", "0", "giveaway", "0", "notavailable", "0",
                "sale_price", "", "rental_price", "", "from_duration", "", "to_duration", "", "max_time", "", "created_datetime", "2024-05-01 10:00:00",
                "imagecheck", "false", "share_item_with", share, "loops", "")).getString("itemid");
    }

    /** The buyer asks for the owner's item (type 4 buy, 7 give-away) and the owner accepts it all. */
    static void hand(JSONObject owner, JSONObject buyer, String itemid, String type) throws Exception {
        // One unit is asked for, with status 1. The share and loop fields are sent as well.
        ok(TestSession.call(buyer, "itemrequest", "itemid", itemid, "senderid", buyer.getString("userid"), "receiverid", owner.getString("userid"),
                "request_type", type, "status", "1", "quantity", "1", "from_duration", "", "to_duration", "", "request_datetime", "2024-05-02 10:00:00",
                "share_item_with", "1", "loops", ""));
        String requestid;
        // The request id is not in the reply, so it is read from item_requests by item id. The
        // first row is taken, and each test calls hand at most once per item.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement("SELECT requestid FROM item_requests WHERE itemid=?")) {
            st.setLong(1, Long.parseLong(itemid));
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            requestid = rs.getString(1);
        }
        // Status 2 answers the request for the same quantity 1. After this the item shows as
        // handed over, which seeMyItems and givenItemNeverOpensEditor check.
        ok(TestSession.call(owner, "itemresponse", "requestid", requestid, "status", "2", "quantity", "1", "response_datetime", "2024-05-02 11:00:00"));
    }

    /** The item names the grid shows, in order (the loading footer of a next page is left out). */
    static String names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Walks the adapter count, not the children on screen. A position with no view holder,
        // because it was never laid out, is written as "?", so a short screen shows up in the
        // result instead of hiding rows.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            TextView name = h == null ? null : (TextView) h.itemView.findViewById(R.id.tvitemname);
            // A laid-out row without tvitemname, such as the loading footer, is skipped. A missing
            // holder still adds "?". Example: holders for Tent and Stove plus a footer give
            // "Stove(1),Tent(1)".
            if (h == null || name != null) out.add(name == null ? "?" : name.getText().toString());
        }
        return String.join(",", out);
    }

    /** A finger tap on the row at position. */
    static void tap(RecyclerView rv, int position) {
        View v = rv.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the RecyclerView, which is the coordinate space
        // dispatchTouchEvent expects, so the point is the row's centre.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms at the same spot, which the list's touch handling reads
        // as a short tap rather than a long press or a drag.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of the type in the tree under v (the search bar's field and suggestion list). */
    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, in child order, with v itself checked first; null when nothing in the tree
        // matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    Items2 open(String classname) throws Exception {
        // setup runs the activity through create, start and resume. settle then waits for the
        // requests those steps start. The classname extra tells Items2 where it was opened from.
        Items2 a = Robolectric.buildActivity(Items2.class, new Intent().putExtra("classname", classname)).setup().get();
        settle();
        return a;
    }

    // Job 12: after login the home screen shows the friends' items, 20 at a time, with the badges and the welcome dialog
    @Test
    public void browseFriendsItems() throws Exception {
        // 25 items from Ben, one more than a page. The %02d keeps the names in step with the order
        // they were added, and the newest, Tool 25, comes first.
        for (int i = 1; i <= 25; i++) addItem(friend, String.format("Tool %02d", i), "1");
        // Gives Tool 24, the second newest, three more flags, so its type label must list them
        // all.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement("UPDATE items SET sell='1', giveaway='1', notavailable='1' WHERE name=?")) {
            st.setString(1, "Tool 24");
            st.executeUpdate();
        }
        String mine = addItem(me, "Kettle", "1");
        // Ben asks for Ann's Kettle (request type 5, with dates). Together with the friendship
        // made in users, this feeds the two badge counts checked below.
        ok(TestSession.call(friend, "itemrequest", "itemid", mine, "senderid", friend.getString("userid"), "receiverid", me.getString("userid"),
                "request_type", "5", "status", "1", "quantity", "1", "from_duration", "May-03-2024", "to_duration", "May-04-2024",
                "request_datetime", "2024-05-02 10:00:00", "share_item_with", "1", "loops", ""));

        // Opened as after login, which is when the welcome dialog appears.
        Items2 a = open("login");

        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Kettle.Lend!", ((TextView) welcome.findViewById(R.id.tvtitle)).getText().toString());
        // Ticking "do not show" and then dismissing stores false, so the dialog stays away next
        // time.
        welcome.findViewById(R.id.cbdonotshow).performClick();
        welcome.findViewById(R.id.btndismiss).performClick();
        assertFalse(new Shared_Preference(a).getShowDialog());

        assertEquals("1", ((TextView) a.findViewById(R.id.tvnotificationcount)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.tvfriendrequest)).getText().toString());

        RecyclerView rv = a.findViewById(R.id.items_recycler_view);
        // Only the first page of 20 out of Ben's 25 items is loaded. Ann's own Kettle is not in
        // the friends' list.
        assertEquals(20, rv.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = rv.findViewHolderForAdapterPosition(0);
        // The name carries the quantity left in brackets; after a sale it reads "(0)", as
        // seeMyItems shows.
        assertEquals("Tool 25(1)", ((TextView) first.itemView.findViewById(R.id.tvitemname)).getText().toString());
        assertEquals("Ben Tester", ((TextView) first.itemView.findViewById(R.id.tvfriendname)).getText().toString());
        assertEquals("Lend", ((TextView) first.itemView.findViewById(R.id.tvitemtype)).getText().toString());
        // an item that is not available says so, whatever else it is offered for
        RecyclerView.ViewHolder second = rv.findViewHolderForAdapterPosition(1);
        // With notavailable set, "Not Available" is added after the other offers, separated by
        // commas.
        assertEquals("Lend , Sell, Give Away, Not Available", ((TextView) second.itemView.findViewById(R.id.tvitemtype)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llsort).getVisibility());

        // scrolling to the end asks for the next page after the 2 s footer
        rv.scrollBy(0, 100000);
        // The footer waits 2 seconds before asking for the next page, so the looper's clock is
        // moved 2.1 seconds to fire it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        settle();
        // 20 from the first page plus the 5 left on the second makes 25, and no footer is counted
        // after the last page.
        assertEquals(25, rv.getAdapter().getItemCount());
        // mItems is static on Items2 and holds the whole list; the oldest item, Tool 01, is last
        // at index 24.
        assertEquals("Tool 01", Items2.mItems.get(24).get_name());
        // Confirms that Ben has exactly 25 undeleted items, so the list shows all of them and
        // nothing twice.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM items WHERE deleted='0' AND userid=?")) {
            st.setLong(1, Long.parseLong(friend.getString("userid")));
            ResultSet rs = st.executeQuery();
            rs.next();
            assertEquals(25, rs.getInt(1));
        }
    }

    // Job 12's check: while the pull-to-refresh spinner shows, taps on items do nothing; the refresh brings new items
    @Test
    public void tapsWaitForPullToRefresh() throws Exception {
        // Tent exists when the screen loads and Stove is added after, so only a reload can show
        // Stove.
        addItem(friend, "Tent", "1");
        Items2 a = open("");
        addItem(friend, "Stove", "1");

        View swipe = a.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // A down near the top, moves every 100 px from 60 to 1200 with timestamps that grow with
        // y, then an up: a pull long enough to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 100) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 1200, 0));
        RecyclerView rv = a.findViewById(R.id.items_recycler_view);
        // Tapped while the spinner shows: no activity may start.
        tap(rv, 0);
        assertNull(shadowOf(a).getNextStartedActivity());

        // Robolectric draws no frames, so the spinner's move into place never ends by itself: end it, which starts the reload
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Child 1 of the layout is the view whose animation end leads to the refresh; the method
        // is protected, so it is called by reflection.
        end.invoke(((ViewGroup) swipe).getChildAt(1));
        settle();
        // After the reload, the newest item, Stove, comes before Tent.
        assertEquals("Stove(1),Tent(1)", names(rv));
        tap(rv, 0);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetails.class.getName(), details.getComponent().getClassName());
        // The details screen gets the tapped row's Items_Model as the parcelable extra obj.
        assertEquals("Stove", ((Items_Model) details.getParcelableExtra("obj")).get_name());
    }

    /**
     * order 0 presses Sort without choosing an order; any other value is the id of the order
     * option to click first.
     */
    void sortBy(Items2 a, int order) {
        a.findViewById(R.id.llsort).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (order != 0) d.findViewById(order).performClick();
        d.findViewById(R.id.btnsort).performClick();
    }

    // Job 13: the sort dialog orders the friends' items A-Z and my items Z-A
    @Test
    public void sortItems() throws Exception {
        // Names in mixed case, added in the order bravo, Alpha, charlie. Newest first gives
        // charlie, Alpha, bravo, and the A-Z result below shows that case is ignored.
        for (String n : new String[]{"bravo", "Alpha", "charlie"}) addItem(friend, n, "1");
        for (String n : new String[]{"yak", "Zebra", "xray"}) addItem(me, n, "1");
        Items2 a = open("");
        RecyclerView friends = a.findViewById(R.id.items_recycler_view);
        assertEquals("charlie(1),Alpha(1),bravo(1)", names(friends));

        sortBy(a, R.id.tvatoz);
        settle();
        assertEquals("Alpha(1),bravo(1),charlie(1)", names(friends));

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        sortBy(a, R.id.tvztoa);
        settle();
        // Z-A also ignores case: Zebra, yak, xray.
        assertEquals("Zebra(1),yak(1),xray(1)", names(a.findViewById(R.id.myitems_recycler_view)));
    }

    // Job 13's check: Sort without choosing an order closes the dialog and asks the server nothing
    @Test
    public void sortWithoutOrderSendsNothing() throws Exception {
        addItem(friend, "bravo", "1");
        addItem(friend, "Alpha", "1");
        Items2 a = open("");
        // A snapshot of the request count; the same count afterwards proves no request was sent.
        int before = started.get();
        sortBy(a, 0);
        settle();
        assertEquals(before, started.get());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The order is unchanged: newest first, Alpha then bravo.
        assertEquals("Alpha(1),bravo(1)", names(a.findViewById(R.id.items_recycler_view)));
    }

    // Job 14: My Items shows my items; an unsold one opens the editor, a sold one the read-only view; MyProfile's My Items lists them too
    @Test
    public void seeMyItems() throws Exception {
        String lamp = addItem(me, "Lamp", "1");
        // Ladder is shared with nobody, yet it still appears among Ann's own items.
        addItem(me, "Ladder", "3");
        // Ben buys the Lamp (type 4), so its quantity drops to 0 and it is marked SOLD.
        hand(me, friend, lamp, "4");

        Items2 a = open("");
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button shows on the My Items tab.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        RecyclerView rv = a.findViewById(R.id.myitems_recycler_view);
        // Ladder, the newer item, comes first; Lamp shows a quantity of 0 after the sale.
        assertEquals("Ladder(1),Lamp(0)", names(rv));
        assertEquals("SOLD", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvsold)).getText().toString());

        tap(rv, 0);
        // The editor is started for a result and told it came from Items2, with the Ladder model
        // attached.
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UpdateItems_Old.class.getName(), edit.getComponent().getClassName());
        assertEquals("Items2", edit.getStringExtra("classname"));
        assertEquals("Ladder", ((Items_Model) edit.getParcelableExtra("obj")).get_name());
        // The sold Lamp opens the read-only view instead of the editor.
        tap(rv, 1);
        assertEquals(ItemDetails_View.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // MyProfile's My Items row starts the screen; MyItems is then built from that same intent.
        MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        profile.findViewById(R.id.rlmyitems).performClick();
        Intent list = shadowOf(profile).getNextStartedActivity();
        MyItems my = Robolectric.buildActivity(MyItems.class, list).setup().get();
        settle();
        RecyclerView rows = my.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 1 is the sold Lamp, so its sold icon shows, while the unsold Ladder in row 0 hides
        // it.
        View lampRow = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Lamp", ((TextView) lampRow.findViewById(R.id.tvitemname)).getText().toString());
        assertEquals(View.VISIBLE, lampRow.findViewById(R.id.ivsold).getVisibility());
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivsold).getVisibility());
    }

    // Job 14's check: an item I gave away opens the read-only view, never the editor
    @Test
    public void givenItemNeverOpensEditor() throws Exception {
        String chair = addItem(me, "Chair", "1");
        // Type 7 gives the chair away, so it is marked GAVE rather than SOLD.
        hand(me, friend, chair, "7");
        Items2 a = open("");
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.myitems_recycler_view);
        assertEquals("GAVE", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvsold)).getText().toString());
        tap(rv, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetails_View.class.getName(), view.getComponent().getClassName());
        // Only the read-only view was started; the editor was not opened as well.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Job 15: typing suggests names; the keyboard search or a suggestion shows the matches in place (mine open the editor, a friend's the details); Back restores home
    @Test
    public void searchItems() throws Exception {
        addItem(friend, "Red kettle", "1");
        // Kettle drum is shared with nobody and the stranger is not a friend, so only Ann's and
        // Ben's shared items may be suggested.
        addItem(friend, "Kettle drum", "3");
        addItem(me, "Kettle stand", "1");
        JSONObject stranger = TestSession.newUser("Cy", true);
        addItem(stranger, "Kettle grill", "1");
        Items2 a = open("");

        a.findViewById(R.id.menu_search).performClick();
        View bar = a.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // "ettle" matches in the middle of words and regardless of case; suggestions come back
        // with Ann's item first.
        find(bar, EditText.class).setText("ettle");
        settle();
        ListView list = find(bar, ListView.class);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Kettle stand", list.getAdapter().getItem(0));
        assertEquals("Red kettle", list.getAdapter().getItem(1));

        find(bar, EditText.class).setText("kettle");
        settle();
        int before = started.get();
        // The keyboard's search action sends exactly one request, for the results; it hides the
        // bar and shows the search toolbar.
        find(bar, EditText.class).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals("only the results are asked for", before + 1, started.get());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar1).getVisibility());
        RecyclerView rv = a.findViewById(R.id.search_recycler_view);
        // The results fill the search list: Ann's item opens the editor and Ben's opens the
        // details.
        assertEquals("Kettle stand(1),Red kettle(1)", names(rv));
        tap(rv, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateItems_Old.class.getName(), edit.getComponent().getClassName());
        tap(rv, 1);
        assertEquals(ItemDetails.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The search icon on the results toolbar opens the bar again over the same lists.
        a.findViewById(R.id.toolbar1).findViewById(R.id.menu_search).performClick();
        find(bar, EditText.class).setText("red");
        settle();
        before = started.get();
        // Picking a suggestion copies its text into the field and sends one results request.
        shadowOf(list).performItemClick(0);
        settle();
        assertEquals(before + 1, started.get());
        assertEquals("Red kettle", find(bar, EditText.class).getText().toString());
        assertEquals("Red kettle(1)", names(rv));

        // Back leaves the results: the search toolbar hides and the home toolbar and list come
        // back.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rlitems).getVisibility());
    }

    // Job 15's check: clearing the search text sends no suggestion request
    @Test
    public void emptySearchTextSendsNothing() throws Exception {
        addItem(friend, "Red kettle", "1");
        Items2 a = open("");
        a.findViewById(R.id.menu_search).performClick();
        EditText field = find(a.findViewById(R.id.search_view), EditText.class);
        int before = started.get();
        // One typed letter sends one suggestion request; emptying the field sends none.
        field.setText("k");
        settle();
        assertEquals(before + 1, started.get());
        field.setText("");
        settle();
        assertEquals(before + 1, started.get());
    }

    // Lists with nothing in them show their no-records views, and the sort bar stays hidden
    @Test
    public void emptyListsShowNoRecords() throws Exception {
        Items2 a = open("");
        assertEquals(View.VISIBLE, a.findViewById(R.id.items_llnorecords).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.myitems_llnorecords).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llsort).getVisibility());
        // MyItems with no items shows its no-records view and hides the list.
        MyItems my = Robolectric.buildActivity(MyItems.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, my.findViewById(R.id.llnorecords).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.recycler_view).getVisibility());
    }

    // The session rules of the home screen: no subscription (402) opens ExpiryDialog; a dead token (204) ends the session
    @Test
    public void homeSessionFailures() throws Exception {
        // Dee has no subscription. Opening the home screen starts ExpiryDialog with the server's
        // message passed through.
        JSONObject unpaid = TestSession.newUser("Dee", false);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), unpaid);
        Items2 a = open("");
        Intent expiry = shadowOf(a).getNextStartedActivity();
        assertEquals(ExpiryDialog.class.getName(), expiry.getComponent().getClassName());
        assertEquals(unpaid.getString("subscription_message"), expiry.getStringExtra("subscription_message"));

        TestSession.storeSession(RuntimeEnvironment.getApplication(), me);
        // Logging out on the server kills Ann's token while the app still holds it. The next open
        // gets the expired-session dialog, and the stored token becomes empty.
        ok(TestSession.call(me, "logout"));
        Items2 b = open("");
        assertEquals("Session expired, Please login again to continue.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvtitle)).getText().toString());
        assertEquals("", new Shared_Preference(b).getaccesstoken());
    }
}
