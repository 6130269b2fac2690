// STAND-IN, not the real thing: a small local replacement for the outside central services that the
// server calls (the WhatsApp gateway for OTP codes and messages, the activation lookup, and the AI
// model behind OCR and help). It records what it is sent and answers from that. Run from the project
// root: java stubs/PusatStub.java PORT, then point keikopos.otpUrl and keikopos.pusatUrl at
// http://localhost:PORT and an OCR config's baseUrl at http://localhost:PORT/v1/chat/completions.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        server.createContext("/api/activation/lookup", PusatStub::aktivasi);
        server.createContext("/v1/chat/completions", PusatStub::model);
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

    /** Looks the code up in stubs/aktivasi.txt (lines code;paket;hari). */
    private static void aktivasi(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        String code = q != null && q.startsWith("code=") ? URLDecoder.decode(q.substring(5), StandardCharsets.UTF_8) : "";
        for (String baris : Files.readAllLines(Path.of("stubs", "aktivasi.txt"))) {
            String[] f = baris.split(";");
            if (f.length == 3 && f[0].equals(code)) {
                jawab(ex, 200, "{\"code\":\"" + f[0] + "\",\"paket\":\"" + f[1] + "\",\"hari\":" + f[2].trim() + "}");
                return;
            }
        }
        jawab(ex, 404, "{\"error\":\"Kode aktivasi tidak ditemukan\"}");
    }

    /** Stands in for the AI model: an image is answered with one item built from its media type and
     *  size, a question with itself; the key "gagal" answers 500. */
    private static void model(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).contains("gagal")) {
            jawab(ex, 500, "{\"error\":\"kunci ditolak\"}");
            return;
        }
        Matcher gambar = Pattern.compile("data:([^;\"]+);base64,([^\"]*)").matcher(body);
        Matcher tanya = Pattern.compile("\"role\":\"user\",\"content\":(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(body);
        String isi;
        if (gambar.find()) {
            int n = Base64.getDecoder().decode(gambar.group(2)).length;
            isi = "\"{\\\"items\\\":[{\\\"nama\\\":\\\"" + gambar.group(1) + " " + n + " bytes\\\",\\\"qty\\\":" + (n % 9 + 1) + "}]}\"";
        } else isi = tanya.find() ? tanya.group(1) : "\"\"";
        jawab(ex, 200, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":" + isi + "}}]}");
    }

    static void jawab(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
