/*
 * A channel's key paired with its recipient's key, which may be null.
 */
package io.pelvilin.equation.data;

public record ChannelRecord(ChannelKey key, RecipientKey recipientKey) {
}
