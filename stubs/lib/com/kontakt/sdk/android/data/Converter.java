// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.data.Converter), written from its callers.
package com.kontakt.sdk.android.data;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public final class Converter {
    private Converter() {
    }

    /** 16 bytes, most significant first, as in the advertisement. */
    public static UUID toUUID(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** Unsigned big-endian value of the bytes, e.g. {0x00, 0x13} gives 19. */
    public static int asInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int asInt(byte b) {
        return b & 0xFF;
    }

    public static boolean doesArrayBeginWith(byte[] array, byte[] prefix) {
        return array.length >= prefix.length && Arrays.equals(Arrays.copyOf(array, prefix.length), prefix);
    }

    /** A Tx power level characteristic: one signed byte, in dBm. */
    public static int toPowerLevel(byte[] value) {
        return value[0];
    }

    public static byte[] convert(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        return bytes;
    }

    public static <T> T[] concatenate(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
