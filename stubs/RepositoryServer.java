/*
 * Stand-in, for trying and testing the plugin on this machine, for a remote Maven repository, GCP
 * Artifact Registry and Maven Central's Portal. It serves a folder over HTTP on 127.0.0.1:
 * - PUT stores the body under the request's path, when the request carries the credentials the
 *   server was started with (HTTP Basic user:password, or the Bearer token that stubs/gcloud
 *   prints); else 401. With --fail N, the first N PUTs answer 500.
 * - GET serves the file, 404 when absent.
 * - POST /api/v1/publisher/upload takes the Portal's multipart bundle (part `bundle`) with
 *   `Authorization: Bearer base64(user:password)`, unzips it under the folder and answers a new
 *   deployment id.
 * Each request is printed as "METHOD URI STATUS".
 *
 * Start: java stubs/RepositoryServer.java --root DIR [--port 8081] [--user user] [--password password]
 *        [--token stub-gcloud-token] [--fail 0]      (--port 0 picks a free port; the first line names it)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RepositoryServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path root = Path.of(options.getOrDefault("root", ".")).toAbsolutePath().normalize();
        String userPassword = Base64.getEncoder().encodeToString(
            (options.getOrDefault("user", "user") + ":" + options.getOrDefault("password", "password")).getBytes());
        Set<String> putAuthorizations = Set.of("Basic " + userPassword, "Bearer " + options.getOrDefault("token", "stub-gcloud-token"));
        AtomicInteger failures = new AtomicInteger(Integer.parseInt(options.getOrDefault("fail", "0")));

        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(options.getOrDefault("port", "8081"))), 0);
        server.createContext("/", exchange -> {
            try {
                String method = exchange.getRequestMethod();
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String path = exchange.getRequestURI().getPath();
                Path file = root.resolve(path.substring(1)).normalize();
                byte[] answer = new byte[0];
                int status;
                if (!file.startsWith(root)) {
                    status = 400;
                } else if (method.equals("GET")) {
                    status = Files.isRegularFile(file) ? 200 : 404;
                    if (status == 200) answer = Files.readAllBytes(file);
                } else if (method.equals("PUT")) {
                    if (!putAuthorizations.contains(authorization)) {
                        status = 401;
                    } else if (failures.getAndDecrement() > 0) {
                        status = 500;
                    } else {
                        Files.createDirectories(file.getParent());
                        Files.write(file, exchange.getRequestBody().readAllBytes());
                        status = 201;
                    }
                } else if (method.equals("POST") && path.equals("/api/v1/publisher/upload")) {
                    if (!("Bearer " + userPassword).equals(authorization)) {
                        status = 401;
                    } else {
                        unzipBundle(exchange, root);
                        status = 201;
                        answer = UUID.randomUUID().toString().getBytes();
                    }
                } else {
                    status = 405;
                }
                System.out.println(method + " " + exchange.getRequestURI() + " " + status);
                System.out.flush();
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + root);
        System.out.flush();
    }

    /** Unzips the multipart body's part `bundle`: the bytes after its headers, up to the next boundary. */
    private static void unzipBundle(HttpExchange exchange, Path root) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes();
        int start = indexOf(body, "\r\n\r\n".getBytes(), 0) + 4;
        if (!new String(body, 0, start).contains("name=\"bundle\"")) throw new IOException("no part named bundle");
        int end = indexOf(body, boundary, start);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, end - start))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) throw new IOException("entry outside the root: " + entry.getName());
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        throw new IllegalArgumentException("malformed multipart body");
    }
}
