/*
 * Stand-in for MSG91's send-email endpoint, which can't be reached from here; it sends no mail.
 * Start it with `java stubs/MSG91Stub.java [port]` (port 8091 by default) and point the service at
 * http://localhost:<port>/api/v5/email/send with MSG91_EMAIL_URL. It refuses a request without an
 * authkey header (401) or without a recipient (400); otherwise it prints each accepted mail's
 * recipients and template variables and answers with a request id of its own.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSG91Stub {
    private static final Pattern TO = Pattern.compile("\"to\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VARIABLES = Pattern.compile("\"variables\"\\s*:\\s*(\\{.*?})", Pattern.DOTALL);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v5/email/send", MSG91Stub::send);
        server.start();
        System.out.println("MSG91 stand-in listening on http://localhost:" + port + "/api/v5/email/send");
    }

    private static void send(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authKey = exchange.getRequestHeaders().getFirst("authkey");
        // Any non-blank authkey is accepted here, whereas MSG91 checks the key against an account.
        if (authKey == null || authKey.isBlank()) {
            answer(exchange, 401, "{\"status\":\"fail\",\"hasError\":true,\"message\":\"authkey is missing\"}");
            return;
        }
        List<String> recipients = new ArrayList<>();
        Matcher to = TO.matcher(body);
        while (to.find()) {
            Matcher email = EMAIL.matcher(to.group(1));
            while (email.find()) {
                recipients.add(email.group(1));
            }
        }
        if (recipients.isEmpty()) {
            answer(exchange, 400, "{\"status\":\"fail\",\"hasError\":true,\"message\":\"no recipient\"}");
            return;
        }
        Matcher variables = VARIABLES.matcher(body);
        String requestId = UUID.randomUUID().toString();
        System.out.println("mail " + requestId + " to " + recipients
                + " variables " + (variables.find() ? variables.group(1) : "{}"));
        answer(exchange, 200, "{\"status\":\"success\",\"hasError\":false,\"data\":{\"unique_id\":\"" + requestId + "\"}}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
