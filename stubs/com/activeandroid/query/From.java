/*
 * Stand-in for ActiveAndroid's From (not served by any registry): the WHERE and ORDER BY of a
 * Select or Delete, run against the model's table.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere = null;
    private String mOrderBy = null;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause) {
        // A second call replaces the clause here. ActiveAndroid's From joins repeated where
        // clauses with AND.
        mWhere = clause;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = Model.tableName(mType);
        if (mDelete) {
            ActiveAndroid.getDatabase().delete(table, mWhere, null);
            return null;
        }
        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, mWhere, null, null, null, mOrderBy);
        try {
            while (cursor.moveToNext()) {
                rows.add((T) Model.fromCursor(mType, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
