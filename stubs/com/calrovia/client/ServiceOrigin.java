package com.calrovia.client;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import org.json.*;

/**
 * Stand-in for the service origin https://service.example, which can't be reached here: an HTTPS server on
 * 127.0.0.1:443 (stubs/hosts names it; its key stubs/service-origin.p12 is the trust store) with the sign-in
 * and the VPN settings that the page and the app use.
 */
public final class ServiceOrigin {
    private static HttpsServer server;
    // vpn_client cookie -> {csrf, installation id}; installation id -> its tunnel address.
    private static final Map<String, String[]> sessions = new ConcurrentHashMap<>(); private static final Map<String, String> addresses = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12"); try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509"); managers.init(keys, password); SSLContext tls = SSLContext.getInstance("TLS"); tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/client/session", exchange -> answer(exchange, id -> {
            if (id.length() != 43) return error(400, "installation_id must be 43 characters");
            String cookie = random(), csrf = random(); sessions.put(cookie, new String[] {csrf, id}); exchange.getResponseHeaders().add("Set-Cookie", "vpn_client=" + cookie + "; Path=/; Secure; HttpOnly"); return new JSONObject().put("csrf", csrf);
        }));
        server.createContext("/api/client/vpn/connect-config", exchange -> answer(exchange, id -> {
            String cookie = null; for (String part : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) if (part.startsWith("vpn_client=")) cookie = part.substring(11);
            String[] session = sessions.get(String.valueOf(cookie)); if (session == null) return error(401, "Sign in first.");
            if (!session[0].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")) || !session[1].equals(id)) return error(403, "This session may not connect.");
            String address; synchronized (addresses) { int n = addresses.size(); address = addresses.computeIfAbsent(id, key -> "10.8." + (n / 254 + 1) + "." + (n % 254 + 1)); }
            return new JSONObject().put("addresses", new JSONArray().put(address + "/32")).put("routes", new JSONArray().put("0.0.0.0/0")).put("dns", new JSONArray().put("10.8.0.1")).put("mtu", 1400);
        }));
        server.start();
    }
    interface Handler { JSONObject handle(String installationId) throws Exception; }
    /** Answers a POST whose JSON body carries installation_id; an error reply carries its HTTP status in "status". */
    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        JSONObject reply; try (InputStream in = exchange.getRequestBody()) { reply = handler.handle(new JSONObject(new String(in.readAllBytes(), "UTF-8")).optString("installation_id")); } catch (Exception e) { reply = error(400, "Bad request"); }
        Object status = reply.remove("status"); byte[] out = reply.toString().getBytes("UTF-8"); exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status == null ? 200 : (int) status, out.length); try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }
    private static JSONObject error(int status, String message) { try { return new JSONObject().put("status", status).put("error", message); } catch (JSONException e) { throw new IllegalStateException(e); } }
    private static String random() { byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw); return Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }
}
