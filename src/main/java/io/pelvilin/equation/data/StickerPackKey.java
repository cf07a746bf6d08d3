/*
 * Key type for sticker pack rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class StickerPackKey extends EntityKey {

    public StickerPackKey() {
    }

    public StickerPackKey(byte[] key) {
        super(key);
    }
}
