/*
 * Shows one stored birthday, found through the "id" extra, and offers ways to congratulate the
 * person: by SMS, by e-mail, by a share to one messenger package, or by a Facebook wall post.
 * onCreate loads the record, fills the name, date, countdown and photo, and wires the Facebook
 * button. For entries without a Facebook id, onCreate calls setUpAdditionalData, which reads the
 * contact's mobile number and e-mail address into phoneNumber and mailAddress. smsSend and
 * emailSend read those fields later, so they carry a recipient only when that lookup ran and found
 * one.
 */
package de.telneto.BirthdayCalendar.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import de.elneren.android.support.util.Language;
import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.models.Birthday;
import de.telneto.BirthdayCalendar.util.Helper;

import org.joda.time.LocalDate;

public class DetailActivity extends SherlockActivity {

    private TextView           mFirstname;
    private TextView           birthdayIn;
    private TextView           birthdayDateLabel;
    private TextView           howToGratulate;
    /**
     * Set only by setUpAdditionalData, together with mailAddress below. Both stay null for
     * Facebook entries and for contacts that have no matching row.
     */
    private String             phoneNumber;
    private String             mailAddress;
    /**
     * Stays null unless the intent carries a non-zero "id". Everything after the load in onCreate,
     * including the send handlers, reads this record.
     */
    private Birthday           mBirthday = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // hide buttons if there is no Telephone
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // INVISIBLE rather than GONE keeps the space the views occupy, so the rest of the
            // layout does not move on devices without telephony.
            findViewById(R.id.smsbutton).setVisibility(View.INVISIBLE);
            findViewById(R.id.smsButtonIcon).setVisibility(View.INVISIBLE);

