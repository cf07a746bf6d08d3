/*
 * Describes the sticker table: an id, an entity_key and an int pack_id for the pack. It has no
 * record type and no queries of its own.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Stickers, each in a pack. */
public class StickerData extends BaseData<Void> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field PACK_ID = newField("pack_id", FieldType.INT).build();
    }

    StickerData(Connection connection) {
        super(connection, "sticker", Fields.ID, Fields.ENTITY_KEY, Fields.PACK_ID);
    }
}
