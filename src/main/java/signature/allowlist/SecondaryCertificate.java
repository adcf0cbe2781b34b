/*
 * Passes its hash to CertificateHash; getDigest returns the bytes HashUtil makes from a constant
 * string.
 */
package signature.allowlist;

public final class SecondaryCertificate extends CertificateHash {
    public SecondaryCertificate(byte[] hash) {
        super(hash);
    }

    @Override
    public final byte[] getDigest() {
        return HashUtil.toBytes("");
    }
}
