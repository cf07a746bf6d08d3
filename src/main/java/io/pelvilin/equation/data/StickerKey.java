/*
 * Key type for sticker rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class StickerKey extends EntityKey {

    public StickerKey() {
    }

    public StickerKey(byte[] key) {
        super(key);
    }
}
