/*
 * Keeps the four values that ConfigBuilder.build passes in and hands each back through its getter;
 * nothing here checks or copies them.
 */
package signature.allowlist;

import java.util.Set;

/** A package that the allowlist accepts: its name, minimum version code and certificate digests. */
public final class PackageConfig {
    private final String packageName;
    private final long versionCode;
    /**
     * Byte arrays compare by identity, so these sets match a digest only when it is the very same
     * array object.
     */
    private final Set<byte[]> primaryDigests;
    private final Set<byte[]> secondaryDigests;

    /**
     * Package-private, so code outside signature.allowlist gets a PackageConfig through
     * ConfigBuilder.
     */
    PackageConfig(String packageName, long versionCode, Set<byte[]> primaryDigests, Set<byte[]> secondaryDigests) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.primaryDigests = primaryDigests;
        this.secondaryDigests = secondaryDigests;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public Set<byte[]> getPrimaryDigests() {
        return primaryDigests;
    }

    public Set<byte[]> getSecondaryDigests() {
        return secondaryDigests;
    }
}
