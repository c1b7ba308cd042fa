/*
 * Stand-in for ActiveAndroid (not served by any registry): a small working ORM over SQLite.
 * The database name, version and model classes come from the manifest's meta-data
 * (AA_DB_NAME, AA_DB_VERSION, AA_MODELS); each model's table is made from its annotations.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper != null && sContext == app) {
            return;
        }
        dispose();
        final Bundle meta;
        try {
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sContext = app;
        sHelper = new SQLiteOpenHelper(app, meta.getString("AA_DB_NAME"), null, meta.getInt("AA_DB_VERSION", 1)) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String model : meta.getString("AA_MODELS").split(",")) {
                    try {
                        db.execSQL(createTableSql(Class.forName(model.trim()).asSubclass(Model.class)));
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrading only re-runs CREATE TABLE IF NOT EXISTS, so existing tables keep their
                // old columns. ActiveAndroid also runs the app's migration scripts.
                onCreate(db);
            }
        };
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Model.tableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Model.columns(type)) {
            // Every column is declared TEXT here. ActiveAndroid picks each column's SQLite type
            // from the field's Java type.
            sql.append(", ").append(field.getAnnotation(Column.class).name()).append(" TEXT");
        }
        return sql.append(")").toString();
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sContext = null;
    }

    public static SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
