/*
 * Lists upcoming birthdays from `Birthday.findAllUpcoming` in a `BirthdayAdapter` left in its
 * default UPCOMING mode. Tapping a row opens `DetailActivity` with the birthday's id. `onChanged`
 * reloads the whole list with a new adapter, and `onPremiumChanged` redraws the ad when a view
 * exists.
 */
package de.telneto.BirthdayCalendar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.activities.DetailActivity;
import de.telneto.BirthdayCalendar.adapter.BirthdayAdapter;
import de.telneto.BirthdayCalendar.models.Birthday;
import de.telneto.BirthdayCalendar.util.Helper;

import java.util.ArrayList;

public class UpcomingFragment extends SherlockListFragment implements
        AdapterView.OnItemClickListener, Birthday.BirthdayListener , Helper.HelperListener{

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain `android.R.id.list`, which `onActivityCreated` looks up.
        View v = inflater.inflate(R.layout.fragment_upcoming, null);
        Helper.displayAd(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here is undone in `onDestroy`, so the fragment stops receiving change
        // callbacks once destroyed.
        Birthday.addListener(this);
        Helper.addListener(this);
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Birthday.removeListener(this);
        Helper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView) getView().findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        // The cast requires `findAllUpcoming` to return an `ArrayList`; any other `List` throws
        // `ClassCastException`.
        BirthdayAdapter adapter = new BirthdayAdapter(getActivity(),
                (ArrayList<Birthday>) Birthday.findAllUpcoming());

        mListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Birthday birthday = (Birthday) mListView.getAdapter().getItem(position);

        Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
        detailIntent.putExtra("id", birthday.getId());
        startActivity(detailIntent);
    }

    @Override
    public void onChanged() {
        // Builds a fresh adapter from a new query rather than changing the old one, and relies on
        // `mListView` having been set in `onActivityCreated`.
        BirthdayAdapter adapter = new BirthdayAdapter(getActivity(),
                (ArrayList<Birthday>) Birthday.findAllUpcoming());

        mListView.setAdapter(adapter);
    }

    @Override
    public void onPremiumChanged() {
        if(getView() != null) {
            Helper.displayAd(getView());
        }
    }
}
