/*
 * Base for timed reminders whose last-shown time is kept, in seconds, in the default shared
 * preferences under REMINDER_IDENTIFIER. Subclasses supply yourTurn. toTimeRemind seeds the stored
 * time on first use and reports the reminder due once days_intervall days have passed. showAlert
 * restarts the interval by writing the current time. All preference access goes through
 * ReminderManager.context, so that context must be set first.
 */
package de.elneren.android.support.reminder;

import android.preference.PreferenceManager;

public abstract class Reminder implements ReminderInterface {

    protected String REMINDER_IDENTIFIER = "";

	protected String title;
	protected String message;
		
	protected int starts_intervall = 7;
	protected int days_intervall = 7;
    protected boolean onStartUp = false;

	protected long lastTimeReminded;

    /**
     * Set by ReminderManager.registerReminder to the manager that holds this reminder.
     */
    protected ReminderManager manager;

    // reminder interval data holder (values in seconds)
	protected static int DAYSECONDS = 86400;
	protected static int HOURSECONDS = 3600;

	protected static long NOW = System.currentTimeMillis() / 1000L;	

	public Reminder() {
        title = "Alert title";
        message = "Alert Message";
    }

	public String getTitle() {
		return title;
	}	

	public String getMessage() {
		return message;
	}

	public int getStarts_intervall() {
		return starts_intervall;
	}

	public int getDays_intervall() {
		return days_intervall;
	}

	public long getLastTimeReminded() {
		return lastTimeReminded;
	}

	public void setLastTimeReminded(int lastTimeReminded) {
		this.lastTimeReminded = lastTimeReminded;
	}

    protected boolean toTimeRemind() {

        if (REMINDER_IDENTIFIER.equals("")) {
            return false;
        }
        else if (ReminderManager.context == null) {
            return false;
        }

        lastTimeReminded = PreferenceManager.getDefaultSharedPreferences(ReminderManager.context).getInt(REMINDER_IDENTIFIER, 0);
		
		// A stored 0 means the reminder was never shown, so the current time is written and the
		// first interval starts now; only onStartUp reminders fire at once.
		if (lastTimeReminded == 0) {
			setOffSetToday();
			if (onStartUp) {
				return true;
			}
			else {
				return false;
			}
		}
		
		// Example: with 7 days, a stored 1,000,000 gives 1,000,000 + 604,800 = 1,604,800, so the
		// reminder is due once the clock reaches that second.
		int controlInt = (int) (lastTimeReminded + (days_intervall*DAYSECONDS));
		int now = (int) (System.currentTimeMillis() / 1000L);
		return controlInt <= now;
		
	}

    @Override
    public void showAlert() {
      setOffSetToday();
    }

	/**
	 * Unlike setOffSetToday, this writes the current time only if nothing is stored yet, so an
	 * existing interval is left untouched.
	 */
	protected void setDayReminderOffset() {		
		int reminded = PreferenceManager.getDefaultSharedPreferences(ReminderManager.context).getInt(REMINDER_IDENTIFIER, 0);

		
		if (reminded == 0) {
			setOffSetToday();
		}
	}

	protected void setOffSetToday() {		
		PreferenceManager.getDefaultSharedPreferences(ReminderManager.context).edit().putInt(REMINDER_IDENTIFIER, (int) (System.currentTimeMillis() / 1000L)).commit();
	}

}
