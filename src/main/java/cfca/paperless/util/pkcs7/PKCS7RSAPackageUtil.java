/*
 * Supplies the RSA pieces for AbstractPKCS7Package. These are the digest identifier looked up from
 * the mechanism, rsaEncryption with NULL parameters as the signature algorithm, and the standard
 * PKCS#7 data and signedData identifiers. The signature bytes are stored unchanged as an octet
 * string.
 */
package cfca.paperless.util.pkcs7;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.pkcs.SignerInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.system.Mechanisms;

final class PKCS7RSAPackageUtil extends AbstractPKCS7Package {
	
	PKCS7RSAPackageUtil(){}

	
	/**
	 * Builds the same signer info as the five-argument overload, but with both attribute sets
	 * null.
	 */
	public ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism)throws PKIException {
		ASN1Object signerInfo;
		AlgorithmIdentifier digestAlgIdentifier = getDigestAlgIdentifier(mechanism);
		// The signature is embedded as is; no length or format check happens here.
		DEROctetString encryptedData = new DEROctetString(signature);
		AlgorithmIdentifier digestEncryptAlgIdentifier = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		
		signerInfo = new SignerInfo(SIGNINFO_VERSION, issuerAndSn,
				digestAlgIdentifier, null,
				digestEncryptAlgIdentifier, encryptedData, null);
		return signerInfo;
	}

	
	/**
	 * Looks the mechanism up in Mechanisms; a null result is turned into a PKIException that names
	 * the mechanism.
	 */
	public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)
			throws PKIException {
		AlgorithmIdentifier digestAlgorithmIdentifier = 
			Mechanisms.getDigestAlgIdentifier(mechanism);
		if(digestAlgorithmIdentifier == null){
			throw new PKIException("Invalid DigestAlgIdentifier: " + mechanism);
		}
		return digestAlgorithmIdentifier;
	}

	
	public ASN1ObjectIdentifier getContentIdentifier() throws PKIException {
		return PKCSObjectIdentifiers.data;
	}

	
	public ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException {
		return PKCSObjectIdentifiers.signedData;
	}

	
	/**
	 * The attribute sets are passed straight into the SignerInfo, so whatever the caller built
	 * becomes the signed and unsigned attributes.
	 */
	protected ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism,
			ASN1Set authenticatedAttributes,
			ASN1Set unauthenticatedAttributes) throws PKIException {
		ASN1Object signerInfo;
		AlgorithmIdentifier digestAlgIdentifier = getDigestAlgIdentifier(mechanism);
		DEROctetString encryptedData = new DEROctetString(signature);
		AlgorithmIdentifier digestEncryptAlgIdentifier = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		signerInfo = new SignerInfo(
				SIGNINFO_VERSION, issuerAndSn, digestAlgIdentifier,
				authenticatedAttributes, digestEncryptAlgIdentifier,
				encryptedData, unauthenticatedAttributes);
		return signerInfo;
	}

}
