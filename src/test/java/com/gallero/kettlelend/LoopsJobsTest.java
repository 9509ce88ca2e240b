/*
 * Robolectric tests of the loop screens: the Loops list, LoopDetails with its members fragment
 * (frag) and items fragment (frag1), AddFriendsToLoops, and AddItems opened from a loop. Each test
 * seeds owners, members, friendships and shared items with direct TestSession calls. Because user
 * stores each new user as the session, the last user made is the one the screens act as, and tests
 * switch users with storeSession. There is no executor hook here: waitFor polls a condition with
 * real sleeps while moving the main looper's clock. query reads the server's database to confirm
 * what each action changed.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs 31-39 (loops), each with an owner and a member on the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoopsJobsTest {

    /**
     * Each round sleeps 50 ms so background requests can finish, then advances the looper 50 ms to
     * run posted replies and delayed callbacks. 200 rounds give about 10 seconds before "timed
     * out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String query(String sql, Object... args) throws Exception {
        // The arguments bind to the placeholders in order, starting at index 1.
        try (PreparedStatement st = TestServer.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                // Only the first column of the first row is returned, as a string, or null for no
                // rows. So counts compare to "1" and a boolean column reads "TRUE".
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
        // loop_admin is "admin" for an owner-only loop or "anymember" to let members add; the
        // tests rely on both. The new loop's id is returned.
        return TestSession.call(owner, "createloops", "loopname", name, "loop_admin", loopAdmin).getString("loopid");
    }

    /** Makes b a friend of a and, with a loop id, a member of a's loop. */
    static void addFriend(JSONObject a, JSONObject b, String loopid) throws Exception {
        // b is added under b's first name, which is the name the friends list shows.
        TestSession.call(a, "addfriends", "phone", b.getString("phone"), "friend_displayname", b.getString("firstname"),
                "created_datetime", "2024-05-01 10:00:00");
        // With null, b only becomes a friend and not a loop member; job35 uses that to leave
        // friends to be added.
        if (loopid != null) {
            TestSession.call(a, "addfriendstoloops", "loopid", loopid, "friend_id", b.getString("userid"),
                    "created_datetime", "2024-05-01 10:00:00");
        }
    }

    static void shareItem(JSONObject owner, String loopid, String name) throws Exception {
        // share_item_with "2" with a loop id in loops shares the item with that loop's members
        // only.
        TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", "1", "lend", "1", "share_item_with", "2",
                "loops", loopid, "imagecheck", "false", "created_datetime", "2024-05-01 10:00:00");
    }

    static boolean isMember(String loopid, JSONObject u) throws Exception {
        // True only when the count is exactly 1: no row, or a duplicate row, both give false.
        return query("SELECT COUNT(*) FROM loop_members WHERE loopid=? AND userid=?", loopid, u.getString("userid")).equals("1");
    }

    /** LoopDetails of the loop for the session's user, once its members are shown. */
    static LoopDetails details(String loopid, String loopname) throws Exception {
        Intent i = new Intent().putExtra("loopid", loopid).putExtra("loopname", loopname);
        LoopDetails d = Robolectric.buildActivity(LoopDetails.class, i).setup().get();
        // The members fragment builds adapter and the items fragment sets frag1; waiting for both
        // lets tests use either tab straight away.
        waitFor(() -> d.adapter != null && d.frag1 != null);
        return d;
    }

    /** A view of a list row, once the list is laid out. */
    static View view(RecyclerView list, int position, int id) {
        // Idling first lets pending layout run. A position that is still not laid out has no
        // holder, and the call then throws.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) view(list, position, id)).getText().toString();
    }

    /** Taps a list row as a finger would. */
    static void tapRow(RecyclerView list, int position) {
        // getX and getY include any translation, so the point is the row's centre as drawn.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The idle runs the click callbacks the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a pull on the list ends in: the spinner shows and the listener the screen gave it runs. */
    static void pull(SwipeRefreshLayout s) throws Exception {
        // setRefreshing(true) shows the spinner but does not call the refresh listener, so the
        // listener the screen set is read from the private field and called by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(s)).onRefresh();
    }

    static String toast() {
        // Latest toast text, or null if none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void job31_drawerOpensMyLoopsWithOwnersAndATapOpensTheLoop() throws Exception {
        // Bob owns Bikes and Secret, Alice owns Books and joins only Bikes. So Alice's list has
        // Bikes, with Bob as its owner, and Books, as "You", and Secret stays hidden.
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
        // adapter is set once the list reply is handled.
        waitFor(() -> loops.adapter != null);

        RecyclerView list = loops.recyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bikes", text(list, 0, R.id.tvname));
        assertEquals(bob.getString("username"), text(list, 0, R.id.tvowner));
        assertEquals("Books", text(list, 1, R.id.tvname));
        assertEquals("You", text(list, 1, R.id.tvowner));

        // Row 1 is Books; the tap passes its id and name to LoopDetails.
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
        // The controller is kept so the same screen can be read again after it reloads.
        ActivityController<Loops> screen = Robolectric.buildActivity(Loops.class).setup();
        Loops loops = screen.get();
        // Alice has no loops yet, so the no-record view shows.
        waitFor(() -> loops.llnorecord.getVisibility() == View.VISIBLE);

        loops.fab.performClick();
        AlertDialog dialog = loops.dialog1;
        ((EditText) dialog.findViewById(R.id.edittext)).setText("Garden ");
        dialog.findViewById(R.id.rbanymember).performClick();
        dialog.findViewById(R.id.btnadd).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("The loop Garden has been created", toast());

        // The same Loops instance, whose list reloads after the creation.
        Loops reloaded = screen.get();
        waitFor(() -> reloaded.adapter != null);
        assertEquals("Garden", text(reloaded.recyclerView, 0, R.id.tvname));
        String loopid = query("SELECT loopid FROM loops WHERE owner_id=? AND loopname='Garden'", alice.getString("userid"));
        // Choosing "any member" stores TRUE in any_member_can_add.
        assertEquals("TRUE", query("SELECT any_member_can_add FROM loops WHERE loopid=?", loopid));

        // A member of that loop may add members: the add button shows on its Friends tab.
        addFriend(alice, bob, loopid);
        // Switching the session to Bob, now a member, shows the screen as a member sees it.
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

        // The blank name is refused with the name prompt as a toast, the dialog stays open, and no
        // loop row is written.
        assertEquals(loops.getString(R.string.lbl_loops_loopname), toast());
        assertTrue(loops.dialog1.isShowing());
        assertEquals("0", query("SELECT COUNT(*) FROM loops WHERE owner_id=?", alice.getString("userid")));
    }

    @Test
    public void job33_membersAndItemsWithPagingAndPullToRefresh() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        // 21 novels from Alice plus Bob's Drill make 22 items: one full page of 20 and 2 more.
        for (int i = 1; i <= 21; i++) shareItem(alice, books, "Novel " + i);
        JSONObject bob = user("Bob");
        addFriend(alice, bob, books);
        shareItem(bob, books, "Drill");
        LoopDetails d = details(books, "Books");

        RecyclerView members = d.frag.recyclerView;
        assertEquals(2, members.getAdapter().getItemCount());
        // The session user, Bob, is listed first as "You" with no phone; Alice follows with her
        // phone.
        assertEquals("You", text(members, 0, R.id.tvname));
        assertEquals(View.GONE, view(members, 0, R.id.tvphone).getVisibility());
        assertTrue(text(members, 1, R.id.tvname).startsWith("Alice"));
        // The phone is shown formatted, so non-digits are stripped before comparing.
        assertEquals(alice.getString("phone"), text(members, 1, R.id.tvphone).replaceAll("\\D", ""));

        d.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = d.frag1.recyclerView;
        assertEquals(20, items.getAdapter().getItemCount());
        // Newest first, so Bob's Drill, added last, leads.
        assertEquals("Drill", LoopDetails.mItems.get(0).get_name());
        items.scrollBy(0, 100000);
        // Scrolling to the end loads the remaining 2 items: 20 + 2 = 22, with the oldest, Novel 1,
        // at index 21.
        waitFor(() -> LoopDetails.mItems.size() == 22);
        assertEquals("Novel 1", LoopDetails.mItems.get(21).get_name());

        shareItem(alice, books, "Atlas");
        pull(d.frag1.swipeRefreshLayout);
        // The refresh starts again from the first page, so the list drops back to 20, with the new
        // Atlas first.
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

        // Only the spinner is shown, with no reload, so the tap must be ignored while it shows.
        d.frag1.swipeRefreshLayout.setRefreshing(true);
        tapRow(d.frag1.recyclerView, 0);
        assertNull(shadowOf(d).getNextStartedActivity());
        d.frag1.swipeRefreshLayout.setRefreshing(false);
        tapRow(d.frag1.recyclerView, 0);
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(ItemDetails.class.getName(), open.getComponent().getClassName());
        // Globe was shared after Atlas, so it is row 0.
        assertEquals("Globe", ((Items_Model) open.getParcelableExtra("obj")).get_name());
    }

    @Test
    public void job33_addItemButtonSharesTheNewItemWithTheLoop() throws Exception {
        JSONObject alice = user("Alice");
        // A second loop exists, so the form has to preselect Books and not just the only loop
        // there is.
        newLoop(alice, "Another", "admin");
        String books = newLoop(alice, "Books", "admin");
        LoopDetails d = details(books, "Books");
        d.tabLayout.getTabAt(1).select();
        // On the items tab, the add button opens AddItems for this loop.
        d.fab.performClick();
        Intent add = shadowOf(d).getNextStartedActivity();
        AddItems form = Robolectric.buildActivity(AddItems.class, add).setup().get();
        // The form sets its loops field to the loop id once it has loaded, and checks the loops
        // share option.
        waitFor(() -> books.equals(form.loops));
        assertTrue(form.rbloops.isChecked());
        form.etitemname.setText("Lamp");
        form.etquantity.setText("1");
        View lend = form.cblend;
        long t = SystemClock.uptimeMillis();
        lend.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down and an up inside the lend checkbox, as a finger tap.
        lend.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        form.btnsave.performClick();
        // Saving sends the item and finishes the form once the reply is handled.
        waitFor(form::isFinishing);

        // Handing RESULT_OK back to LoopDetails makes it reload the items, so the new Lamp appears
        // and the list shows.
        shadowOf(d).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> LoopDetails.mItems.size() == 1);
        assertEquals("Lamp", LoopDetails.mItems.get(0).get_name());
        assertEquals(View.VISIBLE, d.frag1.recyclerView.getVisibility());
    }

    @Test
    public void job34_callAMemberAsksForThePhonePermissionFirst() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        LoopDetails d = details(books, "Books");
        // Alice is the session user in row 0, so row 1 is Bob and the tapped phone is his.
        View phone = view(d.frag.recyclerView, 1, R.id.tvphone);

        // The first tap, without the permission, shows an explanation dialog; its positive button
        // asks for CALL_PHONE.
        phone.performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(d).getLastRequestedPermission().requestedPermissions);
        // Whatever activity that step started is not a call, and nothing else was started after
        // it.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(d).getNextStartedActivity().getAction());
        assertNull(shadowOf(d).getNextStartedActivity());
        // A denied answer shows the permission toast and places no call.
        d.onRequestPermissionsResult(LoopDetails.PERMISSIONS_REQUEST_CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(d.getString(R.string.lbl_loopdetails_phone_permission), toast());

        // Once granted, the same tap goes straight to ACTION_CALL with a tel: URI holding Bob's
        // number.
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + bob.getString("phone"), call.getDataString());
    }
    @Test
    public void job35_addAFriendAndAContactToTheLoop() throws Exception {
        // Erin uses the app but is not Alice's friend; Carol and Dave are friends but not yet
        // members.
        JSONObject erin = user("Erin");
        JSONObject carol = user("Carol");
        JSONObject dave = user("Dave");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, carol, null);
        addFriend(alice, dave, null);
        LoopDetails d = details(books, "Books");
        d.fab.performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(AddFriendsToLoops.class.getName(), open.getComponent().getClassName());

        AddFriendsToLoops add = Robolectric.buildActivity(AddFriendsToLoops.class, open).setup().get();
        waitFor(() -> add.frag.adapter != null);
        RecyclerView friends = add.frag.recyclerView;
        // The friends tab lists Alice's two friends who are not in the loop.
        assertEquals(2, friends.getAdapter().getItemCount());
        assertEquals("Carol", text(friends, 0, R.id.tvfriendname));
        tapRow(friends, 0);
        // Adding asks for confirmation; only the confirm button sends the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnconfirm).performClick();
        waitFor(() -> "Carol Tester has been added to Books".equals(toast()));
        assertTrue(isMember(books, carol));
        assertFalse(isMember(books, dave));

        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Three contacts, of which only Erin's number belongs to an app user.
        contacts.setResults(new Object[][]{{"Eric", "5550100"}, {"Erin", erin.getString("phone")}, {"Zoe", "5550199"}});
        shadowOf(add.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        ((TabLayout) add.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, add.recyclerView.getAdapter().getItemCount());
        ((EditText) add.findViewById(R.id.etsearch_contacts)).setText("eR");
        waitFor(() -> add.recyclerView.getAdapter().getItemCount() == 2);
        assertEquals("Erin", text(add.recyclerView, 1, R.id.tvname));
        view(add.recyclerView, 1, R.id.rlheader).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnconfirm).performClick();
        waitFor(() -> "Erin has been added to Books".equals(toast()));
        assertTrue(isMember(books, erin));

        // Back starts LoopDetails again with the loop's id and name, rather than just closing.
        add.onBackPressed();
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(LoopDetails.class.getName(), back.getComponent().getClassName());
        assertEquals(books, back.getStringExtra("loopid"));
        assertEquals("Books", back.getStringExtra("loopname"));
    }

    @Test
    public void job35_check_addingAsksFirstAndMembersWithoutRightsHaveNoAddButton() throws Exception {
        JSONObject carol = user("Carol");
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, carol, null);
        addFriend(alice, bob, books);
        Intent open = new Intent().putExtra("loopid", books).putExtra("loopname", "Books");
        AddFriendsToLoops add = Robolectric.buildActivity(AddFriendsToLoops.class, open).setup().get();
        waitFor(() -> add.frag.adapter != null);
        tapRow(add.frag.recyclerView, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and sends nothing, so Carol stays out.
        confirm.findViewById(R.id.btncancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(isMember(books, carol));

        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails member = details(books, "Books");
        // Bob is a member of an owner-only loop: the add button is hidden on the members tab but
        // shows on the items tab.
        assertEquals(View.GONE, member.fab.getVisibility());
        member.tabLayout.getTabAt(1).select();
        assertEquals(View.VISIBLE, member.fab.getVisibility());
    }

    @Test
    public void job36_ownerRemovesAMember() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject carol = user("Carol");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        addFriend(alice, carol, books);
        LoopDetails d = details(books, "Books");
        RecyclerView members = d.frag.recyclerView;
        // Alice plus two members; as owner, she sees the remove control on other members' rows.
        assertEquals(3, members.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(members, 1, R.id.lldelete).getVisibility());

        view(members, 1, R.id.lldelete).performClick();
        // A removal restarts LoopDetails with the same loop and finishes the current screen.
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent again = shadowOf(d).getNextStartedActivity();
        assertEquals(LoopDetails.class.getName(), again.getComponent().getClassName());
        assertEquals(books, again.getStringExtra("loopid"));
        assertTrue(d.isFinishing());
        assertEquals("Bob Tester has been removed from Books", toast());
        assertFalse(isMember(books, bob));
        assertTrue(isMember(books, carol));
    }

    @Test
    public void job36_check_noRemoveOnOnesOwnRowNorForMembers() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        LoopDetails owner = details(books, "Books");
        assertEquals("You", text(owner.frag.recyclerView, 0, R.id.tvname));
        // The owner's own row, shown as "You", never offers removal.
        assertEquals(View.GONE, view(owner.frag.recyclerView, 0, R.id.lldelete).getVisibility());

        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails member = details(books, "Books");
        // A member sees no remove control on any row, the owner's included.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, view(member.frag.recyclerView, i, R.id.lldelete).getVisibility());
        }
    }

    @Test
    public void job37_renameLoopAndSetWhoMayAdd() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);

        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails member = details(books, "Books");
        // Members get a different overflow menu (menu_more1), and their rename dialog hides the
        // who-may-add choice.
        assertFalse(member.toolbar.getMenu().findItem(R.id.menu_more).isVisible());
        assertTrue(member.toolbar.getMenu().findItem(R.id.menu_more1).isVisible());
        shadowOf(member).clickMenuItem(R.id.menu_update1);
        assertEquals(View.GONE, member.dialog1.findViewById(R.id.llradiogroup).getVisibility());
        ((EditText) member.dialog1.findViewById(R.id.edittext)).setText("Stories");
        member.dialog1.findViewById(R.id.btnadd).performClick();
        waitFor(() -> !member.dialog1.isShowing());
        assertEquals("The loop is now called Stories", toast());
        // The toolbar title follows the new name straight away.
        assertEquals("Details for Stories", member.toolbar.getTitle().toString());

        TestSession.storeSession(RuntimeEnvironment.getApplication(), alice);
        // Alice, the owner, sees the full menu. Since the loop was made with "admin", "only me"
        // starts out checked.
        LoopDetails owner = details(books, "Stories");
        assertTrue(owner.toolbar.getMenu().findItem(R.id.menu_more).isVisible());
        shadowOf(owner).clickMenuItem(R.id.menu_update);
        AlertDialog edit = owner.dialog1;
        assertEquals(View.VISIBLE, edit.findViewById(R.id.llradiogroup).getVisibility());
        assertTrue(((RadioButton) edit.findViewById(R.id.rbonlyme)).isChecked());
        ((EditText) edit.findViewById(R.id.edittext)).setText("Novels");
        edit.findViewById(R.id.rbanymember).performClick();
        edit.findViewById(R.id.btnadd).performClick();
        waitFor(() -> !edit.isShowing());
        assertEquals("Novels", query("SELECT loopname FROM loops WHERE loopid=?", books));
        // Both the new name and the any-member flag are stored.
        assertEquals("TRUE", query("SELECT any_member_can_add FROM loops WHERE loopid=?", books));
    }

    @Test
    public void job37_check_blankNameIsRefused() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        LoopDetails d = details(books, "Books");
        shadowOf(d).clickMenuItem(R.id.menu_update);
        ((EditText) d.dialog1.findViewById(R.id.edittext)).setText(" ");
        d.dialog1.findViewById(R.id.btnadd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A blank rename is refused with the same prompt as a blank new loop, and the stored name
        // stays.
        assertEquals(d.getString(R.string.lbl_loops_loopname), toast());
        assertTrue(d.dialog1.isShowing());
        assertEquals("Books", query("SELECT loopname FROM loops WHERE loopid=?", books));
    }

    /** Opens the confirmation of an overflow-menu action and answers it. */
    static void confirmMenu(LoopDetails d, int item, int button) {
        shadowOf(d).clickMenuItem(item);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation title ends with the loop's name, so the user sees which loop is meant.
        assertTrue(((TextView) confirm.findViewById(R.id.tvtitle)).getText().toString().endsWith(d.loopname));
        confirm.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void job38_memberLeavesTheLoop() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails d = details(books, "Books");
        // After Bob confirms leaving, the app returns to the Loops list and Bob is no longer a
        // member.
        confirmMenu(d, R.id.menu_leave1, R.id.btnconfirm);
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        assertEquals(Loops.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("You have left the loop Books", toast());
        assertFalse(isMember(books, bob));
        assertTrue(isMember(books, alice));
    }

    @Test
    public void job38_check_noStaysInTheLoop() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        LoopDetails d = details(books, "Books");
        // The owner's leave option answered with Cancel: nothing starts and membership stays.
        confirmMenu(d, R.id.menu_leave, R.id.btncancel);
        assertNull(shadowOf(d).getNextStartedActivity());
        assertTrue(isMember(books, alice));
    }

    @Test
    public void job39_ownerDeletesTheLoop() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        addFriend(alice, bob, books);
        LoopDetails d = details(books, "Books");
        confirmMenu(d, R.id.menu_delete, R.id.btnconfirm);
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        assertEquals(Loops.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("The loop Books has been deleted", toast());
        assertEquals("0", query("SELECT COUNT(*) FROM loops WHERE loopid=?", books));
        // Once the loop is deleted, Bob's list of loops comes back empty, so it is gone for
        // members too.
        assertEquals("0", TestSession.call(bob, "getloops2").getString("count"));
    }

    @Test
    public void job39_check_noKeepsTheLoop() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        LoopDetails d = details(books, "Books");
        confirmMenu(d, R.id.menu_delete, R.id.btncancel);
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals("1", query("SELECT COUNT(*) FROM loops WHERE loopid=?", books));
    }

    @Test
    public void unsubscribedUserGetsTheExpiryScreenAndAStaleSessionIsEnded() throws Exception {
        // Una has no subscription; the Loops screen starts ExpiryDialog with a non-empty message.
        TestSession.storeSession(RuntimeEnvironment.getApplication(), TestSession.newUser("Una", false));
        Loops loops = Robolectric.buildActivity(Loops.class).setup().get();
        waitFor(() -> shadowOf(loops).peekNextStartedActivity() != null);
        Intent expiry = shadowOf(loops).getNextStartedActivity();
        assertEquals(ExpiryDialog.class.getName(), expiry.getComponent().getClassName());
        assertFalse(expiry.getStringExtra("subscription_message").isEmpty());

        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        Shared_Preference prefs = new Shared_Preference(RuntimeEnvironment.getApplication());
        // A token the server does not know: LoopDetails' request is refused, the stored token is
        // cleared, and the session-expired dialog shows.
        prefs.setaccesstoken("stale");
        Robolectric.buildActivity(LoopDetails.class, new Intent().putExtra("loopid", books).putExtra("loopname", "Books")).setup();
        waitFor(() -> prefs.getaccesstoken().isEmpty());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvtitle);
        assertEquals("Session expired, Please login again to continue.", title.getText().toString());
    }

    @Test
    public void memberAllowedToAddGetsTheOwnersMenuButOnlyTheOwnerMayDelete() throws Exception {
        JSONObject bob = user("Bob");
        JSONObject alice = user("Alice");
        // A loop where any member may add gives Bob the add button and the owner's menu. The
        // server still refuses his delete with a toast, and the loop stays.
        String books = newLoop(alice, "Books", "anymember");
        addFriend(alice, bob, books);
        TestSession.storeSession(RuntimeEnvironment.getApplication(), bob);
        LoopDetails d = details(books, "Books");
        assertEquals(View.VISIBLE, d.fab.getVisibility());
        confirmMenu(d, R.id.menu_delete, R.id.btnconfirm);
        waitFor(() -> "Only the loop's owner can delete it".equals(toast()));
        assertNull(shadowOf(d).getNextStartedActivity());
        assertEquals("1", query("SELECT COUNT(*) FROM loops WHERE loopid=?", books));
    }

    @Test
    public void contactsNeedThePermissionAndAContactNotOnTheAppIsInvited() throws Exception {
        JSONObject alice = user("Alice");
        String books = newLoop(alice, "Books", "admin");
        Intent open = new Intent().putExtra("loopid", books).putExtra("loopname", "Books");
        AddFriendsToLoops add = Robolectric.buildActivity(AddFriendsToLoops.class, open).setup().get();
        TabLayout tabs = (TabLayout) add.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Selecting the contacts tab asks for READ_CONTACTS; the test answers with request code
        // 100.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(add).getLastRequestedPermission().requestedPermissions);
        add.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.lbl_contactlist_contactpermission), toast());
        // After a denial, the permission toast shows and the contacts list gets no adapter.
        assertNull(add.recyclerView.getAdapter());

        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // Zoe is not on the app. After the confirmation, a dialog with a yes button appears, and
        // the loop still has only its owner as a member.
        contacts.setResults(new Object[][]{{"Zoe", "555-0199"}});
        shadowOf(add.getContentResolver()).setCursor(Phone.CONTENT_URI, contacts);
        add.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        view(add.recyclerView, 0, R.id.rlheader).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnconfirm).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnyes) != null);
        assertEquals("1", query("SELECT COUNT(*) FROM loop_members WHERE loopid=?", books));
    }
}
