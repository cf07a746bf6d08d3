/*
 * Holds only a message's entity key, as READ fills it.
 */
package io.pelvilin.equation.data;

public record MessageRecord(MessageKey key) {
}
