package de.telneto.BirthdayCalendar.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.util.DateValidator;
import de.telneto.BirthdayCalendar.util.Helper;
import de.telneto.BirthdayCalendar.util.NotificationService;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Birthdays")
public class Birthday extends Model {
	
	public interface BirthdayListener {
		void onChanged();
	}
	
	/**
	 * Static list: listeners stay referenced until removeListener is called.
	 */
	private static ArrayList<BirthdayListener> mListener = new ArrayList<BirthdayListener>();

	public static void addListener(BirthdayListener listener) {
		// The same listener is never registered twice.
		if(!mListener.contains(listener)) mListener.add(listener);
	}

	public static void removeListener(BirthdayListener listener) {
		mListener.remove(listener);
	}

	@Column(name = "contact_id")
	public String contactId;

    @Column(name = "facebook_id")
    public String facebookId;

	@Column(name = "firstname")
	public String firstname;

	@Column(name = "lastname")
	public String lastname;

    @Column(name = "date")
    public String birthday;
	
	@Column(name = "photo")
	public String photo;

	public String dayOfBirth;
	
	
	public interface BirthdayCallback {
		void onComplete();
		void onError(Exception e);
	}
	
	public static void deleteAll() {
		// "1 = 1" matches every row, so both contact and Facebook entries are removed.
		new Delete().from(Birthday.class).where("1 = 1").execute();
		updateAll();
	}

