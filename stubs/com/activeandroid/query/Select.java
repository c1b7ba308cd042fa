/* Stand-in for ActiveAndroid's Select (not served by any registry): SELECT * FROM a model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public Select(String... columns) {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
