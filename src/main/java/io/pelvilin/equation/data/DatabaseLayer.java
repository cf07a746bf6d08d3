/*
 * Wraps a single JDBC connection with small builders that assemble SQL text for select,
 * insert-from-select, update, create, rename, drop and index statements. Each builder collects its
 * pieces and values and touches the database only in execute. Values go through prepare, so they
 * are bound by position in the order they were added. Only select returns something, a live
 * ResultSet that the caller must close, which also closes its statement.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds and runs statements on one connection. Table and column names are written into the SQL
 * text; values always go in as parameters.
 */
public class DatabaseLayer {

    /**
     * Nothing in this class closes the connection.
     */
    private final Connection connection;

    public DatabaseLayer(Connection connection) {
        this.connection = connection;
    }

    /** A statement that is ready to run. */
    @FunctionalInterface
    public interface Executable {
        void execute() throws SQLException;
    }

    /** A column that equals a value, as a condition. */
    public record OperatorField(Field field, Object value) {
    }

    /** A column set to an SQL expression. */
    public record RawInsertableField(Field field, String expression) {
    }

    /**
     * Reads sqlite_master, so any internal sqlite_ tables present are listed too.
     */
    public List<String> getTableNames() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (result.next()) {
                names.add(result.getString(1));
            }
        }
        return names;
    }

    /**
     * Runs SQL text with no parameters and discards any result; every DDL builder here ends in
     * this call.
     */
    public void executeQuery(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters count from 1, so list element i binds to placeholder i + 1. The list
        // order must match the order of ? in the text.
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    void executeUpdate(String sql, List<?> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    /** The statement closes with the ResultSet. */
    ResultSet query(String sql, List<?> params) throws SQLException {
        // The statement is left open on purpose: closeOnCompletion closes it when the returned
        // ResultSet is closed, so the caller's try-with-resources releases both.
        PreparedStatement statement = prepare(sql, params);
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    /**
     * Appends values to params and returns the matching text in one pass, so values and
     * placeholders stay aligned. Example: fields a=1 and b=2 give "a = ? AND b = ?" and add 1, 2.
     */
    private static String conditions(List<OperatorField> fields, List<Object> params) {
        fields.forEach(field -> params.add(field.value()));
        return fields.stream().map(field -> field.field().getColumnName() + " = ?").collect(Collectors.joining(" AND "));
    }

    public Select select(List<Field> fields) {
        return selectRaw(fields.stream().map(Field::getColumnName).toList());
    }

    public Select selectRaw(List<String> columns) {
        // The lambda implements Select, so the table is supplied later through from.
        return table -> new ExecutableSelect(columns, table);
    }

    @FunctionalInterface
    public interface Select {
        ExecutableSelect from(String table);
    }

    public class ExecutableSelect {
        private final List<String> columns;
        private final String table;
        /**
         * Empty by default, so toSql omits the clause and selects every row.
         */
        private String where = "";
        private final List<Object> params = new ArrayList<>();

        ExecutableSelect(List<String> columns, String table) {
            this.columns = columns;
            this.table = table;
        }

        /**
         * Values are appended to params in condition order, matching the placeholders in the
         * clause text.
         */
        public ExecutableSelect where(List<OperatorField> fields) {
            where = " WHERE " + conditions(fields, params);
            return this;
        }

        String toSql() {
            // Example: columns [_id, entity_key] on table message with no where give "SELECT _id,
            // entity_key FROM message".
            return "SELECT " + String.join(", ", columns) + " FROM " + table + where;
        }

        public ResultSet execute() throws SQLException {
            // The caller owns the returned ResultSet and must close it.
            return query(toSql(), params);
        }
    }

    public Insert insert(String table) {
        return new Insert(table);
    }

    public class Insert {
        private final String table;
        /**
         * Both select and columns must be set before execute. The columns must match the select's
         * list in count and order.
         */
        private ExecutableSelect select;
        private List<Field> columns;

        Insert(String table) {
            this.table = table;
        }

        public Insert select(ExecutableSelect select) {
            this.select = select;
            return this;
        }

        public Insert columns(List<Field> columns) {
            this.columns = columns;
            return this;
        }

        public void execute() throws SQLException {
            // The select's params are the only parameters, because the INSERT part names columns
            // only. Example: columns (a, b) with a select of x, y from t becomes "INSERT INTO T
            // (a, b) SELECT x, y FROM t".
            executeUpdate("INSERT INTO " + table + " (" + columns.stream().map(Field::getColumnName).collect(Collectors.joining(", ")) + ") " + select.toSql(),
                    select.params);
        }
    }

    public Update update(String table) {
        return new Update(table);
    }

    public class Update {
        private final String table;
        /**
         * Assignments keep call order. valueParams holds values only for "?" assignments, because
         * raw expressions carry no parameter.
         */
        private final List<String> assignments = new ArrayList<>();
        private final List<Object> valueParams = new ArrayList<>();
        private final List<Object> whereParams = new ArrayList<>();
        private String where = "";

        Update(String table) {
            this.table = table;
        }

        /**
         * The map's iteration order decides the column order. Both lists are filled in the same
         * pass, so they stay aligned.
         */
        public Update values(Map<Field, Object> values) {
            values.forEach((field, value) -> {
                assignments.add(field.getColumnName() + " = ?");
                valueParams.add(value);
            });
            return this;
        }

        public Update values(List<RawInsertableField> values) {
            // The expression is written into the SQL text as given and adds no parameter.
            values.forEach(value -> assignments.add(value.field().getColumnName() + " = " + value.expression()));
            return this;
        }

        public Update where(List<OperatorField> fields) {
            where = " WHERE " + conditions(fields, whereParams);
            return this;
        }

        public Update where(String condition) {
            where = " WHERE " + condition;
            return this;
        }

        public void execute() throws SQLException {
            // SET values come before the WHERE values in the text. So valueParams are bound first
            // and whereParams after, whatever order values and where were called in.
            List<Object> params = new ArrayList<>(valueParams);
            params.addAll(whereParams);
            executeUpdate("UPDATE " + table + " SET " + String.join(", ", assignments) + where, params);
        }
    }

    public CreateTable createTable(String table) {
        // Two steps: fields returns an Executable, and nothing runs until execute. Each field
        // contributes its getDefinition text.
        return fields -> () -> executeQuery("CREATE TABLE " + table + " ("
                + fields.stream().map(Field::getDefinition).collect(Collectors.joining(", ")) + ")");
    }

    @FunctionalInterface
    public interface CreateTable {
        Executable fields(List<Field> fields);
    }

    public AlterTable alterTable(String table) {
        // Like createTable, the rename runs only when the returned Executable is executed.
        return name -> () -> executeQuery("ALTER TABLE " + table + " RENAME TO " + name);
    }

    @FunctionalInterface
    public interface AlterTable {
        Executable renameTo(String name);
    }

    public Executable dropTable(String table) {
        return () -> executeQuery("DROP TABLE IF EXISTS " + table);
    }

    public CreateIndex createIndex(String table) {
        return new CreateIndex(table);
    }

    public class CreateIndex {
        private final String table;
        /**
         * unique defaults to false, giving a plain index; name has no default and must be set
         * before execute.
         */
        private boolean unique;
        private String name;
        private final List<String> columns = new ArrayList<>();

        CreateIndex(String table) {
            this.table = table;
        }

        public CreateIndex withUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public CreateIndex withName(String name) {
            this.name = name;
            return this;
        }

        public CreateIndex addColumn(Field field) {
            columns.add(field.getColumnName());
            return this;
        }

        public void execute() throws SQLException {
            // Example: unique, name idx_m and column date_sent on message give "CREATE UNIQUE
            // INDEX idx_m ON message (date_sent)".
            executeQuery("CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + name + " ON " + table + " (" + String.join(", ", columns) + ")");
        }
    }
}
