/*
 * Contract: yourTurn decides whether a reminder is due, and showAlert presents it.
 */
package de.elneren.android.support.reminder;

import android.content.Context;

public interface ReminderInterface {

	public boolean yourTurn(int appstarts, Context context);
	public void showAlert();

}
