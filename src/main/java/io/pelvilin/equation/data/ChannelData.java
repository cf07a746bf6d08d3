/*
 * Reads channels joined to their recipients' keys and creates a channel for a recipient on demand.
 * A channel is tied to its recipient by the recipient's _id, which the insert looks up from the
 * recipient's entity_key.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** One conversation per recipient. */
public class ChannelData extends BaseData<ChannelRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field RECIPIENT_ID = newField("recipient_id", FieldType.INT).build();
        public static final Field LAST_READ = newField("last_read", FieldType.LONG).withDefaultValue(0).build();
    }

    /**
     * LEFT JOIN keeps channels whose recipient row is missing; READ then gives them a null
     * recipient key.
     */
    private static final String SELECT = "SELECT c.entity_key, r.entity_key AS recipient_key FROM channel c LEFT JOIN recipient r ON r._id = c.recipient_id";

    private static final Row<ChannelRecord> READ = result -> new ChannelRecord(new ChannelKey(result.getBytes("entity_key")),
            result.getBytes("recipient_key") == null ? null : new RecipientKey(result.getBytes("recipient_key")));

    ChannelData(Connection connection) {
        super(connection, "channel", Fields.ID, Fields.ENTITY_KEY, Fields.RECIPIENT_ID, Fields.LAST_READ);
    }

    public List<ChannelRecord> findAll() throws SQLException {
        return query(READ, SELECT);
    }

    /** The recipient's channel, made where it has none yet. */
    public ChannelKey getOrCreateChannelKeyFor(RecipientKey recipientKey) {
        // If several channels match this recipient, the first one found is returned.
        ChannelRecord channel = queryOne(READ, SELECT + " WHERE r.entity_key = ?", recipientKey.getKey());
        if (channel != null) {
            return channel.key();
        }
        ChannelKey key = new ChannelKey();
        // The subquery finds the recipient's _id. If no recipient holds the key, recipient_id is
        // stored as NULL. last_read is omitted and takes its column default of 0.
        update("INSERT INTO channel (entity_key, recipient_id) VALUES (?, (SELECT _id FROM recipient WHERE entity_key = ?))", key.getKey(), recipientKey.getKey());
        return key;
    }
}
