/*
 * Variant of Caldroid's fragment (the com.caldroid variant is not served): Roomorama's served
 * CaldroidFragment with a list under the month grid, whose item clicks go to mListViewListener,
 * and background resources for dates (null clears them all).
 */
package com.caldroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Date;
import java.util.Map;

public class CaldroidFragment extends com.roomorama.caldroid.CaldroidFragment {

    public ListView mListView;
    public AdapterView.OnItemClickListener mListViewListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState));
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(mListViewListener);
        layout.addView(mListView);
        return layout;
    }

    public void setBackgroundResourceForDate(int backgroundRes, Date date) {
        setBackgroundDrawableForDate(getResources().getDrawable(backgroundRes), date);
    }

    public void setBackgroundResourceForDates(Map<Date, Integer> backgroundForDates) {
        getBackgroundForDateTimeMap().clear();
        if (backgroundForDates != null) {
            for (Map.Entry<Date, Integer> entry : backgroundForDates.entrySet()) {
                setBackgroundResourceForDate(entry.getValue(), entry.getKey());
            }
        }
    }
}
