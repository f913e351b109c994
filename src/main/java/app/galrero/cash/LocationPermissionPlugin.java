/*
 * Capacitor plugin that reports whether fine location permission is held and emits events when
 * that permission changes. wasPermissionGranted caches the last state seen. checkPermissionState
 * compares it with the live state at load and on every resume, and fires locationPermissionGranted
 * or locationPermissionDenied only on a transition. checkLocationPermission reads the live state
 * directly and ignores the cache.
 */
package app.galrero.cash;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocationPermission")
public class LocationPermissionPlugin extends Plugin {
    /**
     * This starts false, so if permission is already held at load, the first check counts as a
     * transition and fires locationPermissionGranted.
     */
    private boolean wasPermissionGranted = false;

    @Override
    public void load() {
        super.load();
        // Initialize with current permission state
        checkPermissionState();
    }

    @PluginMethod
    public void checkLocationPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", isPermissionGranted());
        call.resolve(result);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Check if permission state has changed when app resumes
        checkPermissionState();
    }

    private boolean isPermissionGranted() {
        // Only ACCESS_FINE_LOCATION is checked, so holding coarse location alone reports not
        // granted.
        return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED;
    }

    private void checkPermissionState() {
        boolean currentState = isPermissionGranted();
        // If the state is equal, no event fires. Resuming twice with permission still granted
        // emits nothing the second time.
        if (currentState != wasPermissionGranted) {
            wasPermissionGranted = currentState;
            if (currentState) {
                // Permission was just granted
                JSObject data = new JSObject();
                notifyListeners("locationPermissionGranted", data);
            } else {
                // Permission was revoked
                JSObject data = new JSObject();
                notifyListeners("locationPermissionDenied", data);
            }
        }
    }
}
