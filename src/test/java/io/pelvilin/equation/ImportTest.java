/*
 * Runs the importer end to end against a temporary SQLite file and checks the stored rows with
 * SQL. The helpers build backup frames; the first test writes them to a file in protobuf's
 * delimited form and passes its path, the second builds a stream with 4-byte lengths and a
 * BackupInfo header and passes it as bytes together with "-". Expected rows are strings of column
 * values joined by |.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImportTest {

    /**
     * Fixed ACIs so expected rows can name them; BOB is also the mention target, which the backup
     * carries as raw bytes.
     */
    static final String ALICE = "5b3a6c6e-1d2f-4a6b-9c1d-0e1f2a3b4c5d";
    static final String BOB = "9d8e7f60-5a4b-4c3d-8e2f-1a0b9c8d7e6f";

    @TempDir
    Path dir;

    /**
     * A recipient frame holding a contact with the given ACI and profile given name; an empty aci
     * gives a contact that is stored without an ACI.
     */
    static Backup.Frame contact(long id, String aci, String givenName) {
        return Backup.Frame.newBuilder().setRecipient(Backup.Recipient.newBuilder().setId(id)
                .setContact(Backup.Contact.newBuilder().setAci(aci).setProfileGivenName(givenName))).build();
    }

    /**
     * A chat frame; recipientId names a recipient frame's id, not a database row.
     */
    static Backup.Frame chat(long id, long recipientId) {
        return Backup.Frame.newBuilder().setChat(Backup.Chat.newBuilder().setId(id).setRecipientId(recipientId)).build();
    }

    /**
     * Sets the body on whatever Text the builder already holds, so ranges the caller added are
     * kept; the body itself always comes from the body argument.
     */
    static Backup.Frame text(long chatId, long authorId, long dateSent, String body, Backup.StandardMessage.Builder message) {
        return Backup.Frame.newBuilder().setChatItem(Backup.ChatItem.newBuilder().setChatId(chatId).setAuthorId(authorId).setDateSent(dateSent)
                .setStandardMessage(message.setText(message.getText().toBuilder().setBody(body)))).build();
    }

    static ByteString uuidBytes(String uuid) {
        UUID value = UUID.fromString(uuid);
        // 16 bytes, most significant half first, big-endian as ByteBuffer writes by default; the
        // expected mention text shows the importer turns them back into BOB's string.
        return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits()).array());
    }

    /** The stream form: a 4-byte big-endian length before the BackupInfo and before each frame. */
    static byte[] stream(List<Backup.Frame> frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header: version 1, backup time 1000 ms.
        byte[] info = Backup.BackupInfo.newBuilder().setVersion(1).setBackupTimeMs(1000).build().toByteArray();
        // writeInt writes 4 bytes big-endian, so a 20-byte frame is preceded by 00 00 00 14.
        out.writeInt(info.length);
        out.write(info);
        for (Backup.Frame frame : frames) {
            out.writeInt(frame.getSerializedSize());
            // The cast picks the OutputStream overload of writeTo.
            frame.writeTo((OutputStream) out);
        }
        return bytes.toByteArray();
    }

    @Test
    void importsABackupFileIntoTheTablesJoinedToTheRightRows() throws Exception {
        // 32 bytes; what matters is only that both group frames carry the same value.
        ByteString masterKey = ByteString.copyFrom(new byte[32]);
        // Frames: account settings, self as id 1, contacts 2, 3 and 6, groups 4 and 5, chats 10 to
        // 13, then the chat items.
        List<Backup.Frame> frames = List.of(
                Backup.Frame.newBuilder().setAccount(Backup.AccountData.newBuilder().setAccountSettings(
                        Backup.AccountData.AccountSettings.newBuilder().setReadReceipts(true).setStoriesDisabled(true))).build(),
                Backup.Frame.newBuilder().setRecipient(Backup.Recipient.newBuilder().setId(1).setSelf(Backup.Self.getDefaultInstance())).build(),
                contact(2, ALICE, "Alice"),
                contact(3, BOB, "Bob"),
                Backup.Frame.newBuilder().setRecipient(Backup.Recipient.newBuilder().setId(4).setGroup(Backup.Group.newBuilder().setMasterKey(masterKey))).build(),
                // the same group again is not stored twice, and its chat goes to the group stored first
                Backup.Frame.newBuilder().setRecipient(Backup.Recipient.newBuilder().setId(5).setGroup(Backup.Group.newBuilder().setMasterKey(masterKey))).build(),
                // a contact without an ACI is stored, but nothing maps its chat
                contact(6, "", "Carol"),
                chat(10, 2),
                chat(11, 4),
                chat(12, 5),
                chat(13, 6),
                text(10, 2, 1000, "Hi Bob!", Backup.StandardMessage.newBuilder()
                        .setText(Backup.Text.newBuilder()
                                .addBodyRanges(Backup.BodyRange.newBuilder().setStart(0).setLength(2).setStyle(Backup.BodyRange.Style.BOLD))
                                .addBodyRanges(Backup.BodyRange.newBuilder().setStart(3).setLength(3).setMentionAci(uuidBytes(BOB))))
                        .addReactions(Backup.Reaction.newBuilder().setAuthorId(1).setEmoji("+1").setSentTimestamp(1100).setReceivedTimestamp(1200))),
                Backup.Frame.newBuilder().setChatItem(Backup.ChatItem.newBuilder().setChatId(10).setAuthorId(1).setDateSent(2000)
                        .setStandardMessage(Backup.StandardMessage.newBuilder().setText(Backup.Text.newBuilder().setBody("Hello"))
                                .setQuote(Backup.Quote.newBuilder().setAuthorId(2).setTargetSentTimestamp(1000).setText("Hi Bob!")))
                        .setOutgoing(Backup.ChatItem.OutgoingMessageDetails.newBuilder().addSendStatus(Backup.SendStatus.newBuilder()
                                .setDeliveryStatus(Backup.SendStatus.Status.READ).setLastStatusUpdateTimestamp(2500)))).build(),
                text(11, 3, 3000, "In the group", Backup.StandardMessage.newBuilder()
                        .setQuote(Backup.Quote.newBuilder().setAuthorId(2).setText("no target"))),
                text(12, 3, 4000, "Same group again", Backup.StandardMessage.newBuilder()),
                text(13, 3, 5000, "Unknown chat", Backup.StandardMessage.newBuilder()));
        Path backup = dir.resolve("backup.bin");
        try (OutputStream out = Files.newOutputStream(backup)) {
            for (Backup.Frame frame : frames) {
                // writeDelimitedTo puts a varint length before each frame and writes no BackupInfo
                // header, unlike stream above.
                frame.writeDelimitedTo(out);
            }
        }
        Path db = dir.resolve("import.db");
        Program.start(db, new byte[0], backup.toString());

        // Stories disabled in the backup comes out as stories_enabled false, and
        // typing_indicators, never set, still gets a row with false.
        assertEquals(List.of("preference.read_receipts|true", "preference.stories_enabled|false", "preference.typing_indicators|false"),
                Program.rows(db, "SELECT key, value FROM key_value ORDER BY key"));
        // Ordered by recipient _id: the self row is type 0 (ACCOUNT) with no ACI or name, the
        // contacts type 1 (CONTACT), and Carol keeps her name though her ACI is null.
        assertEquals(List.of("0|null|null", "1|" + ALICE + "|Alice", "1|" + BOB + "|Bob", "1|null|Carol"),
                Program.rows(db, "SELECT r.type, u.aci, u.profile_given_name FROM users u JOIN recipient r ON r._id = u.recipient_id ORDER BY r._id"));
        // One group row of type 2 (GROUP), although two group frames were imported.
        assertEquals(List.of("2|1"), Program.rows(db, "SELECT r.type, length(g.group_identifier) > 0 FROM groups g JOIN recipient r ON r._id = g.recipient_id"));
        // Alice's message carries both ranges as text joined by ;, with BOB's mention bytes shown
        // as his UUID string; there is no row for chat 13's Unknown chat.
        assertEquals(List.of(
                "Hi Bob!|0:2:style:1;3:3:mention:" + BOB + "|Alice|Alice|Alice|null|null|null|null",
                "Hello|null|Alice|null|Alice|null|null|2|2500",
                "In the group|null|2|Bob|2|null|null|null|null",
                "Same group again|null|2|Bob|2|null|null|null|null"), Program.messages(db));
        // The reaction's author id 1 is the self recipient, so the reacting recipient has type 0.
        assertEquals(List.of("Hi Bob!|0|+1|1100|1200"), Program.rows(db, "SELECT m.body, r.type, x.emoji, x.sent_timestamp, x.received_timestamp"
                + " FROM reaction x JOIN message m ON m._id = x.message_id JOIN recipient r ON r._id = x.recipient_id"));
        // Ordered by quote _id: the first quote finds Alice's message by its 1000 sent time, the
        // second has no target so the LEFT JOIN gives null, and both are type 0 (NORMAL).
        assertEquals(List.of("Hello|Hi Bob!|Hi Bob!|0", "In the group|null|no target|0"), Program.rows(db, "SELECT m.body, q.body, x.text, x.type"
                + " FROM quote x JOIN message m ON m._id = x.message_id LEFT JOIN message q ON q._id = x.quoted_message_id ORDER BY x._id"));
    }

    @Test
    void importsALengthPrefixedStreamFromStandardInput() throws Exception {
        Path db = dir.resolve("stream.db");
        // Only a contact, a chat and one message, with no account or self frame, and the message
        // is still stored.
        Program.start(db, stream(List.of(contact(2, ALICE, "Alice"), chat(10, 2),
                text(10, 2, 1000, "From a stream", Backup.StandardMessage.newBuilder()))), "-");

        // Same row shape as the first test's Alice message, here with no ranges.
        assertEquals(List.of("From a stream|null|Alice|Alice|Alice|null|null|null|null"), Program.messages(db));
    }
}
