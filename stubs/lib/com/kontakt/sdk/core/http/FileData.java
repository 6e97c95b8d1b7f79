// Stand-in for the Kontakt SDK (com.kontakt.sdk.core.http.FileData), written from its callers.
package com.kontakt.sdk.core.http;

public final class FileData {
    private final byte[] bytes;

    private FileData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static FileData fromBytes(byte[] bytes) {
        return new FileData(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
