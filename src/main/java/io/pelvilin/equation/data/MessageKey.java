/*
 * Typed entity key for message rows, either random or from stored bytes.
 */
package io.pelvilin.equation.data;

public class MessageKey extends EntityKey {

    public MessageKey() {
    }

    public MessageKey(byte[] key) {
        super(key);
    }
}
