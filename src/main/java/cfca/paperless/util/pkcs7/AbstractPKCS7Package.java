/*
 * Builds PKCS#7 SignedData structures around a signature the caller has already computed, and
 * either returns their DER bytes or writes them to a file. Both public methods follow the same
 * path. They take the issuer and serial number from the first certificate and ask the subclass
 * hooks for the signer info, digest algorithm and object identifiers. They then wrap the content
 * in a ContentInfo and combine the digest set, certificate set and signer set into a SignedData
 * inside an outer ContentInfo. No digest or signature is computed here; the hooks decide the
 * algorithm family.
 */
package cfca.paperless.util.pkcs7;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKCS7AttachSourceFile;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.asn1.FastEncoding;
import cfca.sadk.asn1.parser.ASN1Parser;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.ASN1Object;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.BERSet;
import cfca.sadk.org.bouncycastle.asn1.DEROctetString;
import cfca.sadk.org.bouncycastle.asn1.DEROutputStream;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.pkcs.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;

abstract class AbstractPKCS7Package {
	
	/**
	 * Version 1 is written into every SignerInfo the subclasses build.
	 */
	public static final ASN1Integer SIGNINFO_VERSION = new ASN1Integer(1);
	
	/**
	 * Version 1 is used for the SignedData in both packaging paths.
	 */
	public static final ASN1Integer SIGNEDDATA_VERSION = new ASN1Integer( 1);
	
	/**
	 * Writes a SignedData that embeds the whole source file. It uses the three-argument
	 * signer-info hook, so no attributes are added. Any exception other than PKIException,
	 * including I/O errors, is rethrown as a PKIException.
	 */
	public void packageSignedFile(String sourceFile,String signFileName,byte[] signature,Mechanism mechanism,
			X509Cert[] certs)throws PKIException{
		DEROutputStream dos = null;
		try{
			// Only the first certificate identifies the signer; the other entries are only carried
			// in the certificate set.
			if((certs == null || certs[0] == null)){
				throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR,
						PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
			}

			BigInteger sn = certs[0].getSerialNumber();
			X500Name issuer = certs[0].getIssuerX500Name();
			IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
			
			ASN1Object signerInfo;
			AlgorithmIdentifier digestAlgIdentifier =  getDigestAlgIdentifier(mechanism);
			ASN1ObjectIdentifier signDataIdentifier = getSignDataIdentifier();
			signerInfo = getSignerInfo( signature,  issuerAndSn,mechanism);
	    	
			// The content type is always null here, so the subclass content identifier is used and
			// the file is attached as content.
			ContentInfo contentInfo = getContentInfo(null,sourceFile);
			ASN1Set digestAlgorithmSets = null;
			ASN1Set signerInfos = null;
			ASN1EncodableVector derV = new ASN1EncodableVector();
			derV.add(digestAlgIdentifier);
			// Each set holds exactly one element: the single digest algorithm or the single signer
			// info.
			digestAlgorithmSets = new BERSet(derV);
			derV = new ASN1EncodableVector();
			derV.add(signerInfo);
			signerInfos = new DERSet(derV);
			
			
	        ASN1EncodableVector v = new ASN1EncodableVector();
	        // Every certificate in the array is added in order, including the signer's certificate
	        // at index 0.
	        for (int i = 0; i < certs.length; i++) {
	            v.add(new FastEncoding(certs[i]));
	        }
	        ASN1Set setCert = new BERSet(v);
			
			SignedData signedData = new SignedData(SIGNEDDATA_VERSION, digestAlgorithmSets,
					contentInfo, setCert, null, signerInfos);
			ContentInfo contentInfoTemp = new ContentInfo(signDataIdentifier, signedData);
			File signFile = new File(signFileName);
			// An existing file is not appended to, because FileOutputStream truncates it before
			// the DER encoding is written.
			if(!signFile.exists()){
				signFile.createNewFile();
			}
			FileOutputStream fos= new FileOutputStream(signFileName);
			dos = new DEROutputStream(fos);
			dos.writeObject(contentInfoTemp);
		} catch(PKIException e){
			throw e;
		} catch (Exception e) {
			throw new PKIException("build signedFile failure", e);
		}finally{
			// A close failure is also reported as a PKIException; if the try block already threw,
			// this exception replaces that one.
			if(dos != null){
				try {
					dos.close();
				} catch (IOException e) {
					throw new PKIException("build signedFile failure", e);
				}
			}
		}
	}
	
