/*
 * Tests the Birthday model on its own: contact import, date validation, range queries across the
 * year end, and the texts for coming days. The names helper reduces results to first names.
 */
package de.telneto.BirthdayCalendar.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract;

import com.activeandroid.query.Select;

import de.telneto.BirthdayCalendar.FakeContactsProvider;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.util.DateValidator;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    private static List<String> names(List<Birthday> birthdays) {
        List<String> names = new ArrayList<String>();
        for (Birthday b : birthdays) {
            names.add(b.firstname);
        }
        return names;
    }

    @Test
    public void importFromContactsReplacesContactRowsAndKeepsManualOnes() {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        FakeContactsProvider.CONTACTS.clear();
        // Three date forms: a full ISO date, one with no year, and a day-first dotted form.
        FakeContactsProvider.CONTACTS.add(new String[] { "1", "Anna", "1990-03-15", null, null });
        FakeContactsProvider.CONTACTS.add(new String[] { "2", "Ben", "--07-04", null, null });
        FakeContactsProvider.CONTACTS.add(new String[] { "3", "Carl", "15.03.1990", null, null });
        // This row has no contact id, so the import must leave it alone.
        TestData.birthday("Manual", "", "1980-01-01");
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        // Importing twice checks that contact rows are replaced rather than doubled; the toast is
        // reset so that each wait sees the new success message.
        for (int run = 0; run < 2; run++) {
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(R.id.menu_import_contacts);
            TestData.waitFor(() -> activity.getString(R.string.import_success).equals(ShadowToast.getTextOfLatestToast()));
        }

        List<Birthday> rows = new Select().from(Birthday.class).orderBy("firstname ASC").execute();
        // Carl is missing because the dotted date is not accepted, and Manual survives both
        // imports.
        assertEquals(List.of("Anna", "Ben", "Manual"), names(rows));
        assertEquals("1990-03-15", rows.get(0).birthday);
        assertEquals("1", rows.get(0).contactId);
        // A birthday with no year is stored with year 1900, and such rows report age 0.
        assertEquals("1900-07-04", rows.get(1).birthday);
        assertEquals(0, rows.get(1).getAge());
    }

    @Test
    public void dateFormatsAreValidatedWhole() {
        // The string must match the pattern whole: a shorter or longer date, an impossible day
        // such as 30 February, or null is rejected.
        assertTrue(DateValidator.isThisDateValid("1990-03-15", "yyyy-MM-dd"));
        assertTrue(DateValidator.isThisDateValid("--03-15", "--MM-dd"));
        assertTrue(DateValidator.isThisDateValid("03/15/1990", "MM/dd/yyyy"));
        assertTrue(DateValidator.isThisDateValid("03/15", "MM/dd"));
        assertFalse(DateValidator.isThisDateValid("--03-15", "yyyy-MM-dd"));
        assertFalse(DateValidator.isThisDateValid("1990-02-30", "yyyy-MM-dd"));
        assertFalse(DateValidator.isThisDateValid("03/15", "MM/dd/yyyy"));
        assertFalse(DateValidator.isThisDateValid("03/15/1990", "MM/dd"));
        assertFalse(DateValidator.isThisDateValid(null, "MM/dd"));
    }

    @Test
    public void findAllRunsAcrossTheYearsEndSoonestFirst() {
        TestData.birthday("Jan5", "", "1990-01-05");
        TestData.birthday("Dec25", "", "1980-12-25");
        TestData.birthday("Jan25", "", "1990-01-25");
        TestData.birthday("Dec10", "", "1990-12-10");
        // The window runs from 2030-12-20 to 2031-01-20, so Dec10 falls before it and Jan25 after
        // it.
        LocalDate from = new LocalDate(2030, 12, 20);

        List<Birthday> found = Birthday.findAll(new java.sql.Date(from.toDate().getTime()),
                new java.sql.Date(from.plusMonths(1).toDate().getTime()));

        // Dec25 comes before Jan5 because results are ordered by their next occurrence, across the
        // year end.
        assertEquals(List.of("Dec25", "Jan5"), names(found));
        // getBirthday is the occurrence inside the window, and getDayOfBirth is the stored date.
        assertEquals(new LocalDate(2030, 12, 25), found.get(0).getBirthday());
        assertEquals(new LocalDate(2031, 1, 5), found.get(1).getBirthday());
        assertEquals(new LocalDate(1990, 1, 5), found.get(1).getDayOfBirth());
        // The age on 2031-01-05 for a 1990 birth is 2031 - 1990 = 41.
        assertEquals(41, found.get(1).getAgeFromDate(found.get(1).getBirthday()));
    }

    @Test
    public void dayTextsGiveTheAgeOnlyWhenTheYearIsKnown() {
        LocalDate today = new LocalDate();
        TestData.birthday("Today", "", today.withYear(1990).toString());
        TestData.birthday("Tomorrow", "", today.plusDays(1).withYear(1900).toString());
        TestData.birthday("Later", "", today.plusDays(5).withYear(1985).toString());

        List<Birthday> upcoming = Birthday.findAllUpcoming();

        assertEquals(List.of("Today", "Tomorrow", "Later"), names(upcoming));
        // Texts are built relative to the date passed in; a known year gives "Turns N", and an
        // unknown one gives only "Birthday tomorrow".
        assertEquals("Turns " + (today.getYear() - 1990) + " today", upcoming.get(0).getBirthdayInDayFrom(today));
        assertEquals("Birthday tomorrow", upcoming.get(1).getBirthdayInDayFrom(today));
        assertEquals(0, upcoming.get(1).getAge());
        assertEquals("Turns " + (today.plusDays(5).getYear() - 1985) + " in 5 days",
                upcoming.get(2).getBirthdayInDayFrom(today));
        // Seen from three days before today, the same row yields "Turned" with the same age.
        assertEquals("Turned " + (today.plusDays(5).getYear() - 1985), upcoming.get(2).getBirthdayInDayFrom(today.minusDays(3)));
    }
}
