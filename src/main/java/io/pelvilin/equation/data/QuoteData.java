/*
 * Stores quotes that belong to a message and may point at the quoted message, resolving both
 * message keys to row ids inside the insert.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Quotes of earlier messages inside a message. */
public class QuoteData extends BaseData<QuoteRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field MESSAGE_ID = newField("message_id", FieldType.INT).build();
        public static final Field QUOTED_MESSAGE_ID = newField("quoted_message_id", FieldType.INT).build();
        public static final Field TEXT = newField("text", FieldType.SHORT_STRING).build();
        public static final Field BODY_RANGES = newField("body_ranges", FieldType.SHORT_STRING).build();
        public static final Field TYPE = newField("type", FieldType.INT).build();
    }

    QuoteData(Connection connection) {
        super(connection, "quote", Fields.ID, Fields.ENTITY_KEY, Fields.MESSAGE_ID, Fields.QUOTED_MESSAGE_ID, Fields.TEXT, Fields.BODY_RANGES, Fields.TYPE);
    }

    public void addQuote(QuoteRecord quote) {
        // A null quoted key binds NULL, so the subquery matches nothing and quoted_message_id
        // stays NULL. The type is stored as its enum ordinal, and the body ranges use
        // MessageData's text form, so both tables store ranges the same way.
        update("INSERT INTO quote (entity_key, message_id, quoted_message_id, text, body_ranges, type) VALUES (?, "
                + "(SELECT _id FROM message WHERE entity_key = ?), (SELECT _id FROM message WHERE entity_key = ?), ?, ?, ?)",
                quote.key().getKey(), quote.messageKey().getKey(), quote.quotedMessageKey() == null ? null : quote.quotedMessageKey().getKey(),
                quote.text(), MessageData.bodyRangesText(quote.bodyRanges()), quote.type().ordinal());
    }
}
