/* Stand-in for the security toolkit's SM2SignerInfo: a SignerInfo whose signature is the DER SEQUENCE { r, s }. */
package cfca.sadk.signature.sm2;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.parser.ASN1Parser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SM2SignerInfo extends SignerInfo {

    public SM2SignerInfo(ASN1Integer version, IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier digestAlgorithm, ASN1Set authenticatedAttributes,
            AlgorithmIdentifier digestEncryptionAlgorithm, ASN1Integer r, ASN1Integer s,
            ASN1Set unauthenticatedAttributes) throws PKIException {
        super(version, issuerAndSerialNumber, digestAlgorithm, authenticatedAttributes, digestEncryptionAlgorithm,
                new DEROctetString(ASN1Parser.parseDERObj2Bytes(new DERSequence(new ASN1Encodable[] { r, s }))),
                unauthenticatedAttributes);
    }
}
