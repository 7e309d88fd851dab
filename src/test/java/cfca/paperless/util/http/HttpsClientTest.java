package cfca.paperless.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.util.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SigningServer;

/** Against the service stand-in's HTTPS port, which checks the request signature and signs its reply. */
public class HttpsClientTest {

    private static final String KEYS = "stubs/keys/";

    private static HttpServer[] servers;

    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        servers = SigningServer.start(0, 0, new File(KEYS));
        // Index 1 is the HTTPS server.
        url = "https://localhost:" + servers[1].getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private static HttpsClient mutualClient() throws Exception {
        HttpsClient client = new HttpsClient();
        // A client keystore together with a truststore puts the client in the mutual, signing
        // mode.
        client.initSSLContext(KEYS + "client.jks", "changeit", KEYS + "truststore.jks", "changeit");
        return client;
    }

    @Test
    public void mutualExchangeIsSignedBothWays() throws Exception {
        HttpsClient client = mutualClient();
        String data = "name=张三&amount=100";
        // The sign string is &hash= followed by 64 hex digits, then clientSignData made only of
        // letters, digits and %, so any base64 +, / or = must be percent-encoded.
        assertTrue(client.createSignString(data).matches("&hash=\\p{XDigit}{64}&clientSignData=[A-Za-z0-9%]+"));
        assertEquals(data, client.reqAndRes(url, data));
        // After the exchange, the client holds a PKCS#7 signature that verifies detached over
        // data's UTF-8 bytes.
        assertTrue(new Signature().p7VerifyMessageDetach(data.getBytes(StandardCharsets.UTF_8),
                client.getP7SignData(), null));
        assertArrayEquals("a=1".getBytes(StandardCharsets.UTF_8), client.reqAndResWithByte(url, "a=1"));
    }

    @Test
    public void oneWayExchangeIsNotSigned() throws Exception {
        HttpsClient client = new HttpsClient();
        // An empty keystore path with a null password gives one-way TLS, so createSignString adds
        // nothing.
        client.initSSLContext("", null, KEYS + "truststore.jks", "changeit");
        assertEquals("", client.createSignString("a=1"));
        assertEquals("a=1", client.reqAndRes(url, "a=1"));
    }

    /**
     * The length is passed separately from the signature so that tests can make the header
     * disagree with it; ByteBuffer writes the length big-endian.
     */
    private static byte[] frame(int length, byte[] signature, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + signature.length + bytes.length).putInt(length).put(signature).put(bytes)
                .array();
    }

    /**
     * fail throws AssertionError, which is an Error, so catch (Exception) does not swallow it.
     */
    private static void assertRejected(HttpsClient client, byte[] frame, String message) {
        try {
            client.verifySignResult(frame);
            fail(message);
        } catch (Exception expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void verifySignResultRejectsBadFrames() throws Exception {
        HttpsClient client = mutualClient();
        // An exchange runs first, so the client holds a real signature to put into the frames.
        client.reqAndRes(url, "a=1");
        byte[] signature = client.getP7SignData();
        assertArrayEquals("a=1".getBytes(StandardCharsets.UTF_8),
                client.verifySignResult(frame(signature.length, signature, "a=1")));

        try {
            // Three bytes cannot hold the 4-byte length, so reading it runs off the array.
            client.verifySignResult(new byte[3]);
            fail("a frame under 4 bytes");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // A declared length of 0 is refused.
        assertRejected(client, frame(0, signature, "a=1"), "签名值长度不对");
        // Declares 4 more bytes than the signature, while only 3 data bytes follow, so the length
        // overruns the frame.
        assertRejected(client, frame(signature.length + 4, signature, "a=1"), "签名值长度不对");
        // Four bytes match the declared length but are not a valid signature encoding.
        assertRejected(client, frame(4, "*@#!".getBytes(StandardCharsets.US_ASCII), "a=1"), "签名编码错误");
        // A genuine signature over a=1 does not hold for a=2; the expected message starts with a
        // space.
        assertRejected(client, frame(signature.length, signature, "a=2"), " 签名验证不过: false");
        // Rejected frames leave the stored signature as it was.
        assertArrayEquals(signature, client.getP7SignData());
    }
}
