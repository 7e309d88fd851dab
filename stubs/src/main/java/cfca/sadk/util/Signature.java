/* Stand-in for the security toolkit's Signature: detached PKCS#7 signing over a given hash, and its verification, for RSA. */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.system.Mechanisms;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.util.encoders.Base64;

public class Signature {

    /**
     * Signs the DigestInfo of the hash with RSA PKCS#1 v1.5 and returns, in base64, a detached
     * PKCS#7 SignedData that names the signer by issuer and serial and carries its certificate.
     * The digest is the part of signAlgorithm before "with", e.g. "sha256WithRSAEncryption".
     */
    public byte[] p7SignByHash(String signAlgorithm, byte[] hash, PrivateKey privateKey, X509Cert cert,
            Session session) throws PKIException {
        // The session argument is ignored here, while the toolkit's class signs through the device
        // session it is given. Only RSA is handled, since the key always goes to the JDK's
        // NONEwithRSA, whereas the toolkit's class also signs with SM2.
        int with = signAlgorithm.toLowerCase().indexOf("with");
        AlgorithmIdentifier digestAlgorithm = Mechanisms.getDigestAlgIdentifier(
                new Mechanism(with < 0 ? signAlgorithm : signAlgorithm.substring(0, with)));
        if (digestAlgorithm == null) {
            throw new PKIException("unknown signature algorithm: " + signAlgorithm);
        }
        try {
            java.security.Signature rsa = java.security.Signature.getInstance("NONEwithRSA");
            rsa.initSign(privateKey);
            rsa.update(new DigestInfo(digestAlgorithm, hash).getEncoded(ASN1Encoding.DER));
            SignerInfo signerInfo = new SignerInfo(new ASN1Integer(1),
                    new IssuerAndSerialNumber(cert.getIssuerX500Name(), cert.getSerialNumber()), digestAlgorithm,
                    null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new DEROctetString(rsa.sign()), null);
            SignedData signedData = new SignedData(new ASN1Integer(1), new DERSet(digestAlgorithm),
                    new ContentInfo(PKCSObjectIdentifiers.data, null), new DERSet(cert.getCertificate()), null,
                    new DERSet(signerInfo));
            return Base64.encode(
                    new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
        } catch (Exception e) {
            throw new PKIException("PKCS#7 signing failed", e);
        }
    }

    /** True when the first signer's RSA signature holds over sourceData with the certificate it carries. */
    public boolean p7VerifyMessageDetach(byte[] sourceData, byte[] base64Signature, Session session)
            throws PKIException {
        // The session is ignored here as well. A carried certificate with a non-RSA key fails in
        // the RSA KeyFactory and comes back as a PKIException, where the toolkit's class would
        // verify it as SM2.
        try {
            SignedData signedData = SignedData
                    .getInstance(ContentInfo.getInstance(Base64.decode(base64Signature)).getContent());
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            IssuerAndSerialNumber signer = signerInfo.getIssuerAndSerialNumber();
            Enumeration<?> certs = signedData.getCertificates().getObjects();
            while (certs.hasMoreElements()) {
                Certificate cert = Certificate.getInstance(certs.nextElement());
                if (cert.getIssuer().equals(signer.getName())
                        && cert.getSerialNumber().equals(signer.getCertificateSerialNumber())) {
                    java.security.Signature rsa = java.security.Signature.getInstance("NONEwithRSA");
                    rsa.initVerify(KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getEncoded())));
                    AlgorithmIdentifier digestAlgorithm = signerInfo.getDigestAlgorithm();
                    rsa.update(new DigestInfo(digestAlgorithm, HashUtil.hash(sourceData, digestAlgorithm))
                            .getEncoded(ASN1Encoding.DER));
                    return rsa.verify(signerInfo.getEncryptedDigest().getOctets());
                }
            }
            return false;
        } catch (Exception e) {
            throw new PKIException("cannot verify the PKCS#7 signature", e);
        }
    }
}
