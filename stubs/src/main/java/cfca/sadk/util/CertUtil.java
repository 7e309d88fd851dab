/* Stand-in for the security toolkit's CertUtil: a certificate read from a keystore. */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.cert.Certificate;

public class CertUtil {

    public static X509Cert getCertFromJKS(String path, String password, String alias) throws PKIException {
        try {
            Certificate cert = KeyUtil.loadKeyStore(path, password).getCertificate(alias);
            if (cert == null) {
                throw new PKIException("no certificate " + alias + " in " + path);
            }
            return new X509Cert(cert.getEncoded());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("cannot read the certificate " + alias + " of " + path, e);
        }
    }
}
