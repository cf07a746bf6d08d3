/*
 * Stores each group as two rows: a GROUP row in recipient, and a groups row that points at it
 * through recipient_id and holds the master key and the identifier derived from it. Lookups by
 * master key or entity key join the two and read the recipient half through RecipientData.READ, so
 * the result carries both keys. The MembershipData passed in is only held and handed out.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/**
 * Groups, each with its GROUP recipient, its master key and the public group identifier derived
 * from that key.
 */
public class GroupData extends BaseData<GroupRecord> {

    private static final Logger LOG = Logger.getLogger(GroupData.class.getName());

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field RECIPIENT_ID = newField("recipient_id", FieldType.INT).build();
        public static final Field MASTER_KEY = newField("master_key", FieldType.BLOB).build();
        public static final Field GROUP_IDENTIFIER = newField("group_identifier", FieldType.BLOB).build();
    }

    /**
     * Ends in WHERE so each lookup appends its own condition. The inner JOIN skips groups whose
     * recipient row is missing, and the group_key alias keeps the group's entity_key apart from
     * the recipient's.
     */
    private static final String SELECT = "SELECT g.entity_key AS group_key, r.entity_key, r.type FROM groups g JOIN recipient r ON r._id = g.recipient_id WHERE ";

    /**
     * RecipientData's own reader reads the recipient part from the same result row.
     */
    private static final Row<GroupRecord> READ = result -> new GroupRecord(new GroupKey(result.getBytes("group_key")), RecipientData.READ.read(result));

    private final RecipientData recipientData;
    private final MembershipData membershipData;

    GroupData(Connection connection, RecipientData recipientData, MembershipData membershipData) {
        super(connection, "groups", Fields.ID, Fields.ENTITY_KEY, Fields.RECIPIENT_ID, Fields.MASTER_KEY, Fields.GROUP_IDENTIFIER);
        this.recipientData = recipientData;
        this.membershipData = membershipData;
    }

    public MembershipData getMembershipData() {
        return membershipData;
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKey) {
        // Matched on the raw master key bytes; with several matches the first is kept.
        return Optional.ofNullable(queryOne(READ, SELECT + "g.master_key = ?", masterKey));
    }

    public GroupRecord findByKey(GroupKey key) {
        return queryOne(READ, SELECT + "g.entity_key = ?", key.getKey());
    }

    /** A GROUP recipient and its group row with the master key and the identifier derived from it. */
    public GroupKey create(Backup.Group group) {
        // The recipient row is inserted first, because the groups insert finds its _id from the
        // recipient key through a subquery.
        RecipientKey recipientKey = recipientData.create(RecipientRecord.Type.GROUP);
        GroupKey key = new GroupKey();
        // The bytes of the backup's master key are both stored and used for derivation.
        byte[] masterKey = group.getMasterKey().toByteArray();
        update("INSERT INTO groups (entity_key, recipient_id, master_key, group_identifier) VALUES (?, (SELECT _id FROM recipient WHERE entity_key = ?), ?, ?)",
                key.getKey(), recipientKey.getKey(), masterKey, groupIdentifier(masterKey));
        return key;
    }

    /**
     * Master key, then secret params, then public params, then identifier. Null for a bad master
     * key, which is logged.
     */
    private static byte[] groupIdentifier(byte[] masterKey) {
        try {
            // GroupMasterKey throws InvalidInputException for input of the wrong size. The
            // derivation itself is deterministic, so the same master key always gives the same
            // identifier.
            return GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(masterKey)).getPublicParams().getGroupIdentifier().serialize();
        } catch (InvalidInputException ex) {
            LOG.log(Level.SEVERE, "Invalid master key for a new group", ex);
            return null;
        }
    }
}
