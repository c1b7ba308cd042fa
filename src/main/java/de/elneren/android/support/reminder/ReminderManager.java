/*
 * Process-wide registry of reminders that shares one static context with Reminder. appStart bumps
 * a persisted start counter, then asks each reminder whether it is due and shows those that are.
 * triggerReminder shows reminders by identifier with no timing check. The context must be set
 * through getInstance(Activity) or changeContext before any of these run.
 */
package de.elneren.android.support.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class ReminderManager {
	
	private static ReminderManager ourInstance = new ReminderManager();
	
	private SharedPreferences pref;

    public static Context context;

    /**
     * When true, askReminders shows every reminder even if yourTurn says no; yourTurn is still
     * called for each one.
     */
    public boolean debug = false;

	private SharedPreferences.Editor editor;
	private int appstart;
	
	private static String LOG = "ReminderManager";
	
	private ArrayList<Reminder> registeredReminders = new ArrayList<Reminder>();

    public static ReminderManager getInstance() {
        return ourInstance;
    }

    public static ReminderManager getInstance(Activity context) {
        ReminderManager.context = context;
        return ourInstance;
    }

    public void registerReminder(Reminder reminder) {
        reminder.manager = this;
        registeredReminders.add(reminder);
    }

    public void appStart() {
        /* Get appstart count and write +1*/
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // Example: a stored 4 gives appstart 4, which is passed to the reminders, and 5 is written
        // for the next start.
        appstart = pref.getInt("appStartCounter", 0);
        editor.putInt("appStartCounter", appstart+1);
        editor.commit();

        askReminders();
    }
    public void askReminders() {
        for(Reminder r : registeredReminders) {

            if(!r.yourTurn(appstart, context) && !debug) {
                continue;
            }
            // Swallowing the exception keeps one failing reminder from stopping the rest of the
            // loop.
            try {
                r.showAlert();
            }
            catch(Exception e) {
                // don't care
            }
        }
    }


    public void askSpecificReminder(String title) {
        for(Reminder r : registeredReminders) {
            if(r.title.equals(title)) {
                if(r.yourTurn(appstart, context)) {
                    // This shows every reminder that shares the matched identifier, not only r,
                    // and exceptions are not caught here.
                    triggerReminder(r.REMINDER_IDENTIFIER);
                }
            }
        }
    }

    public void triggerReminder(String identifier, Context context) {
        changeContext(context);
        triggerReminder(identifier);
    }

    public void triggerReminder(String identifier) {
        for(Reminder r : registeredReminders) {
            if(r.REMINDER_IDENTIFIER.equals(identifier)) {
                r.showAlert();
            }
        }
    }

    public void changeContext(Context context) {
        ReminderManager.context = context;
    }

}
