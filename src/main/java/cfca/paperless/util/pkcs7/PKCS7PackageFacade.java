/*
 * Chooses the SM2 or RSA packager from the first certificate and forwards the call, so callers
 * never pick an algorithm family themselves. Both entry points reject a null or empty certificate
 * array, or a null first entry, before any packaging starts.
 */
package cfca.paperless.util.pkcs7;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.x509.certificate.X509Cert;

public class PKCS7PackageFacade {
	
	/**
	 * Shared single instances; the shown packagers hold no fields, so one object serves every
	 * call.
	 */
	public static final AbstractPKCS7Package SM2_PKCS7 = new PKCS7SM2PackageUtil();
	
	public static final AbstractPKCS7Package RSA_PKCS7 = new PKCS7RSAPackageUtil();
	
	public static final byte[] packageSignedData(boolean ifAttach,String contentType,byte[] sourceData,byte[] signature,
			Mechanism digestAlgorithm, X509Cert[] certs,ASN1Set authenticatedAttributes,
			ASN1Set unauthenticatedAttributes)throws PKIException{
		if(certs == null || certs.length < 1 || certs[0] == null){
			throw new PKIException("required receiverCerts!");
		}
		// SM2 gets a null mechanism because its packager always uses SM3 and ignores that
		// argument.
		if (certs[0].isSM2Cert()) {
			return SM2_PKCS7.packageSignedData(ifAttach,contentType, 
					sourceData,signature,null, certs, authenticatedAttributes, unauthenticatedAttributes);
		}else{
			return RSA_PKCS7.packageSignedData(ifAttach,contentType, sourceData,
					signature,digestAlgorithm, certs, authenticatedAttributes, unauthenticatedAttributes);
		}
	}
	
	public static final void packageSignedFile(String sourceFilePath,String signFile,byte[] signature,
			Mechanism mechanism, X509Cert[] certs)throws PKIException{
		if(certs == null || certs.length < 1 || certs[0] == null){
			throw new PKIException("required receiverCerts!");
		}
		if (certs[0].isSM2Cert()) {
			SM2_PKCS7.packageSignedFile(sourceFilePath, signFile, signature, null, certs);
		}else{
			RSA_PKCS7.packageSignedFile(sourceFilePath, signFile, signature, mechanism, certs);
		}
	}
	
}
