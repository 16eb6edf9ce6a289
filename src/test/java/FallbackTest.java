/*
 * Checks HttpClient against failing and redirecting servers. With URL pointing at a port where
 * nothing listens, reg.php and index.php still reach the card service once each through the BURL
 * default. fetchStream follows a 302 to an absolute Location and escapes spaces in the path it is
 * given.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class FallbackTest {
    /**
     * One phone for the whole class, started once, because the emulator runs one MIDlet a JVM.
     */
    private static Phone phone;

    @BeforeClass
    public static void startWithNothingAtUrl() throws Exception {
        // Binding port 0 and closing the socket gives a port that was free a moment ago, so calls
        // to URL find nothing there.
        ServerSocket nothing = new ServerSocket(0);
        int port = nothing.getLocalPort();
        nothing.close();
        phone = new Phone().start(Phone.DATA, "URL: http://localhost:" + port);
    }

    @Test
    public void whenUrlFailsEveryCallGoesToBurl() throws Exception {
        phone.waitForScreen(1);
        assertEquals(1, phone.asked("reg.php"));
        assertEquals(1, phone.asked("index.php"));
        // Two entries in categories show that the index reply was parsed as well as requested.
        assertEquals(2, ((String[][]) Phone.get(phone.canvas(), "categories")).length);
    }

    @Test
    public void followsRedirectsAndEscapesSpacesInThePath() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server's own address is known before it starts, so the handler can build an absolute
        // redirect target on the same base.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", base + "/new%20card");
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] reply = path.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
            exchange.close();
        });
        server.start();
        // The server echoes the raw path it was asked for, so the reply shows both that the
        // redirect was followed and how spaces were escaped: "a new card" arrives as
        // /a%20new%20card.
        assertEquals("/new%20card", read(HttpClient.fetchStream(base, "old", "text/plain")));
        assertEquals("/a%20new%20card", read(HttpClient.fetchStream(base, "a new card", "text/plain")));
        server.stop(0);
    }

    /**
     * Reads to the end of the stream, one char per byte, which is enough for these ASCII paths.
     */
    private static String read(DataInputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        return text.toString();
    }
}
