package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.SQLException;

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
    public void createTable() throws SQLException {
        if (!databaseLayer.getTableNames().contains(getTableName())) {
            databaseLayer.executeQuery(SearchRecipientData.createFts(getTableName(), getFields(), "message"));
        }
    }
}
