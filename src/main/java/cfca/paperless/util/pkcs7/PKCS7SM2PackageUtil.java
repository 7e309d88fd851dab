/*
 * Supplies the SM2 pieces for AbstractPKCS7Package: SM3 as the digest whatever mechanism is given,
 * SM2-specific data and signedData identifiers, and signer infos built from the r and s values of
 * a 64-byte signature. The signature algorithm identifier depends on the global SM2ContextConfig
 * sign format, which is read at each call. Changing that setting therefore changes later packages
 * without touching this class. Both signer-info overloads share the same steps and differ only in
 * whether attribute sets are passed on.
 */
package cfca.paperless.util.pkcs7;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCSObjectIdentifiers;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.DERNull;
import cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.signature.sm2.SM2SignerInfo;
import cfca.sadk.system.global.SM2ContextConfig;

final class PKCS7SM2PackageUtil extends AbstractPKCS7Package {

	PKCS7SM2PackageUtil() {
	}

	
	/**
	 * Attribute-free variant used by the file path; otherwise it matches the five-argument
	 * overload.
	 */
	public ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism)
			throws PKIException {
		ASN1Object signerInfo;
		// A null or wrongly sized signature fails here with a PKIException, before any conversion;
		// for example, a 70-byte DER-encoded signature is refused.
		if (signature == null || signature.length != 64)
			throw new PKIException(
					"PKCS7SignedData@packageSM2SignedData required signature 64-bytes");
		// The raw 64 bytes are converted into the two integers r and s, which SM2SignerInfo stores
		// separately rather than as one octet string.
		ASN1SM2Signature signData = ASN1SM2Signature
				.convertFrom64SignBytes(signature);
		ASN1Integer derR = signData.getR();
		ASN1Integer derS = signData.getS();
		AlgorithmIdentifier digestEncryptAlgIdentifier = null;
		// The mechanism is passed along but ignored, because the digest is always SM3.
		AlgorithmIdentifier digestAlgIdentifier = getDigestAlgIdentifier(mechanism);
		// sign format 3 uses the SM2_sign identifier, every other format sm2Encryption
		if (SM2ContextConfig.getSignFormat() == 3) {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, null, digestEncryptAlgIdentifier,
					derR, derS, null);
		} else if (SM2ContextConfig.getSignFormat() == 2) {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, null, digestEncryptAlgIdentifier,
					derR, derS, null);
		} else {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, null, digestEncryptAlgIdentifier,
					derR, derS, null);
		}
		return signerInfo;
	}

	
	/**
	 * Returns a new SM3 identifier with NULL parameters on each call; the mechanism is not read,
	 * so null is accepted.
	 */
	public AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)
			throws PKIException {
		return new AlgorithmIdentifier(
				PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
	}

	
	public ASN1ObjectIdentifier getContentIdentifier() throws PKIException {
		return PKCSObjectIdentifiers.sm2Data;
	}

	
	public ASN1ObjectIdentifier getSignDataIdentifier() throws PKIException {
		return PKCSObjectIdentifiers.sm2SignedData;
	}

	
	/**
	 * Applies the same length check and identifier choice as the three-argument version; the
	 * attribute sets go unchanged into SM2SignerInfo.
	 */
	protected ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism, ASN1Set authenticatedAttributes,
			ASN1Set unauthenticatedAttributes) throws PKIException {
		ASN1Object signerInfo;
		if (signature == null || signature.length != 64) {
			throw new PKIException(
					"PKCS7SignedData@packageSM2SignedData required signature 64-bytes");
		}
		ASN1SM2Signature signData = ASN1SM2Signature
				.convertFrom64SignBytes(signature);
		ASN1Integer derR = signData.getR();
		ASN1Integer derS = signData.getS();
		AlgorithmIdentifier digestEncryptAlgIdentifier = null;
		AlgorithmIdentifier digestAlgIdentifier = getDigestAlgIdentifier(mechanism);
		// sign format 3 uses the SM2_sign identifier, every other format sm2Encryption
		if (SM2ContextConfig.getSignFormat() == 3) {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, authenticatedAttributes,
					digestEncryptAlgIdentifier, derR, derS, unauthenticatedAttributes);
		} else if (SM2ContextConfig.getSignFormat() == 2) {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, authenticatedAttributes,
					digestEncryptAlgIdentifier, derR, derS, unauthenticatedAttributes);
		} else {
			digestEncryptAlgIdentifier = new AlgorithmIdentifier(
					PKCSObjectIdentifiers.sm2Encryption, DERNull.INSTANCE);
			signerInfo = new SM2SignerInfo(SIGNINFO_VERSION, issuerAndSn,
					digestAlgIdentifier, authenticatedAttributes,
					digestEncryptAlgIdentifier, derR, derS, unauthenticatedAttributes);
		}
		return signerInfo;
	}

}
