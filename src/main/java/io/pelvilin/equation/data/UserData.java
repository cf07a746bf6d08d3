/*
 * Keeps the users table and reads users back joined to their recipient row. create inserts the
 * recipient first and then a user row that points at it by recipient _id, and
 * storeContactFromBackup fills a user's columns from a backup contact. All reads share the SELECT
 * prefix and READ, and differ only in the one condition they append after WHERE.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.push.ServiceId;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/**
 * The people behind ACCOUNT and CONTACT recipients: one user row per recipient.
 */
public class UserData extends BaseData<UserRecord> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.LONG).withPrimaryKey(true).build();
        public static final Field ENTITY_KEY = newField("entity_key", FieldType.BLOB).build();
        public static final Field RECIPIENT_ID = newField("recipient_id", FieldType.INT).build();
        public static final Field E164 = newField("e164", FieldType.SHORT_STRING).build();
        public static final Field ACI = newField("aci", FieldType.SHORT_STRING).build();
        public static final Field PNI = newField("pni", FieldType.SHORT_STRING).build();
        public static final Field PROFILE_KEY = newField("profile_key", FieldType.BLOB).build();
        public static final Field EXPIRING_PROFILE_KEY_CREDENTIAL = newField("expiring_profile_key_credential", FieldType.SHORT_STRING).build();
        public static final Field SEALED_SENDER_MODE = newField("sealed_sender_mode", FieldType.INT).build();
        public static final Field ABOUT = newField("about", FieldType.SHORT_STRING).build();
        public static final Field ABOUT_EMOJI = newField("about_emoji", FieldType.SHORT_STRING).build();
        public static final Field REGISTERED = newField("registered", FieldType.INT).build();
        public static final Field UNREGISTERED_TIMESTAMP = newField("unregistered_timestamp", FieldType.LONG).build();
        public static final Field PROFILE_AVATAR_URL = newField("profile_avatar_url", FieldType.SHORT_STRING).build();
        public static final Field PROFILE_AVATAR_FILE = newField("profile_avatar_file", FieldType.SHORT_STRING).build();
        public static final Field PROFILE_GIVEN_NAME = newField("profile_given_name", FieldType.SHORT_STRING).build();
        public static final Field PROFILE_FAMILY_NAME = newField("profile_family_name", FieldType.SHORT_STRING).build();
        public static final Field SYSTEM_GIVEN_NAME = newField("system_given_name", FieldType.SHORT_STRING).build();
        public static final Field SYSTEM_FAMILY_NAME = newField("system_family_name", FieldType.SHORT_STRING).build();
        public static final Field USERNAME = newField("username", FieldType.SHORT_STRING).build();
        public static final Field PHONE_NUMBER_SHARING = newField("phone_number_sharing", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build();
        public static final Field PHONE_NUMBER_DISCOVERABLE = newField("phone_number_discoverable", FieldType.BOOLEAN).withDefaultValue(Boolean.FALSE).build();
    }

    /**
     * Ends in WHERE so each caller appends one condition; user_key aliases the user's entity_key
     * because the recipient's entity_key comes back under its own name for RecipientData.READ.
     */
    private static final String SELECT = "SELECT u.entity_key AS user_key, r.entity_key, r.type FROM users u JOIN recipient r ON r._id = u.recipient_id WHERE ";

    /**
     * Builds the user key from user_key and hands the same result row to RecipientData.READ, which
     * reads entity_key and type from it.
     */
    private static final Row<UserRecord> READ = result -> new UserRecord(new UserKey(result.getBytes("user_key")), RecipientData.READ.read(result));

    private final RecipientData recipientData;

    UserData(Connection connection, RecipientData recipientData) {
        super(connection, "users", Fields.ID, Fields.ENTITY_KEY, Fields.RECIPIENT_ID, Fields.E164, Fields.ACI, Fields.PNI,
                Fields.PROFILE_KEY, Fields.EXPIRING_PROFILE_KEY_CREDENTIAL, Fields.SEALED_SENDER_MODE, Fields.ABOUT, Fields.ABOUT_EMOJI,
                Fields.REGISTERED, Fields.UNREGISTERED_TIMESTAMP, Fields.PROFILE_AVATAR_URL, Fields.PROFILE_AVATAR_FILE,
                Fields.PROFILE_GIVEN_NAME, Fields.PROFILE_FAMILY_NAME, Fields.SYSTEM_GIVEN_NAME, Fields.SYSTEM_FAMILY_NAME,
                Fields.USERNAME, Fields.PHONE_NUMBER_SHARING, Fields.PHONE_NUMBER_DISCOVERABLE);
        this.recipientData = recipientData;
    }

    /** A new recipient of the given type with its user. */
    UserRecord create(RecipientRecord.Type type) {
        // The recipient row has to exist before the insert, since recipient_id is found by a
        // subquery on its entity_key.
        RecipientKey recipientKey = recipientData.create(type);
        update("INSERT INTO users (entity_key, recipient_id) VALUES (?, (SELECT _id FROM recipient WHERE entity_key = ?))",
                new UserKey().getKey(), recipientKey.getKey());
        // Reads the new row back through the join instead of building the record by hand.
        return findByRecipientKey(recipientKey);
    }

    /**
     * Fills the user with the contact's ACI from the contact's fields, first making a CONTACT
     * recipient and its user where no user has that ACI yet.
     */
    public void storeContactFromBackup(Backup.Contact contact) {
        // An unset ACI arrives as the empty string, as protobuf string getters give, and
        // ImportTest expects such a contact (Carol) to end with a null aci.
        ServiceId.ACI aci = ServiceId.ACI.parseOrNull(contact.getAci());
        UserRecord user = getUserForServiceId(aci);
        // A null aci always lands here, so a contact without an ACI gets a fresh recipient and
        // user each time it is imported.
        if (user == null) {
            user = create(RecipientRecord.Type.CONTACT);
        }
        // Every listed column is overwritten, so a field empty in a later import replaces what an
        // earlier one stored with null; empty strings and an empty profile key are both stored as
        // null.
        update("UPDATE users SET aci = ?, pni = ?, e164 = ?, username = ?, profile_key = ?, profile_given_name = ?, profile_family_name = ? WHERE entity_key = ?",
                aci == null ? null : aci.toString(), nullIfEmpty(contact.getPni()), nullIfEmpty(contact.getE164()), nullIfEmpty(contact.getUsername()),
                contact.getProfileKey().isEmpty() ? null : contact.getProfileKey().toByteArray(),
                nullIfEmpty(contact.getProfileGivenName()), nullIfEmpty(contact.getProfileFamilyName()), user.key().getKey());
    }

    private static String nullIfEmpty(String value) {
        // Callers pass only protobuf getter values, which are never null, so value is not checked
        // for null.
        return value.isEmpty() ? null : value;
    }

    /** Null where no user has that ACI, or the ACI is null. */
    public UserRecord getUserForServiceId(ServiceId.ACI aci) {
        // Compares u.aci with the ACI's toString form, the same form storeContactFromBackup
        // writes.
        return aci == null ? null : queryOne(READ, SELECT + "u.aci = ?", aci.toString());
    }

    public UserRecord findByRecipientKey(RecipientKey recipientKey) {
        // Matches on the recipient's entity_key through the join; getSelf and create both find
        // users this way.
        return queryOne(READ, SELECT + "r.entity_key = ?", recipientKey.getKey());
    }

    public UserRecord findByRecipientId(int recipientId) {
        // Takes the recipient's integer _id, the value kept in users.recipient_id, not the user's
        // own _id.
        return queryOne(READ, SELECT + "u.recipient_id = ?", recipientId);
    }
}
