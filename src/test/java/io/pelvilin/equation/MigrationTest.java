/*
 * Checks that the program migrates databases built from older-layout SQL scripts. startOn loads a
 * script into a new SQLite file and runs the program on it. It then requires that the result has
 * the same columns as a freshly created database, and that a second run leaves every row
 * unchanged. The tests read the migrated file through Program's queries and through two helpers
 * here. references and memberships flatten links between tables into 'kind|from|to' and
 * 'group|type|name' strings that compare directly.
 */
package io.pelvilin.equation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MigrationTest {

    /**
     * Group identifiers the migrated groups are expected to carry, compared verbatim with the
     * query output.
     */
    static final String GROUP_1 = "cef445027270f4436ba358814ebfca780c71bb12d67fe466d624ea00d1eb744e";
    static final String GROUP_2 = "0d7c267a57b61910a8ad789e208c66f02cceec011484a98e977fd4e8cd4d9e2d";

    @TempDir
    Path dir;

    /**
     * Starts the program on a database made from the script: it must leave the layout that a new
     * database gets, and a second start must change nothing.
     */
    Path startOn(String script) throws Exception {
        Path db = dir.resolve(script + ".db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement statement = connection.createStatement()) {
            // The script is cut at every semicolon that ends a line, and each piece runs as one
            // statement, so a semicolon inside a line stays part of its statement; a missing
            // resource throws here, before the program ever runs.
            for (String sql : new String(getClass().getResourceAsStream("/" + script).readAllBytes(), StandardCharsets.UTF_8).split(";\n")) {
                statement.execute(sql);
            }
        }
        // This first run on the old file performs the migration, with empty input and no
        // arguments.
        Program.start(db, new byte[0]);
        // A database created from nothing in the same directory gives the reference layout; only
        // the column names of each table are compared, not rows.
        Path fresh = dir.resolve("fresh.db");
        Program.start(fresh, new byte[0]);
        assertEquals(Program.layout(fresh), Program.layout(db));
        // The migrated contents, schema text included, are captured so the next start can be shown
        // to change nothing.
        List<String> migrated = Program.dump(db);
        Program.start(db, new byte[0]);
        assertEquals(migrated, Program.dump(db));
        return db;
    }

    /** What quotes, reactions, attachments, drafts and stickers point at. */
    static List<String> references(Path db) throws SQLException {
        // Each of the five UNION ALL parts yields 'kind|source|target'. The quote part left-joins
        // the quoted message, so a quote whose target is gone still shows with null. A reaction
        // whose recipient has no users row drops out through the inner join.
        return Program.rows(db, "SELECT 'quote', m.body, q.body FROM quote x JOIN message m ON m._id = x.message_id LEFT JOIN message q ON q._id = x.quoted_message_id"
                + " UNION ALL SELECT 'reaction', m.body, u.profile_given_name FROM reaction x JOIN message m ON m._id = x.message_id JOIN users u ON u.recipient_id = x.recipient_id"
                + " UNION ALL SELECT 'attachment', m.body, x.entity_key FROM attachment x JOIN message m ON m._id = x.message_id"
                + " UNION ALL SELECT 'draft', x.entity_key, c.entity_key FROM draft x JOIN channel c ON c._id = x.channel_id"
                + " UNION ALL SELECT 'sticker', x.entity_key, p.entity_key FROM sticker x JOIN sticker_pack p ON p._id = x.pack_id");
    }

    static List<String> memberships(Path db) throws SQLException {
        // The first column falls back from identifier to master key to the membership's own
        // group_id. The LEFT JOINs keep memberships whose group row is absent, and those show a
        // null type, e.g. a membership left with its old text id shows that text and 'null'.
        return Program.rows(db, "SELECT coalesce(g.group_identifier, g.master_key, x.group_id), r.type, u.profile_given_name FROM group_membership x"
                + " LEFT JOIN groups g ON g._id = x.group_id LEFT JOIN recipient r ON r._id = g.recipient_id JOIN users u ON u._id = x.user_id ORDER BY x._id");
    }

    @Test
    void bringsTheOldestLayoutToTheCurrentOne() throws Exception {
        Path db = startOn("oldest-layout.sql");

        // The rows show self as type 0 and the other people as type 1; only the self user has a
        // username.
        assertEquals(List.of("Me|0|11111111-1111-4111-8111-111111111111|me.01", "Alice|1|33333333-3333-4333-8333-333333333333|null",
                "Bob|1|44444444-4444-4444-8444-444444444444|null"),
                Program.rows(db, "SELECT u.profile_given_name, r.type, u.aci, u.username FROM users u JOIN recipient r ON r._id = u.recipient_id ORDER BY u._id"));
        // the group with a bad master key keeps no identifier, and its membership its text id
        assertEquals(List.of(GROUP_1 + "|2|Alice", GROUP_1 + "|2|Bob", "__signal_group__v2__!0102|null|Me"), memberships(db));
        assertEquals(List.of("2|" + GROUP_1, "2|null"), Program.rows(db, "SELECT r.type, g.group_identifier FROM groups g JOIN recipient r ON r._id = g.recipient_id ORDER BY g._id"));
        // Columns follow Program.messages. The second row names 'Edited again' as its latest
        // revision and the third names 'Edited' as its original, and they carry receipt types 2
        // and 1.
        assertEquals(List.of(
                "Hi Me|0:2:style:1;3:2:mention:11111111-1111-4111-8111-111111111111|Alice|Alice|Alice|null|null|null|null",
                "Edited|0:1:mention:33333333-3333-4333-8333-333333333333|Alice|Me|Alice|Edited again|null|2|null",
                "Edited again|0:6:style:2|Alice|Me|Alice|null|Edited|1|null",
                "In the group|null|2|Bob|2|null|null|null|null"), Program.messages(db));
        // Attachment rows are filtered out here; the next assertion checks attachments only by the
        // body of the message they hang on.
        assertEquals(List.of("quote|Edited again|Hi Me", "reaction|Hi Me|Me", "reaction|In the group|Alice"),
                references(db).stream().filter(row -> !row.startsWith("attachment")).toList());
        assertEquals(List.of("In the group"), Program.rows(db, "SELECT m.body FROM message m JOIN attachment a ON a.message_id = m._id"));
        // Each scalar subquery runs one FTS5 MATCH. Joining the search_recipient_fts rowid to
        // users._id shows that the row matching 'Alicia' belongs to the user given the name Alice.
        // search_fts finds the group message by a word of its body.
        assertEquals(List.of("Alice|In the group"), Program.rows(db, "SELECT (SELECT u.profile_given_name FROM search_recipient_fts s JOIN users u ON u._id = s.rowid"
                + " WHERE search_recipient_fts MATCH 'Alicia'), (SELECT body FROM search_fts WHERE search_fts MATCH 'group')"));
    }

    @Test
    void bringsTheLayoutBeforeThePrimaryKeySwitchToTheCurrentOne() throws Exception {
        Path db = startOn("before-key-switch.sql");

        // Recipients keep their entity keys from the old file, and the self user stays type 0.
        assertEquals(List.of("a2|0|Me", "a5|1|Alice", "a6|1|Bob"),
                Program.rows(db, "SELECT r.entity_key, r.type, u.profile_given_name FROM users u JOIN recipient r ON r._id = u.recipient_id ORDER BY u._id"));
        // a group with a bad master key has no identifier: its master key shows
        assertEquals(List.of(GROUP_2 + "|2|Alice", GROUP_2 + "|2|Bob", "0102|2|Me"), memberships(db));
        assertEquals(List.of(
                "Hello|null|Alice|Alice|Alice|null|null|null|null",
                "Old|null|Alice|Me|Alice|New|null|null|null",
                "New|null|Alice|Me|Alice|null|Old|null|null",
                "Group hi|null|2|Bob|2|null|null|null|null",
                "Bob here|null|Bob|Bob|Bob|null|null|null|null"), Program.messages(db));
        // Unlike in the oldest layout, every reference kind is present here, including an
        // attachment, drafts tied to channels and stickers tied to packs by entity key.
        assertEquals(List.of("quote|New|Hello", "quote|Bob here|null", "reaction|Hello|Me", "reaction|Group hi|Alice", "attachment|Group hi|14",
                "draft|e2|d7", "draft|e5|d4", "sticker|52|46", "sticker|55|43", "sticker|56|46"), references(db));
        // Migration must leave no triggers behind.
        assertEquals(List.of(), Program.rows(db, "SELECT name FROM sqlite_master WHERE type = 'trigger'"));
        // The recipient search index must find Bob after migration.
        assertEquals(List.of("Bob"), Program.rows(db, "SELECT u.profile_given_name FROM search_recipient_fts s JOIN users u ON u._id = s.rowid WHERE search_recipient_fts MATCH 'Bob'"));
    }
}
