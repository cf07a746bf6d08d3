/*
 * Brings an existing SQLite database up to the table layout that the current data classes expect,
 * by running a fixed sequence of schema patches from patchTables. Most patches first inspect the
 * live schema (table names, column names or column info) and act only when something is missing or
 * outdated, so a database that is already current passes through largely untouched. Patches that
 * need a new layout rebuild the table through a temporary copy that is renamed back, and they use
 * entity keys to carry references across the renumbering. Every step works through one shared
 * DatabaseLayer and the per-table data objects of the storage bean, and later patches rely on
 * columns and tables created by earlier ones.
 */
package io.pelvilin.equation.data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * This class is responsible for running migrations to alter the database structure.
 * This accommodates situations where an existing database is opened by a new version of the application
 * with different expectations of how the database tables should be structured.
 */
public class PatchTablesBean {

    /**
     * Logs progress for the primary-key switches, and logs at SEVERE when a group's stored master
     * key cannot be parsed.
     */
    private final static Logger LOG = Logger.getLogger(PatchTablesBean.class.getName());

    /**
     * Supplies the per-table data objects that this class uses for table names, current field
     * lists and add, drop and create operations.
     */
    private final SqliteStorageBean storageBean;
    /**
     * Runs the raw statements (copies, updates, index creation, renames, FTS rebuilds) that the
     * data objects do not cover.
     */
    private final DatabaseLayer databaseLayer;

    /**
     * The DatabaseLayer is built on the connection that storageBean hands out, so the raw
     * statements here and the data-object calls go to the same database.
     */
    public PatchTablesBean(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
        this.databaseLayer = new DatabaseLayer(storageBean.getConnection());
    }

    /**
     * The call order is a dependency chain, not a list of independent steps. Every entity-key step
     * runs before the primary-key switches, because those switches link old ROWIDs to new _id
     * values through entity keys. userData_createTable runs before membershipData_useUserIds,
     * which looks users up by recipient id. Within the switches, channels are renumbered before
     * messages, and recipients come last because their rebuild touches channel, message, reaction,
     * group and user rows. Reordering these calls can leave foreign-key columns pointing at ids
     * that no longer exist.
     */
    public void patchTables() throws SQLException {
        // Add last read column to ChannelTable
        channelData_lastRead();
        // Create searchRecipientTable and populate it with a rebuild
        searchRecipientData_createAndPopulate();
        // 'mentions' column from MessageTable is merged into 'bodyRanges' column from MessageTable
        messageData_mergeMentionIntoBodyRange();
        // 'stickerPackTable' and 'stickerTable' are created
        stickers_createTables();
        // Add phone number privacy columns to RecipientTable
        recipientData_phonePrivacy();
        // Create DraftTable
        draftData_createTable();
        // Add entityKey column to ChannelTable
        channelData_entityKey();
        // Add entityKey column to StickerPackTable
        stickerPackData_entityKey();
        // Add entityKey column to StickerTable
        stickerData_entityKey();
        // Add entityKey column to QuoteTable
        quoteData_entityKey();
        // Add entityKey column to ReactionTable
        reactionData_entityKey();
        // Add entityKey column to AttachmentTable
        attachmentData_entityKey();
        // Add entityKey column to DraftTable
        draftData_entityKey();
        // Add entityKey column to MessageTable
        messageData_entityKey();
        // Add blocked and entityKey columns to RecipientTable
        recipientData_entityKey();
        // Add entityKey column to GroupTable and populate the group identifiers
        groupData_entityKey();
        // Create UserTable
        userData_createTable();
        // Migrate GroupMembershipTable to use 'userId' column instead of 'recipientId'
        membershipData_useUserIds();
        // Drop old triggers (after removing phone number and name columns from RecipientTable)
        searchRecipientData_dropOldTriggers();
        // Remove the 'blocked' column from GroupTable
        groupData_removeBlockedColumn();
        // Sticker, channel, message and recipient tables are re-created to use an auto-incrementing integer as the primary key
        stickers_switchPrimaryKey();
        // Renumbers channels and remaps draft.channel_id and message.channel_id. This has to run
        // before message_switchPrimaryKey, which copies the already-remapped channel_id values
        // into the new message table.
        channel_switchPrimaryKey();
        // Renumbers messages and remaps attachment, quote, reaction and message self-references,
        // then rebuilds the message search index.
        message_switchPrimaryKey();
        // Renumbers memberships, groups, users and recipients, and remaps every column that refers
        // to groups, users or recipients.
        recipient_switchPrimaryKey();
        // Runs after message_switchPrimaryKey, so the quote table it rebuilds already holds the
        // remapped message ids and the current field list.
        quoteData_quotedMessageIdNullable();
    }

    /**
     * No existence check is made here. Repeating this step on a database that already has the
     * column therefore depends on how addColumn behaves.
     */
    private void channelData_lastRead() throws SQLException {
        storageBean.getChannelData().addColumn(ChannelData.Fields.LAST_READ);
    }

