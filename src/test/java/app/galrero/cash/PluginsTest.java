/*
 * Runs each plugin end to end through Page, with Robolectric shadows standing in for device state.
 * Each test first sets that state (settings, location providers, permissions, sensors, recognition
 * services), then calls the plugin and inspects the reply or the Intent it started. Event
 * listeners are posted without waiting. Their callback ids are later polled with reply, where null
 * means that no event came within the bounded wait. The page field is reassigned by tests that
 * need a fresh activity after changing device state.
 */
package app.galrero.cash;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    /**
     * Each helper blocks until the call's reply arrives and then reads one part of it: data, the
     * success flag, or the error message.
     */
    private JSONObject data(String pluginId, String methodName) throws Exception {
        return page.call(pluginId, methodName, "{}").getJSONObject("data");
    }

    private boolean succeeds(String pluginId, String methodName) throws Exception {
        return page.call(pluginId, methodName, "{}").getBoolean("success");
    }

    private String error(String pluginId, String methodName) throws Exception {
        return page.call(pluginId, methodName, "{}").getJSONObject("error").getString("message");
    }

    /**
     * Pops the next Intent that the app started, so each check must follow exactly one call that
     * opens a screen.
     */
    private void assertOpened(String action, String data) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void devReadsTheDeviceAndOpensSettingsScreens() throws Exception {
        page = new Page();
        // Written after the activity starts; the check still sees it, because the setting is read
        // at call time.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(data("Dev", "check").getBoolean("DevModeEnabled"));
        // No Play Store package is installed in this Robolectric package manager, so hasPlayStore
        // must report false.
        assertFalse(data("Dev", "hasPlayStore").getBoolean("available"));

        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(data("Dev", "isLocationServiceEnabled").getBoolean("isLocationServiceEnabled"));
        // One enabled provider is enough: with GPS off, the network provider alone turns the
        // result true.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(data("Dev", "isLocationServiceEnabled").getBoolean("isLocationServiceEnabled"));

        assertEquals("success", data("Dev", "openAppSettings").getString("status"));
        // The data URI names the app's own package.
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:app.galrero.cash");
        assertTrue(succeeds("Dev", "openGooglePlayServices"));
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.google.android.gms");
        assertTrue(succeeds("Dev", "openDeveloperOptions"));
        assertOpened(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, null);

        // With activity checking on, startActivity throws when nothing resolves the Intent, so
        // both opening calls now reject with their prefixed messages.
        shadowOf(app).checkActivities(true);
        assertTrue(error("Dev", "openGooglePlayServices").startsWith("Failed to open settings: "));
        assertTrue(error("Dev", "openDeveloperOptions").startsWith("Failed to open developer options: "));
    }

    @Test
    public void locationPermissionCountsFineOnlyAndSendsItsChangesAtResume() throws Exception {
        page = new Page();
        // Listeners are posted without waiting; these ids later receive the permission events.
        String granted = page.post("LocationPermission", "addListener", "{\"eventName\":\"locationPermissionGranted\"}");
        String denied = page.post("LocationPermission", "addListener", "{\"eventName\":\"locationPermissionDenied\"}");
        // Coarse location alone reports not granted; only fine location counts.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        assertFalse(data("LocationPermission", "checkLocationPermission").getBoolean("granted"));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertTrue(data("LocationPermission", "checkLocationPermission").getBoolean("granted"));

        // The first resume after fine is granted sends one granted event.
        page.controller.pause().resume();
        assertNotNull(page.reply(granted));
        page.controller.pause().resume();
        // A second resume with no change sends nothing, so the wait ends with null.
        assertNull(page.reply(granted));
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        page.controller.pause().resume();
        assertNotNull(page.reply(denied));
    }

    @Test
    public void sensorRotationSendsReadingsInDegreesUntilStopped() throws Exception {
        // The rotation sensor is registered before the page starts, and it is removed near the end
        // to test the missing-sensor error on a fresh page.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(sensor);
        page = new Page();
        String update = page.post("SensorRotation", "addListener", "{\"eventName\":\"orientationUpdate\"}");
        String start = page.post("SensorRotation", "startListening", "{}");
        // Waits until startListening has registered its sensor listener, so the event below is not
        // sent to no one.
        page.settle("SensorRotation");
        // This rotation vector gives a raw azimuth of -58.93 degrees.
        SensorEvent reading = SensorEventBuilder.newBuilder(sensor, new float[] {0.1f, 0.2f, 0.5f}).build();
        sensors.sendSensorEventToListeners(reading);
        assertNotNull(page.reply(update));
        // The startListening reply carries the same angles as the event. Azimuth -58.93 is wrapped
        // by adding 360 to give 301.07, while pitch and roll keep their signs.
        JSONObject angles = page.reply(start).getJSONObject("data");
        assertEquals(301.07, angles.getDouble("azimuth"), 0.01);
        assertEquals(-21.55, angles.getDouble("pitch"), 0.01);
        assertEquals(14.61, angles.getDouble("roll"), 0.01);
        // Pausing unregisters the sensor listener, and resuming registers it again.
        page.controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        page.controller.resume();
        assertFalse(sensors.getListeners().isEmpty());

        assertTrue(succeeds("SensorRotation", "stopListening"));
        sensors.sendSensorEventToListeners(reading);
        // After stopListening, a new reading gives no update event within the bounded wait.
        assertNull(page.reply(update));

        sensors.removeSensor(sensor);
        page = new Page();
        assertEquals("Rotation vector sensor not available", error("SensorRotation", "startListening"));
    }

    @Test
    public void speechRecognitionResolvesMatchesAndRejectsErrors() throws Exception {
        page = new Page();
        // Before any recognition service is registered, start rejects at once.
        assertEquals("Speech recognition not available", error("SpeechRecognition", "start"));
        ComponentName service = new ComponentName("speech.app", "speech.app.Recognizer");
        // Adding a service with a RecognitionService intent filter makes isRecognitionAvailable
        // true.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        String start = page.post("SpeechRecognition", "start", "{}");
        // Ensures the main-thread runnable has created the recognizer before its shadow is
        // fetched.
        page.settle("SpeechRecognition");
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("pay ten", "pay then")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("[\"pay ten\",\"pay then\"]", page.reply(start).getJSONObject("data").getJSONArray("matches").toString());

        start = page.post("SpeechRecognition", "start", "{}");
        page.settle("SpeechRecognition");
        // An error callback rejects the pending start call, so its reply has success false.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(page.reply(start).getBoolean("success"));
        assertTrue(succeeds("SpeechRecognition", "stop"));
    }

    @Test
    public void clearCacheClearsTheWebViewCacheWithItsDiskFiles() throws Exception {
        page = new Page();
        assertTrue(succeeds("ClearCache", "clearCache"));
        // Proves that true was passed, so disk files were cleared as well as memory.
        assertTrue(shadowOf(page.webView).didClearCacheIncludeDiskFiles());
    }
}
