/*
 * Creates saved Birthday rows and lets tests wait for work that finishes asynchronously.
 */
package de.telneto.BirthdayCalendar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.telneto.BirthdayCalendar.models.Birthday;

import java.util.function.BooleanSupplier;

/** Rows the tests make, and waiting for work that ends on the main thread. */
public final class TestData {

    private TestData() {
    }

    public static Birthday birthday(String firstname, String lastname, String date) {
        Birthday b = new Birthday();
        b.firstname = firstname;
        b.lastname = lastname;
        b.birthday = date;
        // The row is saved before it is returned, so it carries an id that tests can pass as the
        // "id" extra.
        b.save();
        return b;
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round runs the tasks queued on the main looper, then sleeps 10 ms so background
            // threads can progress; after 10 seconds the test fails.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
