/* Stand-in for the security toolkit's Mechanisms: the digest algorithm that a mechanism names. */
package cfca.sadk.system;

import cfca.sadk.algorithm.common.Mechanism;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class Mechanisms {

    /** Keyed by the digest name in capitals without "-": "SHA-256", "sha256" and "SHA256" are one. */
    private static final Map<String, ASN1ObjectIdentifier> DIGESTS = new HashMap<>();

    static {
        DIGESTS.put("MD5", PKCSObjectIdentifiers.md5);
        DIGESTS.put("SHA1", OIWObjectIdentifiers.idSHA1);
        DIGESTS.put("SHA224", NISTObjectIdentifiers.id_sha224);
        DIGESTS.put("SHA256", NISTObjectIdentifiers.id_sha256);
        DIGESTS.put("SHA384", NISTObjectIdentifiers.id_sha384);
        DIGESTS.put("SHA512", NISTObjectIdentifiers.id_sha512);
        DIGESTS.put("SM3", GMObjectIdentifiers.sm3);
    }

    /** Returns null for a null or unknown mechanism. */
    public static AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism) {
        if (mechanism == null || mechanism.getMechanismType() == null) {
            return null;
        }
        ASN1ObjectIdentifier oid = DIGESTS.get(mechanism.getMechanismType().toUpperCase().replace("-", ""));
        return oid == null ? null : new AlgorithmIdentifier(oid, DERNull.INSTANCE);
    }
}
