/*
 * Creates the search_recipient_fts index over five name columns, reusing the column names from
 * UserData.Fields so FTS5 external content can find them by name in its content table. createFts
 * builds the CREATE VIRTUAL TABLE text that SearchMessageData also uses.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/**
 * The full-text index of people's names: an FTS5 table with external content, filled from its
 * content table by INSERT INTO search_recipient_fts(search_recipient_fts) VALUES ('rebuild').
 */
public class SearchRecipientData extends BaseData<Void> {

    SearchRecipientData(Connection connection) {
        super(connection, "search_recipient_fts",
                newField(UserData.Fields.PROFILE_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING).build(),
                newField(UserData.Fields.PROFILE_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING).build(),
                newField(UserData.Fields.SYSTEM_GIVEN_NAME.getColumnName(), FieldType.SHORT_STRING).build(),
                newField(UserData.Fields.SYSTEM_FAMILY_NAME.getColumnName(), FieldType.SHORT_STRING).build(),
                newField(UserData.Fields.USERNAME.getColumnName(), FieldType.SHORT_STRING).build());
    }

    /**
     * The names sit in the users table; before the users table exists they still sit in the
     * recipient table, under the same column names, so that is the content table then.
     */
    @Override
    protected void create(List<String> tableNames) throws SQLException {
        String content = tableNames.contains("users") ? "users" : "recipient";
        // The content table is fixed in the virtual table's definition, so an index made over
        // recipient keeps reading recipient until the table is made again.
        databaseLayer.executeQuery(createFts(getTableName(), getFields(), content));
    }

    static String createFts(String table, List<Field> fields, String content) {
        // Example: table t, fields a and b, content users gives CREATE VIRTUAL TABLE t USING
        // fts5(a, b, content='users').
        return String.format("CREATE VIRTUAL TABLE %s USING fts5(%s, content='%s')",
                table, fields.stream().map(Field::getColumnName).collect(Collectors.joining(", ")), content);
    }
}
