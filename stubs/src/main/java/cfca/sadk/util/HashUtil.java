/* Stand-in for the security toolkit's HashUtil: the digest that a mechanism names, by Bouncy Castle. */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.system.Mechanisms;

import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class HashUtil {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /** The flag is taken for its callers' sake; this stand-in does not use it. */
    public static byte[] RSAHashMessageByBC(byte[] data, Mechanism mechanism, boolean flag) throws PKIException {
        AlgorithmIdentifier digestAlgorithm = Mechanisms.getDigestAlgIdentifier(mechanism);
        if (digestAlgorithm == null) {
            throw new PKIException("unknown digest mechanism: " + mechanism);
        }
        return hash(data, digestAlgorithm);
    }

    static byte[] hash(byte[] data, AlgorithmIdentifier digestAlgorithm) throws PKIException {
        try {
            return MessageDigest.getInstance(digestAlgorithm.getAlgorithm().getId(), PROVIDER).digest(data);
        } catch (Exception e) {
            throw new PKIException("cannot digest with " + digestAlgorithm.getAlgorithm(), e);
        }
    }
}
