// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.common.Preconditions), written from its callers.
package com.kontakt.sdk.core.common;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) throw new IllegalArgumentException(message);
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) throw new IllegalStateException(message);
    }
}
