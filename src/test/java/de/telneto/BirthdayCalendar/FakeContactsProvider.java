/*
 * Serves fixed contact rows to the code under test through the contacts authority. query answers
 * the contacts list URI with one row per CONTACTS entry. It answers any other URI with data rows
 * of one contact, whose id is the first selection argument. The static list is shared by all tests
 * in the process, so each test clears it before filling it.
 */
package de.telneto.BirthdayCalendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for the tests: each row is id, name, birthday event date, mobile number,
 * e-mail. Register it with Robolectric.setupContentProvider(FakeContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * Each array must have five elements; null in a data slot means the contact has no such row.
     */
    public static final List<String[]> CONTACTS = new ArrayList<String[]>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "photo_thumb_uri" });
            for (String[] contact : CONTACTS) {
                // The thumbnail stays null, so no contact has a photo.
                cursor.addRow(new Object[] { contact[0], contact[1], null });
            }
            return cursor;
        }
        // Data rows: column 1 = birthday, 3 = number, 4 = e-mail, by the path asked for
        int column = uri.getPath().endsWith("phones") ? 3 : uri.getPath().endsWith("emails") ? 4 : 2;
        // Any path ending neither in phones nor in emails reads element 2, the birthday date;
        // data2 is always "1".
        MatrixCursor cursor = new MatrixCursor(new String[] { "data1", "data2" });
        for (String[] contact : CONTACTS) {
            if (contact[0].equals(selectionArgs[0]) && contact[column] != null) {
                cursor.addRow(new Object[] { contact[column], "1" });
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
