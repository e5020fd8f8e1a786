/*
 * Reports audio state into the shared signal and error maps of SignalCollector: input devices as a
 * JSON array, wired headset output, music and speakerphone state, ringer mode and seven stream
 * volumes. Every value goes through putSignal, where a true third argument files it under signals
 * and false under errors. A null AudioManager sends every key to errors as 'error', while an SDK
 * too old for getDevices sends the device keys there as 'unknown'. collectAudio is the entry point
 * and calls reportAudioRouting partway through.
 */
package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSignals extends SignalCollector {

    /**
     * Scans output devices and stops at the first wired headset or headphones; sdkInt above
     * LOLLIPOP_MR1 means at least M, the level getDevices needs.
     */
    private void reportAudioRouting() {
        boolean wired = false;
        if (audioManager != null) {
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                for (final AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        wired = true;
                        break;
                    }
                }
            }
            // Below that level the headset value is 'unknown' and the false flag files it under
            // errors; a false wired value is reported as a signal only when the scan actually ran.
            putSignal("wired_headset", ((sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) ? wired : "unknown"), (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1));
            putSignal("music_active", audioManager.isMusicActive(), true);
            putSignal("speakerphone", audioManager.isSpeakerphoneOn(), true);
        } else {
            putSignal("wired_headset", "error", false);
            putSignal("music_active", "error", false);
            putSignal("speakerphone", "error", false);
        }
    }

    /**
     * Looked up once in the constructor and may be null, so each section below checks it before
     * use.
     */
    private final AudioManager audioManager;

    public AudioSignals(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Builds one JSON object per input device with its product name and integer type; an empty
     * device list still yields an empty array filed as a signal.
     */
    public void collectAudio() {
        JSONArray jsonArray = new JSONArray();
        try {
            if (sdkInt >= Build.VERSION_CODES.M && audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : devices) {
                    JSONObject audioObject = new JSONObject();
                    audioObject.put("ProductName", device.getProductName().toString());
                    audioObject.put("Type", device.getType());
                    jsonArray.put(audioObject);
                }
                putSignal("audio_devices", jsonArray, true);
            } else {
                putSignal("audio_devices", "unknown", false);
            }
        } catch (JSONException e) {
            // A JSONException from any put drops the partial array and reports the key as 'error'
            // instead.
            putSignal("audio_devices", "error", false);
        }
        reportAudioRouting();
        if (audioManager != null) {
            // Ringer mode is reported as the raw integer from AudioManager.
            putSignal("ringer_mode", audioManager.getRingerMode(), true);
        } else {
            putSignal("ringer_mode", "error", false);
        }
        if (audioManager != null) {
            // Each value is the current volume index of that stream, not a fraction of its
            // maximum.
            putSignal("stream_system", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), true);
            putSignal("stream_notification", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), true);
            putSignal("stream_music", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), true);
            putSignal("stream_ring", audioManager.getStreamVolume(AudioManager.STREAM_RING), true);
            putSignal("stream_dtmf", audioManager.getStreamVolume(AudioManager.STREAM_DTMF), true);
            putSignal("stream_voice_call", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), true);
            putSignal("stream_alarm", audioManager.getStreamVolume(AudioManager.STREAM_ALARM), true);
        } else {
            putSignal("stream_system", "error", false);
            putSignal("stream_notification", "error", false);
            putSignal("stream_music", "error", false);
            putSignal("stream_ring", "error", false);
            putSignal("stream_dtmf", "error", false);
            putSignal("stream_voice_call", "error", false);
            putSignal("stream_alarm", "error", false);
        }
    }

}
