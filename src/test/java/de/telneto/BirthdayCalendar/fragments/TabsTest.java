/*
 * Tests the start screen's three tabs against saved birthdays. It covers the calendar's marked
 * days and day list, the upcoming list, how both follow updateAll, and the more-apps web view. The
 * helpers build the date4j calendar key from a Joda date and render one row to read its text. They
 * also check that clicking the first row opens DetailActivity for a given row.
 */
package de.telneto.BirthdayCalendar.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldroid.CaldroidFragment;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.activities.DetailActivity;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.models.Birthday;

import hirondelle.date4j.DateTime;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Midnight with all time fields zero matches the keys in the calendar's background map.
     */
    private static DateTime cell(LocalDate date) {
        return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
    }

    private static String rowText(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row, so the text can be read without
        // laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void assertOpensDetail(StartActivity activity, ListView list, Birthday row) {
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(row.getId().longValue(), detail.getLongExtra("id", 0));
    }

    @Test
    public void calendarMarksTheMonthAndListsTheSelectedDay() {
        LocalDate today = new LocalDate();
        Birthday anna = TestData.birthday("Anna", "", today.withYear(1990).toString());
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        CalendarFragment tab = (CalendarFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CalendarFragment.class.getName());
        CaldroidFragment calendar = ReflectionHelpers.getField(tab, "mCalendarFragment");

        // The day list starts with today's birthdays, here Anna alone.
        assertEquals(1, calendar.mListView.getAdapter().getCount());
        assertEquals("Turns " + (today.getYear() - 1990) + " today", rowText(calendar.mListView, 0, R.id.row_user_birthday));
        assertOpensDetail(activity, calendar.mListView, anna);

        // Keeps the second date in the same month: a day after the 15th minus 10 is at least the
        // 6th, and a day up to the 15th plus 10 is at most the 25th; the 20th gives the 10th, the
        // 3rd gives the 13th.
        LocalDate other = today.getDayOfMonth() > 15 ? today.minusDays(10) : today.plusDays(10);
        TestData.birthday("Ben", "", other.withYear(1900).toString());
        // updateAll pushes the new row to the open calendar, which then marks both days.
        Birthday.updateAll();
        assertTrue(calendar.getBackgroundForDateTimeMap().containsKey(cell(today)));
        assertTrue(calendar.getBackgroundForDateTimeMap().containsKey(cell(other)));

        // Selecting Ben's day through the listener switches the day list to that date.
        calendar.getCaldroidListener().onSelectDate(other.toDate(), null);
        assertEquals(1, calendar.mListView.getAdapter().getCount());
        assertEquals("Ben", ((Birthday) calendar.mListView.getAdapter().getItem(0)).firstname);

        // After recreation the same fragment instance is found under its tag, with one child
        // back-stack entry, and the day list shows today's Anna again.
        controller.recreate();
        assertEquals(tab, controller.get().getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName()));
        assertEquals(1, tab.getChildFragmentManager().getBackStackEntryCount());
        assertEquals("Anna", ((Birthday) calendar.mListView.getAdapter().getItem(0)).firstname);
    }

    @Test
    public void upcomingListsTheNextMonthAndFollowsChanges() {
        LocalDate today = new LocalDate();
        // Year 1980 puts an age in the text and year 1900 puts none; Far, three months out, lies
        // beyond the list.
        TestData.birthday("Later", "", today.plusDays(12).withYear(1980).toString());
        Birthday soon = TestData.birthday("Soon", "", today.plusDays(1).withYear(1900).toString());
        TestData.birthday("Far", "", today.plusMonths(3).withYear(1980).toString());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // The tab's fragment may be added after selectTab returns, so the test waits until it
        // appears.
        TestData.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UpcomingFragment.class.getName()) != null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // Soon precedes Later because rows are ordered by the days left.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Birthday tomorrow", rowText(list, 0, R.id.row_user_birthday_diff));
        assertEquals("Turns " + (today.plusDays(12).getYear() - 1980) + " in 12 days", rowText(list, 1, R.id.row_user_birthday_diff));
        assertOpensDetail(activity, list, soon);

        TestData.birthday("Today", "", today.withYear(1900).toString());
        Birthday.updateAll();
        // The open list reloads on updateAll and puts today's row first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Birthday today", rowText(list, 0, R.id.row_user_birthday_diff));
    }

    @Test
    public void moreAppsLoadsTheStoreSearchAndOpensOneDetailsLinkOutside() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
        TestData.waitFor(() -> activity.findViewById(R.id.webView) != null);
        WebView web = (WebView) activity.findViewById(R.id.webView);

        // The page loaded is a store search for the publisher, in English.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("store/search?q=pub:Example%20Publisher&hl=en"));
        String details = "http://play.google.com/store/apps/details?id=example";
        shadowOf(web).getWebViewClient().onLoadResource(web, details);
        // The same details link reported twice must start the viewer only once; the second call
        // starts nothing, as the null below checks.
        shadowOf(web).getWebViewClient().onLoadResource(web, details);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(details, opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
