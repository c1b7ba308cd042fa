/*
 * Shows `Friend` rows with a name and a checkbox whose clicks flip each friend's selected flag.
 * The constructor casts the context to `InviteActivity`, so the adapter only works when hosted by
 * that activity.
 */
package de.telneto.BirthdayCalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.activities.InviteActivity;
import de.telneto.BirthdayCalendar.models.Friend;

import java.util.ArrayList;

public class FriendAdapter extends ArrayAdapter<Friend> {

	/**
	 * The host activity; the click handler looks up friends in its `mFriends` list.
	 */
	InviteActivity activity;

	public FriendAdapter(Context context, ArrayList<Friend> objects) {
		super(context, R.layout.row_friend, objects);
		this.activity = (InviteActivity) context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_friend, parent, false);
		}

		TextView username = (TextView) row
				.findViewById(R.id.row_friend_username);
		CheckBox checkbox = (CheckBox) row.findViewById(R.id.row_friend_checkbox);

		Friend user = getItem(position);

		// The listener is set again on every bind so it captures this row's current position; it
		// toggles `activity.mFriends` at that index, so the adapter's list must be in the same
		// order as `mFriends`.
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Friend friend = activity.mFriends.get(position);
				friend.setSelected(!friend.isSelected());
			}
		});

		username.setText(user.getName());
		// Setting the checked state from the model on every bind keeps recycled rows from showing
		// another friend's state.
		checkbox.setChecked(user.isSelected());

		return row;
	}
}
