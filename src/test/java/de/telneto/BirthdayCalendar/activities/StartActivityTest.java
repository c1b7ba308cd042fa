/*
 * Checks the start screen's three tabs, and the first-run consent path under a German locale. In
 * that locale the start screen hands over to GermanyStartScreenActivity until the user accepts.
 */
package de.telneto.BirthdayCalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;

import de.telneto.BirthdayCalendar.fragments.CalendarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startShowsTheThreeTabs() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Calendar", bar.getTabAt(0).getText());
        assertEquals("Upcoming", bar.getTabAt(1).getText());
        assertEquals("More apps", bar.getTabAt(2).getText());
        // The calendar tab's fragment is added with its class name as the tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CalendarFragment.class.getName()));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void germanUsersAcceptTheStartScreenFirst() {
        // With the de-rDE qualifiers and no germanyAccept preference yet, the start screen
        // finishes itself and launches the consent screen.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        Intent consent = shadowOf(start).getNextStartedActivity();
        assertEquals(GermanyStartScreenActivity.class.getName(), consent.getComponent().getClassName());

        GermanyStartScreenActivity screen = Robolectric.buildActivity(GermanyStartScreenActivity.class, consent).setup().get();
        // Pressing accept stores germanyAccept as true and then starts the start screen again.
        screen.findViewById(de.telneto.BirthdayCalendar.R.id.germanyAcceptButton).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("germanyAccept", false));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // Once the preference is set, a new start screen stays open and builds its tabs.
        assertEquals(3, Robolectric.buildActivity(StartActivity.class, next).setup().get().getSupportActionBar().getTabCount());
    }
}
