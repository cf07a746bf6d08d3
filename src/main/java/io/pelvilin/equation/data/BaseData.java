package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of every data class: one table, its current fields, and the calls that read and change
 * its layout. R is the record that the table's rows are read into.
 */
public abstract class BaseData<R> {

    /** Reads one row into a record. */
    @FunctionalInterface
    protected interface Row<T> {
        T read(ResultSet result) throws SQLException;
    }

    protected final DatabaseLayer databaseLayer;
    private final String tableName;
    private final List<Field> fields;

    protected BaseData(Connection connection, String tableName, Field... fields) {
        this.databaseLayer = new DatabaseLayer(connection);
        this.tableName = tableName;
        // List.of keeps declaration order in an unmodifiable list and throws on a null field.
        this.fields = List.of(fields);
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    private List<ColumnInfo> getColumnInfos() throws SQLException {
        List<ColumnInfo> columns = new ArrayList<>();
        try (ResultSet result = databaseLayer.query("PRAGMA table_info(" + tableName + ")", List.of())) {
            while (result.next()) {
                columns.add(new ColumnInfo(result.getString("name"), result.getBoolean("notnull")));
            }
        }
        return columns;
    }

    public List<String> getColumnNames() throws SQLException {
        return getColumnInfos().stream().map(ColumnInfo::name).toList();
    }

    /** Null where the table has no such column. */
    public ColumnInfo getColumnInfo(Field field) throws SQLException {
        return getColumnInfos().stream().filter(column -> column.name().equals(field.getColumnName())).findFirst().orElse(null);
    }

    /** Creates the table in its current layout; an existing table stays as it is. */
    public void createTable() throws SQLException {
        List<String> tableNames = databaseLayer.getTableNames();
        if (!tableNames.contains(tableName)) {
            // The names already read are passed on, so an override of create can look at other
            // tables without querying again.
            create(tableNames);
        }
    }

    /** Creates the missing table; tableNames are the tables that exist now. */
    protected void create(List<String> tableNames) throws SQLException {
        // Fields built with includeInCreateTable false are left out of the new table; addColumn
        // can still add them.
        databaseLayer.createTable(tableName).fields(fields.stream().filter(Field::includeInCreateTable).toList()).execute();
    }

    /** Adds the column where the table does not have it yet. */
    public void addColumn(Field field) throws SQLException {
        if (!getColumnNames().contains(field.getColumnName())) {
            // The check makes a repeated call do nothing instead of SQLite rejecting a duplicate
            // column.
            databaseLayer.executeQuery("ALTER TABLE " + tableName + " ADD COLUMN " + field.getDefinition());
        }
    }

    public void dropColumn(String columnName) throws SQLException {
        // There is no existence check here, so dropping an absent column throws SQLException.
        databaseLayer.executeQuery("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
    }

    public void dropTable() throws SQLException {
        // DROP TABLE IF EXISTS makes a missing table no error.
        databaseLayer.dropTable(tableName).execute();
    }

    /**
     * The id of the row that holds this key, as the type of the table's primary key gives it: an
     * Integer for an INT id, a Long for a LONG one. Null where no row holds the key.
     */
    public Object getIdByKey(EntityKey key) throws SQLException {
        // orElseThrow gives NoSuchElementException when the field list has no primary key.
        Field id = fields.stream().filter(Field::isPrimaryKey).findFirst().orElseThrow();
        // The query needs an entity_key column; group_membership has none, so calling this on it
        // fails in SQLite.
        try (ResultSet result = databaseLayer.query("SELECT " + id.getColumnName() + " FROM " + tableName + " WHERE entity_key = ?", List.of(key.getKey()))) {
            if (!result.next()) {
                return null;
            }
            // Only the first match is used. The Object casts stop the ternary from widening the
            // int to long, so an INT id of 7 comes back as Integer 7, not Long 7.
            return id.getType() == FieldType.INT ? (Object) result.getInt(1) : (Object) result.getLong(1);
        }
    }

    protected List<R> query(Row<R> row, String sql, Object... params) {
        // The ResultSet also closes its statement through closeOnCompletion, and all rows are read
        // before it closes.
        try (ResultSet result = databaseLayer.query(sql, Arrays.asList(params))) {
            List<R> records = new ArrayList<>();
            while (result.next()) {
                records.add(row.read(result));
            }
            return records;
        } catch (SQLException ex) {
            // The unchecked wrapper keeps the SQLException as its cause.
            throw new IllegalStateException(ex);
        }
    }

    /** The first row's record, or null. */
    protected R queryOne(Row<R> row, String sql, Object... params) {
        // All matching rows are read into records and only the first is kept.
        return query(row, sql, params).stream().findFirst().orElse(null);
    }

    protected void update(String sql, Object... params) {
        try {
            databaseLayer.executeUpdate(sql, Arrays.asList(params));
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
