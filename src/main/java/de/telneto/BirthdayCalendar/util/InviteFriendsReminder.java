/*
 * Offers a Facebook app invite as a recurring reminder on a 7-day interval, for users connected to
 * Facebook only. The reminder framework first asks yourTurn whether it is due, then calls
 * showAlert, which shows the base alert and then the invite dialog from the manager's context.
 */
package de.telneto.BirthdayCalendar.util;

import android.app.Activity;
import android.content.Context;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import de.elneren.android.support.reminder.Reminder;
import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;

public class InviteFriendsReminder extends Reminder {

	public InviteFriendsReminder() {
		super();
		
		// Sets the inherited identifier and title before the interval; the title is read from
		// resources, so the application context must already exist when this reminder is
		// constructed.
		REMINDER_IDENTIFIER = "friendsIntervall";
		title = BirthdayCalendarApplication.getContext().getString(R.string.reminder_invite_title);
	    days_intervall = 7;		
	}

	@Override
	public boolean yourTurn(int appStart, Context context) {
		if (!Helper.isFacebookConnected()) {
			return false;
		}
		
		// When the reminder is due, the offset is set before returning true, so the next due check
		// starts from this showing.
		if (toTimeRemind()) {
			setDayReminderOffset();
			return true;
		}
		
		return false;
	}

	@Override
	public void showAlert() {
	
		super.showAlert();
		// The manager's context must be an Activity or this cast throws ClassCastException.
		showSelectiveWebDialog((Activity)manager.context);
	}
	
	
	/**
	 * Shows the Facebook app invite dialog, if it can be shown.
	 * @param activity - The activity the dialog is shown from.
	 */
	public void showSelectiveWebDialog(final Activity activity) {

		String appLinkUrl 			= activity.getResources().getString(R.string.facebook_app_link_url);
		String previewImageUrl 	= activity.getResources().getString(R.string.facebook_app_link_preview_image_url);
		
		// If the dialog cannot be shown, nothing happens and no error is reported.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(appLinkUrl)
					.setPreviewImageUrl(previewImageUrl)
					.build();
			AppInviteDialog.show(activity, content);
		}

	}
}
