package io.pelvilin.equation.data;

/**
 * A column as the table holds it now, read from PRAGMA table_info.
 */
public record ColumnInfo(String name, boolean notnull) {
}
