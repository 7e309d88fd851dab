/*
 * Loads the client's RSA key and certificate once, then checks that attached, detached and file
 * packages verify. It also checks that an SM2 certificate yields an SM2 structure with an SM3
 * digest and an r, s signature, and that missing certificates, an unknown digest or a wrong-size
 * SM2 signature raise PKIException.
 */
package cfca.paperless.util.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Packages JDK-made RSA signatures and reads the result back with Bouncy Castle's own CMS
 * classes, apart from the relocated copy that the packagers use.
 */
public class PKCS7PackageFacadeTest {

	/**
	 * Mixes Chinese and ASCII, so the content is multi-byte UTF-8 and must round-trip byte for
	 * byte.
	 */
	private static final byte[] CONTENT = "合同内容 contract".getBytes(StandardCharsets.UTF_8);

	private static final Mechanism SHA256 = new Mechanism("SHA-256");

	/**
	 * key and cert are shared by every test and set once in loadClientKey.
	 */
	private static PrivateKey key;

	private static X509Certificate cert;

	/**
	 * A fresh folder for each test, deleted afterwards, so the file test leaves nothing behind.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadClientKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("stubs/keys/client.jks")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		key = (PrivateKey) keyStore.getKey("client", "changeit".toCharArray());
		cert = (X509Certificate) keyStore.getCertificate("client");
	}

	/**
	 * The JDK hashes the data itself with SHA-256, which matches the SHA256 mechanism the tests
	 * pass to the packager.
	 */
	private static byte[] rsaSign(byte[] data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	private static X509Cert[] certs() throws Exception {
		return new X509Cert[] { new X509Cert(cert.getEncoded()) };
	}

	/**
	 * Checks only the first signer, and checks it against the keystore certificate rather than any
	 * certificate inside the package; Bouncy Castle recomputes the digest over the signed content,
	 * so detached data must be supplied.
	 */
	private static void assertVerifies(CMSSignedData signedData) throws Exception {
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	public void rsaAttachedAndDetachedVerify() throws Exception {
		byte[] signature = rsaSign(CONTENT);
		// true asks for the content to be attached.
		CMSSignedData attached = new CMSSignedData(PKCS7PackageFacade.packageSignedData(true, null, CONTENT,
				signature, SHA256, certs(), null, null));
		assertArrayEquals(CONTENT, (byte[]) attached.getSignedContent().getContent());
		assertVerifies(attached);

		byte[] detached = PKCS7PackageFacade.packageSignedData(false, null, CONTENT, signature, SHA256, certs(), null,
				null);
		// A detached package carries no content, so the content is supplied separately for
		// verification.
		assertNull(new CMSSignedData(detached).getSignedContent());
		assertVerifies(new CMSSignedData(new CMSProcessableByteArray(CONTENT), detached));
	}

	@Test
	public void rsaSignedFileAttachesTheSource() throws Exception {
		File source = folder.newFile("contract.txt");
		Files.write(source.toPath(), CONTENT);
		File signFile = new File(folder.getRoot(), "contract.p7");
		// The file route attaches the source file's bytes, which the next lines read back.
		PKCS7PackageFacade.packageSignedFile(source.getPath(), signFile.getPath(), rsaSign(CONTENT), SHA256, certs());
		CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(signFile.toPath()));
		assertArrayEquals(CONTENT, (byte[]) signedData.getSignedContent().getContent());
		assertVerifies(signedData);
	}

	@Test
	public void sm2CertificateGoesToTheSM2Packager() throws Exception {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
		// A throwaway SM2 key pair on the sm2p256v1 curve, self-signed with SM3withSM2, gives a
		// certificate whose key is SM2.
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=sm2");
		byte[] encoded = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name,
				pair.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc)
						.build(pair.getPrivate())).getEncoded();
		X509Cert[] sm2Certs = { new X509Cert(encoded) };
		// 64 bytes hold r followed by s: byte 31 is the last byte of r and byte 63 the last byte
		// of s, so r = 7 and s = 9.
		byte[] rs = new byte[64];
		rs[31] = 7;
		rs[63] = 9;

		ContentInfo contentInfo = ContentInfo.getInstance(PKCS7PackageFacade.packageSignedData(true, null, CONTENT,
				rs, SHA256, sm2Certs, null, null));
		// The SM2 route uses the SM2 signed-data type rather than PKCS#7 signedData.
		assertEquals("1.2.156.10197.6.1.4.2.2", contentInfo.getContentType().getId());
		SignedData signedData = SignedData.getInstance(contentInfo.getContent());
		SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		// The digest is SM3 even though SHA256 was passed, so the SM2 route does not take its
		// digest from the mechanism.
		assertEquals(GMObjectIdentifiers.sm3, signerInfo.getDigestAlgorithm().getAlgorithm());
		ASN1Sequence signature = ASN1Sequence.getInstance(signerInfo.getEncryptedDigest().getOctets());
		// The 64 bytes become a DER SEQUENCE of two INTEGERs, which prints as [7, 9].
		assertEquals("[7, 9]", signature.toString());

		try {
			// 65 bytes cannot be split into a 32-byte r and a 32-byte s, and this case must raise
			// PKIException.
			PKCS7PackageFacade.packageSignedData(true, null, CONTENT, new byte[65], null, sm2Certs, null, null);
			fail("an SM2 signature is 64 bytes");
		} catch (PKIException expected) {
		}
	}

	@Test
	public void mistakesRaisePKIException() throws Exception {
		byte[] signature = rsaSign(CONTENT);
		// A null array, an empty array and an array holding only null each count as no
		// certificate.
		for (X509Cert[] none : Arrays.asList(null, new X509Cert[0], new X509Cert[1])) {
			try {
				PKCS7PackageFacade.packageSignedData(true, null, CONTENT, signature, SHA256, none, null, null);
				fail("no certificate");
			} catch (PKIException expected) {
			}
		}
		try {
			// A digest name the toolkit does not know must fail with a message starting Invalid
			// DigestAlgIdentifier.
			PKCS7PackageFacade.packageSignedData(true, null, CONTENT, signature, new Mechanism("SHA-999"), certs(),
					null, null);
			fail("unknown digest");
		} catch (PKIException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid DigestAlgIdentifier"));
		}
	}
}
