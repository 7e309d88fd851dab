/* Stand-in for the security toolkit's X509Cert: an X.509 certificate parsed from its DER bytes. */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class X509Cert {

    private final Certificate certificate;

    public X509Cert(byte[] encoded) throws PKIException {
        try {
            certificate = Certificate.getInstance(encoded);
        } catch (RuntimeException e) {
            throw new PKIException("not a DER X.509 certificate", e);
        }
    }

    /** The parsed certificate, for the other parts of this stand-in. */
    public Certificate getCertificate() {
        return certificate;
    }

    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber().getValue();
    }

    public X500Name getIssuerX500Name() {
        return certificate.getIssuer();
    }

    /** True when the public key lies on the SM2 curve. */
    public boolean isSM2Cert() {
        AlgorithmIdentifier keyAlgorithm = certificate.getSubjectPublicKeyInfo().getAlgorithm();
        return GMObjectIdentifiers.sm2p256v1.equals(keyAlgorithm.getParameters());
    }
}
