/*
 * Runs the enabled signal collectors, gathers what they wrote, drops excluded keys and hands an
 * encrypted JSON payload to the reporter from FeatureFlags. Collectors write into static
 * JSONObjects in SignalCollector, so collectAndSend first replaces both with fresh objects, runs
 * each collector whose flag is on, then takes references to the filled objects. buildPayload nests
 * values, an empty deltas map and errors under data, android and sdk, encrypts the serialized text
 * and wraps it with the endpoint path and key under wo. buildPayload reads fields set by
 * collectAndSend, so calling it first sends empty values and errors.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages collecting and sending all the signals in a single bulk payload.
 *
 * @see FeatureFlags
 */
public class SignalReporter {

    private static final String TAG = "apq";
    private final Context context;
    private final FeatureFlags featureFlags;
    private final EndpointConfig endpointConfig;
    /**
     * Read once in the constructor; null or empty skips the exclusion step.
     */
    private Set<String> excludedKeys;
    /**
     * After collectAndSend these hold the very objects in SignalCollector's static fields, so
     * removing excluded keys also changes those shared maps.
     */
    private JSONObject signalValues;
    private JSONObject signalErrors;

    public SignalReporter(Context context, FeatureFlags featureFlags, EndpointConfig endpointConfig) {
        this.context = context;
        this.featureFlags = featureFlags;
        this.excludedKeys = featureFlags.getExcludedSignals();
        this.endpointConfig = endpointConfig;
        this.signalValues = new JSONObject();
        this.signalErrors = new JSONObject();
    }

    /**
     * A JSONException stops building and returns whatever postObj holds, which is '{}' if the
     * failure came before the final put.
     */
    public String buildPayload() {
        JSONObject postObj = new JSONObject();
        try {
            JSONObject requestJSON = new JSONObject();
            PayloadEncryptor encryptor = new PayloadEncryptor(endpointConfig.getDecryptionKey());
            requestJSON.put("endpoint_path", endpointConfig.getEndpointPath());
            requestJSON.put("decryption_key", endpointConfig.getDecryptionKey());

            JSONObject nativeFinalJSON = new JSONObject();
            nativeFinalJSON.put("values", signalValues);
            nativeFinalJSON.put("deltas", new HashMap());
            nativeFinalJSON.put("errors", signalErrors);

            JSONObject androidJSON = new JSONObject();
            androidJSON.put("ci", "YOUR_CLIENT_ID");
            androidJSON.put("data", nativeFinalJSON);

            JSONObject sdkJSON = new JSONObject();
            sdkJSON.put("android", androidJSON);

            JSONObject deviceDataJSON = new JSONObject();
            deviceDataJSON.put("sdk", sdkJSON);
            // JSONObject escapes '/' as '\/' when serializing; the replace undoes that so the
            // encrypted text carries plain slashes.
            String payload = deviceDataJSON.toString().replace("\\/", "/");
            requestJSON.put("data", encryptor.encrypt(payload));

            postObj.put("wo", requestJSON);
        } catch (JSONException e) {
            Log.e(TAG, "Error building Native Signal JSON", e);
        }
        return postObj.toString();
    }

    /**
     * Returns without collecting or sending when native signals are disabled; otherwise collectors
     * write into the static maps in the fixed order below.
     */
    public void collectAndSend(String requestId, String pixelId, String payload) {
        if (!featureFlags.isNativeSignalsEnabled()) {
            return;
        }
        // The static fields persist across calls, so without this reset a second run would carry
        // keys left by the first.
        SignalCollector.signals = new JSONObject();
        SignalCollector.errors = new JSONObject();
        if (featureFlags.isBatteryEnabled()) {
            BatterySignals batterySignals = new BatterySignals(context);
            batterySignals.collectBattery();
        }
        if (featureFlags.isSensorsEnabled()) {
            SensorSignals sensorSignals = new SensorSignals(context);
            sensorSignals.collectSensors();
        }
        if (featureFlags.isPowerEnabled()) {
            PowerCollector powerCollector = new PowerCollector(context);
            powerCollector.collectPower();
        }
        if (featureFlags.isDeviceEnabled()) {
            DeviceCollector deviceCollector = new DeviceCollector(context, featureFlags.getDeviceOptions());
            deviceCollector.collectDevice();
        }
        if (featureFlags.isPackagesEnabled()) {
            PackageCollector packageCollector = new PackageCollector(context);
            packageCollector.collectApp();
        }
        if (featureFlags.isLocationEnabled()) {
            LocationSignals locationSignals = new LocationSignals(context);
            locationSignals.collectLocation();
        }
        if (featureFlags.isKeyguardEnabled()) {
            KeyguardSignals keyguardSignals = new KeyguardSignals(context);
            keyguardSignals.collectKeyguard();
        }
        if (featureFlags.isServicesEnabled()) {
            ServiceSignals serviceSignals = new ServiceSignals(context);
            serviceSignals.collectServices();
        }
        if (featureFlags.isSettingsEnabled()) {
            SettingsSignals settingsSignals = new SettingsSignals(context);
            settingsSignals.collectSettings();
        }
        if (featureFlags.isAudioEnabled()) {
            AudioSignals audioSignals = new AudioSignals(context);
            audioSignals.collectAudio();
        }
        if (featureFlags.isNetworkEnabled()) {
            NetworkCollector networkCollector = new NetworkCollector(context);
            networkCollector.collectConnectivity();
        }
        if (featureFlags.isSystemEnabled()) {
            SystemSignals systemSignals = new SystemSignals(context);
            systemSignals.collectEnvironment();
        }
        signalValues = SignalCollector.signals;
        signalErrors = SignalCollector.errors;
        // Each excluded key is removed from both maps, whichever it landed in; a key in neither is
        // ignored.
        if (excludedKeys != null && !excludedKeys.isEmpty()) {
            for (String key : excludedKeys) {
                if (signalValues.has(key)) {
                    signalValues.remove(key);
                }
                if (signalErrors.has(key)) {
                    signalErrors.remove(key);
                }
            }
        }
        // The payload is built even when no reporter is set, and is then discarded.
        String response = buildPayload();
        if (featureFlags.getReporter() != null) {
            // The incoming payload argument is forwarded unchanged alongside the built response
            // and an empty JSON object text.
            featureFlags.getReporter().send(requestId, pixelId, payload, ReportConstants.getReportVersion(), ReportConstants.SignalType.NATIVE.toString(), response, "{}");
        }
    }
}
