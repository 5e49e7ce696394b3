// Stand-in for the video site, on loopback: java stubs/site/VideoSite.java PORT FOLDER
// GET <any path>/embed/video/<id> answers a page titled <id> whose script holds "qualities" built
// from the files <id>-<resolution>.mp4 in FOLDER, each resolution an HLS entry and then the mp4
// file's address; GET /files/<name> serves that file with its length, or 404.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VideoSite {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int embed = path.indexOf("/embed/video/");
            if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                if (file.isFile()) {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (embed >= 0) {
                String id = path.substring(embed + "/embed/video/".length());
                answer(exchange, 200, page(exchange, folder, id).getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    static String page(HttpExchange exchange, File folder, String id) {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        StringBuilder qualities = new StringBuilder();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(id + "-") && name.endsWith(".mp4")) {
                String resolution = name.substring(id.length() + 1, name.length() - 4);
                qualities.append(qualities.length() == 0 ? "" : ",")
                        .append('"').append(resolution).append("\":[")
                        .append("{\"type\":\"application/x-mpegURL\",\"url\":\"").append(base).append(id).append(".m3u8\"},")
                        .append("{\"type\":\"video/mp4\",\"url\":\"").append(base).append(name).append("\"}]");
            }
        }
        String config = qualities.length() == 0 ? "{\"title\":\"" + id + "\"}"
                : "{\"metadata\":{\"qualities\":{" + qualities + "},\"title\":\"" + id + "\"}}";
        return "<html><head><title>" + id + "</title></head><body><script>var config = " + config
                + ";</script></body></html>";
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("video site on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}