    /**
     * Runs only when the search table is absent, so the expensive full rebuild happens once, on
     * the first start after the table was introduced.
     */
    private void searchRecipientData_createAndPopulate() throws SQLException {
        List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getSearchRecipientData().getTableName())) {
            storageBean.getSearchRecipientData().createTable();
            // This is the SQLite FTS "rebuild" command: a special insert whose column is the
            // table's own name. It regenerates the full-text index from its content table, so rows
            // that existed before the table was created become searchable.
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", "search_recipient_fts", "search_recipient_fts"));
        }
    }

    /**
     * Folds the old mentions column into bodyRanges and then drops mentions. When the mentions
     * column is already gone, the whole step is skipped.
     */
    private void messageData_mergeMentionIntoBodyRange() throws SQLException {
        List<String> columnNames = storageBean.getMessageData().getColumnNames();
        // Both updates must run before the drop, and they must run in the order shown. Example:
        // bodyRanges "A" and mentions "B" become "A;B", while a NULL bodyRanges simply becomes
        // "B". If the NULL case ran first, those rows would then match the NOT NULL update and end
        // up as "B;B".
        if (columnNames.contains("mentions")) {
            // Where bodyRange is not NULL
            databaseLayer.update("message")
                    .values(List.of(
                            new DatabaseLayer.RawInsertableField(MessageData.Fields.BODY_RANGES, String.format("%s || ';' || %s", MessageData.Fields.BODY_RANGES.getColumnName(), "mentions"))
                    ))
                    .where(String.format("mentions IS NOT NULL AND %s IS NOT NULL", MessageData.Fields.BODY_RANGES.getColumnName()))
                    .execute();
            // Where bodyRange is NULL
            databaseLayer.update("message")
                    .values(List.of(
                            new DatabaseLayer.RawInsertableField(MessageData.Fields.BODY_RANGES, "mentions")
                    ))
                    .where(String.format("mentions IS NOT NULL AND %s IS NULL", MessageData.Fields.BODY_RANGES.getColumnName()))
                    .execute();
            // The column is dropped only after both updates have read it; once dropped, any
            // mention data not yet merged would be lost.
            storageBean.getMessageData().dropColumn("mentions");
        }
    }

    /**
     * The table list is read once, and each sticker table is created independently. A database
     * that has only one of the two tables still gets the other.
     */
    private void stickers_createTables() throws SQLException {
        List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getStickerPackData().getTableName())) {
            storageBean.getStickerPackData().createTable();
        }
        if (!tableNames.contains(storageBean.getStickerData().getTableName())) {
            storageBean.getStickerData().createTable();
        }
    }

    /**
     * Both columns default to FALSE, so existing recipients start out neither sharing nor
     * discoverable. No existence check is made here; repeating the step depends on addColumn.
     */
    private void recipientData_phonePrivacy() throws SQLException {
        storageBean.getRecipientData().addColumn(FieldBuilder.newField("phone_number_sharing", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build());
        storageBean.getRecipientData().addColumn(FieldBuilder.newField("phone_number_discoverable", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build());
    }

    /**
     * Creates the draft table only if it is absent; existing drafts are never touched by this
     * step.
     */
    private void draftData_createTable() throws SQLException {
        List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(storageBean.getDraftData().getTableName())) {
            storageBean.getDraftData().createTable();
        }
    }

    /**
     * This and the following wrappers each hand addEntityKeyColumn a table, its key field and a
     * constructor reference. The constructor reference is called once per existing row to mint a
     * distinct key.
     */
    private void channelData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getChannelData(), ChannelData.Fields.ENTITY_KEY, ChannelKey::new);
    }

    private void stickerPackData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getStickerPackData(), StickerPackData.Fields.ENTITY_KEY, StickerPackKey::new);
    }

    private void stickerData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getStickerData(), StickerData.Fields.ENTITY_KEY, StickerKey::new);
    }

    private void quoteData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getQuoteData(), QuoteData.Fields.ENTITY_KEY, QuoteKey::new);
    }

    private void reactionData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getReactionData(), ReactionData.Fields.ENTITY_KEY, ReactionKey::new);
    }

    private void attachmentData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getAttachmentData(), AttachmentData.Fields.ENTITY_KEY, AttachmentKey::new);
    }

    private void draftData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getDraftData(), DraftData.Fields.ENTITY_KEY, DraftKey::new);
    }

    private void messageData_entityKey() throws SQLException {
        addEntityKeyColumn(storageBean.getMessageData(), MessageData.Fields.ENTITY_KEY, MessageKey::new);
    }

    /**
     * The blocked column is added before the entity key, and there is no existence check for it.
     * Like the other unconditional additions, a repeated run relies on addColumn.
     */
    private void recipientData_entityKey() throws SQLException {
        storageBean.getRecipientData().addColumn(RecipientData.Fields.BLOCKED);
        addEntityKeyColumn(storageBean.getRecipientData(), RecipientData.Fields.ENTITY_KEY, RecipientKey::new);
    }

    /**
     * Adds entity keys to groups, then replaces the old group_id column with a derived group
     * identifier. Membership rows that named a group by a prefixed identifier string are rewritten
     * to hold the group's integer id.
     */
    private void groupData_entityKey() throws SQLException {
        // The column list is read before the entity key is added, so the group_id test below
        // reflects the schema as it was when this step started.
        List<String> columnNames = storageBean.getGroupData().getColumnNames();
        addEntityKeyColumn(storageBean.getGroupData(), GroupData.Fields.ENTITY_KEY, GroupKey::new);
        // Recreate table to drop 'groupId' as required column
        if (columnNames.contains("group_id")) {
            // The temporary table takes its layout from the current group fields, which leaves out
            // the old group_id column. Rows are copied by position, so the SELECT list below uses
            // the same field order as the CREATE.
            List<Field> fields = storageBean.getGroupData().getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("groups_tmp")
                    .fields(fields)
                    .execute();
            // GROUP_IDENTIFIER is filled with NULL because the old table has no such column; every
            // other current field must already exist under the same name in the old groups table.
            // The real identifiers are computed in the loop below.
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "groups_tmp",
                    fields.stream().map(field -> field == GroupData.Fields.GROUP_IDENTIFIER ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "groups"));
            // The original table is dropped only after the copy has run, and the rename then gives
            // the copy the name that the rest of the code expects.
            storageBean.getGroupData().dropTable();
            databaseLayer.alterTable("groups_tmp").renameTo("groups").execute();
            // Populate the group identifiers based on the existing master keys
            Field groupIdField = FieldBuilder.newField("group_id", FieldType.LONG).build();
            // Reads keys and master keys from the rebuilt table, so the updates inside the loop
            // target rows that already have the new layout.
            try (ResultSet result = databaseLayer.select(List.of(GroupData.Fields.ENTITY_KEY, GroupData.Fields.MASTER_KEY)).from("groups").execute()) {
                while (result.next()) {
                    // Create serialized groupId based on masterKey
                    GroupKey groupKey = new GroupKey(result.getBytes(1));
                    // Column 2 is the master key, because the select list is ENTITY_KEY then
                    // MASTER_KEY.
                    byte[] masterKeyBytes = result.getBytes(2);
                    try {
                        // The libsignal zkgroup chain runs from master key to secret params, then
                        // to public params, then to group identifier. It is deterministic, so the
                        // same master key always yields the same identifier.
                        GroupMasterKey masterKey = new GroupMasterKey(masterKeyBytes);
                        GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(masterKey);
                        GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();
                        // These serialized bytes are stored on the group row and are also
                        // hex-encoded below to match the old string form used in group_membership.
                        byte[] serializedGroupIdentifier = groupIdentifier.serialize();
                        // Store serialized groupId in database row
                        databaseLayer.update("groups")
                                .values(Map.of(GroupData.Fields.GROUP_IDENTIFIER, serializedGroupIdentifier))
                                .where(List.of(new DatabaseLayer.OperatorField(GroupData.Fields.ENTITY_KEY, groupKey.getKey())))
                                .execute();
                        // Get _id of current GroupRecord
                        Integer groupId = (Integer) storageBean.getGroupData().getIdByKey(groupKey);
                        // Update membership table to populate group_id instead of groupRecipientId
                        // Create the __signal_group__v2__!xxx identifier
                        String groupIdentifierHexString = HexFormat.of().formatHex(serializedGroupIdentifier);
                        // Matches membership rows whose group_id holds the prefix plus the
                        // lowercase hex that HexFormat.of() produces. For example, identifier
                        // bytes 01 ab match the string ending in "!01ab". Those rows get the
                        // group's integer _id through the locally built LONG field named group_id.
                        databaseLayer.update("group_membership")
                                .values(Map.of(groupIdField, (long) groupId))
                                .where(MembershipData.Fields.GROUP_ID.getColumnName() + " = '__signal_group__v2__!" + groupIdentifierHexString + "'")
                                .execute();
                    } catch (InvalidInputException ex) {
                        // An unparseable master key skips only that group. Its identifier stays
                        // NULL and its membership rows keep the string value, while the loop goes
                        // on with the next group.
                        LOG.log(Level.SEVERE, "Invalid masterkeybytes in GroupRecord!", ex);
                    }
                }
            }
        }
    }

    /**
     * Moves per-user profile data out of recipient into a new users table, one user per ACCOUNT or
     * CONTACT recipient. The recipient table is then rebuilt without the moved columns, and its
     * search index is refreshed.
     */
    private void userData_createTable() throws SQLException {
        // The presence of the aci column on recipient marks the old layout. Once this step has
        // rebuilt recipient without it, later runs skip the migration part.
        List<String> recipientColumnNames = storageBean.getRecipientData().getColumnNames();
        // The users table is created before the check, so even a database without the old columns
        // ends this step with a users table.
        storageBean.getUserData().createTable();
        // Populate UserTable with all ACCOUNT and CONTACT objects, using the RecipientTable in the SQL queries
        if (recipientColumnNames.contains("aci")) {
            // Only ACCOUNT and CONTACT recipients become users. Recipients of any other type stay
            // in recipient alone.
            List<RecipientRecord> accountRecipients = storageBean.getRecipientData().getByType(RecipientRecord.Type.ACCOUNT);
            List<RecipientRecord> contactRecipients = storageBean.getRecipientData().getByType(RecipientRecord.Type.CONTACT);
            // These fields describe the old recipient columns by name, which the current
            // RecipientData fields no longer list. Their order must match the UserData columns
            // listed in the insert below, after the leading entity key. For example, ROWID lines
            // up with RECIPIENT_ID and the phone-number pair comes last.
            List<Field> recipientFields = List.of(
                    FieldBuilder.newField("ROWID", FieldType.LONG).withIncludeInCreateTable(false).withPrimaryKey(true).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.E164.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.ACI.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PNI.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_KEY.getColumnName(), FieldType.BLOB).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.SEALED_SENDER_MODE.getColumnName(), FieldType.INT).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.ABOUT.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.ABOUT_EMOJI.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.REGISTERED.getColumnName(), FieldType.INT).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.UNREGISTERED_TIMESTAMP.getColumnName(), FieldType.LONG).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_AVATAR_URL.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_AVATAR_FILE.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PROFILE_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.SYSTEM_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.SYSTEM_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.USERNAME.getColumnName(), FieldType.SHORT_STRING).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PHONE_NUMBER_SHARING.getColumnName(), FieldType.BOOLEAN).withTableName("recipient").build(),
                    FieldBuilder.newField(UserData.Fields.PHONE_NUMBER_DISCOVERABLE.getColumnName(), FieldType.BOOLEAN).withTableName("recipient").build()
            );
            // Each recipient gets its own INSERT ... SELECT, so the SELECT can carry that
            // recipient's freshly minted user key as a constant alongside the recipient's own
            // column values.
            for (RecipientRecord recipient : accountRecipients) {
                UserKey userKey = new UserKey();
                List<String> selectFields = new ArrayList<>();
                // The key goes in as an SQLite blob literal at the head of the select list, which
                // puts it in the ENTITY_KEY column of the new user row.
                selectFields.add(toSqliteHex(userKey.getKey()));
                // Qualified names such as recipient.aci keep the select list tied to the old
                // recipient table. The list yields 20 recipient values after the key, 21 in all,
                // matching the 21 target columns.
                selectFields.addAll(recipientFields.stream().map(field -> field.getTableName() + "." + field.getColumnName()).toList());
                // The WHERE on the recipient's entity key limits the select to exactly that
                // recipient's row, so each pass inserts at most one user.
                DatabaseLayer.ExecutableSelect selectRecipient = databaseLayer.selectRaw(selectFields)
                        .from("recipient")
                        .where(List.of(new DatabaseLayer.OperatorField(RecipientData.Fields.ENTITY_KEY, recipient.key().getKey())));
                // The new user's RECIPIENT_ID receives the recipient's ROWID. This is the value
                // that the recipient keeps as its _id in the rebuild below, so the link survives
                // that rebuild.
                databaseLayer.insert("users")
                        .select(selectRecipient)
                        .columns(List.of(
                                UserData.Fields.ENTITY_KEY,
                                UserData.Fields.RECIPIENT_ID,
                                UserData.Fields.E164,
                                UserData.Fields.ACI,
                                UserData.Fields.PNI,
                                UserData.Fields.PROFILE_KEY,
                                UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL,
                                UserData.Fields.SEALED_SENDER_MODE,
                                UserData.Fields.ABOUT,
                                UserData.Fields.ABOUT_EMOJI,
                                UserData.Fields.REGISTERED,
                                UserData.Fields.UNREGISTERED_TIMESTAMP,
                                UserData.Fields.PROFILE_AVATAR_URL,
                                UserData.Fields.PROFILE_AVATAR_FILE,
                                UserData.Fields.PROFILE_GIVEN_NAME,
                                UserData.Fields.PROFILE_FAMILY_NAME,
                                UserData.Fields.SYSTEM_GIVEN_NAME,
                                UserData.Fields.SYSTEM_FAMILY_NAME,
                                UserData.Fields.USERNAME,
                                UserData.Fields.PHONE_NUMBER_SHARING,
                                UserData.Fields.PHONE_NUMBER_DISCOVERABLE
                        ))
                        .execute();
            }
            // Same insert as the account loop, applied to CONTACT recipients. Account users are
            // therefore inserted before contact users.
            for (RecipientRecord recipient : contactRecipients) {
                UserKey userKey = new UserKey();
                List<String> selectFields = new ArrayList<>();
                selectFields.add(toSqliteHex(userKey.getKey()));
                selectFields.addAll(recipientFields.stream().map(field -> field.getTableName() + "." + field.getColumnName()).toList());
                DatabaseLayer.ExecutableSelect selectRecipient = databaseLayer.selectRaw(selectFields)
                        .from("recipient")
                        .where(List.of(new DatabaseLayer.OperatorField(RecipientData.Fields.ENTITY_KEY, recipient.key().getKey())));
                databaseLayer.insert("users")
                        .select(selectRecipient)
                        .columns(List.of(
                                UserData.Fields.ENTITY_KEY,
                                UserData.Fields.RECIPIENT_ID,
                                UserData.Fields.E164,
                                UserData.Fields.ACI,
                                UserData.Fields.PNI,
                                UserData.Fields.PROFILE_KEY,
                                UserData.Fields.EXPIRING_PROFILE_KEY_CREDENTIAL,
                                UserData.Fields.SEALED_SENDER_MODE,
                                UserData.Fields.ABOUT,
                                UserData.Fields.ABOUT_EMOJI,
                                UserData.Fields.REGISTERED,
                                UserData.Fields.UNREGISTERED_TIMESTAMP,
                                UserData.Fields.PROFILE_AVATAR_URL,
                                UserData.Fields.PROFILE_AVATAR_FILE,
                                UserData.Fields.PROFILE_GIVEN_NAME,
                                UserData.Fields.PROFILE_FAMILY_NAME,
                                UserData.Fields.SYSTEM_GIVEN_NAME,
                                UserData.Fields.SYSTEM_FAMILY_NAME,
                                UserData.Fields.USERNAME,
                                UserData.Fields.PHONE_NUMBER_SHARING,
                                UserData.Fields.PHONE_NUMBER_DISCOVERABLE
                        ))
                        .execute();
            }
            // Remove fields from RecipientTable that are no longer needed
            List<Field> newRecipientFields = storageBean.getRecipientData().getFields().stream().filter(Field::includeInCreateTable).toList();
            // The current recipient field list no longer holds the columns that moved to users.
            // Copying only those fields into a fresh table leaves the moved columns behind. The old
            // table has no _id yet: each row keeps its ROWID as _id, so references stay valid.
            databaseLayer.createTable("recipient_tmp")
                    .fields(newRecipientFields)
                    .execute();
            // RecipientData.Fields.ID is filled from ROWID rather than NULL. Every other current
            // recipient field must already exist by name in the old table.
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "recipient_tmp",
                    newRecipientFields.stream().map(field -> field == RecipientData.Fields.ID ? "ROWID" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "recipient"));
            // Dropping the old recipient table removes the moved profile columns for good; by now
            // the users table holds that data.
            storageBean.getRecipientData().dropTable();
            databaseLayer.alterTable("recipient_tmp").renameTo("recipient").execute();
            // Reset search recipient table
            storageBean.getSearchRecipientData().dropTable();
            // The search table is recreated from scratch because its definition refers to
            // recipient data, and the recipient table was just replaced.
            storageBean.getSearchRecipientData().createTable();
            // Repopulates the recipient full-text index from the rebuilt tables.
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", "search_recipient_fts", "search_recipient_fts"));
        }
    }

    /**
     * These recipient triggers kept search data in step with the old recipient columns; with those
     * columns gone they are removed. IF EXISTS keeps repeated runs from failing.
     */
    private void searchRecipientData_dropOldTriggers() throws SQLException {
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_ai");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_au");
        databaseLayer.executeQuery("DROP TRIGGER IF EXISTS recipient_ad");
    }

    /**
     * Replaces group_membership.recipient_id with user_id. This relies on userData_createTable
     * having stored each recipient's id in users.recipient_id.
     */
    private void membershipData_useUserIds() throws SQLException {
        // The membership data object is reached through the group data object rather than directly
        // through the storage bean.
        MembershipData membershipData = storageBean.getGroupData().getMembershipData();
        List<String> membershipColumnNames = membershipData.getColumnNames();
        // The recipient_id column serves as the marker: once it has been dropped at the end of
        // this step, later runs skip the whole conversion.
        if (membershipColumnNames.contains("recipient_id")) {
            // Replace recipientId column by userId
            membershipData.addColumn(MembershipData.Fields.USER_ID);

            // Fill userId based on the user belonging to each recipientId
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", "recipient_id")).from("group_membership").execute()) {
                // Each membership row is updated by its ROWID, one UPDATE per row, while the
                // select over the same table is still open.
                while (result.next()) {
                    // Column 1 is ROWID and column 2 is recipient_id, following the selectRaw
                    // list.
                    Long membershipId = result.getLong(1);
                    Long recipientId = result.getLong(2);
                    // Finds the user that userData_createTable created for this recipient; the int
                    // conversion follows findByRecipientId's parameter type.
                    UserRecord user = storageBean.getUserData().findByRecipientId(recipientId.intValue());
                    // Resolves the user's database id through its entity key, and that id is what
                    // user_id stores.
                    Long userId = (Long) storageBean.getUserData().getIdByKey(user.key());
                    // The WHERE uses an ad-hoc ROWID field because group_membership may have no
                    // _id column yet at this point.
                    databaseLayer.update("group_membership")
                            .values(Map.of(MembershipData.Fields.USER_ID, userId))
                            .where(List.of(new DatabaseLayer.OperatorField(FieldBuilder.newField("ROWID", FieldType.LONG).build(), membershipId)))
                            .execute();
                }
            }

            // Delete recipientId column
            membershipData.dropColumn("recipient_id");
        }
    }

    /**
     * Drops the blocked column from groups, and only when it is still present, so the step does
     * nothing on later runs.
     */
    private void groupData_removeBlockedColumn() throws SQLException {
        GroupData groupData = storageBean.getGroupData();
        List<String> groupColumnNames = groupData.getColumnNames();
        if (groupColumnNames.contains("blocked")) {
            groupData.dropColumn("blocked");
        }
    }

    /**
     * Renumbers stickers and sticker packs with an auto-incrementing _id, then rewrites
     * sticker.pack_id from old pack ROWIDs to the new pack ids. The absence of sticker _id marks
     * the old layout.
     */
    private void stickers_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        StickerData stickerData = storageBean.getStickerData();
        StickerPackData stickerPackData = storageBean.getStickerPackData();
        List<String> stickerColumnNames = stickerData.getColumnNames();
        boolean idColumnExists = stickerColumnNames.contains(StickerData.Fields.ID.getColumnName());
        LOG.info("Column '" + StickerData.Fields.ID.getColumnName() + "' exists? " + idColumnExists);
        // Stickers are rebuilt first. Their pack_id values are copied unchanged and still hold old
        // pack ROWIDs until the remap at the end of this method.
        if (!idColumnExists) {
            LOG.info("Updating sticker table");
            // The same rebuild pattern is used in every switch: create a temporary table from the
            // current fields, copy rows positionally, drop the original and rename the copy.
            List<Field> fields = stickerData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("sticker_tmp").fields(fields).execute();
            // NULL in the ID position makes the auto-incrementing key assign a new id to each
            // copied row. Every other current field must exist under the same name in the old
            // table.
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "sticker_tmp",
                    fields.stream().map(field -> field == StickerData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "sticker"));
            // Dropping the original table before the rename frees its name for the copy.
            stickerData.dropTable();
            databaseLayer.alterTable("sticker_tmp").renameTo("sticker").execute();
            // A sticker pack has a 1-to-many relation with stickers, so update pack_id. Create a map of the old ROWID and the sticker pack's entityKey
            LOG.info("Creating mapping for sticker pack ROWID's");
            // This must be read before the pack table is rebuilt. The rebuild assigns new ids, and
            // the old ROWID values are the only link from stickers to their pack. Each new id is at
            // most its old ROWID, so remapping in ascending ROWID order (a TreeMap, here and in the
            // other switches) never rewrites a value that an earlier UPDATE wrote.
            Map<Long, StickerPackKey> stickerPackKeysByRowId = new TreeMap<>();
            // Keyed by the pack's entity key, so the pack can be found again after renumbering.
            // Entity keys must exist here, which is why stickerPackData_entityKey runs earlier.
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", StickerPackData.Fields.ENTITY_KEY.getColumnName())).from("sticker_pack").execute()) {
                while (result.next()) {
                    stickerPackKeysByRowId.put(result.getLong(1), new StickerPackKey(result.getBytes(2)));
                }
            }
            // The primary key for the sticker packs changes as well, so the stickers' pack_id values are updated once the sticker pack table is re-created
            LOG.info("Updating sticker pack table");
            // The same rebuild pattern as above is applied to sticker_pack, replacing its ROWIDs
            // with new _id values.
            fields = stickerPackData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("sticker_pack_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "sticker_pack_tmp",
                    fields.stream().map(field -> field == StickerPackData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "sticker_pack"));
            stickerPackData.dropTable();
            databaseLayer.alterTable("sticker_pack_tmp").renameTo("sticker_pack").execute();
            // Get new ID's from the created sticker pack table, and create a map based on the key for later re-use
            LOG.info("Creating mapping for sticker pack _id's");
            // Maps each pack's entity key to the new _id assigned by the rebuild. Together with
            // the ROWID map above, it translates an old ROWID to its new id.
            Map<StickerPackKey, Integer> idsByStickerPackKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(StickerPackData.Fields.ID, StickerPackData.Fields.ENTITY_KEY)).from("sticker_pack").execute()) {
                while (result.next()) {
                    idsByStickerPackKey.put(new StickerPackKey(result.getBytes(2)), result.getInt(1));
                }
            }
            LOG.info("Updating mapping for sticker.pack_id with new sticker pack _id's");
            // For example, a pack that had ROWID 5 and key K, and whose rebuilt row received _id
            // 3, gives UPDATE sticker SET pack_id = 3 WHERE pack_id = 5.
            for (Map.Entry<Long, StickerPackKey> rowidEntry : stickerPackKeysByRowId.entrySet()) {
                databaseLayer.update("sticker")
                        .values(Map.of(StickerData.Fields.PACK_ID, idsByStickerPackKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(StickerData.Fields.PACK_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
        }
        LOG.info("Patch completed");
    }

    /**
     * Renumbers drafts and channels with an auto-incrementing _id, then rewrites the channel
     * references held by drafts and messages. The absence of channel _id marks the old layout.
     */
    private void channel_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        ChannelData channelData = storageBean.getChannelData();
        DraftData draftData = storageBean.getDraftData();
        MessageData messageData = storageBean.getMessageData();
        List<String> channelColumnNames = channelData.getColumnNames();
        boolean idColumnExists = channelColumnNames.contains(ChannelData.Fields.ID.getColumnName());
        LOG.info("Column '" + ChannelData.Fields.ID.getColumnName() + "' exists? " + idColumnExists);
        // Drafts are only referenced by nothing here, so rebuilding them first needs no remap of
        // their own ids. Their channel_id values still hold old channel ROWIDs until the remap
        // below.
        if (!idColumnExists) {
            LOG.info("Updating draft table");
            // First update the draft table, then channel, then message.
            List<Field> fields = draftData.getFields().stream().filter(Field::includeInCreateTable).toList();
            // The same positional copy as the sticker rebuild, with NULL letting the draft table
            // assign new ids.
            databaseLayer.createTable("draft_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "draft_tmp",
                    fields.stream().map(field -> field == DraftData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "draft"));
            draftData.dropTable();
            databaseLayer.alterTable("draft_tmp").renameTo("draft").execute();
            // Create a map of the current ROWID's and the channel's entityKey
            LOG.info("Creating mapping for channel ROWID's");
            Map<Long, ChannelKey> channelKeysByRowId = new TreeMap<>();
            // Old channel ROWIDs must be captured before the channel table is rebuilt, because
            // draft and message rows still refer to those values.
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", ChannelData.Fields.ENTITY_KEY.getColumnName())).from("channel").execute()) {
                while (result.next()) {
                    channelKeysByRowId.put(result.getLong(1), new ChannelKey(result.getBytes(2)));
                }
            }
            LOG.info("Updating channel table");
            fields = channelData.getFields().stream().filter(Field::includeInCreateTable).toList();
            // The same rebuild pattern applied to channel. The old message table is not rebuilt
            // here; only its channel_id values are rewritten below.
            databaseLayer.createTable("channel_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "channel_tmp",
                    fields.stream().map(field -> field == ChannelData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "channel"));
            channelData.dropTable();
            databaseLayer.alterTable("channel_tmp").renameTo("channel").execute();
            // Create a map of the new _id's and the channel's entityKey, to update the channelId columns
            LOG.info("Creating mapping for channel _id's");
            Map<ChannelKey, Integer> idsByChannelKey = new HashMap<>();
            // The map from channel key to new id is read after the rename, from the rebuilt
            // channel table.
            try (ResultSet result = databaseLayer.select(List.of(ChannelData.Fields.ID, ChannelData.Fields.ENTITY_KEY)).from("channel").execute()) {
                while (result.next()) {
                    idsByChannelKey.put(new ChannelKey(result.getBytes(2)), result.getInt(1));
                }
            }
            LOG.info("Updating mapping for draft.channel_id with new channel _id's");
            // Both loops walk the same ascending ROWID map and translate each old channel ROWID to
            // the channel's new id, first in draft and then in message.
            for (Map.Entry<Long, ChannelKey> rowidEntry : channelKeysByRowId.entrySet()) {
                databaseLayer.update("draft")
                        .values(Map.of(DraftData.Fields.CHANNEL_ID, idsByChannelKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(DraftData.Fields.CHANNEL_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.channel_id with new channel _id's");
            // The message table updated here is still the old one. message_switchPrimaryKey later
            // copies these remapped channel_id values into its rebuilt table.
            for (Map.Entry<Long, ChannelKey> rowidEntry : channelKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.CHANNEL_ID, idsByChannelKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MessageData.Fields.CHANNEL_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
        }
        LOG.info("Patch completed");
    }

    /**
     * Renumbers attachments, quotes, reactions and messages, then rewrites every column that
     * refers to a message, including the message table's own revision links. The absence of
     * message _id marks the old layout.
     */
    private void message_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        AttachmentData attachmentData = storageBean.getAttachmentData();
        MessageData messageData = storageBean.getMessageData();
        QuoteData quoteData = storageBean.getQuoteData();
        ReactionData reactionData = storageBean.getReactionData();
        List<String> messageColumnNames = messageData.getColumnNames();
        boolean idColumnExists = messageColumnNames.contains(MessageData.Fields.ID.getColumnName());
        LOG.info("Column '" + MessageData.Fields.ID.getColumnName() + "' exists? " + idColumnExists);
        // The three dependent tables are rebuilt before the message table. Their message_id values
        // are copied unchanged and fixed by the remap loops once the new message ids exist.
        if (!idColumnExists) {
            LOG.info("Updating attachment table");
            // First attachment, quote and reaction. They only reference message.
            List<Field> fields = attachmentData.getFields().stream().filter(Field::includeInCreateTable).toList();
            // The same positional copy with NULL for ID as in the other switches, applied in turn
            // to attachment, quote and reaction.
            databaseLayer.createTable("attachment_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "attachment_tmp",
                    fields.stream().map(field -> field == AttachmentData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "attachment"));
            attachmentData.dropTable();
            databaseLayer.alterTable("attachment_tmp").renameTo("attachment").execute();
            LOG.info("Updating quote table");
            fields = quoteData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("quote_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "quote_tmp",
                    fields.stream().map(field -> field == QuoteData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "quote"));
            quoteData.dropTable();
            databaseLayer.alterTable("quote_tmp").renameTo("quote").execute();
            LOG.info("Updating reaction table");
            fields = reactionData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("reaction_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "reaction_tmp",
                    fields.stream().map(field -> field == ReactionData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "reaction"));
            reactionData.dropTable();
            databaseLayer.alterTable("reaction_tmp").renameTo("reaction").execute();
            // Create a map of the current ROWID's and the message's entityKey, to create a new map afterwards and update the columns
            LOG.info("Creating mapping for message ROWID's");
            // The old message ROWIDs are captured here, after the dependents were rebuilt but
            // before the message table is, since every message reference still holds these values.
            Map<Long, MessageKey> messageKeysByRowId = new TreeMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", MessageData.Fields.ENTITY_KEY.getColumnName())).from("message").execute()) {
                while (result.next()) {
                    messageKeysByRowId.put(result.getLong(1), new MessageKey(result.getBytes(2)));
                }
            }
            LOG.info("Updating message table");
            // Copies the messages, including channel_id values that were already remapped by
            // channel_switchPrimaryKey.
            fields = messageData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("message_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "message_tmp",
                    fields.stream().map(field -> field == MessageData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "message"));
            messageData.dropTable();
            databaseLayer.alterTable("message_tmp").renameTo("message").execute();
            // Create a map of the new _id's and the message's entityKey, to update the remaining columns
            LOG.info("Creating mapping for message _id's");
            Map<MessageKey, Integer> idsByMessageKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(MessageData.Fields.ID, MessageData.Fields.ENTITY_KEY)).from("message").execute()) {
                while (result.next()) {
                    idsByMessageKey.put(new MessageKey(result.getBytes(2)), result.getInt(1));
                }
            }
            LOG.info("Updating mapping for message.latest_revision_id with new message _id's");
            // latest_revision_id and original_message_id point at rows of the message table
            // itself, so they can only be remapped after the rebuild, using the same
            // ROWID-to-new-id translation.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.LATEST_REVISION_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MessageData.Fields.LATEST_REVISION_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.original_message_id with new message _id's");
            // The ascending TreeMap order, together with the existing comment at the sticker step,
            // keeps a value written by one UPDATE from matching a later WHERE.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.ORIGINAL_MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MessageData.Fields.ORIGINAL_MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for attachment.message_id with new message _id's");
            // This loop and the following ones repeat the translation for attachment.message_id,
            // quote.message_id, quote.quoted_message_id and reaction.message_id.
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("attachment")
                        .values(Map.of(AttachmentData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(AttachmentData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for quote.message_id with new message _id's");
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("quote")
                        .values(Map.of(QuoteData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(QuoteData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for quote.quoted_message_id with new message _id's");
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("quote")
                        .values(Map.of(QuoteData.Fields.QUOTED_MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(QuoteData.Fields.QUOTED_MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for reaction.message_id with new message _id's");
            for (Map.Entry<Long, MessageKey> rowidEntry : messageKeysByRowId.entrySet()) {
                databaseLayer.update("reaction")
                        .values(Map.of(ReactionData.Fields.MESSAGE_ID, idsByMessageKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(ReactionData.Fields.MESSAGE_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            // Re-populate the SearchMessageTable
            LOG.info("Recreating search message FTS table");
            // The message search table is dropped and recreated because message rows now carry new
            // ids, and a search index built on the old ids would point at the wrong messages.
            databaseLayer.dropTable(storageBean.getSearchMessageData().getTableName()).execute();
            storageBean.getSearchMessageData().createTable();
            // The FTS rebuild command reindexes all messages from the rebuilt table.
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", "search_fts", "search_fts"));
        }
        LOG.info("Patch completed");
    }

    /**
     * Renumbers memberships, groups, users and recipients with an auto-incrementing _id, then
     * rewrites every column that refers to them. The absence of recipient _id marks the old
     * layout.
     */
    private void recipient_switchPrimaryKey() throws SQLException {
        LOG.info("Executing patch");
        ChannelData channelData = storageBean.getChannelData();
        GroupData groupData = storageBean.getGroupData();
        MembershipData membershipData = groupData.getMembershipData();
        MessageData messageData = storageBean.getMessageData();
        ReactionData reactionData = storageBean.getReactionData();
        RecipientData recipientData = storageBean.getRecipientData();
        UserData userData = storageBean.getUserData();
        List<String> recipientColumnNames = recipientData.getColumnNames();
        boolean idColumnExists = recipientColumnNames.contains(RecipientData.Fields.ID.getColumnName());
        LOG.info("Column '" + RecipientData.Fields.ID.getColumnName() + "' exists? " + idColumnExists);
        // The order inside this block matters. Each ROWID map is read before its table is rebuilt,
        // and each new-id map is read after, so every remap pairs old values with new ones.
        if (!idColumnExists) {
            LOG.info("Updating membership table");
            // Re-create the membership table, which references ID's of other tables only.
            // Use temporary table creation and data copy to get new ID's
            List<Field> fields = membershipData.getFields().stream().filter(Field::includeInCreateTable).toList();
            // Memberships are rebuilt first. Their group_id and user_id values still hold old
            // ROWIDs until the two remaps below.
            databaseLayer.createTable("group_membership_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "group_membership_tmp",
                    fields.stream().map(field -> field == MembershipData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "group_membership"));
            membershipData.dropTable();
            databaseLayer.alterTable("group_membership_tmp").renameTo("group_membership").execute();
            // Create map of group ROWID and groupKey, for later use
            LOG.info("Creating mapping for group ROWID's");
            // Group entity keys come from groupData_entityKey, which therefore has to run earlier.
            Map<Long, GroupKey> groupKeysByRowId = new TreeMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", GroupData.Fields.ENTITY_KEY.getColumnName())).from("groups").execute()) {
                while (result.next()) {
                    groupKeysByRowId.put(result.getLong(1), new GroupKey(result.getBytes(2)));
                }
            }
            LOG.info("Updating group table");
            // The groups rebuild also copies recipient_id unchanged; that value is remapped after
            // the recipient rebuild at the end of this block.
            fields = groupData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("groups_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "groups_tmp",
                    fields.stream().map(field -> field == GroupData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "groups"));
            groupData.dropTable();
            databaseLayer.alterTable("groups_tmp").renameTo("groups").execute();
            // Create map of new group _id and groupKey
            LOG.info("Creating mapping for group _id's");
            Map<GroupKey, Integer> idsByGroupKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(GroupData.Fields.ID, GroupData.Fields.ENTITY_KEY)).from("groups").execute()) {
                while (result.next()) {
                    idsByGroupKey.put(new GroupKey(result.getBytes(2)), result.getInt(1));
                }
            }
            LOG.info("Creating mapping for user ROWID's");
            // User ROWIDs are captured before the users table is rebuilt, since membership.user_id
            // was filled with the old user ids.
            Map<Long, UserKey> userKeysByRowId = new TreeMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", UserData.Fields.ENTITY_KEY.getColumnName())).from("users").execute()) {
                while (result.next()) {
                    userKeysByRowId.put(result.getLong(1), new UserKey(result.getBytes(2)));
                }
            }
            LOG.info("Updating user table");
            // The same positional rebuild for users; users.recipient_id is carried over unchanged
            // and remapped at the end.
            fields = userData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("users_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "users_tmp",
                    fields.stream().map(field -> field == UserData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "users"));
            userData.dropTable();
            databaseLayer.alterTable("users_tmp").renameTo("users").execute();
            // Create map of new user _id's and userKey
            LOG.info("Creating mapping for user _id's");
            Map<UserKey, Integer> idsByUserKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(UserData.Fields.ID, UserData.Fields.ENTITY_KEY)).from("users").execute()) {
                while (result.next()) {
                    idsByUserKey.put(new UserKey(result.getBytes(2)), result.getInt(1));
                }
            }
            // Update group_membership table to use group and user _id
            LOG.info("Updating mapping for membership.group_id with new group _id's");
            // Translates membership.group_id from old group ROWIDs to new group ids, in ascending
            // ROWID order.
            for (Map.Entry<Long, GroupKey> rowidEntry : groupKeysByRowId.entrySet()) {
                databaseLayer.update("group_membership")
                        .values(Map.of(MembershipData.Fields.GROUP_ID, idsByGroupKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MembershipData.Fields.GROUP_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for membership.user_id with new user _id's");
            // Translates membership.user_id from old user ROWIDs to new user ids.
            for (Map.Entry<Long, UserKey> rowidEntry : userKeysByRowId.entrySet()) {
                databaseLayer.update("group_membership")
                        .values(Map.of(MembershipData.Fields.USER_ID, idsByUserKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MembershipData.Fields.USER_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            // Create map of recipient ROWID's and recipientKey
            LOG.info("Creating mapping for recipient ROWID's");
            // Recipient ROWIDs are captured before the recipient rebuild, since five tables still
            // refer to them.
            Map<Long, RecipientKey> recipientKeysByRowId = new TreeMap<>();
            try (ResultSet result = databaseLayer.selectRaw(List.of("ROWID", RecipientData.Fields.ENTITY_KEY.getColumnName())).from("recipient").execute()) {
                while (result.next()) {
                    recipientKeysByRowId.put(result.getLong(1), new RecipientKey(result.getBytes(2)));
                }
            }
            LOG.info("Updating recipient table");
            // NULL for ID here renumbers recipients, unlike the rebuild in userData_createTable,
            // which kept ROWID as _id.
            fields = recipientData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("recipient_tmp").fields(fields).execute();
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "recipient_tmp",
                    fields.stream().map(field -> field == RecipientData.Fields.ID ? "NULL" : field.getColumnName()).collect(Collectors.joining(", ")),
                    "recipient"));
            recipientData.dropTable();
            databaseLayer.alterTable("recipient_tmp").renameTo("recipient").execute();
            // Create map of new recipient _id's and their recipientKey
            LOG.info("Creating mapping for recipient _id's");
            Map<RecipientKey, Integer> idsByRecipientKey = new HashMap<>();
            try (ResultSet result = databaseLayer.select(List.of(RecipientData.Fields.ID, RecipientData.Fields.ENTITY_KEY)).from("recipient").execute()) {
                while (result.next()) {
                    idsByRecipientKey.put(new RecipientKey(result.getBytes(2)), result.getInt(1));
                }
            }
            LOG.info("Updating mapping for channel.recipient_id with new recipient _id's");
            // This and the next four loops apply the same old-ROWID-to-new-id translation to
            // channel, groups, message (sender and receiver) and reaction.
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("channel")
                        .values(Map.of(ChannelData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(ChannelData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for group.recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("groups")
                        .values(Map.of(GroupData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(GroupData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.from_recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.FROM_RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MessageData.Fields.FROM_RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for message.to_recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("message")
                        .values(Map.of(MessageData.Fields.TO_RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(MessageData.Fields.TO_RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for reaction.recipient_id with new recipient _id's");
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("reaction")
                        .values(Map.of(ReactionData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(ReactionData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Updating mapping for user.recipient_id with new recipient _id's");
            // users.recipient_id is the last reference to be remapped; after this, every recipient
            // reference holds the new ids.
            for (Map.Entry<Long, RecipientKey> rowidEntry : recipientKeysByRowId.entrySet()) {
                databaseLayer.update("users")
                        .values(Map.of(UserData.Fields.RECIPIENT_ID, idsByRecipientKey.get(rowidEntry.getValue())))
                        .where(List.of(new DatabaseLayer.OperatorField(UserData.Fields.RECIPIENT_ID, rowidEntry.getKey().intValue())))
                        .execute();
            }
            LOG.info("Recreating search recipient FTS table");
            // The recipient search table is recreated and rebuilt because the recipient ids it
            // indexes have changed.
            storageBean.getSearchRecipientData().dropTable();
            storageBean.getSearchRecipientData().createTable();
            databaseLayer.executeQuery(String.format("INSERT INTO %s(%s) VALUES ('rebuild')", "search_recipient_fts", "search_recipient_fts"));
        }
        LOG.info("Patch completed");
    }

    /**
     * Rebuilds the quote table when quoted_message_id is still declared NOT NULL, so that the
     * current field definition takes effect.
     */
    private void quoteData_quotedMessageIdNullable() throws SQLException {
        LOG.info("Executing patch");
        QuoteData quoteData = storageBean.getQuoteData();
        // getColumnInfo reports the live column's declaration; the notnull flag reflects the
        // existing table, not the field definition in code.
        ColumnInfo columnInfo = quoteData.getColumnInfo(QuoteData.Fields.QUOTED_MESSAGE_ID);
        // A null result skips the step, as does a column that already allows NULL, so the rebuild
        // happens at most once.
        if (columnInfo != null && columnInfo.notnull()) {
            // The column is NOT NULL in the existing table, so re-create the table with the current field definitions
            LOG.info("Updating quote table");
            // The rebuild takes the current field definitions, which gives quoted_message_id its
            // current nullability.
            List<Field> fields = quoteData.getFields().stream().filter(Field::includeInCreateTable).toList();
            databaseLayer.createTable("quote_tmp").fields(fields).execute();
            // Unlike the switches, every column is copied by name, including the id, so quote ids
            // keep their values and nothing needs remapping.
            databaseLayer.executeQuery(String.format("INSERT INTO %s SELECT %s FROM %s",
                    "quote_tmp",
                    fields.stream().map(Field::getColumnName).collect(Collectors.joining(", ")),
                    "quote"));
            // The old table is dropped only after the copy, and the rename restores the name used
            // everywhere else.
            quoteData.dropTable();
            databaseLayer.alterTable("quote_tmp").renameTo("quote").execute();
        }
        LOG.info("Patch completed");
    }

    /**
     * Adds a unique entity-key column to one table and fills it with a distinct key for each
     * existing row. If the column already exists, the method does nothing.
     */
    private void addEntityKeyColumn(BaseData<?> data, Field entityKeyField, Supplier<? extends EntityKey> entityKeySupplier) throws SQLException {
        List<String> columnNames = data.getColumnNames();
        // This check makes the method safe to call on every start. A table that already has the
        // column is left as it is, keys and index included.
        if (!columnNames.contains(entityKeyField.getColumnName())) {
            // Rows are addressed by SQLite's implicit ROWID because these tables may not have an
            // _id column yet.
            Field primaryKeyField = FieldBuilder.newField("ROWID", FieldType.LONG).build();
            // The column is added empty. Existing rows receive values only through the per-row
            // updates that follow.
            data.addColumn(entityKeyField);
            // Give each record in the affected table a new EntityKey value
            try (ResultSet result = databaseLayer.select(List.of(primaryKeyField)).from(data.getTableName()).execute()) {
                // Each row gets its own UPDATE with a newly supplied key, so no two existing rows
                // share a key before the unique index is created.
                while (result.next()) {
                    Long id = result.getLong(1);
                    // For example, a table with three rows makes three supplier calls and three
                    // UPDATEs, one for each ROWID read from the result set.
                    databaseLayer.update(data.getTableName())
                            .values(Map.of(entityKeyField, entityKeySupplier.get().getKey()))
                            .where(List.of(new DatabaseLayer.OperatorField(primaryKeyField, id)))
                            .execute();
                }
            }
            // Then create unique index on newly populated column
            databaseLayer.createIndex(data.getTableName())
                    .withUnique(true)
                    .withName(String.format("idx_%s_%s", data.getTableName(), entityKeyField.getColumnName()))
                    .addColumn(entityKeyField)
                    .execute();
        }
    }

    /**
     * Formats bytes as an SQLite blob literal, for example bytes 0a ff become x'0aff'. It is used
     * to embed a key directly in a raw select list.
     */
    private String toSqliteHex(byte[] bytes) {
        return "x'" + HexFormat.of().formatHex(bytes) + "'";
    }

}
