package cfca.paperless.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SigningServer;

/** Against the service stand-in's plain HTTP port, which answers with the body it received. */
public class HttpClientWayUtilTest {

    /**
     * Set once in startServer and all stopped in stopServer; index 0 is the plain HTTP server.
     */
    private static HttpServer[] servers;

    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port arguments are 0, so the URL is built from the port the server actually bound.
        servers = SigningServer.start(0, 0, new File("stubs/keys"));
        url = "http://localhost:" + servers[0].getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void formPostIsUrlEncodedInUtf8() throws Exception {
        String form = "name=张 三&city=Beijing";
        // URLEncoder turns the space into + and each Chinese character into %XX groups of its
        // UTF-8 bytes, while the form's = and & pass through unchanged.
        String seen = "name=" + URLEncoder.encode("张 三", "UTF-8") + "&city=Beijing";
        assertEquals(seen, HttpClientWayUtil.reqAndResWithHttpClientWay(url, form, 5000, 5000));
        // The encoded text is pure ASCII, so the byte-returning variant must equal its US-ASCII
        // bytes.
        assertArrayEquals(seen.getBytes(StandardCharsets.US_ASCII),
                HttpClientWayUtil.reqAndResUrlEncoded(url, form, 5000, 5000));
    }

    @Test
    public void rawPostSendsTheWholeString() throws Exception {
        String body = "<req>张三 & a=b</req>";
        // The & and = inside the body must not be encoded, so the echoed bytes equal the body's
        // UTF-8 bytes.
        assertArrayEquals(body.getBytes(StandardCharsets.UTF_8), HttpClientWayUtil.reqAndRes(url, body, 5000, 5000));
    }

    @Test
    public void eachPostClosesItsConnection() throws Exception {
        // Round 0 checks reqAndResUrlEncoded and round 1 checks reqAndRes, each with its own
        // server socket.
        for (int i = 0; i < 2; i++) {
            try (ServerSocket server = new ServerSocket(0)) {
                // Answers once on a connection that may be kept alive, then waits for the client to close it.
                FutureTask<Boolean> closed = new FutureTask<>(() -> {
                    try (Socket socket = server.accept()) {
                        // HTTP/1.1 with a Content-Length and no Connection: close lets a client
                        // keep the connection open, so only the client closing it ends the loop
                        // below.
                        String keptAlive = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";
                        socket.getOutputStream().write(keptAlive.getBytes(StandardCharsets.US_ASCII));
                        // If the client never closes, read times out after 3 seconds and the
                        // exception fails closed.get().
                        socket.setSoTimeout(3000);
                        while (socket.getInputStream().read() != -1) {
                        }
                        return true;
                    }
                });
                new Thread(closed).start();
                String local = "http://localhost:" + server.getLocalPort() + "/";
                byte[] reply = i == 0 ? HttpClientWayUtil.reqAndResUrlEncoded(local, "a=1", 5000, 5000)
                        : HttpClientWayUtil.reqAndRes(local, "a=1", 5000, 5000);
                assertArrayEquals("ok".getBytes(StandardCharsets.US_ASCII), reply);
                // get waits for the server thread, so the test fails unless the client closed its
                // side.
                assertTrue(closed.get());
            }
        }
    }
}
