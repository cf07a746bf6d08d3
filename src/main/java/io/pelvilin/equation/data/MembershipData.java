/*
 * Declares group_membership columns that link a group row id to a user id stored as LONG. The
 * table has no entity_key column, so the base class's key lookup does not apply to it.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;

import static io.pelvilin.equation.data.FieldBuilder.newField;

/** Which users belong to which group. */
public class MembershipData extends BaseData<Void> {

    public static class Fields {
        public static final Field ID = newField("_id", FieldType.INT).withPrimaryKey(true).build();
        public static final Field GROUP_ID = newField("group_id", FieldType.INT).build();
        public static final Field USER_ID = newField("user_id", FieldType.LONG).build();
    }

    MembershipData(Connection connection) {
        super(connection, "group_membership", Fields.ID, Fields.GROUP_ID, Fields.USER_ID);
    }
}
