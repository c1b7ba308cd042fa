/*
 * Robolectric tests of the birthday notification path. Each test writes switches or the time into
 * the default shared preferences, then runs one of three things: Birthday.updateNotifications,
 * BootReceiver or a NotificationService pass. It then reads the scheduled alarms, posted
 * notifications and started activities back through Robolectric shadows. Message texts are checked
 * through RecordingService's list, and the notification's tap path is checked through
 * StartActivity forwarding to DetailActivity. The last test checks that a "com.parse.Data" extra
 * with an "open" key makes BirthdayActivity start a view intent for that URL, on first launch and
 * on later intents.
 */
package de.telneto.BirthdayCalendar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.activities.BirthdayActivity;
import de.telneto.BirthdayCalendar.activities.DetailActivity;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow is taken once per test instance. The boot test expects no alarm before its
     * receiver runs, so it relies on each test starting with a fresh application and alarm
     * manager.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Keeps each message posted: two posts in the same moment may share a notification id. */
    public static class RecordingService extends NotificationService {
        /**
         * Static, so it is shared by every service instance that notify builds. notify clears it
         * first, so after a call it holds only the messages of that one pass, in the order they
         * were sent.
         */
        static final List<String> messages = new ArrayList<String>();

        @Override
        public void sendNotification(String title, String message, Birthday b) {
            messages.add(message);
            // Calling super still posts the real notification, so the NotificationManager shadow
            // sees it as well.
            super.sendNotification(title, message, b);
        }
    }

    /**
     * The returned list comes from the shadow, which notify never clears. After several calls in
     * one test it may also hold notifications from earlier passes, so the rule checks read
     * RecordingService.messages instead.
     */
    private List<Notification> notify(boolean enabled, boolean onDay) {
        RecordingService.messages.clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_enabled", enabled)
                .putBoolean("notification_onDay_enabled", onDay).commit();
        // onHandleIntent is called directly with an empty intent, so the whole pass runs
        // synchronously on the test thread before the shadow is read.
        Robolectric.buildIntentService(RecordingService.class).create().get().onHandleIntent(new Intent());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // Reads the content text from the extras. A notification without EXTRA_TEXT would make
        // toString throw NullPointerException.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void dailyAlarmIsSetForTheNextNotificationTimeAndCancelledWhenDisabled() {
        // 23:59 is still ahead for almost the whole day, so the expected trigger is today at
        // 23:59, repeating every INTERVAL_DAY.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_time", "23:59").commit();
        Birthday.updateNotifications();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(new LocalDate().toDateTime(new LocalTime(23, 59)).getMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // "0:0" means midnight, which has already passed today, so the next trigger moves to the
        // start of tomorrow. The count of 1 shows the earlier alarm was replaced, not added to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_time", "0:0").commit();
        Birthday.updateNotifications();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(new LocalDate().plusDays(1).toDateTimeAtStartOfDay().getMillis(), alarms.getNextScheduledAlarm().triggerAtTime);

        // Turning notifications off must cancel the daily alarm, not just skip scheduling a new
        // one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_enabled", false).commit();
        Birthday.updateNotifications();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootReceiverIsEnabledAndSchedulesTheAlarmAgain() {
        ComponentName receiver = new ComponentName(app, BootReceiver.class);
        // The receiver must already be enabled even though no alarm has been scheduled yet.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNull(alarms.getNextScheduledAlarm());

        // Delivering the boot broadcast by hand must bring back the daily repeating alarm.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void singleBirthdayIsNotifiedOnItsDayAndTheNotificationOpensItsDetail() {
        // The birth date is today with the year set to 1990, so the expected age is the current
        // year minus 1990.
        Birthday anna = TestData.birthday("Anna", "", new LocalDate().withYear(1990).toString());
        List<Notification> posted = notify(true, true);
        assertEquals(1, posted.size());
        assertEquals("Turns " + (new LocalDate().getYear() - 1990) + " today", text(posted.get(0)));

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        // setup runs create, start and resume, so StartActivity forwards the tap before the next
        // started activity is read.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
        Intent detail = shadowOf(start).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The forwarded intent must carry the saved birthday's database id under "id". The default
        // of 0 makes a missing extra fail the check.
        assertEquals(anna.getId().longValue(), detail.getLongExtra("id", 0));
    }

    @Test
    public void notificationRulesForDaysBeforeOnDayAndGroups() {
        // Ben's birthday is tomorrow. With only the days-before switch on, a lone upcoming
        // birthday gets the single wording.
        TestData.birthday("Ben", "", new LocalDate().plusDays(1).withYear(1900).toString());
        notify(true, false);
        assertEquals(List.of("Has a birthday in 1 days"), RecordingService.messages);

        // Anna and Carl are today, and Ben is still stored from the first step, so three birthdays
        // now exist.
        TestData.birthday("Anna", "", new LocalDate().withYear(1900).toString());
        TestData.birthday("Carl", "", new LocalDate().withYear(1980).toString());
        // With the master switch off, nothing is sent even though the on-day switch is on.
        notify(false, true);
        assertEquals(List.of(), RecordingService.messages);
        // Today's two birthdays are skipped without the on-day switch. Ben alone is in the window,
        // yet the expected text now uses the group wording.
        notify(true, false);
        assertEquals(List.of("1 birthdays in the next 1 days"), RecordingService.messages);
        notify(true, true);
        // Both switches on: the on-day message is expected first, then the upcoming one.
        assertEquals(List.of("2 birthdays today", "1 birthdays in the next 1 days"), RecordingService.messages);
    }

    @Test
    public void pushDataOpensItsUrlAndBadDataOnlyLogs() {
        Intent push = new Intent().putExtra("com.parse.Data", "{\"open\":\"http://127.0.0.1/news\"}");
        ActivityController<BirthdayActivity> controller = Robolectric.buildActivity(BirthdayActivity.class, push).setup();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/news", opened.getDataString());

        // newIntent sends a second push to the same activity. This payload has no "open" key, so
        // no activity may start.
        controller.newIntent(new Intent().putExtra("com.parse.Data", "{\"alert\":\"hi\"}"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // A later payload with "open" must still open its URL, so the activity keeps handling new
        // intents after one that opened nothing.
        controller.newIntent(new Intent().putExtra("com.parse.Data", "{\"open\":\"http://127.0.0.1/sale\"}"));
        assertEquals("http://127.0.0.1/sale", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }
}
