/*
 * Runs on the IntentService worker thread, reading the notification preferences and posting
 * birthday notifications. When enabled, it loads the birthdays within the configured number of
 * days before. A single match gets a detailed notification that opens StartActivity with that
 * birthday's id. Several matches get up to two grouped notifications, one counting today's
 * birthdays and one counting upcoming ones.
 */
package de.telneto.BirthdayCalendar.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.activities.StartActivity;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class NotificationService extends IntentService{


    public NotificationService() {
        super(NotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences pref      = PreferenceManager.getDefaultSharedPreferences(BirthdayCalendarApplication.getContext());
        boolean enabled             = pref.getBoolean("notification_enabled",true);

        if (enabled) {
            // The preference is stored as a string, so a non-numeric value throws
            // NumberFormatException here.
            int days                    = Integer.parseInt( pref.getString("notification_daysBefore", "1") );

            List<Birthday> list         = Birthday.findAllInDays(days);

            // An empty list posts nothing.
            if (list.size() > 1) {
                displayGroupedNotification(list,days);
            } else if(list.size() == 1){
                displayNotification(list.get(0),days);
            }
        }

    }

    private void displayNotification(Birthday b,int notificationDays) {
        SharedPreferences pref      = PreferenceManager.getDefaultSharedPreferences(BirthdayCalendarApplication.getContext());
        boolean onday               = pref.getBoolean("notification_onDay_enabled",true);

        String title               = getString(R.string.notification_title);
        String message              = "";
        LocalDate now               = new LocalDate();
        // Counted from the start of today to the start of the birthday's date, so the result is
        // negative when that date is before today.
        Days days                   = Days.daysBetween(now.toDateTimeAtStartOfDay(), b.getBirthday().toDateTimeAtStartOfDay());
        int daysBetween             = days.getDays();

        // Posts only on the day itself or exactly notificationDays ahead. For example, with
        // notificationDays 3: 3 days away posts "in 3 days", 2 days away posts nothing, and 0
        // posts only while on-day notifications are enabled.
        if ( ((daysBetween == notificationDays) || (daysBetween <= 0))
                && (daysBetween >= 0)
                && (onday || daysBetween != 0) ) {
            if (daysBetween == 0) {
                // An age of 0 uses the text without an age.
                if(b.getAge() != 0) {
                    message = String.format(getString(R.string.notification_text_today_withAge), b.getAge());
                }else{
                    message = String.format(getString(R.string.notification_text_today));
                }
            } else {
                message = String.format(getString(R.string.notification_text_indays), daysBetween);
            }

            sendNotification(title, message, b);
        }
    }

    /**
     * Any birthday not dated today counts as upcoming, with no check against the days setting.
     * Grouped notifications carry no birthday id.
     */
    public void displayGroupedNotification(List<Birthday> list,int days) {
        List<Birthday> today = new ArrayList<Birthday>();
        List<Birthday> future = new ArrayList<Birthday>();
        for (Birthday b : list) {
            if (b.getBirthday().isEqual(new LocalDate())) {
                today.add(b);
            } else {
                future.add(b);
            }
        }

        SharedPreferences pref      = PreferenceManager.getDefaultSharedPreferences(BirthdayCalendarApplication.getContext());
        boolean onday               = pref.getBoolean("notification_onDay_enabled",true);

        String title                = getString(R.string.notification_title);
        String message              = "";

        // With on-day notifications off, only the upcoming group is posted.
        if(onday) {

            if (today.size() >= 1) {
                message = String.format(getString(R.string.notification_group_message_today), today.size());
                sendNotification(title, message);
            }
        }

        if (future.size() >= 1) {
            // Uses the count of upcoming birthdays and the configured days before.
            message = String.format(getString(R.string.notification_group_message), future.size(), days);
            sendNotification(title, message);
        }

    }

    /**
     * With no birthday, the start intent carries no "id" extra.
     */
    public void sendNotification(String title,String message){
        this.sendNotification(title,message,null);
    }

    public void sendNotification(String title,String message,Birthday b) {

        // Adds 1 to 99 ms to the current time. The value is the notification's timestamp, and its
        // int cast (the low 32 bits) is both the PendingIntent request code and the notification
        // id.
        long when = System.currentTimeMillis() + (int) (Math.random() * 99+1);

        Intent startIntent = new Intent(BirthdayCalendarApplication.getContext(),StartActivity.class);

        if(b != null) {
            startIntent.putExtra("id",b.getId());
        }

        // The request code is the notification id, so each notification keeps its own
        // PendingIntent and extras.
        PendingIntent pIntent = PendingIntent.getActivity(BirthdayCalendarApplication.getContext(), (int)when,
                startIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification noti = new NotificationCompat.Builder(BirthdayCalendarApplication.getContext())
                .setWhen(when)
                .setContentTitle(title)
                .setContentIntent(pIntent)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .build();

        // LED colour in ARGB, blinking 100 ms on and 100 ms off.
        noti.ledARGB    = 0xffa7ca59;
        // Plain assignment replaces any flags set by the builder. The next line adds auto-cancel,
        // which removes the notification when tapped, and insistent, which repeats its sound until
        // it is handled.
        noti.flags      = Notification.FLAG_SHOW_LIGHTS;
        noti.ledOnMS    = 100;
        noti.ledOffMS   = 100;
        noti.flags      |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        NotificationManager notificationManager = (NotificationManager)
                BirthdayCalendarApplication.getContext().getSystemService(NOTIFICATION_SERVICE);

        // Because the id differs per call, each posted notification stays separate instead of
        // replacing an earlier one.
        notificationManager.notify((int)when, noti);

    }


}
