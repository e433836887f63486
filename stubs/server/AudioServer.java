// Stand-in for the app's audio servers, which can't be had here: a small local HTTP server that
// serves the audio files of a folder under /audio/<file> and answers the download-location
// requests (/filesets/<fileset>/<chapter>/<number> and /download?fileset=&chapter=&number=) with
// {"data":[{"path":"<url of the file>"}]}, the file being "<chapter>_<number>.<ext>" of the folder.
// A wrong "key" is refused with 403, a missing file with 404.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AudioServer {
    private final File folder;
    private final String apiKey;
    private HttpServer server;

    public AudioServer(File folder, String apiKey) {
        this.folder = folder;
        this.apiKey = apiKey;
    }

    /**
     * Starts on a free port of this machine.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/audio/", this::serveFile);
        server.createContext("/filesets/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            answerLocation(exchange, parts.length > 4 ? parts[3] : "", parts.length > 4 ? parts[4] : "");
        });
        server.createContext("/download", exchange -> {
            Map<String, String> query = query(exchange);
            answerLocation(exchange, query.get("chapter"), query.get("number"));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/audio/".length()));
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void answerLocation(HttpExchange exchange, String chapter, String number) throws IOException {
        if (!apiKey.equals(query(exchange).get("key"))) {
            send(exchange, 403, new byte[0]);
            return;
        }
        String[] names = folder.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(chapter + "_" + number + ".")) {
                String json = "{\"data\":[{\"path\":\"" + getUrl() + "audio/" + names[i] + "\"}]}";
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
