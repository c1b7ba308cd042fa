/*
 * Exercises the list of stored birthdays: its order by first name, and the dialog each row opens
 * to edit or remove it. It also covers deleting several checked rows through the contextual action
 * mode, and checks that a destroyed activity stops refreshing its adapter.
 */
package de.telneto.BirthdayCalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ActionMode;
import android.widget.ListView;

import com.activeandroid.query.Select;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.models.Birthday;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListBirthdayActivityTest {

    private static String name(ListView list, int position) {
        return ((Birthday) list.getAdapter().getItem(position)).firstname;
    }

    @Test
    public void listsByFirstNameAndTheRowDialogEditsOrRemoves() {
        // Rows are saved out of order, so the asserts see the list's own alphabetical order.
        TestData.birthday("Carl", "", "1980-05-01");
        Birthday anna = TestData.birthday("Anna", "", "1990-03-15");
        TestData.birthday("Bea", "", "1970-01-20");
        ListBirthdayActivity activity = Robolectric.buildActivity(ListBirthdayActivity.class).setup().get();
        ListView list = activity.getListView();
        assertEquals("Anna", name(list, 0));
        assertEquals("Bea", name(list, 1));
        assertEquals("Carl", name(list, 2));

        shadowOf(list).performItemClick(0);
        // Dialog item 0 opens the edit screen with the row's id.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(anna.getId().longValue(), shadowOf(activity).getNextStartedActivity().getLongExtra("id", 0));

        shadowOf(list).performItemClick(0);
        // Item 1 deletes the row, and the list reloads so that Bea moves to the top.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, new Select().from(Birthday.class).execute().size());
        assertEquals("Bea", name(activity.getListView(), 0));
    }

    @Test
    public void severalRowsAreDeletedThroughTheActionMode() {
        TestData.birthday("Anna", "", "1990-03-15");
        TestData.birthday("Bea", "", "1970-01-20");
        TestData.birthday("Carl", "", "1980-05-01");
        ActivityController<ListBirthdayActivity> controller = Robolectric.buildActivity(ListBirthdayActivity.class).setup();
        ListView list = controller.get().getListView();

        // Checking items starts the list's action mode, which is read below from its private
        // field; positions 0 and 2 are Anna and Carl.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The title is the count of checked rows, a space and the chosen text.
        assertEquals("2 " + controller.get().getString(R.string.context_birthdays_choosen), mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.context_birthdays_delete, 0);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bea", name(list, 0));

        // a closed list no longer follows the data
        controller.pause().stop().destroy();
        TestData.birthday("Dora", "", "1999-09-09");
        // For a list still observing, Dora and updateAll would raise the count to 2; here it must
        // stay 1.
        Birthday.updateAll();
        assertEquals(1, list.getAdapter().getCount());
    }
}
