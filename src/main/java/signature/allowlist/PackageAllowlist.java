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

        CertificateHash defaultCertificate = SignatureDigests.primaryFirst;

        configBuilder.setPrimaryDigests(collections.DigestSets.of(defaultCertificate.getBytes(), SignatureDigests.primarySecond.getBytes(), SignatureDigests.primaryThird.getBytes()));
        configBuilder.setSecondaryDigests(collections.DigestSets.of(SignatureDigests.secondaryFirst.getBytes(), SignatureDigests.secondarySecond.getBytes(), SignatureDigests.secondaryThird.getBytes()));

        googlePlayConfig = configBuilder.build();

        ConfigBuilder configBuilder3 = new ConfigBuilder();

        configBuilder3.setPackageName("com.android.vending");
        configBuilder3.setVersionCode(82240000L);
        configBuilder3.setPrimaryDigests(collections.DigestSets.of(defaultCertificate.getBytes()));
        configBuilder3.setSecondaryDigests(collections.DigestSets.of(SignatureDigests.secondaryFirst.getBytes(), SignatureDigests.secondarySecond.getBytes()));

        vendingConfig = configBuilder3.build();

        configCache = new HashMap<>();
    }
}
