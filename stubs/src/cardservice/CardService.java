package cardservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the card service behind the JAD's URL and BURL, which cannot be had here. On this
 * machine's loopback address it answers the four calls the MIDlet makes under
 * /ECARDS1.5/Swedish/xml/, building each reply for the request from its data folder, read anew
 * for every request: catalogue.txt (the catalogue; its first lines say its layout) and a folder a
 * content id with that content's files.
 * <ul>
 * <li>reg.php: a new registration code each call</li>
 * <li>index.php: the catalogue XML</li>
 * <li>catInfo.php: the update XML</li>
 * <li>fetchImage.php?id=&amp;f=: the file f of content id, or 404</li>
 * </ul>
 * Run: java cardservice.CardService DATA_FOLDER [PORT] (the port defaults to 8377).
 */
public final class CardService {
    /** The path and query of each request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File data;
    private final HttpServer server;
    private int registrations;

    public CardService(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ECARDS1.5/Swedish/xml/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8377;
        new CardService(new File(args[0]), port);
        System.out.println("card service: serving " + args[0] + " on port " + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        System.out.println("card service: " + requests.get(requests.size() - 1));
        Map<String, String> parameters = parameters(query);
        String script = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        String type = "text/xml; charset=UTF-8";
        if (script.equals("reg.php")) {
            type = "text/html";
            body = register().getBytes("UTF-8");
        } else if (script.equals("index.php")) {
            body = catalogue(read()).getBytes("UTF-8");
        } else if (script.equals("catInfo.php")) {
            body = catInfo(read()).getBytes("UTF-8");
        } else if (script.equals("fetchImage.php")) {
            String file = parameters.get("f");
            File content = new File(new File(data, "" + parameters.get("id")), file == null ? "" : file);
            if (content.isFile()) {
                type = content.getName().endsWith(".png") ? "image/png" : "image/gif";
                body = Files.readAllBytes(content.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String register() {
        registrations++;
        return Long.toString(System.currentTimeMillis(), 36) + registrations;
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    /** The lines of catalogue.txt, each "key=value"; comments and blank lines left out. */
    private List<String[]> read() throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(data, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
            int equals = line.indexOf('=');
            if (!line.startsWith("#") && equals > 0) {
                lines.add(new String[] {line.substring(0, equals).trim(), line.substring(equals + 1).trim()});
            }
        }
        return lines;
    }

    private static String value(List<String[]> lines, String key) {
        for (String[] line : lines) {
            if (line[0].equals(key)) {
                return line[1];
            }
        }
        return "";
    }

    /** The catalogue in the order the MIDlet's parser reads it: amounts before what they count. */
    private static String catalogue(List<String[]> lines) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cataloguecheck>\n");
        for (String key : new String[] {"version", "appversion", "expirydate", "tickertext"}) {
            xml.append(element(key, value(lines, key)));
        }
        for (String key : new String[] {"spotlightone", "spotlighttwo"}) {
            String[] card = value(lines, key).split("\\|");
            xml.append('<').append(key).append('>').append(element("id", card[0]))
                    .append(element("description", field(card, 1))).append(element("tariff", field(card, 2)))
                    .append("</").append(key).append(">\n");
        }
        int categories = 0;
        for (String[] line : lines) {
            categories += line[0].equals("category") ? 1 : 0;
        }
        xml.append(element("categoryamount", "" + categories));
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i)[0].equals("category")) {
                continue;
            }
            String[] category = lines.get(i)[1].split("\\|");
            int cards = 0;
            while (i + cards + 1 < lines.size() && lines.get(i + cards + 1)[0].equals("card")) {
                cards++;
            }
            xml.append("<category>").append(element("id", category[0])).append(element("name", field(category, 1)))
                    .append(element("contentamount", "" + cards));
            for (int j = i + 1; j <= i + cards; j++) {
                String[] card = lines.get(j)[1].split("\\|");
                xml.append("<content>").append(element("id", card[0])).append(element("description", field(card, 1)))
                        .append(element("tariff", field(card, 2))).append(element("expirydate", field(card, 3)))
                        .append("</content>\n");
            }
            xml.append("</category>\n");
        }
        return xml.append("</cataloguecheck>\n").toString();
    }

    private static String catInfo(List<String[]> lines) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catinfo>\n");
        for (String key : new String[] {"version", "tickertext", "updateFinishedText", "updatetagline",
                "interstitalText", "appUrl", "appReplaceUrl"}) {
            xml.append(element(key, value(lines, key)));
        }
        return xml.append("</catinfo>\n").toString();
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    /** An element with its text escaped; none for an empty value, which the MIDlet reads as absent. */
    private static String element(String name, String text) {
        if (text.isEmpty()) {
            return "";
        }
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">\n";
    }
}
