// STAND-IN, not the real thing: a small local replacement for the outside central services that the
// server calls (the WhatsApp gateway for OTP codes and messages). It records what it is sent and
// answers from that. Run: java stubs/PusatStub.java PORT, then point keikopos.otpUrl and
// keikopos.pusatUrl at http://localhost:PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PusatStub {
    private static final List<String> log = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8099");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/whatsapp/otp", ex -> catat(ex));
        server.createContext("/api/whatsapp/message", ex -> catat(ex));
        server.createContext("/api/whatsapp/log", ex -> {
            synchronized (log) { jawab(ex, 200, "[" + String.join(",", log) + "]"); }
        });
        server.start();
        System.out.println("PusatStub listening on " + port);
    }

    /** Keeps the JSON body in order of arrival and answers success. */
    private static void catat(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!"POST".equals(ex.getRequestMethod()) || !body.startsWith("{")) {
            jawab(ex, 400, "{\"success\":false,\"error\":\"body JSON wajib\"}");
            return;
        }
        synchronized (log) { log.add(body); }
        jawab(ex, 200, "{\"success\":true}");
    }

    static void jawab(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