	public static void updateNotifications() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BirthdayCalendarApplication.getContext());
		AlarmManager alarmManager = (AlarmManager) BirthdayCalendarApplication.getContext().getSystemService(Context.ALARM_SERVICE);

		// Retrieve user preferences about notifications
		boolean notifications_enabled = pref.getBoolean("notification_enabled", true);
		boolean onDay_enabled = pref.getBoolean("notification_onDay_enabled", true);
		// daysBefore are actually stored as an String
		int daysBefore = Integer.parseInt(pref.getString("notification_daysBefore", "1"));

		// Stored as "H:m" without padding, e.g. "9:0" means 09:00.
		String notificationTime = pref.getString("notification_time", "9:0");
		String[] time = notificationTime.split(":");
		LocalTime notificationTimeLocal = new LocalTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));

		Context context = BirthdayCalendarApplication.getContext();
		PendingIntent alarmIntent = PendingIntent.getService(context, 0,
				new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);

		if (notifications_enabled == true) {

			// The daily alarm starts at the next notification time from now: today's if it is
			// still ahead, else tomorrow's.
			DateTime next = new LocalDate().toDateTime(notificationTimeLocal);
			if (!next.isAfterNow()) {
				next = next.plusDays(1);
			}
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

		}
		else {
			alarmManager.cancel(alarmIntent);
		}

	}

	public static void addFromContacts(final BirthdayCallback callback) {
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				ContentResolver cr = BirthdayCalendarApplication.getContext().getContentResolver();
				Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

				if (cur.getCount() > 0) {

					// Clear all contacts from the database before we add again
					// This ensures we also have the most up-to-date and correct data
					new Delete().from(Birthday.class).where("contact_id != ''").execute();

					ActiveAndroid.beginTransaction();

					while (cur.moveToNext()) {

						String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String photo = "";
						
						// PHOTO_THUMB_URI is only requested above API level 11
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
							photo = cur.getString(cur.getColumnIndex("photo_thumb_uri"));
						}

						// As we only get and display the birthday, we don't need parameter like DETAIL or something in the SQL statement
						// We need to run the query again with the ContactsContract.Data entity as ID are only unique within a entity
						Cursor birthdayCursor = cr.query(ContactsContract.Data.CONTENT_URI,
								new String[]{ ContactsContract.CommonDataKinds.Event.START_DATE },
								ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, new String[]{ id }, ContactsContract.Contacts.DISPLAY_NAME);

						if (birthdayCursor.getCount() > 0) {

							// Every birthday event of the contact is stored
							while (birthdayCursor.moveToNext()) {

								String dateString = birthdayCursor.getString(0);
								// We gather basic date format from Android and transform it using our fallback
								SimpleDateFormat dateFormatter = null;
								java.sql.Date contactBirthday = null;

								try {

                                    dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                                    if (DateValidator.isThisDateValid(dateString, "yyyy-MM-dd") == true) {
                                        contactBirthday = new java.sql.Date(dateFormatter.parse(dateString).getTime());
                                    }
                                    else if (DateValidator.isThisDateValid(dateString, "--MM-dd") == true) {
                                        // If year is not set, Android happily adds "--" to the date
                                        // Just remove it based on the above check and we would be fine
                                        dateString = dateString.replace("--", "1900-");
                                        contactBirthday = new java.sql.Date(dateFormatter.parse(dateString).getTime());
                                    }
                                    else {
                                        // We could not parse the date
                                        continue;
                                    }

								} catch (ParseException e) {
									e.printStackTrace();
								}

								// Store the date as yyyy-MM-dd
                                dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

                                Birthday entry = new Birthday();
                                entry.contactId = id;
                                entry.firstname = name;
                                entry.photo = photo;
                                entry.birthday = dateFormatter.format(contactBirthday);
                                entry.save();
							}
						}

						birthdayCursor.close();

					} // end of loop
				}

				cur.close();
				
				try {
					ActiveAndroid.setTransactionSuccessful();
					ActiveAndroid.endTransaction();
					// Update the notification settings to reflect the new database content
					updateNotifications();
				}
				catch (Exception e) {
					
				}
				
				// Posting to the main looper makes the callback and listeners run on the UI thread
				// rather than this worker thread.
				Handler mainHandler = new Handler(BirthdayCalendarApplication.getContext().getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						callback.onComplete();
						updateAll();
					}
				};
				mainHandler.post(myRunnable);

			}
		});
		
		t.start();
		
	}
	
	public static void addFacebookFriends(final BirthdayCallback callback) {
		
		GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback() {

					@Override
					public void onCompleted(JSONArray jsonArray, GraphResponse response) {
						if(response.getError() == null) {
							
							Log.v("BirthdayCalendar", "jsonarray: " + jsonArray.toString());

							// Get a list of all current Facebook entries with birthday

							final List<String> currentFacebookBirthdayIds = new ArrayList<String>();

							Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
									"SELECT * FROM Birthdays WHERE facebook_id != ''", null);
							if (cursor.moveToFirst()) {
								do {
									Birthday existing = new Birthday();
									existing.loadFromCursor(cursor);
									currentFacebookBirthdayIds.add(existing.facebookId);
								} while (cursor.moveToNext());
							}
							cursor.close();

							// Create a list of all profiles from Facebook we do not already have in our database

							final JSONArray newFacebookUsers = new JSONArray();

							try {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject profile = (JSONObject) jsonArray.get(i);
									String id = profile.getString("id");
									// Friends already stored are skipped, so repeated imports do
									// not create duplicates.
									if (currentFacebookBirthdayIds.contains(id) == false) {
										newFacebookUsers.put(profile);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The inserts run on their own thread so the Graph callback returns at
							// once.
							Thread t = new Thread(new Runnable() {

								@Override
								public void run() {
									ActiveAndroid.beginTransaction();

									try {
										for (int i = 0; i < newFacebookUsers.length(); i++) {
											JSONObject friend = (JSONObject)newFacebookUsers.get(i);

											// Friends without a visible birthday are not stored.
											if(friend.has("birthday")) {
												
												String dateString = friend.getString("birthday");
												
												// Try the MM/dd/yyyy
												SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
												java.sql.Date facebookBirthday = null;
												
												if (DateValidator.isThisDateValid(dateString, "MM/dd/yyyy") == true) {
													facebookBirthday = new java.sql.Date(dateFormatter.parse(dateString).getTime());
												}
												else if (DateValidator.isThisDateValid(dateString, "MM/dd") == true) {
													// "03/12" becomes "03/12/1900", using the no-year
													// placeholder.
													dateString = dateString + "/1900"; // no year given, use the 1900 placeholder
													facebookBirthday = new java.sql.Date(dateFormatter.parse(dateString).getTime());
												}
												else {
													continue;
												}

												// Store the date as yyyy-MM-dd
												dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

												Birthday entry = new Birthday();
                                                entry.facebookId = friend.getString("id");
                                                // getString throws JSONException if the field is
                                                // missing. The catch then skips
                                                // setTransactionSuccessful, so endTransaction rolls
                                                // back the whole batch.
                                                entry.firstname = friend.getString("first_name");
                                                entry.lastname = friend.getString("last_name");
                                                entry.birthday = dateFormatter.format(facebookBirthday);
                                                entry.photo = String.format("https://graph.facebook.com/%s/picture?type=square", friend.getString("id"));
                                                entry.save();
											}
										}
										ActiveAndroid.setTransactionSuccessful();
										
										Handler mainHandler = new Handler(BirthdayCalendarApplication.getContext().getMainLooper());
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												callback.onComplete();
												updateAll();
											}
										};
										mainHandler.post(myRunnable);
									}
									catch (JSONException e) {
										e.printStackTrace();
									} catch (ParseException e) {
										e.printStackTrace();
									} finally {
										// Runs on every path, so the transaction never stays open
										// on this thread.
										ActiveAndroid.endTransaction();
										// Update the notification settings to reflect the new database content
										updateNotifications();
									}
								}
							});

							t.start();
							
						}
						else {
							// On error nothing is written and onComplete is never called.
							callback.onError(response.getError().getException());
						}
					}
				});
		Bundle parameters = new Bundle();
		// Fields requested for each friend
		parameters.putString("fields", "picture,id,name,link,birthday,gender,last_name,first_name");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	public static void updateAll() {
		for(BirthdayListener listener : mListener) {
			listener.onChanged();
		}
	}

    public static List<Birthday> findAllInDays(int days) {

        LocalDate firstDay = new LocalDate();
        // findAll counts firstDay as day 1, so the window ends a day later to reach the
        // birthdays exactly `days` days ahead.
        LocalDate lastDay = new LocalDate().plusDays(days + 1);

        return Birthday.findAll(
                new java.sql.Date(firstDay.toDateTimeAtStartOfDay().getMillis()),
                new java.sql.Date(lastDay.toDateTimeAtStartOfDay().getMillis()));

    }

    public static List<Birthday> findAllUpcoming() {

        // Find upcoming birthdays within the next month

        LocalDate firstDay = new LocalDate();
        // Joda clamps to the month's last day, e.g. Jan 31 plus one month is Feb 28 or 29.
        LocalDate lastDay = firstDay.plusMonths(1);

        return Birthday.findAll(
                new java.sql.Date(firstDay.toDateTimeAtStartOfDay().getMillis()),
                new java.sql.Date(lastDay.toDateTimeAtStartOfDay().getMillis()));


    }

    public static List<Birthday> findAll(java.sql.Date from, java.sql.Date to) {

        SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
        SimpleDateFormat dbFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // indays: number of days from the start date until the next occurrence of each birthday

        int daysDiff = Helper.getDifferenceInDays(from, to);

        String dbFrom = dbFormatter.format(from);
        // indays is the day offset from dbFrom to the next occurrence of the stored month and day.
        // The stored month-day is moved into dbFrom's year, and the seconds difference divided by
        // 86400 gives days. Adding 1 plus the year's length keeps the value positive, and the
        // modulo by the year's length wraps dates already passed into next year. Ignoring the
        // localtime shift, from 2023-12-30 to 01-02: -362 + 1 + 365 = 4, and 4 % 365 = 4.
        String indaysSubStatement = "((strftime('%s',strftime('%Y', '" + dbFrom + "','localtime')||strftime('-%m-%d', date))-strftime('%s','" + dbFrom +"','localtime'))/86400.0+1+((strftime('%s','" + dbFrom + "', 'localtime','+1 year')-strftime('%s','" + dbFrom + "',  'localtime'))/86400.0)) % ((strftime('%s','" + dbFrom + "', 'localtime','+1 year')-strftime('%s','" + dbFrom + "',  'localtime'))/86400.0) as indays";

        List<Birthday> items = new ArrayList<Birthday>();

        // SQLite lets WHERE and ORDER BY refer to the indays alias. Only from's month-day and the
        // window length daysDiff decide which rows match.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT *, " + indaysSubStatement + " FROM Birthdays WHERE indays <= " + daysDiff + " ORDER BY indays", null);

        if (cursor.moveToFirst()) {

            do {
                // indays counts from's day as 1, so the occurrence lies indays - 1 days after from.
                int indays = (int) Math.round(cursor.getDouble(cursor.getColumnIndex("indays")));
                Birthday b = new Birthday();
                b.loadFromCursor(cursor);

                LocalDate fromL = new LocalDate(from.getTime());
                // Rewrites b.birthday into the occurrence's year, which is the next year for a
                // window across the year's end, and keeps the stored date in b.dayOfBirth, so the
                // returned items carry shifted birthdays and ages still come from the real year.
                b.getRealDaysToBirthday(fromL.plusDays(indays - 1).getYear());

                items.add(b);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;

    }

	// Returns the birthday of the selected user
	public LocalDate getBirthday() {

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		LocalDate birthday = null;
		
		try {
			birthday = new LocalDate(dateFormatter.parse(this.birthday).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return birthday;

	}
	
	/**
	 * dayOfBirth has no column, so rows loaded from the database start with null here and fall
	 * back to the stored date.
	 */
	public LocalDate getDayOfBirth() {

        // If no specific date of birth is set, we just return the day we will calculate with anyway
        if(dayOfBirth == null) {
            dayOfBirth = birthday;
        }

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		LocalDate birthday = null;

		try {
			birthday = new LocalDate(dateFormatter.parse(dayOfBirth).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return birthday;
    }
	
	public String getFullname() {
		// If we have a lastname stored, combine it with the firstname
		if(lastname != null && !lastname.equals("")) {
			return firstname + " " + lastname;
		}
		return firstname;
	}
	
	public String getBirthdayInDayFrom (LocalDate selectedDate) {
		
		LocalDate now = new LocalDate();
		// Counted from today, not from selectedDate. A shifted birthday earlier this year gives a
		// negative value.
		int inDays = Days.daysBetween(now.toDateTimeAtStartOfDay(), this.getBirthday().toDateTimeAtStartOfDay()).getDays();

		boolean withAge = false;
		boolean today = false;
		boolean tomorrow = false;
		boolean past = false;

		// A result of 0 selects the strings without age. This covers both an unknown year and
		// someone born this year.
		if(this.getAge() != 0) {
			withAge = true;
		}
		if (selectedDate.toDateTimeAtStartOfDay().isBefore(now.toDateTimeAtStartOfDay()) && (DateTimeComparator.getDateOnlyInstance().compare(selectedDate.toDateTimeAtStartOfDay(),now.toDateTimeAtStartOfDay()) != 0) ) {
            past = true;
        }
		if(inDays == 0) {
			today = true;
		}
		else if(inDays == 1) {
			tomorrow = true;
		}
		else if(inDays < 0) {
			past = true;
		}
		
		Context ctx = BirthdayCalendarApplication.getContext();

		if(withAge) {
			if(today) {
				return String.format(ctx.getString(R.string.row_birthday_withAge_today), this.getAgeFromDate(this.getBirthday()));
			}
			else if(tomorrow) {
				return String.format(ctx.getString(R.string.row_birthday_withAge_tomorrow), this.getAgeFromDate(this.getBirthday()));
			}
			else if(past) {
				return String.format(ctx.getString(R.string.row_birthday_withAge_past), this.getAgeFromDate(this.getBirthday()));
			}
			return String.format(ctx.getString(R.string.row_birthday_withAge_inDays), inDays, this.getAgeFromDate(this.getBirthday()));
		}
		else {
			if(today) {
				return ctx.getString(R.string.row_birthday_today);
			}
			else if(tomorrow) {
				return ctx.getString(R.string.row_birthday_tomorrow);
			}
			else if(past) {
				return ctx.getString(R.string.row_birthday_past);
			}
			return String.format(ctx.getString(R.string.row_birthday_inDays), inDays);
		}
	}

	// Returns 0 if age could not be determined
	public int getAge () {
		
		LocalDate now = new LocalDate();
		LocalDate dayOfBirth = this.getDayOfBirth();

		// We have no year for this date
		if(dayOfBirth.getYear() == 1900) {
			return 0;
		}
		
		int age = 0;

		// Birth year lies before the current year
		if(now.getYear() > dayOfBirth.getYear()) {
			age = now.getYear() - dayOfBirth.getYear();
		}
		// Current month is after the birth month
		else if((now.getMonthOfYear() - dayOfBirth.getMonthOfYear()) > 0) {
			age = now.getYear() - dayOfBirth.getYear() - 1;
		}
		else {
			age = now.getYear() - dayOfBirth.getYear();
		}
		
		return age;
	}
	
	public int getAgeFromDate (LocalDate date) {
		
		LocalDate now = new LocalDate();
		LocalDate dayOfBirth = this.getDayOfBirth();

		// We have no year for this date
		if(dayOfBirth.getYear() == 1900) {
			return 0;
		}
		
		int age = 0;

		// Birth year lies before the year of the given date
		if(date.getYear() > dayOfBirth.getYear()) {
			age = date.getYear() - dayOfBirth.getYear();
		}
		// Current month is after the birth month
		else if((now.getMonthOfYear() - dayOfBirth.getMonthOfYear()) > 0) {
			age = now.getYear() - dayOfBirth.getYear() - 1;
		}
		else {
			age = now.getYear() - dayOfBirth.getYear();
		}
		
		return age;
	}
	
	/**
	 * Call at most once per instance. A second call would copy the already shifted date into
	 * dayOfBirth and lose the birth year, so getAge would then see the shifted year instead.
	 */
	public String getRealDaysToBirthday (int year) {

		LocalDate now = new LocalDate();
		String[] dateParts = this.birthday.split("-");
		this.dayOfBirth = this.birthday;
		this.birthday = String.valueOf(year)+ "-" + dateParts[1]+ "-" + dateParts[2];

		return getBirthdayInDayFrom(now);

	}
}
