/*
 * Stand-in for the paperless-signing service, which cannot be had here. Plain HTTP answers each
 * POST with the body it received. HTTPS asks for a client certificate without requiring one,
 * checks the "&hash=<hex>&clientSignData=<URL-encoded base64>" suffix that HttpsClient appends
 * (403 when it does not hold) and answers with the frame that HttpsClient.verifySignResult reads,
 * signed by the server's key. Keys and password: stubs/keys/ (see README.md).
 *
 * java -cp stubs/target/toolkit-stand-in-1.0.jar standin.SigningServer <httpPort> <httpsPort> [keysDir]
 */
package standin;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.util.HashUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

public class SigningServer {

    private static final String PASSWORD = "changeit";

    private static final Mechanism SHA256 = new Mechanism("SHA-256");

    private static final Pattern SIGNED = Pattern.compile("(?s)(.*)&hash=(\\p{XDigit}*)&clientSignData=([^&]*)");

    public static void main(String[] args) throws Exception {
        HttpServer[] servers = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                new File(args.length > 2 ? args[2] : "stubs/keys"));
        System.out.println("HTTP on port " + servers[0].getAddress().getPort() + ", HTTPS on port "
                + servers[1].getAddress().getPort());
    }

    /** Starts the HTTP and the HTTPS server, in that order; port 0 takes a free port. */
    public static HttpServer[] start(int httpPort, int httpsPort, File keys) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", exchange -> respond(exchange, 200, Streams.readAll(exchange.getRequestBody())));

        KeyStore serverStore = loadKeyStore(new File(keys, "server.p12"));
        PrivateKey key = (PrivateKey) serverStore.getKey("server", PASSWORD.toCharArray());
        X509Cert cert = new X509Cert(serverStore.getCertificate("server").getEncoded());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverStore, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(loadKeyStore(new File(keys, "truststore.jks")));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", exchange -> {
            String body = new String(Streams.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            try {
                respond(exchange, 200, frame(body, key, cert));
            } catch (PKIException e) {
                respond(exchange, 403, e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        https.start();
        return new HttpServer[] { http, https };
    }

    /** The signed frame for a request: 4 bytes big-endian N, N bytes of base64 PKCS#7, the data. */
    private static byte[] frame(String body, PrivateKey key, X509Cert cert) throws IOException, PKIException {
        Matcher signed = SIGNED.matcher(body);
        boolean mutual = signed.matches();
        byte[] data = (mutual ? signed.group(1) : body).getBytes(StandardCharsets.UTF_8);
        byte[] hash = HashUtil.RSAHashMessageByBC(data, SHA256, false);
        if (mutual && !(Hex.toHexString(hash).equalsIgnoreCase(signed.group(2)) && new Signature()
                .p7VerifyMessageDetach(data, URLDecoder.decode(signed.group(3), "UTF-8").getBytes(
                        StandardCharsets.US_ASCII), null))) {
            throw new PKIException("the request's hash or signature does not hold");
        }
        byte[] p7 = new Signature().p7SignByHash("sha256WithRSAEncryption", hash, key, cert, null);
        return ByteBuffer.allocate(4 + p7.length + data.length).putInt(p7.length).put(p7).put(data).array();
    }

    /** The JDK's "JKS" keystore reads JKS and PKCS12 files alike. */
    private static KeyStore loadKeyStore(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, PASSWORD.toCharArray());
            return keyStore;
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
