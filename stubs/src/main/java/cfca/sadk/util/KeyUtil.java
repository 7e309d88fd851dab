/* Stand-in for the security toolkit's KeyUtil: a private key read from a keystore. */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

public class KeyUtil {

    public static PrivateKey getPrivateKeyFromJKS(String path, String password, String alias) throws PKIException {
        try {
            return (PrivateKey) loadKeyStore(path, password).getKey(alias, password.toCharArray());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("cannot read the key " + alias + " of " + path, e);
        }
    }

    /** The JDK's "JKS" keystore reads JKS and PKCS12 files alike. Also loads the service stand-in's stores. */
    public static KeyStore loadKeyStore(String path, String password) throws PKIException {
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new PKIException("cannot load the keystore " + path, e);
        }
    }
}
