/*
 * Capacitor plugin that streams device orientation from the rotation vector sensor to the web
 * layer. load looks up the sensor once. startListening stores the call and registers for UI-rate
 * updates. Each sensor event is turned into azimuth, pitch and roll in degrees, then both emitted
 * as orientationUpdate and resolved on the stored call. currentCall is the shared switch: it gates
 * event delivery, decides whether resume re-registers, and is cleared by stopListening.
 */
package app.galrero.cash;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SensorRotation")
public class SensorRotationPlugin extends Plugin implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    /**
     * This holds the call from the latest startListening, and a second start replaces it. When
     * non-null, updates are wanted.
     */
    private PluginCall currentCall;

    @Override
    public void load() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        // The sensor is null on devices without a rotation vector sensor. The call is rejected and
        // nothing is registered.
        if (rotationVectorSensor == null) {
            call.reject("Rotation vector sensor not available");
            return;
        }

        currentCall = call;
        sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        sensorManager.unregisterListener(this);
        currentCall = null;
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        // The sensor rests while the app is away; a stored call starts it again on resume.
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void handleOnResume() {
        if (currentCall != null) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && currentCall != null) {
            // The nine floats are a 3x3 rotation matrix. orientation receives azimuth, pitch and
            // roll in radians, in that order.
            float[] rotationMatrix = new float[9];
            float[] orientation = new float[3];

            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);

            // Convert to degrees
            float azimuth = (float) Math.toDegrees(orientation[0]);
            float pitch = (float) Math.toDegrees(orientation[1]);
            float roll = (float) Math.toDegrees(orientation[2]);

            // Normalize azimuth to 0-360
            if (azimuth < 0) {
                // getOrientation gives azimuth in the range -π to π, so -90° becomes 270°. Pitch
                // and roll stay signed.
                azimuth += 360;
            }

            JSObject result = new JSObject();
            result.put("azimuth", azimuth);
            result.put("pitch", pitch);
            result.put("roll", roll);

            // Send the orientation both as an event and as the call result
            notifyListeners("orientationUpdate", result);
            // Every event resolves the same stored call again until stopListening clears it.
            currentCall.resolve(result);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }
}
