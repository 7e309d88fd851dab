/* Stand-in for the security toolkit's PKCSObjectIdentifiers: the published OIDs that the packagers use. */
package cfca.sadk.algorithm.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;

public interface PKCSObjectIdentifiers {

    ASN1ObjectIdentifier rsaEncryption = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption;

    ASN1ObjectIdentifier data = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.data;

    ASN1ObjectIdentifier signedData = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.signedData;

    ASN1ObjectIdentifier sm3 = GMObjectIdentifiers.sm3;

    /** GM/T 0010: SM2 cryptographic message data and signed data. */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /** SM2 signature with SM3. */
    ASN1ObjectIdentifier SM2_sign = GMObjectIdentifiers.sm2sign_with_sm3;

    /** The SM2 algorithm (SM2-1), where RSA names rsaEncryption. */
    ASN1ObjectIdentifier sm2Encryption = GMObjectIdentifiers.sm2sign;
}
