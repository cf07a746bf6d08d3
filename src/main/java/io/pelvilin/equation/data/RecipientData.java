/*
 * Keeps the recipient table, where each row has an entity_key and a type stored as the enum
 * ordinal. create inserts a row under a new RecipientKey and hands that key back, getByType reads
 * rows through READ, and UserData reuses READ for the recipient half of its joined rows.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.util.List;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/**
 * Everything that can be written to: the account itself, contacts and groups. The details of a
 * person sit in the users table.
 */
public class RecipientData extends BaseData<RecipientRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field TYPE = newField("type", FieldType.INT).build();
        public static final Field BLOCKED = newField("blocked", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build();
        public static final Field PHONE_NUMBER_SHARING = newField("phone_number_sharing", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build();
        public static final Field PHONE_NUMBER_DISCOVERABLE = newField("phone_number_discoverable", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build();
    }

    /**
     * values()[ordinal] turns the stored int back into the type, so a type outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException, and reordering the enum would change what stored rows mean.
     */
    static final Row<RecipientRecord> READ = result -> new RecipientRecord(new RecipientKey(result.getBytes("entity_key")), RecipientRecord.Type.values()[result.getInt("type")]);

    RecipientData(Connection connection) {
        super(connection, "recipient", Fields.ID, Fields.ENTITY_KEY, Fields.TYPE, Fields.BLOCKED, Fields.PHONE_NUMBER_SHARING, Fields.PHONE_NUMBER_DISCOVERABLE);
    }

    public List<RecipientRecord> getByType(RecipientRecord.Type type) {
        return query(READ, "SELECT entity_key, type FROM recipient WHERE type = ?", type.ordinal());
    }

    RecipientKey create(RecipientRecord.Type type) {
        RecipientKey key = new RecipientKey();
        // Only entity_key and type are written; blocked and the two phone number flags are left to
        // their declared default of false.
        update("INSERT INTO recipient (entity_key, type) VALUES (?, ?)", key.getKey(), type.ordinal());
        return key;
    }
}
