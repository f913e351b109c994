/*
 * Drives MainActivity's Capacitor bridge from the test side. The constructor starts the activity
 * and takes the androidBridge JavaScript interface; post writes a call message into it. reply
 * pumps the main looper and scrapes the WebView's last evaluated script for fromNative replies.
 * Replies wait in a shared list, so one meant for another id is kept for a later reply call, and
 * each reply is handed out only once.
 */
package app.galrero.cash;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page: starts MainActivity and talks to its bridge as window.androidBridge does. */
class Page {
    /**
     * Replies arrive as a script of the form window.Capacitor.fromNative({...}); collect strips
     * this prefix and the final ")" to leave the JSON.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller;
    final WebView webView;
    private final MessageHandler androidBridge;
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * Compared by reference in collect, so the same script object is parsed once.
     */
    private String seen;
    private int ids;

    Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a call as the page does and gives back its callback id. */
    String post(String pluginId, String methodName, String options) {
        // Ids count up per Page (cb1, cb2, ...), so replies from two calls never share an id.
        String id = "cb" + ++ids;
        androidBridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return id;
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** Waits until the plugin thread has run every call posted so far. */
    void settle(String pluginId) throws Exception {
        call(pluginId, "checkPermissions", "{}");
    }

    /** Waits in a bounded loop for the next reply to the callback id; null when none comes. */
    JSONObject reply(String id) throws Exception {
        // 100 rounds with a 20 ms sleep bound the wait to about two seconds before null is
        // returned.
        for (int i = 0; i < 100; i++) {
            collect();
            for (JSONObject reply : replies) {
                if (reply.getString("callbackId").equals(id)) {
                    // Returns right after removing, so the loop over the list never continues
                    // after the change.
                    replies.remove(reply);
                    return reply;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Runs the main looper's due tasks and collects every reply that the bridge evaluates. */
    private void collect() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Uses != rather than equals on purpose: a new evaluation with the same text is a
            // different object and is still collected.
            if (js != seen && js.startsWith(REPLY)) {
                seen = js;
                replies.add(new JSONObject(js.substring(REPLY.length(), js.length() - 1)));
            }
            // The script is scraped before this idle check, so output from the last task run is
            // caught before returning.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }
}
