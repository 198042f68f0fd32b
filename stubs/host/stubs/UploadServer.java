/*
 * Replacement for the server the app uploads its logs to: answers POST <base>/csv, form-encoded
 * with the fields id, serial, name and dataset, by storing the dataset as <folder>/<serial>/<name>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {

    public final File folder;
    private final HttpServer server;

    public UploadServer(String baseUrl, File folder) throws IOException {
        this.folder = folder;
        URI base = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath() + "csv", this::store);
        server.start();
    }

    private void store(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        File serialFolder = new File(folder, form.get("serial"));
        serialFolder.mkdirs();
        Files.write(new File(serialFolder, form.get("name")).toPath(), form.get("dataset").getBytes(StandardCharsets.UTF_8));
        byte[] answer = ("stored " + form.get("name") + " of user " + form.get("id")).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
