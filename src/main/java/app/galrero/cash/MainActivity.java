/*
 * Registers the app's five custom Capacitor plugins with the bridge activity at startup.
 */
package app.galrero.cash;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SpeechRecognitionPlugin.class);
        registerPlugin(DevPlugin.class);
        registerPlugin(LocationPermissionPlugin.class);
        registerPlugin(SensorRotationPlugin.class);
        registerPlugin(ClearCachePlugin.class);
        // Registration must come before super.onCreate, which builds the bridge that loads the
        // registered plugins.
        super.onCreate(savedInstanceState);
    }
}