            findViewById(R.id.whatsappbutton).setVisibility(View.INVISIBLE);
            findViewById(R.id.whatsappIcon).setVisibility(View.INVISIBLE);
        }

        mFirstname = (TextView) findViewById(R.id.nameLabel);
        birthdayIn = (TextView) findViewById(R.id.birthdayInLabel);
        birthdayDateLabel = (TextView) findViewById(R.id.birthdayLabel);
        howToGratulate = (TextView) findViewById(R.id.howToText);
        ImageView photo = (ImageView) findViewById(R.id.birthdayImage);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            // An id of 0 is treated as absent, because 0 is also the default that getLong returns
            // when the key is missing.
            if (bundle.getLong("id", 0) != 0) {
                mBirthday = Birthday.load(Birthday.class, bundle.getLong("id", 0));
                howToGratulate.setText(String.format(getString(R.string.congratulate_how), mBirthday.firstname));
                // A null or empty Facebook id marks a contact-based entry. Only these entries get
                // the contact lookup, and their photo string is parsed as a URI for setImageURI,
                // with the bundled default avatar when it is empty.
                if(mBirthday.facebookId==null || mBirthday.facebookId.equals(""))
                {
                	this.setUpAdditionalData();

                    if(mBirthday.photo != null && !mBirthday.photo.equals("")) {
                    	photo.setImageURI(Uri.parse(mBirthday.photo));
                    }
                    else {
                    	photo.setImageDrawable(BirthdayCalendarApplication.getContext().getResources().getDrawable(R.drawable.default_avatar));
                    }
                }
                else
                {
                	// For Facebook entries the photo string goes to the application's image loader
                	// instead of being parsed locally.
                	BirthdayCalendarApplication.getImageLoader().DisplayImage(mBirthday.photo,photo);
                }

                // Localize birthday-date
                String birthdayDate = String.format(getString(R.string.row_birthday_birthday),
                        mBirthday.getBirthday().toDateTimeAtCurrentTime().toString("dd.MMMM"));
                // The date text above uses the pattern dd.MMMM, a two-digit day plus the full
                // month name, so the fifth of March prints as 05.March in an English locale.
                mFirstname.setText(mBirthday.getFullname());
                LocalDate today = new LocalDate();

                // Counts the days to the next birthday from today's local date, so the stored
                // date is moved into the year of its next occurrence first.
                int nextYear = mBirthday.getBirthday().withYear(today.getYear()).isBefore(today) ? today.getYear() + 1 : today.getYear();
                // Example: if today is 10 June, a birthday on 5 March moved into this year lies
                // before today, so nextYear becomes the following year. A birthday on 10 June
                // itself is not before today and keeps the current year.
                birthdayIn.setText(mBirthday.getRealDaysToBirthday(nextYear));
                birthdayDateLabel.setText(birthdayDate);

                // without facebook the button sends an e-mail instead
                Button facebookbutton = (Button) findViewById(R.id.facebookbutton);

                // The button keeps its wall-post behaviour only when all three hold: Helper
                // reports Facebook as connected, the id is non-null, and the id is non-empty. In
                // every other case it is restyled green with a mail icon and sends e-mail.
                if (!(Helper.isFacebookConnected() && mBirthday.facebookId != null && !mBirthday.facebookId
                        .equalsIgnoreCase(""))) {
                    facebookbutton.setBackgroundColor(getResources().getColor(R.color.detail_green));
                    ImageView facebookImage = (ImageView) findViewById(R.id.facebookImage);
                    facebookImage.setImageDrawable(getResources().getDrawable(R.drawable.mailicon));
                    facebookImage.setBackgroundColor(getResources().getColor(R.color.detail_green));


                    facebookbutton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            emailSend(v);
                        }
                    });

                }
                else {
                    facebookbutton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            facebookWall(v);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        Helper.displayAd(findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks the network before opening the feed dialog, and shows the network error otherwise.
     * The analytics event follows the dialog call directly, so it is sent as soon as the dialog is
     * requested, independent of what the user does in it.
     */
    public void facebookWall(View view) {
        if (Helper.isNetworkConnected()) {
            Helper.publishFeedDialog(this, mBirthday, this);
            // track for GAI
            Helper.sendEventToAnalytics(getString(R.string.gai_log_event_categorie_congratulate),
                    getString(R.string.gai_log_event_categorie_congratulate_will_wall),
                    getString(R.string.gai_log_event_categorie_congratulate_will_wall));
        }
        else {
            showError();
        }
    }

    /**
     * ShowAlert
     */
    private void showError() {
        Helper.showNetworkError(this, null);
    }

    /**
     * Opens the messaging app through the mms-sms MIME type with a prefilled body. Each body
     * variant ends with a blank line and the additional URL, formatted with the app language.
     */
    public void smsSend(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");

        try {
            // An age of 0 selects the greeting without an age. Any other value is passed into the
            // with-age template. If building the text throws, the intent is still started without
            // a body.
            if (mBirthday.getAge() == 0) {

                sendIntent.putExtra("sms_body", String.format(getString(R.string.sms_congratulate), mBirthday.firstname)
                        + "\n\n" + String.format(getString(R.string.additionalURL), Language.getAppLanguage()));
            }
            else {

                sendIntent.putExtra(
                        "sms_body",
                        String.format(getString(R.string.sms_congratulate_withAge), mBirthday.firstname,
                                mBirthday.getAge())
                                + "\n\n"
                                + String.format(getString(R.string.additionalURL), Language.getAppLanguage()));
            }
        } catch (Exception ex) {

        }

        // Only contact-based entries whose lookup found a mobile number get a recipient. Otherwise
        // the user picks one in the messaging app.
        if (phoneNumber != null) {
            sendIntent.putExtra("address", phoneNumber);
        }
        startActivity(sendIntent);
    }

    /**
     * Builds a mailto URI with the contact's last found address, or with an empty address so the
     * user types one. The subject is the sms_congratulate text formatted with the first name, and
     * the intent is wrapped in a chooser.
     */
    public void emailSend(View view) {

        Intent emailIntent = null;

        if (mailAddress != null)
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailAddress, null));
        else
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sms_congratulate, mBirthday.firstname));
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Builds the same greeting as smsSend, without age when getAge is 0, and limits the share to
     * the single package set below.
     */
    public void whatsappSend(View view) {

        // Create the new Intent using the 'Send' action.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        String text = String.format(getString(R.string.sms_congratulate), mBirthday.firstname)
                + "\n\n"
                + String.format(getString(R.string.additionalURL), Language.getAppLanguage());

        if (mBirthday.getAge() != 0) {

            text = String.format(getString(R.string.sms_congratulate_withAge), mBirthday.firstname,
                    mBirthday.getAge());

            text = text + "\n\n"
                    + String.format(getString(R.string.additionalURL), Language.getAppLanguage());

        }

        share.setPackage("com.whatsapp");

        // resolveActivity returns null when nothing in that package handles a plain-text send,
        // which is the case this code reports with a toast.
        if (share.resolveActivity(getPackageManager()) != null) {
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(share, ""));
        }
        else {
            Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only from onCreate for entries without a Facebook id. It queries the contacts provider
     * by mBirthday.contactId, once for phones and once for e-mail rows.
     */
    public void setUpAdditionalData() {
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID },
                null, null, null);

        cursor.close();

        // Look up the mobile number of the contact
        Log.d("contact ", "Contact ID: " + mBirthday.contactId);
        // TYPE_MOBILE is written into the selection as a constant, while the contact id is bound
        // through the ? argument. Only the first returned row is read, so with several mobile
        // numbers the provider's order decides which one is used.
        Cursor pCur = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                Phone.CONTACT_ID + " = ? AND " + Phone.TYPE + " = " + Phone.TYPE_MOBILE,
                new String[] { mBirthday.contactId }, null);
        if (pCur.moveToFirst()) {
            phoneNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
        }

        pCur.close();

        // A null projection returns every column, which covers both DATA and TYPE read in the
        // loop.
        Cursor emailCur = getContentResolver().query(
                Email.CONTENT_URI,
                null,
                Email.CONTACT_ID + " = ?",
                new String[] { mBirthday.contactId }, null);
        // Each row overwrites mailAddress, so the last address returned is the one kept.
        while (emailCur.moveToNext()) {
            // This would allow you get several email addresses
            // if the email addresses were stored in an array
            String email = emailCur.getString(
                    emailCur.getColumnIndex(Email.DATA));
            String emailType = emailCur.getString(
                    emailCur.getColumnIndex(Email.TYPE));
            mailAddress = email;
            System.out.println("Email " + email + " Email Type : " + emailType);

        }
        emailCur.close();
    }

}
