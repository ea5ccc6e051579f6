package cmswebservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the kit's CMS web service, which can't be reached from here: HTTPS on 127.0.0.1
 * for cms-webservice.example and cms-webservice-cn.example (mapped by the hosts file beside this
 * folder, the certificate made by the build). It serves the products and looks feeds of the
 * brandHashId asked for from feeds/BRAND/, answers {"status":"no_update"} when the request's
 * timestamp is not older than the feed's, and the look thumbnails from thumbnails/. An unknown
 * brand or path gets 404 with an error status.
 *
 * By hand: java stubs/cms-webservice/src/cmswebservice/CmsWebService.java [DATA_DIR [KEYSTORE [PORT]]]
 */
public class CmsWebService {
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final Pattern FEED_TIMESTAMP = Pattern.compile("\"timestamp\"\\s*:\\s*(\\d+)");

    public static HttpsServer start(final File dataDir, File keystore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v3.1/makeup/getUpcData", new FeedHandler(dataDir, "products.json"));
        server.createContext("/api/v3.1/look/getLooks", new FeedHandler(dataDir, "looks.json"));
        server.createContext("/thumbnails/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                File file = new File(new File(dataDir, "thumbnails"), new File(exchange.getRequestURI().getPath()).getName());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    sendError(exchange, "no such thumbnail");
                }
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                sendError(exchange, "unknown path");
            }
        });
        server.start();
        return server;
    }

    private static final class FeedHandler implements HttpHandler {
        private final File dataDir;
        private final String feedName;

        FeedHandler(File dataDir, String feedName) {
            this.dataDir = dataDir;
            this.feedName = feedName;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            log(exchange);
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String brand = query.get("brandHashId");
            File feed = new File(new File(new File(dataDir, "feeds"), brand == null ? "" : new File(brand).getName()), feedName);
            if (brand == null || brand.isEmpty() || !feed.isFile()) {
                sendError(exchange, "unknown brandHashId");
                return;
            }
            byte[] body = Files.readAllBytes(feed.toPath());
            Matcher timestamp = FEED_TIMESTAMP.matcher(new String(body, StandardCharsets.UTF_8));
            String asked = query.get("timestamp");
            if (asked != null && timestamp.find() && Long.parseLong(asked) >= Long.parseLong(timestamp.group(1))) {
                body = "{\"status\": \"no_update\"}".getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void log(HttpExchange exchange) {
        System.out.println("CmsWebService " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    private static void sendError(HttpExchange exchange, String message) throws IOException {
        send(exchange, 404, ("{\"status\": \"error\", \"message\": \"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/cms-webservice");
        File keystore = new File(args.length > 1 ? args[1] : "target/cms-webservice.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        start(dataDir, keystore, port);
        System.out.println("CmsWebService serving " + dataDir + " on 127.0.0.1:" + port);
    }
}
