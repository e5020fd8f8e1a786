package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorSignals extends SignalCollector {

    private final SensorManager sensorManager;

    public SensorSignals(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void collectSensors() {
        // Without the service, "sensors" is an error string rather than an empty array.
        if (sensorManager == null) {
            putSignal("sensors", "error", false);
            return;
        }
        JSONArray sensorsArray = new JSONArray();
        try {
            // With no sensors present, an empty array is still recorded as collected.
            for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
                JSONObject sensorObject = new JSONObject();
                sensorObject.put("name", sensor.getName());
                sensorObject.put("vendor", sensor.getVendor());
                sensorObject.put("type", sensor.getType());
                sensorsArray.put(sensorObject);
            }
            putSignal("sensors", sensorsArray, true);
        } catch (JSONException e) {
            putSignal("sensors", "error", false);
        }
    }
}
