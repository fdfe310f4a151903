/*
 * Stand-in for the app's web API, which can't be had here: a small HTTP server (JDK only) that
 * serves the stations of data/stations.tsv, keeps favourite and listen counts, ranks the top 20,
 * serves the redirect notice of data/redirect.properties, a logo for every station and the
 * streams the stations point at (plain bytes as audio), and prints every report and count change.
 * It also stands in for the public IP geolocation service (GET /json, reached through the JVM's
 * http.proxyHost): the caller's address is looked up in data/countries.tsv.
 * Run: java stubs/api/webapi/ApiServer.java [port] [data folder]
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApiServer implements HttpHandler {
    private static final String PAIS = "/v1/pais/ca/";
    private static final String[] FIELDS = {"id", "nombre", "url", "url2", "url3", "imagen", "geoblocked", "ciudad", "frecuencia"};

    private final File dataDir;
    private final HttpServer server;
    private final Map<Integer, String[]> stations = new LinkedHashMap<>();
    private final Map<Integer, Integer> favoritas = new HashMap<>();
    private final Map<Integer, Integer> listens = new HashMap<>();
    private final List<String> streams = new ArrayList<>();
    /** Every report and count change received, as printed. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String lastUpdate;

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(new File(dataDir, "stations.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            } else if (cells[0].equals("last_update")) {
                lastUpdate = cells[1];
            } else if (cells[0].equals("streams")) {
                streams.addAll(Arrays.asList(cells).subList(1, cells.length));
            } else {
                int id = Integer.parseInt(cells[0]);
                stations.put(id, cells);
                favoritas.put(id, Integer.parseInt(cells[9]));
                listens.put(id, 0);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                new File(args.length > 1 ? args[1] : "stubs/api/data"));
        api.start();
        System.out.println("Web API stand-in on port " + api.server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/v1/") && !String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ")) {
                send(exchange, 401, "application/json", "{\"code\":401}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/json") && method.equals("GET")) {
                json(exchange, country(exchange.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.equals("/json/redirect/ca.json")) {
                json(exchange, redirect());
            } else if (path.equals(PAIS + "last_update")) {
                json(exchange, "{\"code\":200,\"last_update\":" + quote(lastUpdate) + "}");
            } else if (path.equals(PAIS + "emisoras")) {
                json(exchange, "{\"code\":200,\"last_update\":" + quote(lastUpdate) + ",\"data\":" + emisoras() + "}");
            } else if (path.equals(PAIS + "favorita") && method.equals("GET")) {
                json(exchange, "{\"code\":200,\"data\":" + top20() + "}");
            } else if (path.startsWith(PAIS + "favorita/") && method.equals("PUT")) {
                int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                boolean add = "true".equals(param(form, "favorita"));
                count(favoritas, id, add ? 1 : -1, "favorita " + id + " " + add);
                json(exchange, "{\"code\":200}");
            } else if (path.startsWith(PAIS + "listen/") && method.equals("PUT")) {
                int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                count(listens, id, 1, "listen " + id);
                json(exchange, "{\"code\":200}");
            } else if (path.equals("/v1/inframail/ca") && method.equals("PUT")) {
                report("inframail " + param(form, "error"));
                json(exchange, "{\"code\":200}");
            } else if (path.equals("/v1/error") && method.equals("POST")) {
                report("error id_emisora=" + param(form, "id_emisora") + " message=" + param(form, "message"));
                json(exchange, "{\"code\":200}");
            } else if (path.startsWith("/images/stations/ca/") && hasImage(path.substring(path.lastIndexOf('/') + 1))) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, "logo.png").toPath()));
            } else if (path.startsWith("/streams/") && streams.contains(path.substring(9))) {
                byte[] audio = new byte[16384];
                Arrays.fill(audio, (byte) 0x55);
                send(exchange, 200, "audio/mpeg", audio);
            } else {
                send(exchange, 404, "application/json", "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"code\":400}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String redirect() throws IOException {
        Properties notice = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(new File(dataDir, "redirect.properties").toPath()), StandardCharsets.UTF_8)) {
            notice.load(reader);
        }
        return "{\"active\":" + Boolean.parseBoolean(notice.getProperty("active")) + ",\"tittle\":" + quote(notice.getProperty("tittle"))
                + ",\"message\":" + quote(notice.getProperty("message")) + ",\"url\":" + quote(notice.getProperty("url")) + "}";
    }

    /** The geolocation answer for an address: its country from data/countries.tsv, else a failed status. */
    private String country(String address) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "countries.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (cells.length > 1 && cells[0].equals(address)) {
                report("country " + address + " -> " + cells[1]);
                return "{\"status\":\"success\",\"countryCode\":" + quote(cells[1]) + "}";
            }
        }
        report("country " + address + " -> fail");
        return "{\"status\":\"fail\"}";
    }

    private String emisoras() {
        StringBuilder json = new StringBuilder("[");
        for (String[] cells : stations.values()) {
            json.append(json.length() > 1 ? ",{" : "{");
            for (int i = 0; i < FIELDS.length; i++) {
                if (!cells[i].equals("-")) {
                    boolean number = i == 0 || i == 6;
                    json.append(json.charAt(json.length() - 1) == '{' ? "" : ",").append(quote(FIELDS[i])).append(':')
                            .append(number ? cells[i] : quote(cells[i]));
                }
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private synchronized String top20() {
        List<Integer> ids = new ArrayList<>(stations.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return favoritas.get(b) - favoritas.get(a);
            }
        });
        StringBuilder json = new StringBuilder("[");
        for (int id : ids.subList(0, Math.min(20, ids.size()))) {
            String[] cells = stations.get(id);
            json.append(json.length() > 1 ? "," : "").append("{\"idEmiFavorita\":").append(id).append(",\"nombre\":").append(quote(cells[1]))
                    .append(",\"url\":").append(quote(cells[2])).append(",\"imagen\":").append(quote(cells[5]))
                    .append(",\"favorita\":").append(favoritas.get(id)).append('}');
        }
        return json.append(']').toString();
    }

    private boolean hasImage(String imagen) {
        for (String[] cells : stations.values())
            if (cells[5].equals(imagen))
                return true;
        return false;
    }

    private synchronized void count(Map<Integer, Integer> counts, int id, int change, String what) {
        if (!counts.containsKey(id))
            throw new IllegalArgumentException("No station " + id);
        counts.put(id, counts.get(id) + change);
        report(what + " -> " + counts.get(id));
    }

    private void report(String event) {
        events.add(event);
        System.out.println("[web API] " + event);
    }

    private static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < ' ')
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
