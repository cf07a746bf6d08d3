/*
 * Typed entity key for channel rows, either random or from stored bytes.
 */
package io.pelvilin.equation.data;

public class ChannelKey extends EntityKey {

    public ChannelKey() {
    }

    public ChannelKey(byte[] key) {
        super(key);
    }
}
