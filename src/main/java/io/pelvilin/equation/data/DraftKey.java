/*
 * Typed entity key for draft rows, either random or from stored bytes.
 */
package io.pelvilin.equation.data;

public class DraftKey extends EntityKey {

    public DraftKey() {
    }

    public DraftKey(byte[] key) {
        super(key);
    }
}
