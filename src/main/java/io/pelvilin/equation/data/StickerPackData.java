/*
 * Describes the sticker_pack table, which has only an id and an entity_key, with no record type or
 * queries.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Sticker packs. */
public class StickerPackData extends BaseData<Void> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
    }

    StickerPackData(Connection connection) {
        super(connection, "sticker_pack", Fields.ID, Fields.ENTITY_KEY);
    }
}
