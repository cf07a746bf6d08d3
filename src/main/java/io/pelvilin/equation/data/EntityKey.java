/*
 * Holds 16 bytes that come either from a shared SecureRandom or from storage. Both the constructor
 * and getKey copy the array, so a caller can never change a key's bytes. Hashing and equality run
 * over the bytes and the exact class.
 */
package io.pelvilin.equation.data;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The stable identity of a row, kept in its entity_key column. Row ids may change when a table is
 * rebuilt; the key does not. Two keys of the same kind with the same bytes are equal.
 */
public abstract class EntityKey {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;

    protected EntityKey() {
        key = new byte[16];
        RANDOM.nextBytes(key);
    }

    protected EntityKey(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }

    @Override
    public boolean equals(Object other) {
        // Comparing exact classes keeps a ChannelKey and a MessageKey with equal bytes apart.
        return other != null && other.getClass() == getClass() && Arrays.equals(key, ((EntityKey) other).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + HexFormat.of().formatHex(key) + "]";
    }
}
