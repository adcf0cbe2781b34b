/*
 * Passes its hash to CertificateHash; getDigest returns HashUtil's conversion of a constant
 * string.
 */
package signature.allowlist;

public final class PrimaryCertificate extends CertificateHash {
    public PrimaryCertificate(byte[] hash) {
        super(hash);
    }

    @Override
    public final byte[] getDigest() {
        return HashUtil.toBytes("");
    }
}
