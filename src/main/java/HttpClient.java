/*
 * Opens HTTP GET streams for paths under a base URL: escapes spaces, sends Accept and User-Agent
 * headers, follows 302 redirects, and falls back from Config.url to Config.baseUrl when a request
 * fails. replace is the helper that escapes the path.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
    /**
     * Built once at class load from the device's reported profile and configuration properties.
     */
    private static String userAgent = "Ecards J2ME Profile/"
            + System.getProperty("microedition.profiles")
            + " Configuration/"
            + System.getProperty("microedition.configuration");

    /**
     * Scans left to right without overlap: replace("a b c", " ", "%20") gives "a%20b%20c".
     */
    public static String replace(String in, String pattern, String out) {
        int idx = in.indexOf(pattern);
        StringBuffer buffer = new StringBuffer();
        while (idx != -1) {
            buffer.append(in.substring(0, idx)).append(out);
            in = in.substring(idx + pattern.length());
            idx = in.indexOf(pattern);
        }
        buffer.append(in);
        return buffer.toString();
    }

    /**
     * Only spaces in the path are escaped. From Config.url, a final non-200 response or any
     * IOException is retried against Config.baseUrl with the same escaped path. For other base
     * URLs the error propagates.
     */
    public static DataInputStream fetchStream(String baseUrl, String thisPart, String httpAccepts) throws SecurityException, IOException {
        HttpConnection hc = null;
        DataInputStream din = null;

        String thispartscrubbed = replace(thisPart, " ", "%20");

        String url = baseUrl + "/" + thispartscrubbed;

        try {
            // The true flag asks for timeout exceptions.
            hc = (HttpConnection) Connector.open(url, Connector.READ, true);
            hc.setRequestMethod(HttpConnection.GET);
            hc.setRequestProperty("Accept", httpAccepts);
            hc.setRequestProperty("User-Agent", userAgent);
            int res = hc.getResponseCode();
            switch (res) {
                case HttpConnection.HTTP_OK:
                    break;
                // Keeps following Location headers while the response is 302. Failures here become
                // an IOException, which the outer catch also routes to the fallback.
                case HttpConnection.HTTP_MOVED_TEMP:

                    String redir = hc.getHeaderField("Location");
                    hc.close();
                    try {
                        hc = (HttpConnection) Connector
                                .open(redir, Connector.READ, true);
                        res = hc.getResponseCode();
                        while (res == 302) {
                            redir = hc.getHeaderField("Location");
                            hc.close();
                            hc = (HttpConnection) Connector.open(redir,
                                    Connector.READ, true);
                            res = hc.getResponseCode();
                        }

                    } catch (Exception e) {
                        throw new IOException(e.toString());
                    }
                    if (res != HttpConnection.HTTP_OK) {
                        throw new IOException("Http Error, response Code is " + res);
                    }
                    break;
                default:
                    hc.close();
                    IOException rescodeerror = new IOException(
                            "Http Error, response Code is " + res);
                    // A failed request to the primary URL is repeated on the fallback base instead
                    // of throwing.
                    if (baseUrl.equals(Config.url)) {
                        return fetchStream(Config.baseUrl, thispartscrubbed,
                                httpAccepts);
                    }
                    throw rescodeerror;
            }

            hc.getLength();
            din = hc.openDataInputStream();
            return din;
        } catch (IOException ioe) {
            // The connection is closed before falling back or rethrowing, and a failure to close
            // is ignored.
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException e) {
            }
            if (baseUrl.equals(Config.url)) {
                return fetchStream(Config.baseUrl, thispartscrubbed,
                        httpAccepts);
            }
            throw ioe;
        }
    }
}
