package de.telneto.BirthdayCalendar.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class DateValidator {

	/**
	 * True when the whole string is a real date in the given format, e.g. "1990-02-30" is not.
	 */
	public static boolean isThisDateValid(String dateToValidate, String dateFormat) {
		if (dateToValidate == null) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		return sdf.parse(dateToValidate, position) != null && position.getIndex() == dateToValidate.length();
	}
}
