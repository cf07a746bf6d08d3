/*
 * Writes settings into the key_value table, where key is the primary key and every value is held
 * as text.
 */
package io.pelvilin.equation.data.keyvalue;

import io.pelvilin.equation.data.BaseData;
import io.pelvilin.equation.data.FieldType;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Settings, kept in the database as key and value. */
public class PreferenceStorage extends BaseData<Void> {

    public PreferenceStorage(Connection connection) {
        super(connection, "key_value",
                newField("key", FieldType.SHORT_STRING).withPrimaryKey(true).build(),
                newField("value", FieldType.SHORT_STRING).build());
    }

    public void putBoolean(String key, boolean value) {
        // INSERT OR REPLACE overwrites an existing key, so the last write wins; true is stored as
        // the text true.
        update("INSERT OR REPLACE INTO key_value (key, value) VALUES (?, ?)", key, String.valueOf(value));
    }
}
