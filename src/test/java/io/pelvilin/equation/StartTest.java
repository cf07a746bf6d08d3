/*
 * Checks that starting the program on a missing file creates the full set of tables, and that a
 * second start leaves the schema and rows exactly as they were.
 */
package io.pelvilin.equation;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void startOnAMissingFileCreatesEveryTableAndASecondStartChangesNothing() throws Exception {
        Path db = dir.resolve("new.db");
        Program.start(db, new byte[0]);

        List<String> layout = Program.layout(db);
        assertEquals(List.of("attachment", "channel", "draft", "group_membership", "groups", "key_value", "message", "quote", "reaction",
                "recipient", "search_fts", "search_recipient_fts", "sticker", "sticker_pack", "users"),
                layout.stream().map(table -> table.substring(0, table.indexOf('|'))).toList());
        // Tables sort by name, so index 1 is channel, right after attachment.
        assertEquals("channel|_id,entity_key,recipient_id,last_read", layout.get(1));

        List<String> before = Program.dump(db);
        Program.start(db, new byte[0]);
        assertEquals(before, Program.dump(db));
    }
}
