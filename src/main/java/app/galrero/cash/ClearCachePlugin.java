/*
 * Exposes a ClearCache call to the web layer that wipes the bridge WebView's cache, including disk
 * files, on the main thread, then resolves the call with no data.
 */
package app.galrero.cash;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ClearCache")
public class ClearCachePlugin extends Plugin {

    @PluginMethod
    public void clearCache(PluginCall call) {
        // The WebView may only be touched on the main thread; true clears the disk files too.
        getActivity().runOnUiThread(() -> {
            getBridge().getWebView().clearCache(true);
            call.resolve();
        });
    }
}
