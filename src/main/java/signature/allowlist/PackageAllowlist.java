/*
 * Builds two package configs once, when the class loads, using a ConfigBuilder for each. Each
 * config pairs a package name and version code with a primary and a secondary digest set taken
 * from SignatureDigests. A HashMap for cached configs is then created empty.
 */
package signature.allowlist;

import java.util.HashMap;

@androidx.annotation.Keep
@access.Restricted
public class PackageAllowlist {
    public static final PackageConfig googlePlayConfig;

    public static final PackageConfig vendingConfig;

    public static final HashMap configCache;

    static {
        ConfigBuilder configBuilder = new ConfigBuilder();

        configBuilder.setPackageName("com.google.android.gms");
        configBuilder.setVersionCode(204200000L);

        configBuilder.setPrimaryDigests(collections.DigestSets.of(SignatureDigests.primaryFirst.getBytes(), SignatureDigests.primarySecond.getBytes(), SignatureDigests.primaryThird.getBytes()));
        configBuilder.setSecondaryDigests(collections.DigestSets.of(SignatureDigests.secondaryFirst.getBytes(), SignatureDigests.secondarySecond.getBytes(), SignatureDigests.secondaryThird.getBytes()));

        googlePlayConfig = configBuilder.build();

        // A fresh builder is used so nothing set for the first package carries into the second
        // config.
        ConfigBuilder vendingConfigBuilder = new ConfigBuilder();

        vendingConfigBuilder.setPackageName("com.android.vending");
        vendingConfigBuilder.setVersionCode(82240000L);
        // The vending config keeps only the first primary digest and the first two secondary
        // digests, a subset of the sets above.
        vendingConfigBuilder.setPrimaryDigests(collections.DigestSets.of(SignatureDigests.primaryFirst.getBytes()));
        vendingConfigBuilder.setSecondaryDigests(collections.DigestSets.of(SignatureDigests.secondaryFirst.getBytes(), SignatureDigests.secondarySecond.getBytes()));

        vendingConfig = vendingConfigBuilder.build();

        configCache = new HashMap<>();
    }
}
