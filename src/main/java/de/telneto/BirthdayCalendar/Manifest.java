package de.telneto.BirthdayCalendar;

/**
 * Mirrors the nested layout of Android's Manifest class, so code refers to
 * Manifest.permission.C2D_MESSAGE.
 */
public final class Manifest {
	// Permission that will allow us to send messages to device
	public static final class permission{
		/**
		 * Prefixed with the package name so the permission belongs to this app alone.
		 */
		public static final String C2D_MESSAGE = "de.telneto.BirthdayCalendar.permission.C2D_MESSAGE";
	}
}
