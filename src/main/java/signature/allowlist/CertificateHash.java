/*
 * Keeps the certificate bytes it is given and leaves deriving a digest from them to each subclass.
 */
package signature.allowlist;

public abstract class CertificateHash {
    private final byte[] hash;

    public CertificateHash(byte[] hash) {
        this.hash = hash;
    }

    public final byte[] getBytes() {
        return hash;
    }

    public abstract byte[] getDigest();
}
