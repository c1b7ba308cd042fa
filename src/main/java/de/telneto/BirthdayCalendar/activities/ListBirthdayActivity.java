/*
 * Lists every stored birthday sorted by first name. Tapping an entry offers edit, which opens
 * BirthdayActivity with its id, or delete. When POST_HONEYCOMB is set, a multi-select action mode
 * can also delete several entries at once. The activity registers as a Birthday listener in
 * onCreate and unregisters in onDestroy. Each change notification calls reload, which queries the
 * database again and installs a fresh adapter.
 */
package de.telneto.BirthdayCalendar.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.query.Select;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;
import de.telneto.BirthdayCalendar.adapter.BirthdayAdapter;
import de.telneto.BirthdayCalendar.models.Birthday;
import de.telneto.BirthdayCalendar.util.Helper;

import java.util.ArrayList;
import java.util.List;

public class ListBirthdayActivity extends SherlockListActivity implements
        AdapterView.OnItemClickListener, Birthday.BirthdayListener {

    /**
     * Kept so the anonymous action-mode listener can reach the activity's menu inflater.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_listbirthday);

        mContext = this;

        reload();

        if (BirthdayCalendarApplication.POST_HONEYCOMB) {
            postHoneycombCAB();
        }
        // Paired with removeListener in onDestroy, so onChanged reloads the list only while this
        // activity exists.
        Birthday.addListener(this);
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
        Helper.displayAd(findViewById(android.R.id.content));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Birthday.removeListener(this);
        super.onDestroy();
    }

    private void reload() {
        // Loads all rows. The ordering is done by the database on the firstname column in
        // ascending order.
        List<Birthday> birthdays = new Select("*").from(Birthday.class).orderBy("firstname ASC")
                .execute();

        BirthdayAdapter adapter = new BirthdayAdapter(this, new ArrayList<Birthday>(birthdays));
        adapter.setType(BirthdayAdapter.TYPE.LIST);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void postHoneycombCAB() {
        // In modal multiple-choice mode the list starts an action mode when items are checked.
        // Each check change arrives in onItemCheckedStateChanged below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        ((ListView) parent).setItemChecked(position, ((ListView) parent).isItemChecked(position));
                        return false;
                    }
                });
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // Holds the checked birthdays for the current action mode. It is replaced by an empty
            // list whenever the mode ends.
            ArrayList<Birthday> selectedBirthdays = new ArrayList<Birthday>();

            @Override
            public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.context_birthdays_delete:
                        // Each checked entry is deleted and followed by a Birthday.updateAll call.
                        // The list is then rebuilt, and mode.finish ends the action mode, which
                        // resets the selection.
                        for (Birthday b : this.selectedBirthdays) {
                            b.delete();
                            Birthday.updateAll();
                        }
                        reload();
                        mode.finish();
                        break;
                    default:
                        break;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                ((Activity) mContext).getMenuInflater().inflate(R.menu.context_birthdays, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                this.selectedBirthdays = new ArrayList<Birthday>();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Removal relies on the adapter item at that position matching an entry in the
                // list, through equals.
                if (checked)
                    this.selectedBirthdays.add((Birthday) getListAdapter().getItem(position));
                else
                    this.selectedBirthdays.remove(getListAdapter().getItem(position));

                // Exactly one selected entry uses the singular label. Any other count, including
                // 0, uses the plural.
                if (this.selectedBirthdays.size() == 1)
                    mode.setTitle(this.selectedBirthdays.size() + " "
                            + getString(R.string.context_birthdays_choosen_one));
                else
                    mode.setTitle(this.selectedBirthdays.size() + " "
                            + getString(R.string.context_birthdays_choosen));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The dialog index matches this array: 0 means edit, and any other index means remove.
        final String[] actions = new String[] {
                getString(R.string.birthday_list_edit),
                getString(R.string.birthday_list_remove) };

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_item, actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The entry is fetched from the current adapter when the dialog item is
                    // tapped, using the position captured from the original click.
                    final Birthday b = (Birthday) getListAdapter().getItem(position);
                    final Intent intent = new Intent(ListBirthdayActivity.this, BirthdayActivity.class);
                    intent.putExtra("id", b.getId());
                    startActivity(intent);
                } else {
                    // Deleting works like the action mode: delete the row, call
                    // Birthday.updateAll, then rebuild the list.
                    final Birthday b = (Birthday) getListAdapter().getItem(position);
                    b.delete();
                    Birthday.updateAll();
                    reload();
                }
            }
        });

        builder.show();
    }

    @Override
    public void onChanged() {
        reload();
    }
}
