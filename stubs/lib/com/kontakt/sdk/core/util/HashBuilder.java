// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.util.HashBuilder), written from its callers.
package com.kontakt.sdk.core.util;

import java.util.Arrays;

/** Order-sensitive hash of the appended values; arrays hash by content, null as 0. */
public final class HashBuilder {
    private int hash = 17;

    public static HashBuilder create() {
        return new HashBuilder();
    }

    public HashBuilder append(Object value) {
        hash = 31 * hash + (value == null ? 0 : value.hashCode());
        return this;
    }

    public HashBuilder append(byte[] value) {
        hash = 31 * hash + Arrays.hashCode(value);
        return this;
    }

    public int build() {
        return hash;
    }

    public int toHashCode() {
        return hash;
    }
}
