/*
 * Declares the draft table's columns, with channel_id tying each draft to a channel row. The base
 * class creates and alters the table, and no rows are read into records.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** The unsent text of a channel. */
public class DraftData extends BaseData<Void> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field CHANNEL_ID = newField("channel_id", FieldType.INT).build();
    }

    DraftData(Connection connection) {
        super(connection, "draft", Fields.ID, Fields.ENTITY_KEY, Fields.CHANNEL_ID);
    }
}
