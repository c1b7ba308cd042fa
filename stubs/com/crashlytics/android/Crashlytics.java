/* Stand-in for Crashlytics (crash reporting, not served): a kit that reports nothing. */
package com.crashlytics.android;

public final class Crashlytics {
}
