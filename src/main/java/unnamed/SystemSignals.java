/*
 * Probes low-level system traits and files them in the shared signal or error maps: a
 * shared-folder path reported under an emulator key, several system properties read through
 * reflection, the auto-brightness mode, USB connection state from a sticky broadcast, and whether
 * libc targets x86. Each probe has its own guard, so one failure sends only its keys to errors and
 * later probes still run. The architecture check comes last because a missing libc makes the
 * method return early.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class SystemSignals extends SignalCollector {

    private final Context context;

    public SystemSignals(Context context) {
        this.context = context;
    }

    @SuppressLint("CatchGeneralException")
    private static String getSystemProperty(String key) throws ClassNotFoundException {
        String systemProperty = "";
        final Class<?> systemPropertiesClass;
        if ((systemPropertiesClass = Class.forName("android.os.SystemProperties")) != null) {
            try {
                final Method getterMethod = systemPropertiesClass.getMethod("get", String.class);
                Object systemPropertyObject = null;
                if (getterMethod != null) {
                    systemPropertyObject = getterMethod.invoke(systemPropertiesClass, key);
                }
                if (systemPropertyObject != null) {
                    systemProperty = (String) systemPropertyObject;
                }
            } catch (Exception e) {
                Log.e(SignalCollector.TAG, "Error getting System Property", e);
            }
        }
        return systemProperty;
    }

    public void collectEnvironment() {
        try {
            final String bstFolder1 = "/storage" + File.separatorChar + "sdcard" + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder";
            final String bstFolder2 = Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder";
            final Boolean bluestacksSharedFolder;
            if (new File(bstFolder1).exists()) {
                bluestacksSharedFolder = true;
                putSignal("emulator_bst_shared_folder", bluestacksSharedFolder, true);
            } else if (!bstFolder1.equalsIgnoreCase(bstFolder2)) {
                bluestacksSharedFolder = new File(bstFolder2).exists();
                putSignal("emulator_bst_shared_folder", bluestacksSharedFolder, true);
            }
        } catch (Exception e) {
            putSignal("emulator_bst_shared_folder", "error", false);
        }
        try {
            putSignal("client_id_base", getSystemProperty("ro.com.google.clientidbase"), true);
            putSignal("board_platform", getSystemProperty("ro.board.platform"), true);
            putSignal("build_characteristics", getSystemProperty("ro.build.characteristics"), true);
            String lteOnCdmaDevice = getSystemProperty("telephony.lteOnCdmaDevice");
            // An empty property maps to -1; a non-numeric value makes Integer.valueOf throw, which
            // reaches the catch below.
            int lteCdma = (lteOnCdmaDevice.length() == 0) ? -1 : Integer.valueOf(lteOnCdmaDevice);
            putSignal("lte_on_cdma", lteCdma, true);
            putSignal("qemu_properties", getSystemProperty("ro.kernel.qemu").equals("1"), true);
        } catch (Exception e) {
            // Keys already written as signals before the failure stay there, so after this catch
            // they appear in both maps.
            putSignal("lte_on_cdma", "error", false);
            putSignal("qemu_properties", "error", false);
            putSignal("build_characteristics", "error", false);
            putSignal("board_platform", "error", false);
            putSignal("client_id_base", "error", false);
        }
        try {
            // getInt without a default throws when the setting is absent, reported as 'error'.
            int currentAutoBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            putSignal("current_auto_brightness", currentAutoBrightness, true);
        } catch (Exception e) {
            putSignal("current_auto_brightness", "error", false);
        }
        // A null receiver returns the last sticky USB state broadcast without registering;
        // getBoolean gives false when the 'connected' extra is absent.
        Intent usbIntent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        Bundle usbBundle = (usbIntent == null) ? null : usbIntent.getExtras();
        if (usbBundle != null) {
            boolean usbConnected = usbBundle.getBoolean("connected");
            putSignal("usb_connected", usbConnected, true);
        } else {
            putSignal("usb_connected", "error", false);
        }
        // libc.so is tried first and libc64.so second; if neither exists the method returns and no
        // architecture key is written.
        File bitFile = new File(Environment.getRootDirectory(), "lib/libc.so");
        if (!bitFile.exists()) {
            bitFile = new File(Environment.getRootDirectory(), "lib/libc64.so");
            if (!bitFile.exists()) {
                return;
            }
        }
        try {
            // Read the ELF e_machine field (little-endian, offset 18)
            RandomAccessFile file = new RandomAccessFile(bitFile, "r");
            file.seek(18);
            byte[] buff = new byte[2];
            file.readFully(buff);
            file.close();
            // The two bytes combine little-endian: bytes 0x3E then 0x00 give 62.
            int i = (buff[0] & 255) | ((buff[1] & 255) << 8);
            // Values 62 and 3 are treated as x86 and reported as 1; any other value reports 0.
            boolean isX86 = (i == 62 || i == 3);
            putSignal("computer_architecture", (isX86) ? 1 : 0, true);
        } catch (Exception e) {
            putSignal("computer_architecture", "error", false);
        }
    }
}
