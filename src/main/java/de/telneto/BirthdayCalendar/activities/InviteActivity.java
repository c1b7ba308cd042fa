/*
 * Loads the user's Facebook friends with an asynchronous Graph request, shows them in a selectable
 * list, and sends app invitations through the apprequests web dialog. One dialog takes at most
 * FACEBOOK_LIMIT recipients. mCurrentPage and mPages split the selected friends into pages: every
 * selection change resets to page 1 and recalculates, onInvite sends the current page, and a
 * completed dialog advances to the next page. calculatePages also writes "page of pages" onto the
 * continue button.
 */
package de.telneto.BirthdayCalendar.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.WebDialog;

import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.adapter.FriendAdapter;
import de.telneto.BirthdayCalendar.models.Friend;
import de.telneto.BirthdayCalendar.util.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends SherlockListActivity implements AdapterView.OnItemClickListener {

    /**
     * Recipients per request dialog, and therefore the page size used by onInvite and
     * calculatePages.
     */
    final private static int FACEBOOK_LIMIT = 50;
    public ArrayList<Friend> mFriends;
    private ListView         mListView;
    private ProgressBar      mProgress;
    private Button           mContinueButton;
    /**
     * Total pages for the current selection. calculatePages keeps it at least 1, so it is 1 even
     * when nothing is selected.
     */
    private int              mPages;
    /**
     * One-based index of the page onInvite sends next.
     */
    private int              mCurrentPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mCurrentPage = 1;
        mPages = 0;
        mFriends = new ArrayList<Friend>();
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mProgress.setVisibility(View.VISIBLE);

        mContinueButton = (Button) findViewById(R.id.button_continue);

        mListView = getListView();
        getListView().setOnItemClickListener(this);
        Bundle params = new Bundle();
        params.putString("fields", "picture,id,name,link,birthday,gender,last_name,first_name");

        // The callback runs once the asynchronous request returns. On an error it shows the
        // exception message and leaves the list empty. On success it keeps only the id and name of
        // each friend, even though more fields are requested.
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {

                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        mProgress.setVisibility(View.GONE);
                        if (response.getError() != null) {
                            new AlertDialog.Builder(InviteActivity.this)
                                    .setTitle(R.string.general_error)
                                    .setMessage(response.getError().getException().getMessage())
                                    .setPositiveButton(R.string.general_okay, null)
                                    .show();
                            return;
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject friend = jsonArray.optJSONObject(i);
                            mFriends.add(new Friend(friend.optString("id"), friend.optString("name")));
                        }
                        setListAdapter(new FriendAdapter(InviteActivity.this, mFriends));
                        calculatePages();
                    }
                });
        request.setParameters(params);
        request.executeAsync();
    }


    @Override
    protected void onResume() {
        Helper.displayAd(findViewById(android.R.id.content));
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mFriends directly. This works because the adapter is built from
        // this same list in the same order.
        Friend friend = mFriends.get(position);
        friend.setSelected(!friend.isSelected());
        getListView().invalidateViews();
        // Any change in selection shifts which friends fall on each page, so sending restarts at
        // page 1.
        mCurrentPage = 1;
        calculatePages();
    }

    /**
     * Swaps the deselect button for the select-all button, clears every selection and resets
     * paging. onSelect below does the reverse.
     */
    public void onDeselect(View sender) {
        sender.setVisibility(View.GONE);
        findViewById(R.id.button_select_all).setVisibility(View.VISIBLE);
        if (mFriends != null) {
            for (Friend friend : mFriends) {
                friend.setSelected(false);
            }
            getListView().invalidateViews();
            mCurrentPage = 1;
            calculatePages();
        }
    }

    public void onSelect(View sender) {
        sender.setVisibility(View.GONE);
        findViewById(R.id.button_deselect).setVisibility(View.VISIBLE);
        for (Friend friend : mFriends) {
            friend.setSelected(true);
        }
        getListView().invalidateViews();
        mCurrentPage = 1;
        calculatePages();
    }

    public void onInvite(View sender) {
        ArrayList<Friend> selectedFriends = new ArrayList<Friend>();

        if (mFriends != null) {
            for (Friend friend : mFriends) {
                if (friend.isSelected()) {
                    selectedFriends.add(friend);
                }
            }

            // With nothing selected, only an alert is shown and no dialog opens.
            if (selectedFriends.size() == 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.invite_alert_no_contacts_title)
                        .setMessage(R.string.invite_alert_no_contacts_text)
                        .setPositiveButton(R.string.general_okay, null)
                        .show();
            }
            else {
                // Example: with 120 selected friends on page 3, start is 100 and end would be 149.
                // Because 120 < 150, end becomes 119, so this dialog gets the last 20 friends.
                // Page 1 always covers indices 0 to 49.
                int start = (mCurrentPage - 1) * FACEBOOK_LIMIT;
                int end = start + FACEBOOK_LIMIT - 1;
                if (selectedFriends.size() < start + FACEBOOK_LIMIT) {
                    end = selectedFriends.size() - 1;
                }

                ArrayList<Friend> friends = new ArrayList<Friend>();
                // Keeps only the indices from start to end inclusive.
                for (int i = 0; i < selectedFriends.size(); i++) {
                    if (i < start || i > end) {
                        continue;
                    }
                    friends.add(selectedFriends.get(i));
                }

                sendRequestDialog(friends);
            }
        }
    }

    /**
     * Joins the recipients' toString values with commas into the "to" parameter, dropping the
     * trailing comma. An empty list leaves the string empty.
     */
    protected void sendRequestDialog(ArrayList<Friend> recipients) {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.invite_facebook));

        StringBuffer buffer = new StringBuffer();

        for (Friend friend : recipients) {
            buffer.append(friend.toString());
            buffer.append(",");
        }
        if (buffer.length() != 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }
        String recipientsIds = buffer.toString();

        params.putString("to", recipientsIds);

        new WebDialog.Builder(this, "apprequests", params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A sent page moves the continue button on to the next one.
                        if (error == null && values.getString("request") != null && mCurrentPage < mPages) {
                            // Advances only when the dialog finished without error, returned a
                            // "request" value, and this was not the last page. After the last page
                            // the counter stays put.
                            mCurrentPage++;
                            calculatePages();
                        }
                    }
                })
                .build()
                .show();
    }

    private void calculatePages() {
        ArrayList<Friend> selectedFriends = new ArrayList<Friend>();
        for (Friend friend : mFriends) {
            if (friend.isSelected()) {
                selectedFriends.add(friend);
            }
        }

        int friendCount = selectedFriends.size();
        // Example: 120 selected friends give 120 / 50 = 2.4, rounded up to 3 pages. Zero selected
        // give 0, which the check below raises to 1 so the button reads 1 of 1.
        mPages = (int) Math.ceil(friendCount / (double) FACEBOOK_LIMIT);
        if (mPages == 0) {
            mPages = 1;
        }
        mContinueButton
                .setText(String.format(getString(R.string.invite_continue_button), mCurrentPage, mPages));
    }
}
