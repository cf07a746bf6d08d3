/*
 * Collects a column's settings through chained with-calls, starting from newField, and turns them
 * into an immutable Field in build. Each data class's Fields constants are made this way.
 */
package io.pelvilin.equation.data;

public class FieldBuilder {

    private final String columnName;
    private final FieldType type;
    private Object defaultValue;
    /**
     * A column goes into CREATE TABLE unless withIncludeInCreateTable(false) is called; primaryKey
     * starts false and defaultValue null.
     */
    private boolean includeInCreateTable = true;
    private boolean primaryKey;
    private String tableName;

    private FieldBuilder(String columnName, FieldType type) {
        this.columnName = columnName;
        this.type = type;
    }

    public static FieldBuilder newField(String columnName, FieldType type) {
        return new FieldBuilder(columnName, type);
    }

    public FieldBuilder withDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder withIncludeInCreateTable(boolean includeInCreateTable) {
        this.includeInCreateTable = includeInCreateTable;
        return this;
    }

    public FieldBuilder withPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public FieldBuilder withTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public Field build() {
        // Every build makes a new Field, and Fields compare by identity, so two builds with the
        // same settings are different columns to equals.
        return new Field(columnName, type, defaultValue, includeInCreateTable, primaryKey, tableName);
    }
}
