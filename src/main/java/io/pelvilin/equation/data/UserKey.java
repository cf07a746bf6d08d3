/*
 * Key type for user rows, made anew or from stored bytes.
 */
package io.pelvilin.equation.data;

public class UserKey extends EntityKey {

    public UserKey() {
    }

    public UserKey(byte[] key) {
        super(key);
    }
}
