// Stand-in for a Discord webhook endpoint: prints every post it receives, for runs and tests on this machine.
package standin.webhook;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers 204 to every POST and prints its JSON, or the payload_json part and file name of a multipart post. */
public final class WebhookReceiver {

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String> posts = new CopyOnWriteArrayList<>();

    public WebhookReceiver(int port, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String line;
            if (type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String json = "";
                String file = "";
                for (String part : body.split(Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split < 0) continue;
                    String head = part.substring(0, split);
                    if (head.contains("name=\"payload_json\"")) {
                        json = part.substring(split + 4).trim();
                    }
                    Matcher m = FILE_NAME.matcher(head);
                    if (m.find()) file = m.group(1) + " (" + (part.length() - split - 6) + " bytes)";
                }
                line = exchange.getRequestURI().getPath() + " multipart file=" + file + " payload_json="
                        + new String(json.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else {
                line = exchange.getRequestURI().getPath() + " json="
                        + new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            posts.add(line);
            out.println("[webhook] " + line);
            // Every request gets 204 with an empty body, whatever its method, path or query, and
            // nothing is checked; Discord rejects a wrong webhook token and answers a post with
            // ?wait=true with 200 and the created message.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getPosts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: WebhookReceiver [port]; prints posts until stopped. */
    public static void main(String[] args) throws IOException {
        WebhookReceiver receiver = new WebhookReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8095, System.out);
        System.out.println("[webhook] listening on http://127.0.0.1:" + receiver.getPort() + "/");
    }
}
