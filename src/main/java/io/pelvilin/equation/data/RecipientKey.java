/*
 * Key type for recipient rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class RecipientKey extends EntityKey {

    public RecipientKey() {
    }

    public RecipientKey(byte[] key) {
        super(key);
    }
}
