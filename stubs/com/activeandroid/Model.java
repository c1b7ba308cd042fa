/*
 * Stand-in for ActiveAndroid's Model (not served by any registry): a row of the table named by
 * the subclass's @Table, with an "Id" integer key and one TEXT column per @Column String field.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                // Each field value is cast to String, so a non-String @Column field throws
                // ClassCastException here. ActiveAndroid serializes other field types too.
                values.put(field.getAnnotation(Column.class).name(), (String) field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(tableName(getClass()), null, values);
        } else {
            ActiveAndroid.getDatabase().update(tableName(getClass()), values, "Id = ?", new String[] { mId.toString() });
        }
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(tableName(getClass()), "Id = ?", new String[] { String.valueOf(mId) });
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(
                "SELECT * FROM " + tableName(type) + " WHERE Id = ?", new String[] { String.valueOf(id) });
        try {
            return cursor.moveToFirst() ? fromCursor(type, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("Id"));
        try {
            for (Field field : columns(getClass())) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index >= 0) {
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            T model = type.newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // getFields finds only public fields. ActiveAndroid also reads non-public annotated
        // fields.
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
