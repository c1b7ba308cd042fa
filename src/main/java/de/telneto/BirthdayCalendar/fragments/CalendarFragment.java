/*
 * Hosts a Caldroid calendar as a child fragment, colours the cells of the shown month that have
 * birthdays, and lists the selected day's birthdays in the calendar's list with a CALENDAR-mode
 * `BirthdayAdapter`. `onCreate` builds the calendar and its listener; `onActivityCreated` attaches
 * them and adds the child only when no fragment tagged "Calendar" exists yet. `onResume` selects
 * today and loads today's birthdays. `onChanged`, fired through the `Birthday` listener registry,
 * repaints the current month and reselects today. Both listener registrations made in `onCreate`
 * are removed in `onDestroy`.
 */
package de.telneto.BirthdayCalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidListener;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.activities.DetailActivity;
import de.telneto.BirthdayCalendar.adapter.BirthdayAdapter;
import de.telneto.BirthdayCalendar.models.Birthday;
import de.telneto.BirthdayCalendar.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, Birthday.BirthdayListener,
		Helper.HelperListener {

	/**
	 * Survives configuration changes together with `mListener`, because `onCreate` retains this
	 * fragment instance.
	 */
	private CaldroidFragment mCalendarFragment;

	private CaldroidListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRetainInstance(true);

		mCalendarFragment = new CaldroidFragment();
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// `Calendar.MONTH` is zero-based while Caldroid's "month" argument is one-based, so
		// January (0) is passed as 1.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", false);
		args.putBoolean("fitAllMonths", false);

		mCalendarFragment.setArguments(args);

		// Registers in static listener lists so data and premium changes reach this fragment.
		Birthday.addListener(this);
		Helper.addListener(this);
		super.onCreate(savedInstanceState);

		mListener = new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				try {
					// Clears the old selection before marking only the tapped day, then refreshes
					// so the highlight is redrawn.
					mCalendarFragment.clearSelectedDates();
					mCalendarFragment.setSelectedDates(date, date);
					mCalendarFragment.refreshView();

					LocalDate localDate = new LocalDate(date);

					// The query covers one day on either side of the selected day's start. For
					// example, 00:00 on the 10th gives 00:00 on the 9th to 00:00 on the 11th.
					long from = localDate.toDateTimeAtStartOfDay().getMillis()
							- DateUtils.DAY_IN_MILLIS;
					long to = localDate.toDateTimeAtStartOfDay().getMillis()
							+ DateUtils.DAY_IN_MILLIS;

					List<Birthday> birthdays = Birthday.findAll(new java.sql.Date(
							from), new java.sql.Date(to));

					ArrayList<Birthday> dayBirthdays = new ArrayList<Birthday>();

					// The three-day query can return neighbours, so only birthdays whose start of
					// day equals the selected day's are kept: of birthdays on the 9th, 10th and
					// 11th, only the 10th stays.
					for (int i = 0; i < birthdays.size(); i++) {
						if (birthdays
								.get(i)
								.getBirthday()
								.toDateTimeAtStartOfDay()
								.getMillis() == localDate
								.toDateTimeAtStartOfDay().getMillis()) {
							dayBirthdays.add(birthdays.get(i));
						}
					}

					BirthdayAdapter adapter = new BirthdayAdapter(
							getActivity(), dayBirthdays);
					adapter.setType(BirthdayAdapter.TYPE.CALENDAR);
					adapter.selectedDate = new LocalDate(localDate
							.toDateTimeAtCurrentTime().getMillis());
					// A new adapter replaces the list contents each time, and `Helper` is called
					// on the list again after every swap.
					mCalendarFragment.mListView.setAdapter(adapter);
					Helper.setListViewHeightBasedOnChildren(mCalendarFragment.mListView);
				} catch (Exception e) {

				}
			}

			@Override
			public void onChangeMonth(int month, int year) {
				try {
					// Clears every coloured cell first, so marks from the previously shown month
					// do not remain.
					mCalendarFragment.setBackgroundResourceForDates(null);
					LocalDate now = new LocalDate(year, month, 1);
					// The range starts on the first of the month and ends 31 days later; for
					// February it runs from 1 February to 4 March (or 3 March in a leap year).
					LocalDate lastMonth = now.plusDays(31);
					List<Birthday> birthdays = Birthday.findAll(new java.sql.Date(
							now.toDateTimeAtCurrentTime().getMillis()),
							new java.sql.Date(lastMonth.toDateTimeAtCurrentTime()
									.getMillis()));
					for (Birthday birthday : birthdays) {
						// set back ground resource
						LocalDate birthdayLocalDate = new LocalDate(
								birthday.getBirthday());
						mCalendarFragment.setBackgroundResourceForDate(
								R.color.calendar_cell_birthday, new Date(
										birthdayLocalDate
												.toDateTimeAtStartOfDay()
												.getMillis()));
					}
					mCalendarFragment.refreshView();
					// An empty adapter clears the day list, because no day is selected after a
					// month change.
					BirthdayAdapter adapter = new BirthdayAdapter(
							getActivity(), new ArrayList<Birthday>());
					mCalendarFragment.mListView.setAdapter(adapter);
					Helper.setListViewHeightBasedOnChildren(mCalendarFragment.mListView);
				} catch (Exception e) {

				}
			}
		};
	}

	@Override
	public void onDestroy() {
		Birthday.removeListener(this);
		Helper.removeListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_calendar, null);
		Helper.displayAd(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Repeats the `onSelectDate` steps for today without the try block, so reopening the
		// screen always shows today's birthdays.
		LocalDate localDate = new LocalDate();
		mCalendarFragment.clearSelectedDates();
		mCalendarFragment.setSelectedDates(localDate.toDate(),
				localDate.toDate());

		long from = localDate.toDateTimeAtStartOfDay().getMillis()
				- DateUtils.DAY_IN_MILLIS;
		long to = localDate.toDateTimeAtStartOfDay().getMillis()
				+ DateUtils.DAY_IN_MILLIS;

		List<Birthday> birthdays = Birthday.findAll(
				new java.sql.Date(from), new java.sql.Date(to));

		ArrayList<Birthday> dayBirthdays = new ArrayList<Birthday>();

		for (int i = 0; i < birthdays.size(); i++) {
			if (birthdays.get(i).getBirthday().toDateTimeAtStartOfDay()
					.getMillis() == localDate.toDateTimeAtStartOfDay()
					.getMillis()) {
				dayBirthdays.add(birthdays.get(i));
			}
		}

		BirthdayAdapter adapter = new BirthdayAdapter(getActivity(),
				dayBirthdays);
		adapter.setType(BirthdayAdapter.TYPE.CALENDAR);
		adapter.selectedDate = new LocalDate(localDate
				.toDateTimeAtCurrentTime().getMillis());
		mCalendarFragment.mListView.setAdapter(adapter);
		Helper.setListViewHeightBasedOnChildren(mCalendarFragment.mListView);
		mCalendarFragment.refreshView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tag check keeps a retained or restored fragment from adding a second calendar; the
		// listeners are attached only together with that transaction.
		if (getChildFragmentManager().findFragmentByTag("Calendar") == null) {
			mCalendarFragment.setCaldroidListener(mListener);
			// Routes taps on the calendar's list to `onItemClick` below.
			mCalendarFragment.mListViewListener = this;
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			transaction
					.replace(R.id.calendar_fragment_container,
							mCalendarFragment, "Calendar").addToBackStack(null).commit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the item from whichever adapter was attached last, by `onSelectDate`,
		// `onChangeMonth` or `onResume`.
		Birthday birthday = (Birthday) mCalendarFragment.mListView
				.getAdapter().getItem(position);

		Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
		detailIntent.putExtra("id", birthday.getId());
		startActivity(detailIntent);
	}

	@Override
	public void onChanged() {
		// refresh current month
		Calendar rightNow = Calendar.getInstance();
		// After a data change, clears the marks, jumps to today, reruns `onChangeMonth` for the
		// current month and then `onSelectDate` for today with a null view.
		mCalendarFragment.setBackgroundResourceForDates(null);
		mCalendarFragment.refreshView();
		mCalendarFragment.moveToDate(new Date());
		mListener.onChangeMonth(rightNow.get(Calendar.MONTH) + 1,
				rightNow.get(Calendar.YEAR));
		mListener.onSelectDate(new Date(), null);
	}

	@Override
	public void onPremiumChanged() {
		if (getView() != null) {
			Helper.displayAd(getView());
		}
	}
}
