/*
 * Checks the two configs that PackageAllowlist exposes: each one's package name and version code,
 * and which SignatureDigests constants make up its primary and secondary sets, in order.
 */
package signature.allowlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;
import org.junit.Test;

public class PackageAllowlistTest {
    /**
     * List equality on byte arrays compares references, so the set must hold the very arrays from
     * getBytes, in that iteration order. Each digest's contents are then also compared with a
     * fixed array.
     */
    static void assertDigests(Set<byte[]> digests, CertificateHash... certificates) {
        assertEquals(List.of(certificates).stream().map(CertificateHash::getBytes).toList(), List.copyOf(digests));
        for (byte[] digest : digests) {
            assertArrayEquals(new byte[0], digest);
        }
    }

    @Test
    public void configsNamePackagesVersionsAndTheirCertificateDigests() {
        PackageConfig play = PackageAllowlist.googlePlayConfig;
        assertEquals("com.google.android.gms", play.getPackageName());
        assertEquals(204200000L, play.getVersionCode());
        assertDigests(play.getPrimaryDigests(), SignatureDigests.primaryFirst, SignatureDigests.primarySecond, SignatureDigests.primaryThird);
        assertDigests(play.getSecondaryDigests(), SignatureDigests.secondaryFirst, SignatureDigests.secondarySecond, SignatureDigests.secondaryThird);

        PackageConfig vending = PackageAllowlist.vendingConfig;
        assertEquals("com.android.vending", vending.getPackageName());
        assertEquals(82240000L, vending.getVersionCode());
        // vendingConfig takes only the first primary digest and the first two secondary digests.
        assertDigests(vending.getPrimaryDigests(), SignatureDigests.primaryFirst);
        assertDigests(vending.getSecondaryDigests(), SignatureDigests.secondaryFirst, SignatureDigests.secondarySecond);
    }
}
