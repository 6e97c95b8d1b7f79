// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.http.ETag), written from its callers.
package com.kontakt.sdk.core.http;

public final class ETag {
    private final String value;

    public ETag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
