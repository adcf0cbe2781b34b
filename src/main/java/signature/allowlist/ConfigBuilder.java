/*
 * Gathers a package name, version code and two digest sets through setters, then build hands them
 * to PackageConfig's package-private constructor. Nothing is checked: a field never set reaches
 * the config as null, or as 0 for the version code.
 */
package signature.allowlist;

import java.util.Set;

public final class ConfigBuilder {
    private String packageName;
    private long versionCode;
    private Set<byte[]> primaryDigests;
    private Set<byte[]> secondaryDigests;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setPrimaryDigests(Set<byte[]> primaryDigests) {
        this.primaryDigests = primaryDigests;
    }

    public void setSecondaryDigests(Set<byte[]> secondaryDigests) {
        this.secondaryDigests = secondaryDigests;
    }

    public PackageConfig build() {
        return new PackageConfig(packageName, versionCode, primaryDigests, secondaryDigests);
    }
}