	/**
	 * Returns the DER bytes of the SignedData. The caller's authenticated and unauthenticated
	 * attribute sets go into the signer info as given. ifAttach decides whether sourceData is
	 * embedded or the content is left detached.
	 */
	public final byte[] packageSignedData(boolean ifAttach,
			String contentType, byte[] sourceData, byte[] signature,
			Mechanism mechanism,  X509Cert[] certs,ASN1Set authenticatedAttributes,
			ASN1Set unauthenticatedAttributes)throws PKIException{
		if((certs == null || certs[0] == null)){
			throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR,
					PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
		}

		BigInteger sn = certs[0].getSerialNumber();
		X500Name issuer = certs[0].getIssuerX500Name();
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
		
		ASN1Object signerInfo = getSignerInfo( signature,  issuerAndSn, mechanism,authenticatedAttributes,
				unauthenticatedAttributes);
    	ASN1ObjectIdentifier signDataIdentifier = getSignDataIdentifier();
		ContentInfo contentInfo = getContentInfo(ifAttach,contentType,sourceData);
				
		ASN1Set digestAlgorithmSets = null;
		ASN1Set signerInfos = null;
		ASN1EncodableVector derV = new ASN1EncodableVector();
		AlgorithmIdentifier digestAlgIdentifier =  getDigestAlgIdentifier(mechanism);
		derV.add(digestAlgIdentifier);
		digestAlgorithmSets = new DERSet(derV);
		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		signerInfos = new DERSet(derV);
		
		
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < certs.length; i++) {
            v.add(new FastEncoding(certs[i]));
        }
        ASN1Set setCert = new BERSet(v);
		
		SignedData signedData = new SignedData(SIGNEDDATA_VERSION, digestAlgorithmSets,
				contentInfo, setCert, null, signerInfos);
		ContentInfo contentInfoTemp = new ContentInfo(signDataIdentifier, signedData);
		return ASN1Parser.parseDERObj2Bytes(contentInfoTemp);
	}
	/**
	 * Builds the inner ContentInfo. With ifAttach the bytes become an octet string; without it the
	 * content is null, giving a detached structure that carries only the type. A null contentType
	 * falls back to the subclass identifier; otherwise the string is parsed as a dotted OID such
	 * as 1.2.840.113549.1.7.1.
	 */
	private ContentInfo getContentInfo(boolean ifAttach,
			String contentType,byte[] contentBytes)throws PKIException{
		ContentInfo contentInfo = null;
		ASN1ObjectIdentifier contentIdentifier =   getContentIdentifier();
		if(ifAttach){
			DEROctetString derSourceData = new DEROctetString(contentBytes);
			if(null == contentType){
				contentInfo = new ContentInfo(contentIdentifier, derSourceData);
			}else{
				contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
			}
		} else if (null == contentType) {
			contentInfo = new ContentInfo(contentIdentifier,
					null);
		} else {
			contentInfo = new ContentInfo(
					new ASN1ObjectIdentifier(contentType), null);
		}
		return contentInfo;
	}
	/**
	 * Always attaches the file contents through PKCS7AttachSourceFile; the only caller passes a
	 * null contentType.
	 */
	private ContentInfo getContentInfo(String contentType,String sourceFile)throws PKIException{
		ContentInfo contentInfo = null;
		ASN1ObjectIdentifier contentIdentifier =   getContentIdentifier();
		PKCS7AttachSourceFile derSourceData = new PKCS7AttachSourceFile(new File(sourceFile));
		if(null == contentType){
			contentInfo = new ContentInfo(contentIdentifier, derSourceData);
		}else{
			contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
		}
		return contentInfo;
	}
	/**
	 * Hook for a signer info that carries the supplied attribute sets around an already computed
	 * signature.
	 */
	protected abstract ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism,
			ASN1Set authenticatedAttributes,
			ASN1Set unauthenticatedAttributes)throws PKIException;
	/**
	 * Hook for a signer info without attributes, used by the file path.
	 */
	protected abstract ASN1Object getSignerInfo(byte[] signature,
			IssuerAndSerialNumber issuerAndSn, Mechanism mechanism)throws PKIException;
	/**
	 * Hook that maps a mechanism to the digest AlgorithmIdentifier, which appears both in the
	 * signer info and in the SignedData digest set.
	 */
	protected abstract AlgorithmIdentifier getDigestAlgIdentifier(Mechanism mechanism)throws PKIException;
	
	/**
	 * Outer content type that wraps the SignedData.
	 */
	protected abstract ASN1ObjectIdentifier getSignDataIdentifier()throws PKIException;
	
	/**
	 * Default inner content type, used when no contentType is given.
	 */
	protected abstract ASN1ObjectIdentifier getContentIdentifier()throws PKIException;
	
}
