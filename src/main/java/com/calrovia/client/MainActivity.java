/*
 * Runs the app as one full-screen WebView that opens the service's /app page and answers that
 * page's UI file requests from bundled assets instead of the network. After each load of the
 * trusted page, it injects a script that turns each name in METHODS into a promise-returning
 * function. Calls arrive as JSON through Bridge and may wait for the system VPN consent screen.
 * They then run one at a time on the single worker thread in execute, which settles the page's
 * pending promise by id through reply. awaitingPermission links a connect_vpn job that is waiting
 * for consent to onActivityResult.
 */
package com.calrovia.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * These names are injected into the page as its API and reported by get_capabilities, but
     * execute dispatches on its own switch, so a name added here without a matching case is
     * rejected by the default branch.
     */
    private static final String[] METHODS = {
        "get_capabilities", "installation_id", "vpn_status", "connect_vpn", "disconnect_vpn",
        "running_applications", "check_updates", "install_update", "close_app", "open_service_page"
    };
    // Paths on the service origin that are served from bundled assets instead of the network.
    private static final Map<String, String> LOCAL_UI = new HashMap<>();
    static { LOCAL_UI.put("/app.css", "web/app.css"); LOCAL_UI.put("/app.js", "web/app.js"); LOCAL_UI.put("/app", "web/index.html"); LOCAL_UI.put("/light.css", "web/light.css"); LOCAL_UI.put("/mobile-preview.css", "web/mobile-preview.css"); LOCAL_UI.put("/native.css", "web/native.css"); LOCAL_UI.put("/runtime.js", "web/runtime.js"); LOCAL_UI.put("/state.js", "web/state.js"); LOCAL_UI.put("/assets/fonts.css", "web/assets/fonts.css"); LOCAL_UI.put("/assets/logo.svg", "web/assets/logo.svg"); LOCAL_UI.put("/assets/manrope-bold.woff", "web/assets/manrope-bold.woff"); LOCAL_UI.put("/assets/Manrope-OFL.txt", "web/assets/Manrope-OFL.txt"); LOCAL_UI.put("/assets/manrope-regular.woff", "web/assets/manrope-regular.woff"); LOCAL_UI.put("/assets/saturn.webp", "web/assets/saturn.webp"); LOCAL_UI.put("/assets/symbol.svg", "web/assets/symbol.svg"); LOCAL_UI.put("/assets/unbounded-medium.woff", "web/assets/unbounded-medium.woff"); LOCAL_UI.put("/assets/Unbounded-OFL.txt", "web/assets/Unbounded-OFL.txt"); LOCAL_UI.put("/shared.js", "web/shared.js"); LOCAL_UI.put("/vpn-service-ui.js", "web/vpn-service-ui.js");
    }
    private final String origin = BuildConfig.SERVICE_URL.replaceAll("/$", "");
    /**
     * awaitingPermission holds the connect_vpn job that is waiting for consent and is read or
     * written only on the UI thread; because the worker has a single thread, native actions finish
     * in the order they were queued.
     */
    private WebView web; private final ExecutorService worker = Executors.newSingleThreadExecutor(); private JSONObject awaitingPermission;

    /**
     * Creates the identifier on first use from 32 random bytes, which encode to 43 unpadded
     * URL-safe Base64 characters. commit writes synchronously, so a failed save throws instead of
     * returning an id that was never stored. Only execute calls this, on the single worker, so two
     * calls cannot both create an id.
     */
    private String installationId() {
        SharedPreferences prefs = getSharedPreferences("saturn-identity", MODE_PRIVATE);
        String value = prefs.getString("installation", null);
        if (value == null) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            value = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!prefs.edit().putString("installation", value).commit()) throw new IllegalStateException("Cannot save installation identity");
        }
        return value;
    }

    /**
     * The insets listener pads the root so the web content stays clear of the system bars; file
     * and content access are off, mixed content is blocked, third-party cookies are refused, and
     * the bridge is registered before the first load.
     */
    @SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(9,11,20)); root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; }); setContentView(root); web.setBackgroundColor(Color.rgb(9,11,20)); getWindow().setStatusBarColor(Color.rgb(9,11,20)); getWindow().setNavigationBarColor(Color.rgb(14,15,25));
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); web.addJavascriptInterface(new Bridge(), "SaturnNative");
        web.setWebViewClient(new WebViewClient() {
            // A null result lets the request go to the network as usual.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return localUiResponse(r); }
            // Only navigation to the exact trusted page stays in the WebView; everything else is
            // blocked, and only https or mailto links the user tapped are handed to another app.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { Uri u = r.getUrl(); if (trusted(u.toString())) return false; if (r.hasGesture() && ("https".equals(u.getScheme()) || "mailto".equals(u.getScheme()))) startActivity(new Intent(Intent.ACTION_VIEW, u)); return true; }
            @Override public void onPageFinished(WebView v, String url) {
                // Pages other than the trusted one never receive the promise API; Bridge.call
                // repeats the check because the interface is attached to every page.
                if (!trusted(url)) return;
                // Produces a JavaScript array literal such as ["get_capabilities",...], which the
                // injected script maps to one function per name.
                String methods = new JSONArray(Arrays.asList(METHODS)).toString();
                // Exposes the native bridge to the page as a pywebview-style promise API.
                v.evaluateJavascript("window.SATURN_STORE_BUILD=true;document.body.classList.add('store-build','android-app');" + "window.__saturnPending={};window.__saturnReply=(id,ok,value)=>{let p=window.__saturnPending[id];if(!p)return;delete window.__saturnPending[id];ok?p.resolve(value):p.reject(new Error(value));};" + "window.pywebview={api:Object.fromEntries(" + methods + ".map(method=>[method,(...args)=>new Promise((resolve,reject)=>{const id=crypto.randomUUID();window.__saturnPending[id]={resolve,reject};SaturnNative.call(JSON.stringify({id,method,args}));})]))};window.dispatchEvent(new Event('pywebviewready'));", null);
                // Writes cookies set during the load to persistent storage.
                CookieManager.getInstance().flush();
            }
        });
        // "/app" maps to web/index.html, so this first page comes from assets through
        // localUiResponse.
        web.loadUrl(origin + "/app");
    }

    private boolean sameOrigin(Uri value) {
        try { Uri o = Uri.parse(origin); return "https".equals(value.getScheme()) && o.getHost().equals(value.getHost()) && o.getPort() == value.getPort(); } catch (Exception error) { return false; }
    }
    /**
     * Chooses the type by suffix only; other extensions, such as the .txt licence files, get
     * application/octet-stream.
     */
    private static String mimeFor(String path) { if (path.endsWith(".html")) return "text/html"; if (path.endsWith(".js")) return "text/javascript"; if (path.endsWith(".css")) return "text/css"; if (path.endsWith(".json")) return "application/json"; if (path.endsWith(".svg")) return "image/svg+xml"; if (path.endsWith(".png")) return "image/png"; if (path.endsWith(".webp")) return "image/webp"; if (path.endsWith(".woff")) return "font/woff"; return "application/octet-stream"; }
    private WebResourceResponse localUiResponse(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        Uri url = request.getUrl();
        if (!sameOrigin(url) || url.getPath() == null || url.getPath().startsWith("/api/")) return null;
        String asset = LOCAL_UI.get(url.getPath());
        // An asset that cannot be opened gives an empty 503 and never falls through to the
        // network.
        try {
            if (asset == null) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            // Only text-like types get a charset; fonts and images are sent with a null encoding.
            InputStream stream = getAssets().open(asset); String mime = mimeFor(asset); String encoding = mime.startsWith("text/") || "application/json".equals(mime) || "image/svg+xml".equals(mime) ? "UTF-8" : null;
            // Every local response turns off caching and MIME sniffing, and only the index page
            // carries the Content-Security-Policy, which limits scripts, connections and frames
            // for the whole UI.
            Map<String,String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store, max-age=0"); headers.put("X-Content-Type-Options", "nosniff"); if (asset.endsWith("index.html")) headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; connect-src 'self'; font-src 'self' data:; object-src 'none'; frame-src 'none'; base-uri 'self'");
            return new WebResourceResponse(mime, encoding, 200, "OK", headers, stream);
        } catch (IOException error) { return new WebResourceResponse("text/plain", "UTF-8", 503, "UI unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    }
    /**
     * Stricter than sameOrigin because the path must be exactly "/app". A query or fragment does
     * not change the path, but "/app/" fails. A null URL fails to parse and returns false.
     */
    private boolean trusted(String value) { try { Uri base = Uri.parse(origin); Uri target = Uri.parse(value); return "https".equals(target.getScheme()) && base.getHost().equals(target.getHost()) && base.getPort() == target.getPort() && "/app".equals(target.getPath()); } catch (Exception error) { return false; } }
    /**
     * The page calls this on a background thread, so the work moves to the UI thread, where
     * web.getUrl and awaitingPermission are handled. Calls from untrusted pages and payloads over
     * 200,000 characters are dropped. disconnect_vpn first rejects any connect that is waiting for
     * consent and then still runs. A connect_vpn that needs consent is held and finished in
     * onActivityResult. On malformed JSON or a missing method, no reply is sent.
     */
    private final class Bridge { @JavascriptInterface public void call(String payload) { runOnUiThread(() -> { try { if (!trusted(web.getUrl()) || payload.length() > 200_000) return; JSONObject job = new JSONObject(payload); if (job.getString("method").equals("disconnect_vpn") && awaitingPermission != null) { reply(awaitingPermission.optString("id"), false, "Подключение отменено."); awaitingPermission = null; } if (job.getString("method").equals("connect_vpn")) { Intent consent = VpnService.prepare(MainActivity.this); if (consent != null) { awaitingPermission = job; startActivityForResult(consent, 100); return; } } execute(job); } catch (Exception ignored) {} }); } }
    /**
     * The id is quoted, JSON objects and arrays go in as literals, and any other value is sent as
     * a quoted string; for example reply("a", false, "x") runs
     * window.__saturnReply("a",false,"x"). Posting to the UI thread lets the worker call this.
     */
    private void reply(String id, boolean ok, Object value) { runOnUiThread(() -> web.evaluateJavascript("window.__saturnReply(" + JSONObject.quote(id) + "," + ok + "," + (value instanceof JSONObject || value instanceof JSONArray ? value.toString() : JSONObject.quote(String.valueOf(value))) + ");", null)); }
    /**
     * Clears the held job before acting on it, so a second result cannot run it again; approval
     * queues the original job, and a refusal rejects it under that job's id.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == 100 && awaitingPermission != null) { JSONObject job = awaitingPermission; awaitingPermission = null; if (result == RESULT_OK) execute(job); else reply(job.optString("id"), false, "VPN permission was not granted."); } }
    /**
     * Each job sends exactly one reply: success with out, or failure with the exception message or
     * a fallback text when the message is null.
     */
    private void execute(JSONObject job) { worker.execute(() -> { String id = job.optString("id"); try { JSONArray args = job.optJSONArray("args"); Object out; switch(job.getString("method")) {
        case "installation_id": out = installationId(); break;
        case "get_capabilities": out = new JSONObject().put("platform", "android").put("build", 13).put("background_lease", true).put("service_owned", true).put("domain_rules", true).put("application_rules", true).put("proxy", false).put("methods", new JSONArray(Arrays.asList(METHODS))); break;
        case "vpn_status": out = VpnController.get(this).status(); break;
        case "connect_vpn": {
            // The session context is the third argument, as in connect_vpn(a, b, {csrf}); a
            // missing object or a missing csrf rejects the call.
            JSONObject ctx = args.optJSONObject(2);
            if (ctx == null) throw new IllegalArgumentException("Missing session context");
            // Reading the cookie for the connect-config URL includes cookies scoped to /api paths;
            // the value is null when none apply.
            String cookie = CookieManager.getInstance().getCookie(origin + "/api/client/vpn/connect-config");
            out = VpnController.get(this).connect(origin, cookie, ctx.getString("csrf"), installationId()); break;
        }
        case "disconnect_vpn": out = VpnController.get(this).disconnect(); break;
        // Lists every launcher activity except this app's own, one entry per activity, with a
        // "package:" path prefix.
        case "running_applications": { JSONArray apps = new JSONArray(); Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); for (ResolveInfo app : getPackageManager().queryIntentActivities(launcher, 0)) if (!app.activityInfo.packageName.equals(getPackageName())) apps.put(new JSONObject().put("name", app.loadLabel(getPackageManager()).toString()).put("path", "package:" + app.activityInfo.packageName)); out = apps; break; }
        case "check_updates": out = new JSONObject().put("available", false).put("configured", true).put("store", true).put("version", BuildConfig.VERSION_NAME); break;
        // Replies as soon as the store page is requested, without waiting for any install.
        case "install_update": runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())))); out = new JSONObject().put("started", true); break;
        // finish closes only this screen; the reply reports that the VPN keeps running.
        case "close_app": runOnUiThread(MainActivity.this::finish); out = new JSONObject().put("ok", true).put("vpn_continues", true); break;
        // Only three fixed paths on the service origin can be opened, so the page cannot send an
        // arbitrary URL to another app.
        case "open_service_page": { String target; switch(args.getString(0)){case "plans": target="/#plans"; break; case "terms": target="/terms"; break; case "privacy": target="/privacy"; break; default: throw new IllegalArgumentException("Unsupported page");} runOnUiThread(()->startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(origin + target)))); out = new JSONObject().put("opened", true); break; }
        default: throw new IllegalArgumentException("Unsupported native action");
      } reply(id, true, out); } catch(Exception error) { reply(id, false, error.getMessage() == null ? "Connection failed" : error.getMessage()); } }); }
    /**
     * The interface is removed before the WebView is destroyed; shutdown lets queued jobs finish
     * but accepts no new ones.
     */
    @Override protected void onDestroy() { web.removeJavascriptInterface("SaturnNative"); web.destroy(); worker.shutdown(); super.onDestroy(); }
}
