/*
 * Key type for reaction rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class ReactionKey extends EntityKey {

    public ReactionKey() {
    }

    public ReactionKey(byte[] key) {
        super(key);
    }
}
