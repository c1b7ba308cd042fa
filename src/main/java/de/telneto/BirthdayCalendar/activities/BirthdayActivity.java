/*
 * Screen for adding or editing one birthday by hand. An "id" extra other than 0 loads that record
 * and fills the name fields and date picker. onSave checks the first name, writes the fields,
 * saves the record, calls Birthday.updateAll and finishes after the user confirms. Parse push
 * extras that carry an "open" URL, at launch or through onNewIntent, start a viewer for that URL.
 */
package de.telneto.BirthdayCalendar.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.models.Birthday;
import de.telneto.BirthdayCalendar.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;

public class BirthdayActivity extends SherlockActivity {
	
	private Birthday mBirthday = null;
		
	private EditText mFirstname;
	private EditText mLastname;
	private DatePicker mDatePicker;

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_add);             
        
        final ActionBar actionBar = getSupportActionBar();
        
		// check if we are coming from a push notification
		handlePush(getIntent());

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
		mFirstname = (EditText) findViewById(R.id.birthday_firstname);
		mLastname = (EditText) findViewById(R.id.birthday_lastname);
		mDatePicker = (DatePicker) findViewById(R.id.birthday_datepicker);
		
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// An id of 0, or no id at all, means a new entry, which onSave creates later.
			if(data.getLong("id", 0) != 0) {
				mBirthday = Birthday.load(Birthday.class, data.getLong("id", 0));

				mFirstname.setText(mBirthday.firstname);
				mLastname.setText(mBirthday.lastname);
				
				// Set datepicker (DatePicker months are zero-based)
				DateTime currentDate = mBirthday.getBirthday().toDateTimeAtStartOfDay();
				
				// Example: a birthday in March has getMonthOfYear 3, so the picker gets 2.
				mDatePicker.updateDate(currentDate.getYear(), currentDate.getMonthOfYear() - 1, currentDate.getDayOfMonth());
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
    protected void onResume() {

		// Runs on every resume, before super.onResume.
		Helper.displayAd(findViewById(android.R.id.content));

		super.onResume();
    }

	public void onSave(View sender) {

		// Only the first name is required; a blank last name is accepted, and whitespace counts as
		// text.
		if (mFirstname.getText().toString().equals("")) {
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.general_error)
			.setMessage(R.string.edit_birthday_invalid_firstname)
			.setCancelable(false)
			.setPositiveButton(R.string.general_okay, null)
			.show();
						
			return;			
		}
		
		if (mBirthday == null) {
			mBirthday = new Birthday();
		}
		
		// Picker months are zero-based, so picker month 11 becomes 12 here.
		LocalDate date = new LocalDate(mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth());

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting the start of that day in the default time zone keeps the picked day, which is
		// stored as a yyyy-MM-dd string.
		String strDate = dateFormatter.format(new Date(date.toDateTimeAtStartOfDay().getMillis()));
		
		// Cleared on every save, so editing an imported entry drops its contact, Facebook and
		// photo links.
		mBirthday.contactId = "";		
		mBirthday.facebookId = "";
		mBirthday.photo = "";

		mBirthday.firstname = mFirstname.getText().toString();
		mBirthday.lastname = mLastname.getText().toString();
		mBirthday.birthday = strDate;
		
		mBirthday.save();
		Birthday.updateAll();
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.birthday_success_add)
		.setCancelable(false)
		.setPositiveButton(R.string.general_okay, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The screen closes only after the user dismisses the confirmation.
				finish();
			}
		})
		.show();
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// if we tap a push notification while the app is running, react on it as well
		handlePush(intent);

	}

    protected void handlePush(Intent intent) {
        // Parse stuff

        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            String parseJsonString = extras.getString("com.parse.Data");

            // A missing Parse payload, or a payload without an "open" key, throws here and is only
            // printed, so ordinary launches pass through.
            try {
                JSONObject jsonObject = new JSONObject(parseJsonString);
                String openURL = jsonObject.getString("open");
                if (openURL != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openURL)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
