// Stand-in for the union's member portal, a server that can't be had here. It knows its members and
// the emergency number from members.properties beside it, and checks the app's logins for real:
// action=applogin with username and the lower-case hex MD5 of the member's password. A wrong login
// gets the portal's error text; a right one gets the member's page, or on an "emergency" path the
// emergency number, and a deviceID it carries is printed as that member's device registration.
// Start: java stubs/portal/portal/Portal.java PORT [DATA_FILE]
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Portal {

    public static HttpServer start(int port, Path data, PrintStream out) throws IOException {
        Properties members = new Properties();
        try (Reader in = Files.newBufferedReader(data)) {
            members.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String page = "<h1>Union news</h1>";
            if ("applogin".equals(query.get("action"))) {
                String username = query.getOrDefault("username", "");
                String password = members.getProperty("member." + username);
                if (password == null || !md5(password).equals(query.get("password"))) {
                    page = "<p class=\"errortext\"><b>Incorrect username or password.</b></p>";
                } else {
                    String deviceId = query.getOrDefault("deviceID", "");
                    if (!deviceId.isEmpty()) {
                        out.println("device registration: member " + username + ", device " + deviceId);
                    }
                    page = exchange.getRequestURI().getPath().contains("emergency")
                            ? "<h1>Tel:" + members.getProperty("emergency") + "</h1>"
                            : "<h1>Members' page of " + username + "</h1>";
                }
            }
            byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/portal/portal/members.properties"), System.out);
        System.out.println("member portal stand-in on http://127.0.0.1:" + port + "/");
    }
}
