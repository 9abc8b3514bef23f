/*
 * Runs one VPN tunnel for the whole process in two steps. The static start call posts the
 * installation id to the origin's connect-config endpoint, stores the JSON settings it returns and
 * starts the service; onStartCommand then turns those settings into a VpnService.Builder
 * interface. Every field is static and changed under the class lock, so statusJson, disconnect and
 * the service callbacks all see the same state. The state goes from disconnected to connecting to
 * connected, or to error with code tunnel_failed.
 */
package com.calrovia.client;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalroViaService extends VpnService {
    static final class StartRequest { final String origin, cookie, csrf, installationId; StartRequest(String origin, String cookie, String csrf, String installationId) { this.origin = origin; this.cookie = cookie; this.csrf = csrf; this.installationId = installationId; } }
    // One tunnel per process: the settings fetched by start, the established interface and its state.
    private static JSONObject settings; private static ParcelFileDescriptor tunnel; private static long startedAt; private static String state = "disconnected", errorCode;

    /**
     * connected is true only when state is exactly "connected". error_code is added only while an
     * error is set. started_at is 0 whenever close has run, because close resets it. JSONException
     * is rethrown unchecked so that callers need not declare it.
     */
    static synchronized JSONObject statusJson() { try { JSONObject status = new JSONObject().put("connected", "connected".equals(state)).put("started_at", startedAt).put("mode", "tunnel").put("connectionState", state); return errorCode == null ? status : status.put("error_code", errorCode); } catch (JSONException error) { throw new IllegalStateException(error); } }
    /**
     * Fetches the tunnel settings from the origin with the session's cookie and CSRF token. A refusal
     * throws with the server's error message; on success the service is started to build the tunnel.
     */
    static JSONObject start(Context context, StartRequest request) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(request.origin + "/api/client/vpn/connect-config").openConnection(); http.setRequestMethod("POST"); http.setDoOutput(true); http.setRequestProperty("Content-Type", "application/json"); http.setRequestProperty("Cookie", request.cookie); http.setRequestProperty("X-CSRF-Token", request.csrf);
        try (OutputStream out = http.getOutputStream()) { out.write(new JSONObject().put("installation_id", request.installationId).toString().getBytes(StandardCharsets.UTF_8)); }
        // Any status outside 200–299 is read from the error stream. The "\\A" delimiter makes
        // Scanner return the whole stream as one token, so a body that is not JSON throws here
        // instead of giving a message.
        int code = http.getResponseCode(); JSONObject body; try (InputStream in = code / 100 == 2 ? http.getInputStream() : http.getErrorStream()) { body = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
        // A 403 with {"error":"This session may not connect."} throws an IOException with that
        // text; a body without "error" gives "Connection failed".
        if (code / 100 != 2) throw new IOException(body.optString("error", "Connection failed"));
        // settings must be stored before startService, because onStartCommand reads them under the
        // same lock. Clearing errorCode hides an earlier tunnel_failed.
        synchronized (CalroViaService.class) { settings = body; state = "connecting"; errorCode = null; }
        // The reply reports connectionState "connecting" with accepted true. The interface itself
        // is built later, when the system delivers onStartCommand.
        context.startService(new Intent(context, CalroViaService.class)); return statusJson().put("accepted", true);
    }
    /**
     * close runs first, and it leaves an error state in place; the assignment after it then forces
     * "disconnected" even after an error.
     */
    static JSONObject disconnect(Context context) { close(); synchronized (CalroViaService.class) { state = "disconnected"; errorCode = null; } context.stopService(new Intent(context, CalroViaService.class)); return statusJson(); }
    /**
     * Closes the tunnel. An error stays visible until the next start or disconnect.
     */
    private static synchronized void close() { try { if (tunnel != null) tunnel.close(); } catch (IOException ignored) {} tunnel = null; startedAt = 0; if (!"error".equals(state)) state = "disconnected"; }

    /**
     * Builds the tunnel from the fetched settings. establish() gives null when the VPN consent was
     * withdrawn, which is reported as an error status.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The whole build holds the class lock, so statusJson never sees half-updated fields. A
        // missing key or a non-integer mtu throws and ends in the error branch.
        synchronized (CalroViaService.class) { try { Builder builder = new Builder().setSession("CalroVia").setMtu(settings.getInt("mtu"));
            for (String key : new String[] {"addresses", "routes"}) { JSONArray list = settings.getJSONArray(key); for (int i = 0; i < list.length(); i++) { String[] net = list.getString(i).split("/"); if (key.equals("routes")) builder.addRoute(net[0], Integer.parseInt(net[1])); else builder.addAddress(net[0], Integer.parseInt(net[1])); } }
            JSONArray dns = settings.getJSONArray("dns"); for (int i = 0; i < dns.length(); i++) builder.addDnsServer(dns.getString(i));
            // Any earlier descriptor is closed before a new interface is established, so a
            // repeated start command does not keep the old one open.
            if (tunnel != null) tunnel.close(); tunnel = builder.establish(); if (tunnel == null) throw new IllegalStateException("VPN permission was withdrawn");
            state = "connected"; startedAt = System.currentTimeMillis();
        } catch (Exception error) { close(); state = "error"; errorCode = "tunnel_failed"; stopSelf(); } }
        // With START_NOT_STICKY the system does not recreate the service after killing it; the
        // static settings would be gone at that point anyway.
        return START_NOT_STICKY;
    }
    /**
     * Called when the VPN is revoked, for example when another VPN app takes over. The state
     * becomes disconnected unless an error is showing.
     */
    @Override public void onRevoke() { close(); stopSelf(); }
    /**
     * disconnect's stopService and the stopSelf in the error path both end here. close sets tunnel
     * to null, so a second close does nothing.
     */
    @Override public void onDestroy() { close(); super.onDestroy(); }
}
