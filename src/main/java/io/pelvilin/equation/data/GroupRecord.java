/*
 * A group's key together with the full record of its recipient.
 */
package io.pelvilin.equation.data;

public record GroupRecord(GroupKey key, RecipientRecord recipient) {
}
