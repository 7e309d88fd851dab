/*
 * The library's start: each job once, against the service stand-in (see README.md).
 * Arguments: [host [httpPort [httpsPort]]], by default localhost 8080 8443.
 */
import cfca.paperless.util.http.HttpClientWayUtil;
import cfca.paperless.util.http.HttpsClient;
import cfca.paperless.util.pkcs7.PKCS7PackageFacade;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

public class Example {

    public static void main(String[] args) throws Exception {
        // Arguments are positional and each falls back on its own, so {"h", "9000"} gives plain
        // HTTP on h:9000 and HTTPS on the default h:8443.
        String host = args.length > 0 ? args[0] : "localhost";
        String http = "http://" + host + ":" + (args.length > 1 ? args[1] : "8080") + "/";
        String https = "https://" + host + ":" + (args.length > 2 ? args[2] : "8443") + "/";
        // A relative path, so the example must run from the directory that holds stubs/keys.
        String keys = "stubs/keys/";

        System.out.println("form POST reply: "
                + HttpClientWayUtil.reqAndResWithHttpClientWay(http, "name=张三&city=Beijing", 5000, 5000));
        // reqAndRes returns raw bytes, which are decoded here as UTF-8.
        System.out.println("raw POST reply: "
                + new String(HttpClientWayUtil.reqAndRes(http, "<req>hello</req>", 5000, 5000), "UTF-8"));

        HttpsClient mutual = new HttpsClient();
        // Mutual TLS: client.jks supplies the client certificate and truststore.jks decides which
        // server certificates are accepted; both passwords are changeit.
        mutual.initSSLContext(keys + "client.jks", "changeit", keys + "truststore.jks", "changeit");
        System.out.println("mutual HTTPS reply: " + mutual.reqAndRes(https, "contractNo=001&amount=100"));
        HttpsClient oneWay = new HttpsClient();
        // An empty keystore path with a null password gives one-way TLS: no client certificate is
        // sent, and the tests show that no request signature is added.
        oneWay.initSSLContext("", null, keys + "truststore.jks", "changeit");
        System.out.println("one-way HTTPS reply: " + oneWay.reqAndRes(https, "contractNo=002"));

        // An RSA signature made with the JDK, packaged as PKCS#7 by the library.
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keys + "client.jks")) {
            store.load(in, "changeit".toCharArray());
        }
        byte[] content = "contract 001".getBytes("UTF-8");
        Signature rsa = Signature.getInstance("SHA256withRSA");
        // The key is stored under the alias client, with the same password as the store.
        rsa.initSign((PrivateKey) store.getKey("client", "changeit".toCharArray()));
        rsa.update(content);
        byte[] signature = rsa.sign();
        X509Cert[] certs = { new X509Cert(store.getCertificate("client").getEncoded()) };
        // SHA-256 must match the digest inside SHA256withRSA, or the packaged signature will not
        // verify.
        Mechanism sha256 = new Mechanism("SHA-256");

        // false asks for a detached package, which holds only the signer info and the certificate,
        // so a verifier needs the content separately.
        byte[] detached = PKCS7PackageFacade.packageSignedData(false, null, content, signature, sha256, certs, null,
                null);
        System.out.println("PKCS#7 in memory, detached: " + detached.length + " bytes");
        // Files.write does not create directories, so target must already exist.
        File source = new File("target/contract.txt");
        Files.write(source.toPath(), content);
        File signFile = new File("target/contract.p7");
        // The file route attaches the source bytes, so this package is larger than the detached
        // one.
        PKCS7PackageFacade.packageSignedFile(source.getPath(), signFile.getPath(), signature, sha256, certs);
        System.out.println("PKCS#7 file, attached: " + signFile.length() + " bytes in " + signFile);
    }
}
