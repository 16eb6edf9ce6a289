/*
 * Every request gets the same well-formed XML reply, whose root is error, from a local HttpServer.
 * The MIDlet must land on screen 20, and Fire there must end it.
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ErrorScreenTest {
    @Test
    public void aReplyWithAnotherRootEndsOnTheErrorScreenWhichLeaves() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for both URL and BURL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "<?xml version=\"1.0\"?><error>closed for the night</error>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // These settings come before the defaults of Phone.launch, which keeps only the first line
        // for each key, so both URL and BURL point at this server.
        Phone phone = new Phone().start(Phone.DATA, "URL: http://localhost:" + port, "BURL: http://127.0.0.1:" + port,
                "REG: R-JAD");
        phone.waitForScreen(20);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.midlet() == null);
        server.stop(0);
    }
}
