/*
 * One stored reaction; recipientKey may be null, as addReaction allows.
 */
package io.pelvilin.equation.data;

public record ReactionRecord(ReactionKey key, MessageKey messageKey, RecipientKey recipientKey, long sent, long received, String emoji) {
}
