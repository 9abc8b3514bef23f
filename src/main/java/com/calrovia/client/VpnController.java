/*
 * Wraps CalroViaService in a process-wide object that MainActivity's worker calls for status,
 * connect and disconnect; connect also refuses early without a session cookie.
 */
package com.calrovia.client;

import android.content.Context;

import org.json.JSONObject;

final class VpnController {
    /**
     * Created lazily under a class-level lock and keeps only the application context, so it never
     * holds on to the Activity passed in.
     */
    private static VpnController instance; private final Context context; static synchronized VpnController get(Context context) { if (instance == null) instance = new VpnController(context.getApplicationContext()); return instance; } private VpnController(Context context) { this.context = context; }
    JSONObject status() { return CalroViaService.statusJson(); }
    /**
     * If the cookie is null or has no "vpn_client=" entry, returns an access_denied error status
     * without starting the service.
     */
    JSONObject connect(String origin, String cookie, String csrf, String installationId) throws Exception { if (cookie == null || !cookie.contains("vpn_client=")) return new JSONObject().put("connected", false).put("started_at", 0).put("mode", "tunnel").put("connectionState", "error").put("error_code", "access_denied").put("accepted", true); return CalroViaService.start(context, new CalroViaService.StartRequest(origin, cookie, csrf, installationId)); }
    JSONObject disconnect() { return CalroViaService.disconnect(context); }
}
