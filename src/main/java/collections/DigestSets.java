package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class DigestSets {
    private DigestSets() {
    }

    /** An unmodifiable set of the digests given, in the order given. */
    public static Set<byte[]> of(byte[]... digests) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(digests)));
    }
}
