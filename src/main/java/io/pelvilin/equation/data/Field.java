/*
 * Immutable column description built through FieldBuilder. BaseData and DatabaseLayer use its name
 * to write SQL text and its definition for CREATE TABLE and ADD COLUMN.
 */
package io.pelvilin.equation.data;

/**
 * One column of a table. Fields are compared by identity: each data class holds its own
 * constants in a nested Fields class.
 */
public class Field {

    private final String columnName;
    private final FieldType type;
    private final Object defaultValue;
    private final boolean includeInCreateTable;
    private final boolean primaryKey;
    private final String tableName;

    Field(String columnName, FieldType type, Object defaultValue, boolean includeInCreateTable, boolean primaryKey, String tableName) {
        this.columnName = columnName;
        this.type = type;
        this.defaultValue = defaultValue;
        this.includeInCreateTable = includeInCreateTable;
        this.primaryKey = primaryKey;
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public FieldType getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean includeInCreateTable() {
        return includeInCreateTable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * The column as CREATE TABLE and ADD COLUMN spell it. A primary key is an INTEGER PRIMARY KEY,
     * so it stands for SQLite's ROWID and a NULL inserted there gets the next free id.
     */
    String getDefinition() {
        // Example: ChannelData's ID gives "_id INTEGER PRIMARY KEY", since INT is declared as
        // INTEGER.
        StringBuilder definition = new StringBuilder(columnName).append(' ').append(type.getSqlType());
        if (primaryKey) {
            definition.append(" PRIMARY KEY");
        }
        if (defaultValue instanceof Boolean value) {
            // A Boolean default is written as 1 or 0; a BOOLEAN field "done" with default true
            // gives "done BOOLEAN DEFAULT 1".
            definition.append(" DEFAULT ").append(value ? 1 : 0);
        } else if (defaultValue != null) {
            // Other defaults are appended through toString without quotes; LAST_READ gives
            // "last_read INTEGER DEFAULT 0".
            definition.append(" DEFAULT ").append(defaultValue);
        }
        return definition.toString();
    }
}
