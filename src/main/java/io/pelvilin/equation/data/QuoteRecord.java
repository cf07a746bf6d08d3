/*
 * Immutable row of the quote table, tying the quote's own key to the message that holds it and the
 * message it quotes.
 */
package io.pelvilin.equation.data;

import io.pelvilin.equation.model.BodyRange;

import java.util.List;

/**
 * A quote in a message. The quoted message is null where the quote does not point at a message
 * that this database holds.
 */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String text, List<BodyRange> bodyRanges, Type type) {

    /** Kept in quote.type as the ordinal. */
    public enum Type {
        /**
         * Ordinal 0, so every quote stored with this type has type 0.
         */
        NORMAL
    }
}
