// Stand-in for the tracking collector server, which can't be had here. Run it with
//   java stubs/collector/CollectorServer.java PORT [STATUS] [SAMPLING_INFO_FILE]
// It listens on 127.0.0.1:PORT and takes POST .../<appId>/event (a JSON array of logs, inflated
// when its Content-Encoding is deflate) and POST .../<appId>/heartbeat (a JSON array). It keeps and
// prints each log, answers STATUS (200 when not given), and answers a heartbeat with the sampling
// info JSON read from SAMPLING_INFO_FILE ({} when none).
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public final class CollectorServer {
    public final HttpServer server;
    /** Each received request as "event <body>" or "heartbeat <body>". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile int status;
    private final String samplingInfo;

    private CollectorServer(int port, int status, String samplingInfo) throws IOException {
        this.status = status;
        this.samplingInfo = samplingInfo;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CollectorServer start(int port, int status, String samplingInfo) throws IOException {
        return new CollectorServer(port, status, samplingInfo);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        InputStream in = new ByteArrayInputStream(raw);
        if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new InflaterInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String kind = path.endsWith("/heartbeat") ? "heartbeat" : path.endsWith("/event") ? "event" : null;
        int answerStatus = kind == null ? 404 : status;
        if (kind != null) {
            received.add(kind + " " + body);
            System.out.println("[collector] " + exchange.getRequestMethod() + " " + path + " ("
                    + exchange.getRequestHeaders().getFirst("User-Agent") + ") -> " + answerStatus + ": " + body);
        }
        byte[] answer = ("heartbeat".equals(kind) ? samplingInfo : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answerStatus, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        String samplingInfo = args.length > 2 ? Files.readString(Path.of(args[2])) : "{}";
        start(port, status, samplingInfo);
        System.out.println("[collector] listening on 127.0.0.1:" + port + ", answering " + status);
    }
}
