import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on a server's XML reply from its first '<', dropping whatever a server sends ahead of it (a
 * byte-order mark, blank lines, a stray line of output), so that the parser starts at the
 * declaration.
 */
public final class ResponseFilterStream extends InputStream {
    private InputStream in;
    private boolean started;

    public ResponseFilterStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int b = in.read();
        while (!started && b != -1 && b != '<') {
            b = in.read();
        }
        started = true;
        return b;
    }

    public void close() throws IOException {
        in.close();
    }
}
