/*
 * Stand-in for the vendor's web service, which can't be reached here: the version check
 * (GET /wp-json/bc7215_app/ver/latest/) and the conversion of IR wave data
 * (POST /wp-json/bc7215_app/convert/), on the JDK's own HTTP server bound to 127.0.0.1.
 *
 *   java stubs/server/vendorstub/VendorServer.java PORT VERSION RELEASE_NOTES DOWNLOAD_URL
 *
 * then start the app with -Dvendor.url=http://127.0.0.1:PORT. Tests start it in-process.
 */
package vendorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: VendorServer PORT VERSION RELEASE_NOTES DOWNLOAD_URL");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("vendor service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free one; the server's address tells which. */
    public static HttpServer start(int port, String version, String releaseNotes, String downloadUrl)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wp-json/bc7215_app/ver/latest/", exchange -> reply(exchange, 200,
                ("{\"status\":\"success\",\"data\":{\"version\":" + quote(version)
                        + ",\"releaseNotes\":" + quote(releaseNotes)
                        + ",\"downloadUrl\":" + quote(downloadUrl) + "}}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/wp-json/bc7215_app/convert/", exchange -> {
            byte[] converted = convert(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (converted == null) {
                reply(exchange, 400, "wave data: at least four durations in microseconds".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, converted);
            }
        });
        server.start();
        return server;
    }

    /**
     * Whitespace-separated mark/space durations: the first pair is the leader, each later pair one
     * bit (1 when its space is longer than twice its mark), packed LSB first. The reply, byte-stuffed:
     * status 0, f6 01, signature, 32 format bytes (leader mark and space, little-endian, then 0),
     * f5 02, the bit count low byte first, the data bytes. Null for text that can't be read.
     */
    static byte[] convert(String text) {
        String[] tokens = text.trim().split("\\s+");
        if (tokens.length < 4) {
            return null;
        }
        int[] us = new int[tokens.length];
        try {
            for (int i = 0; i < tokens.length; i++) {
                us[i] = Integer.parseInt(tokens[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        int bits = (us.length - 2) / 2;
        byte[] reply = new byte[40 + (bits + 7) / 8];
        reply[1] = (byte) 0xf6;
        reply[2] = 1;
        reply[4] = (byte) us[0];
        reply[5] = (byte) (us[0] >> 8);
        reply[6] = (byte) us[1];
        reply[7] = (byte) (us[1] >> 8);
        reply[36] = (byte) 0xf5;
        reply[37] = 2;
        reply[38] = (byte) bits;
        reply[39] = (byte) (bits >> 8);
        for (int i = 0; i < bits; i++) {
            if (us[3 + 2 * i] > 2 * us[2 + 2 * i]) {
                reply[40 + i / 8] |= (byte) (1 << (i % 8));
            }
        }
        ByteArrayOutputStream stuffed = new ByteArrayOutputStream();
        for (byte b : reply) {
            if (b == 0x7a || b == 0x7b) {
                stuffed.write(0x7b);
                stuffed.write(b | 0x80);
            } else {
                stuffed.write(b);
            }
        }
        return stuffed.toByteArray();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
