/*
 * Maps each column kind to its declared SQLite type. INT and LONG share INTEGER, and getIdByKey
 * uses the kind to choose an int or a long read.
 */
package io.pelvilin.equation.data;

/**
 * The kinds of value a column holds, each with the SQLite type it is declared with.
 */
public enum FieldType {
    BOOLEAN("BOOLEAN"),
    INT("INTEGER"),
    LONG("INTEGER"),
    SHORT_STRING("TEXT"),
    BLOB("BLOB");

    private final String sqlType;

    FieldType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }
}
