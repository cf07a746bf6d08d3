/*
 * Drives the program under test from outside and reads its SQLite file back as strings. start
 * launches a separate JVM with the test's own java and classpath, and passes the database path as
 * the equation.db property. rows is the single reader that every other query goes through. It
 * turns each result row into one '|'-joined string, so whole tables compare with assertEquals.
 * dump, layout and messages are fixed queries built on rows.
 */
package io.pelvilin.equation;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the program as its user does, in a process of its own on a database file, and reads the
 * file the way a user looks into it.
 */
final class Program {

    private Program() {
    }

    /** Starts WaveManager with the arguments, the database setting and the input on standard input. */
    static void start(Path db, byte[] input, String... args) throws Exception {
        // The child reuses this JVM's java binary and classpath, so it runs the same compiled
        // classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dequation.db=" + db, WaveManager.class.getName()));
        command.addAll(List.of(args));
        // Output and errors both go to '<db>.log' rather than to a pipe, so the child never blocks
        // on unread output and the log is kept for the failure message.
        Process process = new ProcessBuilder(command).redirectOutput(new File(db + ".log")).redirectErrorStream(true).start();
        process.getOutputStream().write(input);
        // Closing standard input gives the child end-of-input after the given bytes; a program
        // that reads until the end would otherwise wait forever.
        process.getOutputStream().close();
        assertEquals(0, process.waitFor(), "exit code, see " + db + ".log");
    }

    /** Each row as its values joined with '|', blobs in hex. */
    static List<String> rows(Path db, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= columns; i++) {
                    Object value = result.getObject(i);
                    // Nulls become the text 'null' through String.valueOf and blobs become
                    // lowercase hex, so a row (Alice, 1, NULL) reads 'Alice|1|null' and a two-byte
                    // blob 01 02 reads '0102'.
                    values.add(value instanceof byte[] bytes ? HexFormat.of().formatHex(bytes) : String.valueOf(value));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    /** The whole database: the schema and every table's rows. */
    static List<String> dump(Path db) throws SQLException {
        // Schema entries come first, ordered by name, so two dumps line up entry for entry.
        List<String> dump = new ArrayList<>(rows(db, "SELECT type, name, sql FROM sqlite_master ORDER BY name"));
        // Virtual tables are left out of the row dump, but their FTS5 shadow tables are ordinary
        // tables and are still dumped. Each table's name precedes its rows, and the rows have no
        // ORDER BY, so they come in SQLite's scan order.
        for (String table : rows(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND sql NOT LIKE 'CREATE VIRTUAL%' ORDER BY name")) {
            dump.add(table);
            dump.addAll(rows(db, "SELECT * FROM " + table));
        }
        return dump;
    }

    /** Each table's columns in order, FTS5's own tables left out. */
    static List<String> layout(Path db) throws SQLException {
        return rows(db, "SELECT m.name, group_concat(c.name, ',') FROM sqlite_master m, pragma_table_info(m.name) c"
                + " WHERE m.type = 'table' AND m.name NOT LIKE '%fts\\_%' ESCAPE '\\' GROUP BY m.name ORDER BY m.name");
    }

    /**
     * Each message with what it points at: body, ranges, its channel's recipient, its author, its
     * receiver (a user's given name, or the recipient type where no user has it), the bodies of
     * its latest revision and original, its receipt.
     */
    static List<String> messages(Path db) throws SQLException {
        // The channel and receiver columns fall back to the recipient type when no users row has
        // that recipient, which is why a group shows as '2'. The author uses an inner join, so a
        // message whose sender has no users row is left out.
        return rows(db, "SELECT m.body, m.body_ranges, coalesce(cu.profile_given_name, cr.type), fu.profile_given_name,"
                + " coalesce(tu.profile_given_name, tr.type), lr.body, om.body, m.receipt_type, m.receipt_timestamp FROM message m"
                + " JOIN channel c ON c._id = m.channel_id JOIN recipient cr ON cr._id = c.recipient_id LEFT JOIN users cu ON cu.recipient_id = cr._id"
                + " JOIN users fu ON fu.recipient_id = m.from_recipient_id"
                + " JOIN recipient tr ON tr._id = m.to_recipient_id LEFT JOIN users tu ON tu.recipient_id = tr._id"
                + " LEFT JOIN message lr ON lr._id = m.latest_revision_id LEFT JOIN message om ON om._id = m.original_message_id ORDER BY m._id");
    }
}
