/*
 * Checks the detail screen for one stored birthday linked to a fake contact: first the labels,
 * then the three greeting buttons. Each button starts an activity that the test reads from the
 * shadow. The SMS text and the share text must match, and the third button falls back to mail.
 */
package de.telneto.BirthdayCalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.widget.TextView;

import de.telneto.BirthdayCalendar.FakeContactsProvider;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.TestData;
import de.telneto.BirthdayCalendar.models.Birthday;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static String text(DetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheBirthdayAndCongratulatesByContactData() throws Exception {
        // Registers the fake provider under the contacts authority, so the activity's contact
        // lookups reach CONTACTS.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        FakeContactsProvider.CONTACTS.clear();
        FakeContactsProvider.CONTACTS.add(new String[] { "7", "Anna Berg", null, "+49 170 1234567", "anna@example.org" });
        // Three days ahead keeps the birthday upcoming; withYear(1990) below turns it into a 1990
        // birth date.
        LocalDate date = new LocalDate().plusDays(3);
        Birthday b = new Birthday();
        b.contactId = "7";
        b.firstname = "Anna";
        b.lastname = "Berg";
        b.birthday = date.withYear(1990).toString();
        b.save();
        // The age comes from the year of the coming birthday, so it stays right when the three
        // days cross into a new year.
        int age = date.getYear() - 1990;
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("id", b.getId())).setup().get();

        assertEquals("Anna Berg", text(activity, R.id.nameLabel));
        assertEquals("Turns " + age + " in 3 days", text(activity, R.id.birthdayInLabel));
        // The pattern dd.MMMM gives the two-digit day, a dot and the full month name.
        assertEquals("Birthday: " + date.toString("dd.MMMM"), text(activity, R.id.birthdayLabel));

        // Greetings end with two line breaks, followed by the additional URL formatted with the
        // language code.
        String link = "\n\n" + activity.getString(R.string.additionalURL, "en");
        activity.findViewById(R.id.smsbutton).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("+49 170 1234567", sms.getStringExtra("address"));
        assertEquals("Happy birthday, Anna! Congratulations on turning " + age + "!" + link, sms.getStringExtra("sms_body"));

        ComponentName whatsappShare = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        // Gives the package manager an activity of that package that takes plain-text ACTION_SEND.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsappShare);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        share.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsappShare, share);
        activity.findViewById(R.id.whatsappbutton).performClick();
        // The started intent wraps the real one in EXTRA_INTENT; the inner intent is pinned to the
        // package and carries the SMS text.
        Intent whatsapp = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(sms.getStringExtra("sms_body"), whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        // signed out of Facebook, the Facebook button sends e-mail to the contact's address
        activity.findViewById(R.id.facebookbutton).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna@example.org", mail.getData().getSchemeSpecificPart());
        assertEquals("Happy birthday, Anna!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
