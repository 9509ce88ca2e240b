/*
 * Robolectric tests drive the item screens for adding, viewing, requesting, editing and deleting
 * items, and check both what the screens show and the rows the local test server stores. Each test
 * first builds its data through TestSession server calls or direct SQL: users, loops, friendships
 * and listed items. It then signs in as the user whose view is tested, builds the activities and
 * drives them with touch events. Where one screen would return a result to another, the test
 * passes that result on by hand. waitFor polls the main looper until background calls and posted
 * callbacks finish. The tests share static lists (Items2.mItems, Items2.My_Items,
 * LoopDetails.mItems), the single stored session, and the latest toast and dialog, so the order of
 * setup steps matters.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Jobs 16-21: add, view, request, edit and delete items, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ItemsEditJobsTest {

    /**
     * Starts the test server before each test, so the TestSession and TestServer.db calls in the
     * helpers have something to reach.
     */
    @Before
    public void server() {
        TestServer.start();
    }

    // ------------------------------------------------------------------ helpers

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 seconds in all, and stops as soon as the
        // condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Running the main looper's queue on each round lets network callbacks posted back to
            // the UI thread run, such as list updates and dialog dismissals.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition that never became true fails the test
        // here instead of letting it go on with half-loaded screens.
        assertTrue(done.getAsBoolean());
    }

    /** A finger down and up on the view, as a user taps it (the app's checkboxes act only on touch). */
    static void tap(View v) {
        // The down and up events share one down time and are 20 ms apart. The touch lands at (1,1)
        // in the view's own coordinates, as the last two float arguments give.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling afterwards runs any click or check-change work the touch posted before the test
        // reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on row pos of a list that takes taps through RecyclerTouchListener. */
    static void tapRow(RecyclerView rv, int pos) {
        // Idles first so the RecyclerView has laid out its rows; findViewByPosition returns null
        // for a row that is not laid out, and the next line would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.getLayoutManager().findViewByPosition(pos);
        // The row's left and top are relative to the RecyclerView, so the centre point is in the
        // coordinates the list expects. For a row at top 200 and 100 high, y is 250.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the RecyclerView rather than the row, so that a touch listener attached
        // to the list sees the whole gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly; any text watchers on the field still fire, as with typing.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** No progress dialog (the app shows one while each call is out) is left on the screen. */
    static boolean settled() {
        // Looks only at the most recent dialog; an older dialog left showing beneath a newer,
        // dismissed one is not checked.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing();
    }

    static String toast() {
        // Returns null until a toast has been shown, which is why one later wait checks for null
        // before calling startsWith.
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        // Resolves a string resource, so the tests compare toasts with the app's own message text
        // and not with copied literals.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String query(String sql, Object... args) throws Exception {
        // Each call opens its own connection, and try-with-resources closes it together with the
        // statement and its result set.
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement(sql)) {
            // JDBC parameters count from 1, hence i + 1; setObject lets String and Long arguments
            // be bound without naming their types.
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            ResultSet rs = st.executeQuery();
            // Gives only the first column of the first row as text, or null when no row matches;
            // callers write their SQL so the answer fits in one value.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs an insert or update with bound parameters and ignores the row count; the tests use it
     * to set states that no screen offers.
     */
    static void exec(String sql, Object... args) throws Exception {
        try (Connection c = TestServer.db(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            st.executeUpdate();
        }
    }

    /** A new subscribed user, signed in on the device. */
    static JSONObject user(String name) throws Exception {
        // The true argument is the one the subscribed users get; the expiry test passes false for
        // a user that hits the subscription check.
        JSONObject u = TestSession.newUser(name, true);
        // Signing in replaces whatever session was stored, so after two user calls the device acts
        // as the second user.
        signIn(u);
        return u;
    }

    static void signIn(JSONObject u) throws Exception {
        // Writes the user's session into the app's stored preferences, the same place the screens
        // read the signed-in user from.
        TestSession.storeSession(RuntimeEnvironment.getApplication(), u);
    }

    static String loop(JSONObject owner, String name) throws Exception {
        // Creates the loop through the server's own endpoint and returns its id as the string the
        // app passes around in intents.
        return TestSession.call(owner, "createloops", "loopname", name, "loop_admin", "admin", "created_datetime", "2024-05-01 10:00:00")
                .getString("loopid");
    }

    static void befriend(JSONObject a, JSONObject b) throws Exception {
        // The first user adds the second by phone number; after this the second user's friends'
        // feed holds the first user's items, as the view and request tests rely on.
        TestSession.call(a, "addfriends", "phone", b.getString("phone"), "friend_displayname", "", "created_datetime", "2024-05-01 10:00:00");
    }

    /** An item the owner listed (shared with friends), with n pictures on the server; returns its id. */
    static String listed(JSONObject owner, String name, String quantity, String flag, int n) throws Exception {
        // The flag names the type column that is set to "1" (sell, lend, borrow or giveaway). Only
        // a sell item gets the "$25" sale price. The share_item_with value "1" matches the doc's
        // "shared with friends".
        JSONObject r = TestSession.call(owner, "additemsmultipleimages", "name", name, "quantity", quantity, "brand", "", "description", "",
                flag, "1", "sale_price", flag.equals("sell") ? "$25" : "", "rental_price", "", "from_duration", "", "to_duration", "",
                "max_time", "", "created_datetime", "2024-05-01 10:00:00", "imagecheck", "false", "share_item_with", "1", "loops", "");
        // With imagecheck "false" the server stores the item without any upload, so the pictures
        // are added in the loop below.
        String itemid = r.getString("itemid");
        // Inserts n picture rows straight into item_images, named p0.jpg to p(n-1).jpg under
        // AppConfig.AppURL, so the screens count n images without a real upload.
        for (int i = 0; i < n; i++) {
            exec("INSERT INTO item_images(itemid, userid, file, image_url, created_at) VALUES(?,?,?,?,CURRENT_TIMESTAMP)",
                    Long.parseLong(itemid), owner.getLong("userid"), "p" + i + ".jpg", "https://" + AppConfig.AppURL + "/Kettle/uploads/p" + i + ".jpg");
        }
        return itemid;
    }

    /** Items2 opened as the app opens it, once its lists have arrived. */
    static Items2 home() throws InterruptedException {
        // Clears both static lists first, since they outlive an activity. Without this, the waits
        // below could match an item left over from an earlier screen or test.
        Items2.mItems.clear();
        Items2.My_Items.clear();
        // setup() takes the activity through create, start and resume; loading the lists begins
        // there and finishes on background callbacks.
        Items2 home = Robolectric.buildActivity(Items2.class).setup().get();
        // Waits until no progress dialog is showing, which the settled helper treats as the calls
        // having returned.
        waitFor(ItemsEditJobsTest::settled);
        return home;
    }

    /** The screen a tap on the named item opens, from the home grid of friends' items or of my items. */
    static Intent tapItem(Items2 home, boolean mine, String name) throws InterruptedException {
        // Friends' items and the user's own items are kept in separate static lists, and the name
        // is looked up in the list that matches the chosen grid.
        List<Items_Model> list = mine ? Items2.My_Items : Items2.mItems;
        // A list is filled asynchronously, so the wait holds back the tap until the item has
        // arrived.
        waitFor(() -> position(list, name) >= 0);
        // Moves the pager to page 1 before the my-items list is tapped, so that list's
        // RecyclerView is the one on screen to take the touch.
        if (mine) ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The list index is used as the adapter position, which assumes the grid shows the list in
        // the same order.
        tapRow((RecyclerView) home.findViewById(mine ? R.id.myitems_recycler_view : R.id.items_recycler_view), position(list, name));
        // getNextStartedActivity removes the intent from the queue, so a second call would return
        // the next launch and not this one.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    static int position(List<Items_Model> list, String name) {
        // Exact, case-sensitive name match; returns the first match, or -1 when the name is
        // absent, which the waits in tapItem treat as not loaded yet.
        for (int i = 0; i < list.size(); i++) if (name.equals(list.get(i).get_name())) return i;
        return -1;
    }

    /**
     * Builds a real JPEG file at the given size, so the picker result points to photos the add
     * screen can decode and show.
     */
    static String jpeg(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Red grows with x and green with y, giving a gradient. For w = 1600 and x = 800, red is
        // 800 * 255 / 1600 = 127, shifted into bits 16 to 23.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
        // The temporary file is left in place, and only its path is returned, as the picker's
        // Image model takes it.
        File f = File.createTempFile("photo", ".jpg");
        ImageIO.write(img, "jpg", f);
        return f.getPath();
    }

    // ------------------------------------------------------------------ job 16

    @Test
    public void addItemWithPhotosSharedWithChosenLoops() throws Exception {
        // Creates three loops, so the choice dialog lists "All Loops" followed by Climbers,
        // Kayakers and Runners, the order the item clicks below rely on.
        JSONObject ann = user("ann");
        String climbers = loop(ann, "Climbers"), kayakers = loop(ann, "Kayakers"), runners = loop(ann, "Runners");
        Items2 home = home();
        home.findViewById(R.id.fab).performClick();
        IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        // The floating button starts AddItems for a result with request code 200; the same intent
        // is later used to return RESULT_OK to the home screen.
        assertEquals(200, opened.requestCode);
        AddItems add = Robolectric.buildActivity(AddItems.class, opened.intent).setup().get();
        MultichoiceSpinner spinner = add.findViewById(R.id.spinnerloops);
        // The spinner reads "All Loops" only once the loops have loaded, so this wait also makes
        // sure the dialog below holds all three loops.
        waitFor(() -> "All Loops".equals(spinner.getSelectedItem()));

        type(add, R.id.etitemname, "Camping stove");
        type(add, R.id.etquantity, "3");
        type(add, R.id.etbrand, "Primus");
        type(add, R.id.etshortdescription, "Two burners");
        // Give-away, then the switch there and back: sell and lend can be chosen again.
        tap(add.findViewById(R.id.cbgiveaway));
        // Tapping the owned switch off and on again after Give-away clears the lock that Give-away
        // puts on the other type boxes; without it the sell and lend taps would not take.
        tap(add.findViewById(R.id.switchiownthisitem));
        tap(add.findViewById(R.id.switchiownthisitem));
        tap(add.findViewById(R.id.cbsell));
        tap(add.findViewById(R.id.cblend));
        type(add, R.id.etsaleprice, "25");
        tap(add.findViewById(R.id.rbloops));
        assertEquals(View.VISIBLE, add.findViewById(R.id.llselectloops).getVisibility());
        // Clicking the spinner opens its multi-choice AlertDialog; idling lets the dialog come up
        // before it is fetched.
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choose).clickOnItem(0); // "All Loops" off
        shadowOf(choose).clickOnItem(1); // Climbers
        shadowOf(choose).clickOnItem(3); // Runners
        // Choices are applied only on the positive button, after which the spinner shows the
        // chosen loop names joined by ", ".
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Climbers, Runners", spinner.getSelectedItem());

        // With no photos held yet, the photo area opens a dialog whose list offers the sources;
        // row 0 is Gallery.
        tap(add.findViewById(R.id.llimage));
        RecyclerView sources = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        tapRow(sources, 0); // Gallery
        IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(AlbumSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The gallery picker is limited to 5 images through its "limit" extra.
        assertEquals(5, picker.intent.getIntExtra("limit", 0));
        ArrayList<Image> picked = new ArrayList<>();
        // The three photos differ in size and orientation (landscape 1600x1200, portrait 600x800,
        // landscape 800x600).
        picked.add(new Image(jpeg(1600, 1200)));
        picked.add(new Image(jpeg(600, 800)));
        picked.add(new Image(jpeg(800, 600)));
        // Feeds the picker's answer back as the "images" parcelable list, in the form the add
        // screen reads.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        // Decoding runs off the UI thread, so the test waits until the third thumbnail is visible.
        waitFor(() -> add.findViewById(R.id.ivimage3).getVisibility() == View.VISIBLE);

        // With photos held, the photo area opens ImageListing: one is removed there.
        tap(add.findViewById(R.id.llimage));
        // A second tap on the photo area, now with photos held, opens ImageListing for a result
        // instead of the source dialog.
        IntentForResult review = shadowOf(add).getNextStartedActivityForResult();
        ImageListing listing = Robolectric.buildActivity(ImageListing.class, review.intent).setup().get();
        RecyclerView photos = listing.findViewById(R.id.recycler_view);
        assertEquals(3, photos.getAdapter().getItemCount());
        // Removes the third photo (position 2); the adapter count drops from 3 to 2 at once.
        photos.getLayoutManager().findViewByPosition(2).findViewById(R.id.tvremove).performClick();
        assertEquals(2, photos.getAdapter().getItemCount());
        // Back press sets the listing's result; the separately built activities are not linked, so
        // the test forwards that result code to AddItems by hand.
        listing.onBackPressed();
        shadowOf(add).receiveResult(review.intent, shadowOf(listing).getResultCode(), null);
        // The remaining two thumbnails stay visible and the third slot is hidden, showing the held
        // photos were updated from the listing.
        assertEquals(View.VISIBLE, add.findViewById(R.id.ivimage2).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.ivimage3).getVisibility());

        tap(add.findViewById(R.id.btnsave));
        // The add screen finishes only after a successful upload, so finishing is the signal that
        // the server call returned.
        waitFor(add::isFinishing);
        assertEquals("Your item Camping stove has been added", toast());
        String itemid = query("SELECT itemid FROM items WHERE userid=? AND name='Camping stove'", ann.getLong("userid"));
        // Expected fields in order: quantity 3, brand, description, sell 1, lend 1, borrow 0, sale
        // price "$25" (the typed 25 with a dollar sign added) and share value 2, the value the
        // loop-preselected test also expects.
        assertEquals("3|Primus|Two burners|1|1|0|$25|2", query("SELECT quantity||'|'||brand||'|'||description||'|'||sell||'|'||lend||'|'||borrow"
                + "||'|'||sale_price||'|'||share_item_with FROM items WHERE itemid=?", itemid));
        // Ordered by loop id, the expected text assumes the Climbers id sorts before the Runners
        // id because it was created first; Kayakers must be absent.
        assertEquals(climbers + "," + runners, query("SELECT LISTAGG(loopid, ',') WITHIN GROUP (ORDER BY loopid) FROM item_loops WHERE itemid=?", itemid));
        // Two image rows, not three: the photo removed in the listing was not uploaded.
        assertEquals("2", query("SELECT COUNT(*) FROM item_images WHERE itemid=?", itemid));

        // Back on the home screen, My Items reloads with the new item.
        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Returning RESULT_OK to the home screen starts a reload of My Items, and the item arrives
        // with its two pictures.
        waitFor(() -> position(Items2.My_Items, "Camping stove") >= 0);
        assertEquals(2, Items2.My_Items.get(position(Items2.My_Items, "Camping stove")).get_arraylistimages().size());
    }

    @Test
    public void addItemFromLoopDetailsHasItsLoopPreselected() throws Exception {
        JSONObject ann = user("ann");
        // A second loop is created so that preselecting Chess shows the chosen loop was taken from
        // the intent and not just because it was the only one.
        loop(ann, "Book club");
        String chess = loop(ann, "Chess");
        LoopDetails details = Robolectric.buildActivity(LoopDetails.class,
                new Intent().putExtra("loopid", chess).putExtra("loopname", "Chess")).setup().get();
        waitFor(ItemsEditJobsTest::settled);
        ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The add button is reached on the pager's page 1 of the loop screen, and it starts
        // AddItems with request code 201.
        details.findViewById(R.id.fab).performClick();
        IntentForResult opened = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(201, opened.requestCode);
        AddItems add = Robolectric.buildActivity(AddItems.class, opened.intent).setup().get();
        MultichoiceSpinner spinner = add.findViewById(R.id.spinnerloops);
        waitFor(() -> "Chess".equals(spinner.getSelectedItem()));
        // Opening from a loop checks the loops radio button as well as selecting that loop.
        assertTrue(((android.widget.RadioButton) add.findViewById(R.id.rbloops)).isChecked());

        type(add, R.id.etitemname, "Chess clock");
        type(add, R.id.etquantity, "1");
        tap(add.findViewById(R.id.cbgiveaway));
        tap(add.findViewById(R.id.btnsave));
        waitFor(add::isFinishing);
        String itemid = query("SELECT itemid FROM items WHERE userid=? AND name='Chess clock'", ann.getLong("userid"));
        // Share value 2 and the give-away flag 1; one loop row, so LISTAGG needs no ordering here.
        assertEquals("2|1", query("SELECT share_item_with||'|'||giveaway FROM items WHERE itemid=?", itemid));
        assertEquals(chess, query("SELECT LISTAGG(loopid, ',') FROM item_loops WHERE itemid=?", itemid));

        // The loop's item list reloads and holds it.
        shadowOf(details).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Forwarding RESULT_OK to the loop screen reloads its static item list.
        waitFor(() -> position(LoopDetails.mItems, "Chess clock") >= 0);
    }

    /** The checks before upload, in their order: name, quantity, a type; and "loops" refused while the user has none. */
    @Test
    public void addItemChecksItsFieldsBeforeUploading() throws Exception {
        JSONObject ann = user("ann");
        // The user has no loops, so the loops choice has nothing to share with, which the last
        // check depends on.
        AddItems add = Robolectric.buildActivity(AddItems.class, new Intent().putExtra("classname", "Items2")).setup().get();
        waitFor(ItemsEditJobsTest::settled);
        type(add, R.id.etquantity, "2");
        tap(add.findViewById(R.id.btnsave));
        assertEquals(str(R.string.lbl_additems_itemname), toast());
        type(add, R.id.etitemname, "Tent");
        type(add, R.id.etquantity, "");
        tap(add.findViewById(R.id.btnsave));
        assertEquals(str(R.string.lbl_additems_quantity), toast());
        type(add, R.id.etquantity, "2");
        tap(add.findViewById(R.id.btnsave));
        // With name and quantity both set, the missing type is the next reason to refuse.
        assertEquals(str(R.string.lbl_additems_itemtype1), toast());
        tap(add.findViewById(R.id.rbloops));
        // Choosing loops with no loops is refused at once with a toast, and the selection falls
        // back to everyone.
        assertEquals(str(R.string.lbl_additems_sharewith), toast());
        assertTrue(((android.widget.RadioButton) add.findViewById(R.id.rbeveryone)).isChecked());
        assertFalse(add.isFinishing());
        // No item row exists for the user, so none of the refused saves reached the server.
        assertEquals("0", query("SELECT COUNT(*) FROM items WHERE userid=?", ann.getLong("userid")));
    }

    /** MultichoiceSpinner's "All Loops" entry, the default after the loops arrive, shares with every loop of the user, also after a refused save. */
    @Test
    public void allLoopsSharesWithEveryLoop() throws Exception {
        JSONObject ann = user("ann");
        // Two loops; "All Loops" must turn into both ids on save.
        String a = loop(ann, "Alpha"), b = loop(ann, "Beta");
        AddItems add = Robolectric.buildActivity(AddItems.class, new Intent().putExtra("classname", "Items2")).setup().get();
        MultichoiceSpinner spinner = add.findViewById(R.id.spinnerloops);
        waitFor(() -> "All Loops".equals(spinner.getSelectedItem()));
        // a save refused while sharing with everyone keeps the loop choice
        tap(add.findViewById(R.id.btnsave));
        // The refused save happens while the item is shared with everyone, before loops are
        // chosen.
        assertEquals(str(R.string.lbl_additems_itemname), toast());
        type(add, R.id.etitemname, "Ladder");
        type(add, R.id.etquantity, "1");
        tap(add.findViewById(R.id.cblend));
        tap(add.findViewById(R.id.rbloops));
        tap(add.findViewById(R.id.btnsave));
        waitFor(add::isFinishing);
        String itemid = query("SELECT itemid FROM items WHERE userid=? AND name='Ladder'", ann.getLong("userid"));
        // Both loop ids are stored, sorted by id, though neither loop was picked by name.
        assertEquals(a + "," + b, query("SELECT LISTAGG(loopid, ',') WITHIN GROUP (ORDER BY loopid) FROM item_loops WHERE itemid=?", itemid));
    }

    // ------------------------------------------------------------------ jobs 17-19

    @Test
    public void viewItemDetailsAndPhotos() throws Exception {
        // The second user call leaves the friend signed in, so the home screen shows the friend's
        // feed with the owner's items.
        JSONObject ann = user("ann"), bob = user("bob");
        befriend(ann, bob);
        listed(ann, "Tent", "3", "sell", 2);
        Intent opened = tapItem(home(), false, "Tent");
        assertEquals(ItemDetails.class.getName(), opened.getComponent().getClassName());
        ItemDetails details = Robolectric.buildActivity(ItemDetails.class, opened).setup().get();
        assertEquals("Tent", ((TextView) details.findViewById(R.id.tvitemname)).getText().toString());
        assertEquals("3", ((TextView) details.findViewById(R.id.tvquantity)).getText().toString());
        assertEquals("$25", ((TextView) details.findViewById(R.id.tvsaleprice)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.cbsell).getVisibility());
        // A sell-only item shows its sell box and hides the lend box.
        assertEquals(View.GONE, details.findViewById(R.id.cblend).getVisibility());
        // For a sell item the button reads "Send Request"; the borrow test expects "Send Message"
        // instead.
        assertEquals("Send Request", ((TextView) details.findViewById(R.id.btnrequest)).getText().toString());

        tap(details.findViewById(R.id.llimage));
        Intent photos = shadowOf(details).getNextStartedActivity();
        // The photo area opens the read-only ImageListing_View, which lists the two stored
        // pictures.
        ImageListing_View view = Robolectric.buildActivity(ImageListing_View.class, photos).setup().get();
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** The owner, opening an own item from a loop's item list, gets no request button. */
    @Test
    public void ownerSeesNoRequestButton() throws Exception {
        JSONObject ann = user("ann");
        String chess = loop(ann, "Chess");
        // Calls the server directly to list an item that is shared only with the Chess loop (share
        // value 2 with the loop id).
        TestSession.call(ann, "additemsmultipleimages", "name", "Board", "quantity", "1", "lend", "1", "created_datetime", "2024-05-01 10:00:00",
                "imagecheck", "false", "share_item_with", "2", "loops", chess);
        LoopDetails loop = Robolectric.buildActivity(LoopDetails.class,
                new Intent().putExtra("loopid", chess).putExtra("loopname", "Chess")).setup().get();
        waitFor(() -> position(LoopDetails.mItems, "Board") >= 0);
        ((ViewPager) loop.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The loop's item list sits on page 1, in recycler_view1, and is tapped at the item's
        // place in LoopDetails.mItems.
        tapRow((RecyclerView) loop.findViewById(R.id.recycler_view1), position(LoopDetails.mItems, "Board"));
        ItemDetails details = Robolectric.buildActivity(ItemDetails.class, shadowOf(loop).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, details.findViewById(R.id.btnrequest).getVisibility());
    }

    @Test
    public void requestItemWithinTheListedQuantity() throws Exception {
        JSONObject ann = user("ann"), bob = user("bob");
        befriend(ann, bob);
        String itemid = listed(ann, "Kayak", "3", "sell", 0);
        ItemDetails details = Robolectric.buildActivity(ItemDetails.class, tapItem(home(), false, "Kayak")).setup().get();
        tap(details.findViewById(R.id.btnrequest));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText quantity = dialog.findViewById(R.id.etquantity);
        // The quantity field starts at the listed amount, 3.
        assertEquals("3", quantity.getText().toString());
        // Appending turns the text into "35"; the dialog refuses it with a toast and puts back
        // "3".
        quantity.append("5"); // 35 is more than listed
        assertEquals("Quantity cannot be zero (or) greater than 3", toast());
        assertEquals("3", quantity.getText().toString());
        // Clearing and then appending types 2 one key at a time, as a user would, so the field's
        // watcher sees a valid value.
        quantity.setText("");
        quantity.append("2");
        tap(dialog.findViewById(R.id.tvsend));
        waitFor(() -> toast().startsWith("Your request has been sent"));
        // The stored row holds request type 4, quantity 2 and status 1 for this sender and item;
        // the numbers are compared as the server stores them.
        assertEquals("4|2|1", query("SELECT request_type||'|'||quantity||'|'||status FROM item_requests WHERE itemid=? AND senderid=?",
                itemid, bob.getLong("userid")));
    }

    /** What the request button refuses: an empty quantity, an item marked not available, a second request. */
    @Test
    public void requestRefusals() throws Exception {
        JSONObject ann = user("ann"), bob = user("bob");
        befriend(ann, bob);
        // Three items, one per refusal: Kayak already requested, Canoe marked not available, Raft
        // for the empty quantity.
        String kayak = listed(ann, "Kayak", "2", "sell", 0);
        String canoe = listed(ann, "Canoe", "1", "lend", 0);
        listed(ann, "Raft", "1", "lend", 0);
        // Sets the not-available flag directly, since no step in this test turns it on through a
        // screen.
        exec("UPDATE items SET notavailable='1' WHERE itemid=?", Long.parseLong(canoe));
        // The friend's pending request on Kayak is made through the server before the screens
        // load, so the button finds it on this item.
        TestSession.call(bob, "itemrequest", "itemid", kayak, "senderid", bob.getString("userid"), "receiverid", ann.getString("userid"),
                "request_type", "4", "status", "1", "quantity", "1", "request_datetime", "2024-05-02 10:00:00");
        // One home screen serves all three taps; each tapItem call consumes its own started
        // intent.
        Items2 home = home();
        ItemDetails pending = Robolectric.buildActivity(ItemDetails.class, tapItem(home, false, "Kayak")).setup().get();
        tap(pending.findViewById(R.id.btnrequest));
        assertEquals(str(R.string.lbl_itemdetails_pendingrequest), toast());
        ItemDetails unavailable = Robolectric.buildActivity(ItemDetails.class, tapItem(home, false, "Canoe")).setup().get();
        tap(unavailable.findViewById(R.id.btnrequest));
        assertEquals(str(R.string.lbl_itemdetails_request), toast());
        ItemDetails raft = Robolectric.buildActivity(ItemDetails.class, tapItem(home, false, "Raft")).setup().get();
        tap(raft.findViewById(R.id.btnrequest));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etquantity)).setText("");
        tap(dialog.findViewById(R.id.tvsend));
        assertEquals(str(R.string.lbl_itemdetails_toastquantity), toast());
        // Still only the one request made in setup: none of the three refusals reached the server.
        assertEquals("1", query("SELECT COUNT(*) FROM item_requests WHERE senderid=?", bob.getLong("userid")));
    }

    @Test
    public void tellOwnerYouAlsoWantItByText() throws Exception {
        JSONObject ann = user("ann"), bob = user("bob");
        befriend(ann, bob);
        // A borrow item is one the owner wants, so the detail button offers a message instead of a
        // request.
        listed(ann, "Drone", "1", "borrow", 0);
        ItemDetails details = Robolectric.buildActivity(ItemDetails.class, tapItem(home(), false, "Drone")).setup().get();
        assertEquals("Send Message", ((TextView) details.findViewById(R.id.btnrequest)).getText().toString());
        tap(details.findViewById(R.id.btnrequest));
        // Confirming in the dialog starts an SMS compose intent.
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnyes));
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The smsto: address is the owner's phone from the user record, so the text goes to the
        // item's owner.
        assertEquals("smsto:" + ann.getString("phone"), sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("listed Drone"));
    }

    // ------------------------------------------------------------------ jobs 20-21

    @Test
    public void editThenDeleteMyItem() throws Exception {
        JSONObject ann = user("ann");
        // One picture row, so the check below can show editing keeps the existing images.
        String itemid = listed(ann, "Bike", "2", "lend", 1);
        Items2 home = home();
        Intent opened = tapItem(home, true, "Bike");
        // Tapping one of the user's own items opens the editor, UpdateItems_Old, and not the
        // details screen.
        assertEquals(UpdateItems_Old.class.getName(), opened.getComponent().getClassName());
        UpdateItems_Old edit = Robolectric.buildActivity(UpdateItems_Old.class, opened).setup().get();
        // The editor fills its fields from a background load, so the test waits for the name to
        // appear before editing.
        waitFor(() -> "Bike".equals(((EditText) edit.findViewById(R.id.etitemname)).getText().toString()));
        type(edit, R.id.etitemname, "Mountain bike");
        tap(edit.findViewById(R.id.cbsell));
        type(edit, R.id.etsaleprice, "90");
        tap(edit.findViewById(R.id.btnsave));
        waitFor(edit::isFinishing);
        assertEquals("Your item Mountain bike has been updated", toast());
        // The editor reports its result through the static Items2.resultcode field, not through
        // the activity result.
        assertEquals(Activity.RESULT_OK, Items2.resultcode);
        // Expected fields: the new name, quantity 2 unchanged, sell 1 added, lend 1 kept, "$90"
        // from the typed 90, and still 1 image row.
        assertEquals("Mountain bike|2|1|1|$90|1", query("SELECT name||'|'||quantity||'|'||sell||'|'||lend||'|'||sale_price||'|'||"
                + "(SELECT COUNT(*) FROM item_images m WHERE m.itemid=i.itemid) FROM items i WHERE itemid=?", itemid));

        // A new editor is built from the same intent, so it loads the now-renamed item.
        UpdateItems_Old again = Robolectric.buildActivity(UpdateItems_Old.class, opened).setup().get();
        waitFor(ItemsEditJobsTest::settled);
        again.findViewById(R.id.lldelete).performClick();
        waitFor(again::isFinishing);
        assertEquals("Your item Mountain bike has been deleted", toast());
        // Deleting also finishes the home screen that opened the editor.
        assertTrue(home.isFinishing());
        // Deletion sets the deleted flag and leaves the row in place.
        assertEquals("1", query("SELECT deleted FROM items WHERE itemid=?", itemid));
    }

    /**
     * Switching a wanted item to owned reports the type change (its pending request is cancelled);
     * not available frees the boxes a give-away locked; a loop deleted since the list loaded does
     * not stop the editor.
     */
    @Test
    public void editChangesTypeOptionsAndLoops() throws Exception {
        JSONObject ann = user("ann"), bob = user("bob");
        String wanted = listed(ann, "Ladder", "1", "borrow", 0);
        listed(ann, "Lamp", "1", "giveaway", 0);
        // The Tent is put into the Campers loop by SQL below; that loop is deleted after the lists
        // load.
        String tent = listed(ann, "Tent", "1", "lend", 0), loopid = loop(ann, "Campers");
        exec("UPDATE items SET share_item_with='2' WHERE itemid=?", Long.parseLong(tent));
        exec("INSERT INTO item_loops(itemid, loopid) VALUES(?,?)", Long.parseLong(tent), Long.parseLong(loopid));
        // A pending request on the wanted Ladder, type 7 and status 1, inserted directly so the
        // type change has a request to act on.
        exec("INSERT INTO item_requests(itemid, itemname, senderid, receiverid, request_type, status, quantity, requested_at)"
                + " VALUES(?,'Ladder',?,?,7,1,1,CURRENT_TIMESTAMP)", Long.parseLong(wanted), bob.getLong("userid"), ann.getLong("userid"));
        // The second user call replaced the session, so the owner signs in again before opening
        // the home screen.
        signIn(ann);
        Items2 home = home();
        // Deleting the loop after home() loaded leaves the Tent's loaded data pointing to a loop
        // that no longer exists.
        TestSession.call(ann, "deleteloops", "loopid", loopid);

        UpdateItems_Old edit = Robolectric.buildActivity(UpdateItems_Old.class, tapItem(home, true, "Ladder")).setup().get();
        waitFor(() -> "Ladder".equals(((EditText) edit.findViewById(R.id.etitemname)).getText().toString()));
        // The first switch tap moves the wanted item to owned, which shows the owned type boxes.
        tap(edit.findViewById(R.id.switchiownthisitem));
        // Give-away, then the switch there and back: sell can be chosen again.
        tap(edit.findViewById(R.id.cbgiveaway));
        tap(edit.findViewById(R.id.switchiownthisitem));
        tap(edit.findViewById(R.id.switchiownthisitem));
        tap(edit.findViewById(R.id.cbsell));
        type(edit, R.id.etsaleprice, "40");
        tap(edit.findViewById(R.id.btnsave));
        waitFor(edit::isFinishing);
        // After the save, the item has sell 1 and its pending request has changed from status 1 to
        // 3.
        assertEquals("1|3", query("SELECT i.sell||'|'||r.status FROM items i JOIN item_requests r ON r.itemid=i.itemid WHERE i.itemid=?", wanted));

        UpdateItems_Old lamp = Robolectric.buildActivity(UpdateItems_Old.class, tapItem(home, true, "Lamp")).setup().get();
        waitFor(() -> "Lamp".equals(((EditText) lamp.findViewById(R.id.etitemname)).getText().toString()));
        // A give-away item loads with sell disabled.
        assertFalse(lamp.findViewById(R.id.cbsell).isEnabled());
        // Ticking not available enables sell again.
        tap(lamp.findViewById(R.id.cbnotavailable));
        assertTrue(lamp.findViewById(R.id.cbsell).isEnabled());

        UpdateItems_Old shared = Robolectric.buildActivity(UpdateItems_Old.class, tapItem(home, true, "Tent")).setup().get();
        // The editor for the Tent still loads its name, so the deleted loop did not stop it.
        waitFor(() -> "Tent".equals(((EditText) shared.findViewById(R.id.etitemname)).getText().toString()));
    }

    @Test
    public void editRefusesAnItemWithoutType() throws Exception {
        JSONObject ann = user("ann");
        String itemid = listed(ann, "Drill", "1", "lend", 0);
        UpdateItems_Old edit = Robolectric.buildActivity(UpdateItems_Old.class, tapItem(home(), true, "Drill")).setup().get();
        waitFor(() -> "Drill".equals(((EditText) edit.findViewById(R.id.etitemname)).getText().toString()));
        // Unticking lend leaves the item with no type at all.
        tap(edit.findViewById(R.id.cblend));
        tap(edit.findViewById(R.id.btnsave));
        assertEquals(str(R.string.lbl_updateitems_select_itemtype1), toast());
        // The refused save left the stored lend value as it was.
        assertEquals("1", query("SELECT lend FROM items WHERE itemid=?", itemid));
    }

    @Test
    public void deleteSoldItemButNotSomeoneElses() throws Exception {
        JSONObject ann = user("ann"), bob = user("bob");
        befriend(ann, bob);
        String itemid = listed(ann, "Sofa", "1", "sell", 0);
        // Marks the item sold directly; a tap on a sold item opens ItemDetails_View and not
        // ItemDetails.
        exec("UPDATE items SET sold='1' WHERE itemid=?", Long.parseLong(itemid));
        // Bob sees the sold sofa in his feed; the menu offers Delete, and the server refuses.
        Intent viewed = tapItem(home(), false, "Sofa");
        assertEquals(ItemDetails_View.class.getName(), viewed.getComponent().getClassName());
        ItemDetails_View his = Robolectric.buildActivity(ItemDetails_View.class, viewed).setup().get();
        shadowOf(his).clickMenuItem(R.id.menu_delete);
        // The toast is checked for null first because no toast may have been shown when the wait
        // starts.
        waitFor(() -> toast() != null && toast().startsWith("Only the item's owner"));
        assertFalse(his.isFinishing());
        // The server's refusal left the item undeleted and the friend's screen open.
        assertEquals("0", query("SELECT deleted FROM items WHERE itemid=?", itemid));

        // Ann deletes it from her own items.
        signIn(ann);
        Items2 home = home();
        Intent mine = tapItem(home, true, "Sofa");
        ItemDetails_View hers = Robolectric.buildActivity(ItemDetails_View.class, mine).setup().get();
        shadowOf(hers).clickMenuItem(R.id.menu_delete);
        waitFor(hers::isFinishing);
        // This screen reports the delete through its activity result, unlike the editor's static
        // field.
        assertEquals(Activity.RESULT_OK, shadowOf(hers).getResultCode());
        assertEquals("Your item Sofa has been deleted", toast());
        assertEquals("1", query("SELECT deleted FROM items WHERE itemid=?", itemid));
        // The result is forwarded to the home screen by hand, and RESULT_OK makes it finish.
        shadowOf(home).receiveResult(mine, Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
    }

    // ------------------------------------------------------------------ session errors

    /** 402 opens ExpiryDialog with the server's message; 204 ends the session with the session-out dialog. */
    @Test
    public void expiredSubscriptionAndSessionOnItemScreens() throws Exception {
        // An unsubscribed user, made with false, so the add screen's first server call meets the
        // subscription check.
        JSONObject cat = TestSession.newUser("cat", false);
        signIn(cat);
        AddItems add = Robolectric.buildActivity(AddItems.class, new Intent().putExtra("classname", "Items2")).setup().get();
        // Peeks without removing, so the next line can still fetch the same intent.
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        Intent expiry = shadowOf(add).getNextStartedActivity();
        assertEquals(ExpiryDialog.class.getName(), expiry.getComponent().getClassName());
        assertNotNull(expiry.getStringExtra("subscription_message"));

        JSONObject dan = user("dan");
        // Logging out on the server leaves the device holding a token the server no longer
        // accepts.
        TestSession.call(dan, "logout");
        UpdateItems_Old edit = Robolectric.buildActivity(UpdateItems_Old.class,
                new Intent().putExtra("classname", "Items2").putExtra("obj", new Items_Model())).setup().get();
        // The stored access token is cleared once the failed call has been handled, which marks
        // the session as ended.
        waitFor(() -> new Shared_Preference(edit).getaccesstoken().isEmpty());
        // The most recent dialog is the session-out dialog, and its title text is checked.
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.tvtitle);
        assertTrue(said.getText().toString().startsWith("Session expired"));
    }
}
