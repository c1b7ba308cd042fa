/*
 * Drives the birthday edit screen through its views. The type helper fills the two name fields and
 * the date picker and presses save. Each test then reads the stored rows through a select query,
 * or reads the dialog the screen shows. The three tests cover adding a birthday, editing an
 * existing row passed by its "id" extra, and rejecting an empty first name.
 */
package de.telneto.BirthdayCalendar.activities;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;

import com.activeandroid.query.Select;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BirthdayActivityTest {

    /**
     * Month is zero-based as in DatePicker, so 2 means March.
     */
    private static void type(BirthdayActivity activity, String first, String last, int year, int month, int day) {
        ((EditText) activity.findViewById(R.id.birthday_firstname)).setText(first);
        ((EditText) activity.findViewById(R.id.birthday_lastname)).setText(last);
        ((DatePicker) activity.findViewById(R.id.birthday_datepicker)).updateDate(year, month, day);
        activity.findViewById(R.id.birthday_save).performClick();
    }

    @Test
    public void addStoresTheTypedBirthdayAndOkCloses() {
        BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        type(activity, "Anna", "Berg", 1990, 2, 15);

        List<Birthday> rows = new Select().from(Birthday.class).execute();
        assertEquals(1, rows.size());
        assertEquals("Anna Berg", rows.get(0).getFullname());
        // Picker month 2 plus one gives the stored 03, so 1990, 2, 15 becomes "1990-03-15".
        assertEquals("1990-03-15", rows.get(0).birthday);
        AlertDialog success = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Pressing OK on the success dialog should finish the activity; waitFor idles the main
        // looper until it does.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.waitFor(activity::isFinishing);
    }

    @Test
    public void editFillsTheFieldsAndUpdatesTheRow() {
        Birthday b = TestData.birthday("Ben", "Cole", "1985-07-04");
        // The row's id in the "id" extra opens the screen on that row with its fields filled in.
        BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class,
                new Intent().putExtra("id", b.getId())).setup().get();

        assertEquals("Ben", ((EditText) activity.findViewById(R.id.birthday_firstname)).getText().toString());
        DatePicker picker = (DatePicker) activity.findViewById(R.id.birthday_datepicker);
        assertEquals(1985, picker.getYear());
        // Month 6 for the stored July row confirms that the zero-based conversion is also applied
        // on load.
        assertEquals(6, picker.getMonth());
        type(activity, "Benjamin", "Cole", 1985, 6, 5);

        List<Birthday> rows = new Select().from(Birthday.class).execute();
        // There is still a single row, because saving with an id updates that row instead of
        // adding one.
        assertEquals(1, rows.size());
        assertEquals("Benjamin", rows.get(0).firstname);
        assertEquals("1985-07-05", rows.get(0).birthday);
    }

    @Test
    public void emptyFirstNameShowsTheErrorAndStoresNothing() {
        BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        type(activity, "", "Berg", 1990, 2, 15);

        // Validation stops the save before anything is written.
        assertEquals(0, new Select().from(Birthday.class).execute().size());
        ShadowAlertDialog error = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.edit_birthday_invalid_firstname), error.getMessage());
    }
}
