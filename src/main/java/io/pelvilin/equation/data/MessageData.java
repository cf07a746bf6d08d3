/*
 * Inserts messages, finds one by sender and send time, and records a receipt on it. Every link is
 * stored as a row id but passed in as an entity key, and the SQL turns keys into ids through
 * subqueries on channel, users and recipient. bodyRangesText flattens body ranges into a single
 * text column and is reused by QuoteData.
 */
package io.pelvilin.equation.data;

import io.pelvilin.equation.model.BodyRange;
import io.pelvilin.equation.model.Message;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** The messages of every channel. */
public class MessageData extends BaseData<MessageRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field CHANNEL_ID = newField("channel_id", FieldType.INT).build();
        public static final Field FROM_RECIPIENT_ID = newField("from_recipient_id", FieldType.INT).build();
        public static final Field TO_RECIPIENT_ID = newField("to_recipient_id", FieldType.INT).build();
        public static final Field BODY = newField("body", FieldType.SHORT_STRING).build();
        public static final Field BODY_RANGES = newField("body_ranges", FieldType.SHORT_STRING).build();
        public static final Field DATE_SENT = newField("date_sent", FieldType.LONG).build();
        public static final Field LATEST_REVISION_ID = newField("latest_revision_id", FieldType.INT).build();
        public static final Field ORIGINAL_MESSAGE_ID = newField("original_message_id", FieldType.INT).build();
        public static final Field RECEIPT_TYPE = newField("receipt_type", FieldType.INT).build();
        public static final Field RECEIPT_TIMESTAMP = newField("receipt_timestamp", FieldType.LONG).build();
    }

    /**
     * Reads only entity_key, so a query used with it must select that column.
     */
    private static final Row<MessageRecord> READ = result -> new MessageRecord(new MessageKey(result.getBytes("entity_key")));

    MessageData(Connection connection) {
        super(connection, "message", Fields.ID, Fields.ENTITY_KEY, Fields.CHANNEL_ID, Fields.FROM_RECIPIENT_ID, Fields.TO_RECIPIENT_ID,
                Fields.BODY, Fields.BODY_RANGES, Fields.DATE_SENT, Fields.LATEST_REVISION_ID, Fields.ORIGINAL_MESSAGE_ID,
                Fields.RECEIPT_TYPE, Fields.RECEIPT_TIMESTAMP);
    }

    /** Ranges are kept as text joined with ';'; no ranges are kept as NULL. */
    static String bodyRangesText(List<BodyRange> bodyRanges) {
        // Example: two ranges whose asText give A and B are stored as "A;B".
        return bodyRanges == null || bodyRanges.isEmpty() ? null : bodyRanges.stream().map(BodyRange::asText).collect(Collectors.joining(";"));
    }

    /** The message comes from the sender's recipient and goes to the receiver. */
    public MessageKey insertMessage(Message message, ChannelKey channelKey) {
        MessageKey key = new MessageKey();
        // The sender key is looked up in users and its recipient_id is taken, while the receiver
        // key is looked up directly in recipient. A key with no match leaves that column NULL
        // rather than failing. The revision, original message and receipt columns are left unset
        // here.
        update("INSERT INTO message (entity_key, channel_id, from_recipient_id, to_recipient_id, body, body_ranges, date_sent) VALUES (?, "
                + "(SELECT _id FROM channel WHERE entity_key = ?), (SELECT recipient_id FROM users WHERE entity_key = ?), (SELECT _id FROM recipient WHERE entity_key = ?), ?, ?, ?)",
                key.getKey(), channelKey.getKey(), message.getSenderKey().getKey(), message.getReceiverKey().getKey(),
                message.getContent(), bodyRangesText(message.getBodyRanges()), message.getTimestamp());
        return key;
    }

    /** Null where that recipient sent nothing at that time. */
    public MessageRecord getByFromRecipientKeyAndDateSent(RecipientKey recipientKey, long dateSent) {
        // A null key binds NULL, which equals no entity_key, so the result is null. With several
        // messages at the same time, only the first is returned.
        return queryOne(READ, "SELECT m.entity_key FROM message m JOIN recipient r ON r._id = m.from_recipient_id WHERE r.entity_key = ? AND m.date_sent = ?",
                recipientKey == null ? null : recipientKey.getKey(), dateSent);
    }

    public void updateReceiptStatus(MessageKey key, Message.ReceiptType type, long timestamp) {
        // The receipt type is stored as its enum ordinal, so the first constant stores 0 and
        // reordering Message.ReceiptType changes what stored rows mean.
        update("UPDATE message SET receipt_type = ?, receipt_timestamp = ? WHERE entity_key = ?", type.ordinal(), timestamp, key.getKey());
    }
}
