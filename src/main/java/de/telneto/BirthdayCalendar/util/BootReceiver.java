package de.telneto.BirthdayCalendar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.telneto.BirthdayCalendar.models.Birthday;

/**
 * Alarms do not survive a reboot, so the daily notification alarm is scheduled again.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Birthday.updateNotifications();
		}
	}
}
