/*
 * Capacitor plugin named "Dev" that gives the web layer read-only device checks and shortcuts into
 * system settings screens. The check methods query system settings, the location service or Google
 * Play services and resolve a small JSObject. The open methods start a settings activity and
 * resolve once it is launched. The methods share no state, so each call is independent and they
 * can run in any order.
 */
package app.galrero.cash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

@CapacitorPlugin(name = "Dev")
public class DevPlugin extends Plugin {

    @PluginMethod
    public void check(PluginCall call) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        JSObject jsObject = new JSObject();
        try {
            // A missing setting falls back to 0. Any nonzero value counts as on, so 1 gives true.
            boolean adb = Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) != 0;
            boolean dev = Settings.Secure.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
            // This is true if either flag is on, so ADB enabled with developer options off still
            // reports true.
            jsObject.put("DevModeEnabled", adb || dev);
            call.resolve(jsObject);
        } catch (Exception e) {
            // toString includes the exception class name as well as its message, so the rejection
            // text carries both.
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Starting an activity from a context that is not an Activity requires NEW_TASK, and
        // getContext is used to start this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This builds "package:<this app's package name>", so the details screen opens for this
        // app itself.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        // There is no catch here, unlike the other open methods, and the call resolves with status
        // "success" only after startActivity returns.
        getContext().startActivity(intent);

        JSObject result = new JSObject();
        result.put("status", "success");
        call.resolve(result);
    }

    @PluginMethod
    public void openGooglePlayServices(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The same details screen is opened, but for the Google Play services package instead
            // of this app.
            Uri uri = Uri.parse("package:com.google.android.gms");
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // This uses getMessage, unlike check, so the text has no exception class name.
            call.reject("Failed to open settings: " + e.getMessage());
        }
    }

    @PluginMethod
    public void openDeveloperOptions(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open developer options: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isLocationServiceEnabled(PluginCall call) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // Check if GPS or network location is enabled
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // False is reported only when both providers are off. GPS off with network on still gives
        // true.
        if (!gpsEnabled && !networkEnabled) {
            // Location services are disabled
            JSObject result = new JSObject();
            result.put("isLocationServiceEnabled", false);
            call.resolve(result);
        } else {
            // Location services are enabled
            JSObject result = new JSObject();
            result.put("isLocationServiceEnabled", true);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void hasPlayStore(PluginCall call) {
        Context appContext = getActivity().getApplicationContext();
        // This returns a status code, and only SUCCESS counts as available. Any other code, such
        // as one for a required update, resolves available false.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        JSObject ret = new JSObject();
        ret.put("available", result == ConnectionResult.SUCCESS);
        call.resolve(ret);
    }

}
