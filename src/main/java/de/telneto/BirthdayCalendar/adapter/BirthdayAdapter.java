/*
 * Fills each `row_birthday` row with a `Birthday`'s name, avatar and date text, reusing recycled
 * rows when the list passes one in. The display mode chosen through `setType` decides what the two
 * text fields show. In CALENDAR mode, `selectedDate` sets the reference day for the day-offset
 * text. Callers set the mode and `selectedDate` before attaching the adapter, because `getView`
 * reads both each time a row is bound.
 */
package de.telneto.BirthdayCalendar.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.ArrayList;

import org.joda.time.LocalDate;

public class BirthdayAdapter extends ArrayAdapter<Birthday> {
	public enum TYPE {
		CALENDAR, UPCOMING, LIST
	}

	/**
	 * Defaults to UPCOMING, so an adapter that never gets `setType` shows both the date and the
	 * day difference.
	 */
	private TYPE type = TYPE.UPCOMING;

	/**
	 * Read only in CALENDAR mode; when null, today's date is used as the reference day.
	 */
	public LocalDate selectedDate = null;

	public BirthdayAdapter(Context context, ArrayList<Birthday> objects) {
		super(context, R.layout.row_birthday, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// A non-null `convertView` is a recycled row of the same layout, so inflation happens only
		// for new rows; `attachToRoot` is false because the `ListView` adds the row itself.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_birthday, parent, false);
		}

		TextView username = (TextView) row
				.findViewById(R.id.row_user_username);
		TextView birthday = (TextView) row
				.findViewById(R.id.row_user_birthday);
		TextView birthdaydiff = (TextView) row
				.findViewById(R.id.row_user_birthday_diff);
		ImageView photo = (ImageView) row.findViewById(R.id.row_user_avatar);

		Birthday user = getItem(position);

		// Formats the birthday as two-digit day plus full month name (for example 5 March becomes
		// "05. March") and inserts it into the `row_birthday_birthday` string resource.
		String birthdayDate = String.format(getContext().getString(
				R.string.row_birthday_birthday), user.getBirthday()
				.toDateTimeAtCurrentTime().toString("dd. MMMM"));

		username.setText(user.getFullname());
		// Without a `facebookId`, `photo` is parsed as a local URI, or the default avatar is shown
		// when it is null; with a `facebookId`, the shared image loader fetches `photo`.
		if (user.facebookId == null) {
			if (user.photo != null) {
				photo.setImageURI(Uri.parse(user.photo));
			} else {
				photo.setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.default_avatar));
			}
		} else {
			BirthdayCalendarApplication.getImageLoader().DisplayImage(
					user.photo, photo);
		}
		// LIST shows only the date, UPCOMING shows the date plus the day difference from today,
		// and CALENDAR shows only the difference from `selectedDate` in the date field.
		if (type == TYPE.LIST) {
			birthday.setText(birthdayDate);
			birthdaydiff.setVisibility(View.GONE);
		} else if (type == TYPE.UPCOMING) {
			birthday.setText(birthdayDate);
			birthdaydiff.setText(user.getBirthdayInDayFrom(new LocalDate()));
		} else {
			if (selectedDate == null) {
				birthday.setText(user.getBirthdayInDayFrom(new LocalDate()));
			} else {
				birthday.setText(user.getBirthdayInDayFrom(selectedDate));
			}
			birthdaydiff.setVisibility(View.GONE);
		}
		return row;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}
}
