/*
 * Typed entity key for group rows, either random or from stored bytes.
 */
package io.pelvilin.equation.data;

public class GroupKey extends EntityKey {

    public GroupKey() {
    }

    public GroupKey(byte[] key) {
        super(key);
    }
}
