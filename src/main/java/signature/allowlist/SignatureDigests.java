/*
 * Six shared CertificateHash constants, three built as PrimaryCertificate and three as
 * SecondaryCertificate, each over its own array from HashUtil.toBytes. PackageAllowlistTest checks
 * the allowlist's digest sets against these very objects.
 */
package signature.allowlist;

/** The certificate digests that PackageAllowlist accepts. The certificate data is empty. */
public final class SignatureDigests {
    public static final CertificateHash primaryFirst = new PrimaryCertificate(HashUtil.toBytes(""));
    public static final CertificateHash primarySecond = new PrimaryCertificate(HashUtil.toBytes(""));
    public static final CertificateHash primaryThird = new PrimaryCertificate(HashUtil.toBytes(""));
    public static final CertificateHash secondaryFirst = new SecondaryCertificate(HashUtil.toBytes(""));
    public static final CertificateHash secondarySecond = new SecondaryCertificate(HashUtil.toBytes(""));
    public static final CertificateHash secondaryThird = new SecondaryCertificate(HashUtil.toBytes(""));

    /**
     * The private constructor leaves the static fields as the class's only use.
     */
    private SignatureDigests() {
    }
}
