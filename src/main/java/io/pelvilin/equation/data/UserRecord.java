/*
 * A user's key with its joined recipient row, as UserData.READ builds.
 */
package io.pelvilin.equation.data;

public record UserRecord(UserKey key, RecipientRecord recipient) {
}
