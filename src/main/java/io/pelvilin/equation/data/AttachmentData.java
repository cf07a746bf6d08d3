/*
 * Declares the attachment table's columns and hands them to the base class, which creates and
 * alters the table. No rows are read into records here, hence Void.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Files attached to messages. */
public class AttachmentData extends BaseData<Void> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field MESSAGE_ID = newField("message_id", FieldType.INT).build();
    }

    AttachmentData(Connection connection) {
        super(connection, "attachment", Fields.ID, Fields.ENTITY_KEY, Fields.MESSAGE_ID);
    }
}
