/*
 * A recipient row's key and type, as RecipientData.READ builds it.
 */
package io.pelvilin.equation.data;

public record RecipientRecord(RecipientKey key, Type type) {

    /** Kept in recipient.type as the ordinal. */
    public enum Type {
        ACCOUNT,
        CONTACT,
        GROUP
    }
}
