/*
 * Creates the search_fts index over message bodies; its one column takes the name of the message
 * body column, so FTS5 can read it from the message table.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/**
 * The full-text index of message bodies: an FTS5 table with the message table as external
 * content.
 */
public class SearchMessageData extends BaseData<Void> {

    SearchMessageData(Connection connection) {
        super(connection, "search_fts", newField(MessageData.Fields.BODY.getColumnName(), FieldType.SHORT_STRING).build());
    }

    @Override
    protected void create(List<String> tableNames) throws SQLException {
        // Overrides the base create so the table is made as an FTS5 virtual table through the
        // shared createFts.
        databaseLayer.executeQuery(SearchRecipientData.createFts(getTableName(), getFields(), "message"));
    }
}
