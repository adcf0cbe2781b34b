package signature.allowlist;

import java.nio.charset.StandardCharsets;

public final class HashUtil {
    private HashUtil() {
    }

    /** The string's characters as bytes, one byte each (ISO-8859-1). */
    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }
}
