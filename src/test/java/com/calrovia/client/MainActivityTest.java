/*
 * Drives MainActivity through its WebView under Robolectric. launch finds the WebView and its
 * client. Bridge calls go through the SaturnNative interface by reflection, and their replies are
 * read by polling the last JavaScript the WebView evaluated. Tests that need the network first
 * call signIn, which starts ServiceOrigin, opens a session for the bridge's installation id and
 * stores its cookie in CookieManager, so the app's own requests carry it. The VPN tests control
 * consent with ShadowVpnService.setPrepareResult and read what the service built from
 * ShadowVpnBuilder.last.
 */
package com.calrovia.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.regex.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = "https://service.example";
    /**
     * calls numbers the bridge ids c1, c2 and so on, so that each reply can be matched to the call
     * that made it.
     */
    MainActivity activity; WebView web; WebViewClient client; int calls;

    /**
     * The WebView is the first child of the first child of the content view; this lookup breaks if
     * MainActivity nests its views differently.
     */
    @Before public void launch() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0); client = shadowOf(web).getWebViewClient(); }
    // A bridge call as the injected script makes it; its reply as "ok,value", or null when none comes in time.
    String send(String method, String args) throws Exception { String id = "c" + ++calls; Object bridge = shadowOf(web).getJavascriptInterface("SaturnNative"); Method call = bridge.getClass().getMethod("call", String.class); call.setAccessible(true); call.invoke(bridge, new JSONObject().put("id", id).put("method", method).put("args", new JSONArray(args)).toString()); return id; }
    /**
     * Only the latest evaluated script is checked, so a reply that a later evaluation overwrote is
     * missed. Between checks the loop sleeps 5 ms and idles the main looper so that posted bridge
     * work runs. The reply prefix and the script's last two characters are cut off, leaving for
     * example true,{...}. With millis 0 it checks exactly once.
     */
    String reply(String id, long millis) throws Exception { for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(5)) { String js = shadowOf(web).getLastEvaluatedJavascript(), head = "window.__saturnReply(\"" + id + "\","; if (js != null && js.startsWith(head)) return js.substring(head.length(), js.length() - 2); if (System.currentTimeMillis() >= end) return null; shadowOf(Looper.getMainLooper()).idle(); } }
    /**
     * The 10-second limit gives network-backed calls such as connect_vpn time to finish.
     */
    String call(String method, String args) throws Exception { return reply(send(method, args), 10_000); }
    /**
     * Asserts that the call succeeded, with the reply itself as the failure message, and parses
     * the text after "true," as an object.
     */
    static JSONObject value(String reply) throws Exception { assertTrue(reply, reply.startsWith("true,")); return new JSONObject(reply.substring(5)); }
    /**
     * The request is always main-frame, never a redirect and has no headers; only the gesture flag
     * and the method vary, which are the inputs the client's rules check.
     */
    static WebResourceRequest request(String url, boolean gesture, String method) { return new WebResourceRequest() { public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; } public boolean hasGesture() { return gesture; } public String getMethod() { return method; } public Map<String, String> getRequestHeaders() { return Map.of(); } }; }
    /**
     * Posts straight to the origin with the cookie the WebView would send, so a test can make the
     * same request the app makes.
     */
    static HttpURLConnection post(String path, String csrf, String installationId) throws Exception { HttpURLConnection http = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); http.setDoOutput(true); http.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(ORIGIN)); http.setRequestProperty("X-CSRF-Token", csrf); http.getOutputStream().write(new JSONObject().put("installation_id", installationId).toString().getBytes()); return http; }
    /**
     * Reads the success stream only; a non-2xx reply throws from getInputStream.
     */
    static JSONObject json(HttpURLConnection http) throws Exception { return new JSONObject(new String(http.getInputStream().readAllBytes())); }
    // Signs in as the page does and keeps the cookie as the WebView would; returns {csrf, installation id}.
    String[] signIn() throws Exception { ServiceOrigin.start(); String id = call("installation_id", "[]").substring(6, 49); HttpURLConnection http = post("/api/client/session", "", id); CookieManager.getInstance().setCookie(ORIGIN, http.getHeaderField("Set-Cookie")); return new String[] {json(http).getString("csrf"), id}; }

    @Test public void launchLoadsTheAppWithTheBridge() {
        // The app starts at ORIGIN + "/app" with the bridge attached, JavaScript on, and file and
        // content access off.
        assertEquals(ORIGIN + "/app", shadowOf(web).getLastLoadedUrl()); assertNotNull(shadowOf(web).getJavascriptInterface("SaturnNative"));
        assertTrue(web.getSettings().getJavaScriptEnabled()); assertFalse(web.getSettings().getAllowFileAccess()); assertFalse(web.getSettings().getAllowContentAccess());
    }

    @Test public void navigationKeepsTheAppInsideAndOpensOnlyTappedLinks() {
        // A same-origin link without a tap stays in the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/app?x=1", false, "GET")));
        // Tapped links to another host or a mailto address are blocked in the WebView and handed
        // to an ACTION_VIEW intent with the same URL.
        for (String url : new String[] {"https://other.example/", "mailto:help@service.example"}) { assertTrue(client.shouldOverrideUrlLoading(web, request(url, true, "GET"))); Intent opened = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, opened.getAction()); assertEquals(url, opened.getDataString()); }
        // A foreign link without a tap, and an intent: URL even when tapped, are blocked with no
        // activity started.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", false, "GET"))); assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x", true, "GET"))); assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void bridgeScriptOnlyOnTheTrustedPage() {
        // Nothing is evaluated when a page other than /app finishes loading.
        client.onPageFinished(web, ORIGIN + "/terms"); assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, ORIGIN + "/app"); String script = shadowOf(web).getLastEvaluatedJavascript(); assertTrue(script.contains("window.pywebview="));
        // Every bridge method name must appear quoted in the injected script.
        for (String method : "get_capabilities installation_id vpn_status connect_vpn disconnect_vpn running_applications check_updates install_update close_app open_service_page".split(" ")) assertTrue(method, script.contains("\"" + method + "\""));
    }

    @Test public void bridgeCalls() throws Exception {
        assertEquals("android", value(call("get_capabilities", "[]")).getString("platform"));
        // The reply is "true," (5 characters) plus a 43-character id in quotes (45), which gives
        // 50. A second call must return the same id.
        String id = call("installation_id", "[]"); assertEquals(5 + 45, id.length()); assertEquals(id, call("installation_id", "[]"));
        // Two launcher entries are registered, one for this app's own package; the next line
        // expects only the other one, with path "package:" plus its package name.
        for (String pkg : new String[] {"org.example.notes", activity.getPackageName()}) { ResolveInfo app = new ResolveInfo(); app.activityInfo = new ActivityInfo(); app.activityInfo.packageName = pkg; app.nonLocalizedLabel = "Notes"; shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app); }
        assertEquals("true,[{\"name\":\"Notes\",\"path\":\"package:org.example.notes\"}]", call("running_applications", "[]"));
        assertEquals(BuildConfig.VERSION_NAME, value(call("check_updates", "[]")).getString("version"));
        value(call("install_update", "[]")); assertEquals("https://play.google.com/store/apps/details?id=com.calrovia.client", shadowOf(activity).getNextStartedActivity().getDataString());
        // terms is opened outside the app, while admin is refused with an error reply.
        value(call("open_service_page", "[\"terms\"]")); assertEquals(ORIGIN + "/terms", shadowOf(activity).getNextStartedActivity().getDataString()); assertEquals("false,\"Unsupported page\"", call("open_service_page", "[\"admin\"]"));
        value(call("close_app", "[]")); assertTrue(activity.isFinishing());
    }

    @Test public void bridgeRules() throws Exception {
        // An unknown method gets an error reply. An argument of 200,000 characters gets no reply
        // within 500 ms.
        assertEquals("false,\"Unsupported native action\"", call("format_disk", "[]")); assertNull(reply(send("get_capabilities", "[\"" + "x".repeat(200_000) + "\"]"), 500));
        // Once /terms has been loaded, bridge calls are no longer answered.
        web.loadUrl(ORIGIN + "/terms"); assertNull(reply(send("get_capabilities", "[]"), 500));
    }

    @Test public void connectStatusDisconnect() throws Exception {
        // A null prepare result means consent is already given, so connect goes straight to the
        // origin.
        String[] session = signIn(); ShadowVpnService.setPrepareResult(null);
        assertTrue(value(call("connect_vpn", "[null,null,{\"csrf\":\"" + session[0] + "\"}]")).getBoolean("accepted"));
        // The service that connect started is run by hand here, which calls onStartCommand with
        // the stored settings.
        Robolectric.buildService(CalroViaService.class, Objects.requireNonNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())).create().startCommand(0, 1);
        // The origin keeps one address per installation id, so asking it again yields the address
        // the builder received.
        JSONObject settings = json(post("/api/client/vpn/connect-config", session[0], session[1])); ShadowVpnBuilder tunnel = ShadowVpnBuilder.last;
        assertEquals(settings.getJSONArray("addresses").getString(0), tunnel.addresses.get(0)); assertEquals(List.of("0.0.0.0/0"), tunnel.routes); assertEquals(List.of("10.8.0.1"), tunnel.dns); assertEquals(1400, tunnel.mtu);
        JSONObject status = value(call("vpn_status", "[]")); assertEquals("connected", status.getString("connectionState")); assertTrue(status.getLong("started_at") > 0);
        // The descriptor is taken before disconnect; after it, the closed tunnel leaves it
        // invalid.
        FileDescriptor fd = tunnel.tunnel.getFileDescriptor(); assertEquals("disconnected", value(call("disconnect_vpn", "[]")).getString("connectionState")); assertFalse(fd.valid());
    }

    @Test public void consentRefusedOrCancelled() throws Exception {
        // Without setPrepareResult(null) the app is expected to open the consent activity, and
        // this first connect waits on it.
        String connect = "[null,null,{\"csrf\":\"" + signIn()[0] + "\"}]", refused = send("connect_vpn", connect);
        // Cancelling consent fails the waiting connect with the permission message.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null); assertEquals("false,\"VPN permission was not granted.\"", reply(refused, 0));
        // A disconnect while consent is pending ends the second connect with a cancellation reply.
        String cancelled = send("connect_vpn", connect); send("disconnect_vpn", "[]"); assertEquals("false,\"Подключение отменено.\"", reply(cancelled, 0));
    }

    @Test public void connectDeniedOrRefused() throws Exception {
        // Before any sign-in the reply still succeeds, but it carries error_code access_denied.
        ShadowVpnService.setPrepareResult(null); assertEquals("access_denied", value(call("connect_vpn", "[null,null,{\"csrf\":\"x\"}]")).getString("error_code"));
        // The origin's 403 message for a forged CSRF token reaches the page unchanged.
        signIn(); assertEquals("false,\"This session may not connect.\"", call("connect_vpn", "[null,null,{\"csrf\":\"forged\"}]"));
        assertEquals("false,\"Missing session context\"", call("connect_vpn", "[]"));
        // None of these attempts started the service, and the state stays disconnected.
        assertEquals("disconnected", value(call("vpn_status", "[]")).getString("connectionState")); assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void localUi() throws Exception {
        // /app is served from local files, with a policy that allows only same-origin scripts.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(ORIGIN + "/app", false, "GET")); assertEquals("text/html", page.getMimeType()); assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        Field files = MainActivity.class.getDeclaredField("LOCAL_UI"); files.setAccessible(true);
        // Every LOCAL_UI path is served with 200. .txt files are sent as octet-stream; text and
        // SVG types carry UTF-8 and all other types carry no encoding.
        for (Object path : ((Map<?, ?>) files.get(null)).keySet()) { WebResourceResponse file = client.shouldInterceptRequest(web, request(ORIGIN + path, false, "GET")); assertEquals(path + "", 200, file.getStatusCode()); assertEquals(path + "", path.toString().endsWith(".txt"), file.getMimeType().endsWith("octet-stream")); assertEquals(path + "", file.getMimeType().matches("text/.*|image/svg.*") ? "UTF-8" : null, file.getEncoding()); }
        // An unknown path under the origin gets a 404 with an empty body and is not fetched from
        // the network.
        WebResourceResponse missing = client.shouldInterceptRequest(web, request(ORIGIN + "/missing.js", false, "GET")); assertEquals(404, missing.getStatusCode()); assertEquals(-1, missing.getData().read());
        // API paths, other hosts and non-GET requests return null, so the WebView loads them
        // normally.
        for (String[] other : new String[][] {{ORIGIN + "/api/client/session", "GET"}, {"https://other.example/app.js", "GET"}, {ORIGIN + "/app", "POST"}}) assertNull(client.shouldInterceptRequest(web, request(other[0], false, other[1])));
    }

    @Test public void everyFileThePageLoadsIsServed() throws Exception {
        String page = ""; int files = 0; for (String file : new String[] {"index.html", "assets/fonts.css"}) page += new String(activity.getAssets().open("web/" + file).readAllBytes());
        // Every absolute path in src="", href="" or url() must be served with 200.
        for (Matcher m = Pattern.compile("(?:src=\"|href=\"|url\\()(/[^\")]*)").matcher(page); m.find(); files++) assertEquals(m.group(1), 200, client.shouldInterceptRequest(web, request(ORIGIN + m.group(1), false, "GET")).getStatusCode());
        // Requiring more than 10 matches makes sure the pattern found something at all.
        assertTrue(files > 10);
    }
}
