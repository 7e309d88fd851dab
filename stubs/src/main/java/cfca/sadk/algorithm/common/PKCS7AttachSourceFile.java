/* Stand-in for the security toolkit's PKCS7AttachSourceFile: a file's bytes as the attached OCTET STRING. */
package cfca.sadk.algorithm.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bouncycastle.asn1.DEROctetString;

public class PKCS7AttachSourceFile extends DEROctetString {

    public PKCS7AttachSourceFile(File sourceFile) throws PKIException {
        super(read(sourceFile));
    }

    private static byte[] read(File sourceFile) throws PKIException {
        try {
            return Files.readAllBytes(sourceFile.toPath());
        } catch (IOException e) {
            throw new PKIException("cannot read " + sourceFile, e);
        }
    }
}
