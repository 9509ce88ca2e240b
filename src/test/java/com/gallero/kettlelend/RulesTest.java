/*
 * Checks the small rules the screens rely on, each on plain objects inside a Robolectric activity,
 * with no server involved. These rules are the e-mail check, the date and number formats, the
 * quantity range filter, the three text watchers, and the parcel that carries an item with its
 * photos. Each test builds its own views and reads the result back from the view's text or the
 * latest toast.
 */
package com.gallero.kettlelend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Rules the screens rest on: CommonFunction's checks and formats, MinMaxFilter, the text watchers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A bare activity, only used as the Context for CommonFunction, the filters and the EditTexts.
     */
    Activity act;
    CommonFunction cf;

    /**
     * Runs before each test, so every test gets a fresh activity and a CommonFunction bound to it.
     */
    @Before
    public void setUp() {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        cf = new CommonFunction(act);
    }

    /**
     * Accepted addresses may have dots, underscores and hyphens in the local part and hyphens in
     * the domain. Refused ones lack a domain or a dot-separated ending, or have a one-letter
     * ending, a space, an empty local part or a doubled '@'.
     */
    @Test
    public void emailCheckTakesWholeAddressesOnly() {
        assertTrue(cf.eMailValidation("jane.doe@mail.example.com"));
        assertTrue(cf.eMailValidation("a_b-c@x.io"));
        assertTrue(cf.eMailValidation("jane@my-mail.com"));
        assertFalse(cf.eMailValidation("jane@"));
        assertFalse(cf.eMailValidation("jane@mail"));
        assertFalse(cf.eMailValidation("jane@mail.c"));
        assertFalse(cf.eMailValidation("jane doe@mail.com"));
        assertFalse(cf.eMailValidation("@mail.com"));
        assertFalse(cf.eMailValidation("jane@@mail.com"));
    }

    /**
     * FormatDate1 reads month/day/year and writes a short month name: 03/05/2018 becomes
     * Mar-05-2018. FormatDate2 turns that form into year-month-day. Input in the other shape
     * yields null rather than a guess.
     */
    @Test
    public void datesAndNumbersAreFormattedForScreenAndServer() {
        assertEquals("Mar-05-2018", cf.FormatDate1("03/05/2018"));
        assertEquals("2018-03-05", cf.FormatDate2("Mar-05-2018"));
        assertNull(cf.FormatDate1("2018-03-05"));
        assertNull(cf.FormatDate2("03/05/2018"));
        // checkDigit pads single digits to two places: 5 becomes 05, while 12 is unchanged.
        assertEquals("05", cf.checkDigit(5));
        assertEquals("12", cf.checkDigit(12));
        // fmt drops the fraction of a whole number: 2.0 prints as 2, while 2.5 keeps its point.
        assertEquals("2", CommonFunction.fmt(2.0));
        assertEquals("2.5", CommonFunction.fmt(2.5));
    }

    @Test
    public void quantityFilterKeepsTypedNumberWithinRange() {
        EditText et = new EditText(act);
        // This filter uses a range of 1 to 5, with "request" as its first argument.
        et.setFilters(new InputFilter[]{new MinMaxFilter(act, "request", "1", "5")});
        et.append("3");
        assertEquals("3", et.getText().toString());
        // Appending 5 to 3 would leave 35, which is above 5, so the edit is refused and the text
        // stays 3.
        et.append("5");
        assertEquals("3", et.getText().toString());
        assertEquals("Quantity cannot be zero (or) greater than 5", ShadowToast.getTextOfLatestToast());

        // the filter judges the text that the edit leaves, wherever it is made
        ShadowToast.reset();
        // Replacing the 3 with 4 leaves 4, which is inside the range, so it is kept without a
        // toast.
        et.getText().replace(0, 1, "4");
        assertEquals("4", et.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A lone 0 and a non-digit are both refused without a toast; only a value above the limit
        // is announced.
        et.setText("");
        et.append("0");
        et.append("x");
        assertEquals("", et.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // a response may not grant more than is available
        EditText response = new EditText(act);
        // The fifth argument caps the range below its maximum of 10. With a cap of 6, the value 6
        // passes, 7 is refused, and the toast names 6, not 10.
        response.setFilters(new InputFilter[]{new MinMaxFilter(act, "response", "1", "10", "6")});
        response.append("6");
        assertEquals("6", response.getText().toString());
        response.setText("");
        response.append("7");
        assertEquals("", response.getText().toString());
        assertEquals("Quantity cannot be zero (or) greater than 6", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textWatchersClearLeadingSpaceAndStrayPoints() {
        // CustomTextWatcher empties the whole field when the text begins with a space, but keeps a
        // space between words.
        EditText text = new EditText(act);
        text.addTextChangedListener(new CustomTextWatcher(text));
        text.setText(" ab");
        assertEquals("", text.getText().toString());
        text.setText("a b");
        assertEquals("a b", text.getText().toString());

        // CustomTextWatcherNumber clears a leading 0 and drops a second decimal point. After 5, 0,
        // '.', 5, '.' the text is 50.5.
        EditText number = new EditText(act);
        number.addTextChangedListener(new CustomTextWatcherNumber(number));
        number.append("0");
        assertEquals("", number.getText().toString());
        number.append("5");
        number.append("0");
        assertEquals("50", number.getText().toString());
        number.append(".");
        number.append("5");
        number.append(".");
        assertEquals("50.5", number.getText().toString());
        // deleting the digit before the point keeps the fraction
        number.getText().delete(1, 2);
        // Deleting index 1 from 50.5 leaves 5.5; the watcher keeps the fraction rather than
        // clearing it.
        assertEquals("5.5", number.getText().toString());

        // CustomTextWatcherNumberDecimal turns a leading point into 0. and, like the number
        // watcher, ignores a second point.
        EditText price = new EditText(act);
        price.addTextChangedListener(new CustomTextWatcherNumberDecimal(price));
        price.append(".");
        assertEquals("0.", price.getText().toString());
        price.append("5");
        price.append(".");
        assertEquals("0.5", price.getText().toString());
        price.setText("12.5");
        // Deleting index 1 from 12.5 gives 1.5, which is kept as typed.
        price.getText().delete(1, 2);
        assertEquals("1.5", price.getText().toString());
    }

    @Test
    public void itemPhotosSurviveTheParcelBetweenScreens() {
        // One local photo (file path) and one server photo (URL) are used, so both kinds of image
        // field must survive the trip.
        Images_Model local = new Images_Model();
        local.set_type("local");
        local.set_filepath("/sdcard/a.jpg");
        local.set_imageid("local21");
        Images_Model server = new Images_Model();
        server.set_type("server");
        server.set_imageurl("http://service-host.example/Kettle/uploads/b.jpg");
        server.set_imageid("7");
        Items_Model item = new Items_Model();
        item.set_name("Tent");
        item.set_arraylistimages(Arrays.asList(local, server));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must go back to 0 after writing; otherwise createFromParcel would
        // start at the end and read nothing.
        parcel.setDataPosition(0);
        Items_Model back = Items_Model.CREATOR.createFromParcel(parcel);

        assertEquals("Tent", back.get_name());
        // Order and count are kept: the local photo comes back first and the server photo second,
        // each with the fields that were set.
        assertEquals(2, back.get_arraylistimages().size());
        Images_Model first = back.get_arraylistimages().get(0), second = back.get_arraylistimages().get(1);
        assertEquals("local", first.get_type());
        assertEquals("/sdcard/a.jpg", first.get_filepath());
        assertEquals("local21", first.get_imageid());
        assertEquals("server", second.get_type());
        assertEquals("http://service-host.example/Kettle/uploads/b.jpg", second.get_imageurl());
        assertEquals("7", second.get_imageid());
    }
}
