/*
 * Typed entity key for attachment rows, either random or from stored bytes.
 */
package io.pelvilin.equation.data;

public class AttachmentKey extends EntityKey {

    public AttachmentKey() {
    }

    public AttachmentKey(byte[] key) {
        super(key);
    }
}
