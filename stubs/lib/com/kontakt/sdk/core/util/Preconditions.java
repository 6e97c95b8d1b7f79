// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.util.Preconditions), written from its callers.
package com.kontakt.sdk.core.util;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return checkNotNull(reference, null);
    }

    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) throw new NullPointerException(message);
        return reference;
    }

    public static void checkArgument(boolean expression) {
        checkArgument(expression, null);
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) throw new IllegalArgumentException(message);
    }

    public static void checkNotNullOrEmpty(String value, String message) {
        checkNotNull(value, message);
        checkArgument(!value.isEmpty(), message);
    }
}
