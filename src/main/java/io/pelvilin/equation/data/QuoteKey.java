/*
 * Key type for quote rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class QuoteKey extends EntityKey {

    public QuoteKey() {
    }

    public QuoteKey(byte[] key) {
        super(key);
    }
}
