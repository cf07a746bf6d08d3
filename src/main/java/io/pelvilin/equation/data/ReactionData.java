/*
 * Stores emoji reactions in the reaction table, turning the message and recipient keys of a
 * ReactionRecord into their row ids inside the insert itself. The Fields constants are the columns
 * handed to BaseData for this table.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Emoji reactions to messages. */
public class ReactionData extends BaseData<ReactionRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field MESSAGE_ID = newField("message_id", FieldType.INT).build();
        public static final Field RECIPIENT_ID = newField("recipient_id", FieldType.INT).build();
        public static final Field EMOJI = newField("emoji", FieldType.SHORT_STRING).build();
        public static final Field SENT_TIMESTAMP = newField("sent_timestamp", FieldType.LONG).build();
        public static final Field RECEIVED_TIMESTAMP = newField("received_timestamp", FieldType.LONG).build();
    }

    ReactionData(Connection connection) {
        super(connection, "reaction", Fields.ID, Fields.ENTITY_KEY, Fields.MESSAGE_ID, Fields.RECIPIENT_ID, Fields.EMOJI, Fields.SENT_TIMESTAMP, Fields.RECEIVED_TIMESTAMP);
    }

    public void addReaction(ReactionRecord reaction) {
        // The two subqueries look up message._id and recipient._id by entity_key at insert time,
        // so those rows must be stored first; a null recipientKey is bound as null, which matches
        // no row and leaves recipient_id null. Arguments follow the placeholders (key, message,
        // recipient, emoji, sent, received), not the record's component order, which puts emoji
        // last.
        update("INSERT INTO reaction (entity_key, message_id, recipient_id, emoji, sent_timestamp, received_timestamp) VALUES (?, "
                + "(SELECT _id FROM message WHERE entity_key = ?), (SELECT _id FROM recipient WHERE entity_key = ?), ?, ?, ?)",
                reaction.key().getKey(), reaction.messageKey().getKey(), reaction.recipientKey() == null ? null : reaction.recipientKey().getKey(),
                reaction.emoji(), reaction.sent(), reaction.received());
    }
}
