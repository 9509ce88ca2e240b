package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 31-39 (loops), each with an owner and a member on the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoopsJobsTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String query(String sql, Object... args) throws Exception {
        try (PreparedStatement st = TestServer.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A subscribed user; the last one made is the app's session. */
    static JSONObject user(String name) throws Exception {
        JSONObject u = TestSession.newUser(name, true);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), u);
        return u;
    }

    static String newLoop(JSONObject owner, String name, String loopAdmin) throws Exception {
        return TestSession.call(owner, "createloops", "loopname", name, "loop_admin", loopAdmin).getString("loopid");
    }

    /** Makes b a friend of a and, with a loop id, a member of a's loop. */
    static void addFriend(JSONObject a, JSONObject b, String loopid) throws Exception {
        TestSession.call(a, "addfriends", "phone", b.getString("phone"), "friend_displayname", b.getString("firstname"),
                "created_datetime", "2024-05-01 10:00:00");
        if (loopid != null) {
            TestSession.call(a, "addfriendstoloops", "loopid", loopid, "friend_id", b.getString("userid"),
                    "created_datetime", "2024-05-01 10:00:00");
        }
    }

    static void shareItem(JSONObject owner, String loopid, String name) throws Exception {
        TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", "1", "lend", "1", "share_item_with", "2",
                "loops", loopid, "imagecheck", "false", "created_datetime", "2024-05-01 10:00:00");
    }

    static boolean isMember(String loopid, JSONObject u) throws Exception {
        return query("SELECT COUNT(*) FROM loop_members WHERE loopid=? AND userid=?", loopid, u.getString("userid")).equals("1");
    }

    /** LoopDetails of the loop for the session's user, once its members are shown. */
    static LoopDetails details(String loopid, String loopname) throws Exception {
        Intent i = new Intent().putExtra("loopid", loopid).putExtra("loopname", loopname);
        LoopDetails d = Robolectric.buildActivity(LoopDetails.class, i).setup().get();
        waitFor(() -> d.adapter != null && d.frag1 != null);
        return d;
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    static View view(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Taps a list row as a finger would. */
    static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down as a finger would, to refresh it. */
    static void pull(Activity a, SwipeRefreshLayout s) {
        float x = s.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int k = 1; k <= 10; k++) s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x, 10 + 60 * k, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 610, 0));
        // The spinner's animation, whose end starts the refresh, runs as the screen is drawn.
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 2; k++) {
            screen.draw(canvas);
            System.out.println("DBG draw " + s.isRefreshing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void job31_drawerOpensMyLoopsWithOwnersAndATapOpensTheLoop() throws Exception {
        JSONObject bob = user("Bob");
        String bikes = newLoop(bob, "Bikes", "admin");
        newLoop(bob, "Secret", "admin");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(bob, alice, bikes);

        Activity profile = Robolectric.buildActivity(MyProfile.class).setup().get();
        ((NavigationView) profile.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_loops, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent drawer = shadowOf(profile).getNextStartedActivity();
        assertEquals(Loops.class.getName(), drawer.getComponent().getClassName());
        Loops loops = Robolectric.buildActivity(Loops.class, drawer).setup().get();
        waitFor(() -> loops.adapter != null);

        RecyclerView list = loops.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bikes", text(list, 0, R.id.tvname));
        assertEquals(bob.getString("username"), text(list, 0, R.id.tvowner));
        assertEquals("Books", text(list, 1, R.id.tvname));
        assertEquals("You", text(list, 1, R.id.tvowner));

        tapRow(list, 1);
        Intent next = shadowOf(loops).getNextStartedActivity();
        assertEquals(LoopDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(books, next.getStringExtra("loopid"));
        assertEquals("Books", next.getStringExtra("loopname"));
    }

    @Test
    public void job32_createLoopWhereAnyMemberMayAdd() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        ActivityController<Loops> screen = Robolectric.buildActivity(Loops.class).setup();
        Loops loops = screen.get();
        waitFor(() -> loops.llnorecord.getVisibility() == View.VISIBLE);

        loops.fab.performClick();
        AlertDialog dialog = loops.dialog1;
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Garden ");
        dialog.findViewById(R.id.rbanymember).performClick();
        dialog.findViewById(R.id.btnadd).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("The loop Garden has been created", toast());

        Loops reloaded = screen.get();
        waitFor(() -> reloaded.adapter != null);
        assertEquals("Garden", text(reloaded.recyclerView, 0, R.id.tvname));
        String loopid = query("SELECT loopid FROM loops WHERE owner_id=? AND loopname='Garden'", alice.getString("userid"));
        assertEquals("TRUE", query("SELECT any_member_can_add FROM loops WHERE loopid=?", loopid));

        // A member of that loop may add members: the add button shows on its Friends tab.
        addFriend(alice, bob, loopid);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails member = details(loopid, "Garden");
        assertEquals(View.VISIBLE, member.fab.getVisibility());
    }

    @Test
    public void job32_check_blankNameIsRefused() throws Exception {
        JSONObject alice = user("Alice");
        Loops loops = Robolectric.buildActivity(Loops.class).setup().get();
        waitFor(() -> loops.llnorecord.getVisibility() == View.VISIBLE);
        loops.fab.performClick();
        ((EditText) loops.dialog1.findViewById(R.id.edittext)).setText("   ");
        loops.dialog1.findViewById(R.id.btnadd).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(loops.getString(R.string.lbl_loops_loopname), toast());
        assertTrue(loops.dialog1.isShowing());
        assertEquals("0", query("SELECT COUNT(*) FROM loops WHERE owner_id=?", alice.getString("userid")));
    }
    @Test
    public void job33_membersAndItemsWithPagingAndPullToRefresh() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        for (int i = 1; i <= 21; i++) shareItem(alice, books, "Novel " + i);
        JSONObject bob = user("Bob");
        addFriend(alice, bob, books);
        shareItem(bob, books, "Drill");
        LoopDetails d = details(books, "Books");

        RecyclerView members = d.frag.recyclerView;
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals("You", text(members, 0, R.id.tvname));
        assertEquals(View.GONE, view(members, 0, R.id.tvphone).getVisibility());
        assertTrue(text(members, 1, R.id.tvname).startsWith("Alice"));
        assertEquals(alice.getString("phone"), text(members, 1, R.id.tvphone).replaceAll("\\D", ""));

        d.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = d.frag1.recyclerView;
        assertEquals(20, items.getAdapter().getItemCount());
        assertEquals("Drill", LoopDetails.mItems.get(0).get_name());
        items.scrollBy(0, 100000);
        waitFor(() -> LoopDetails.mItems.size() == 22);
        assertEquals("Novel 1", LoopDetails.mItems.get(21).get_name());

        shareItem(alice, books, "Atlas");
        items.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        pull(d, d.frag1.swipeRefreshLayout);
        System.out.println("DBG refreshing=" + d.frag1.swipeRefreshLayout.isRefreshing() + " size=" + LoopDetails.mItems.size());
        waitFor(() -> !d.frag1.swipeRefreshLayout.isRefreshing() && LoopDetails.mItems.size() == 20);
        assertEquals("Atlas", LoopDetails.mItems.get(0).get_name());
    }

    @Test
    public void job33_check_itemTapsAreIgnoredWhileRefreshing() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        shareItem(alice, books, "Atlas");
        shareItem(alice, books, "Globe");
        LoopDetails d = details(books, "Books");
        d.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        d.frag1.swipeRefreshLayout.setRefreshing(true);
        tapRow(d.frag1.recyclerView, 0);
        assertNull(shadowOf(d).getNextStartedActivity());
        d.frag1.swipeRefreshLayout.setRefreshing(false);
        tapRow(d.frag1.recyclerView, 0);
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(ItemDetails.class.getName(), open.getComponent().getClassName());
        assertEquals("Globe", ((Items_Model) open.getParcelableExtra("obj")).get_name());
    }

    @Test
    public void job34_callAMemberAsksForThePhonePermissionFirst() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        LoopDetails d = details(books, "Books");
        View phone = view(d.frag.recyclerView, 1, R.id.tvphone);

        phone.performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(d).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(d).getNextStartedActivity().getAction());
        assertNull(shadowOf(d).getNextStartedActivity());
        d.onRequestPermissionsResult(LoopDetails.PERMISSIONS_REQUEST_CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(d.getString(R.string.lbl_loopdetails_phone_permission), toast());

        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + bob.getString("phone"), call.getDataString());
    }
}
