package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

public class KeyguardSignals extends SignalCollector {

    private final KeyguardManager keyguardManager;

    public KeyguardSignals(Context context) {
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /**
     * A key gets the manager's answer only when the manager exists and the API level has the
     * method. "unknown" marks an API level too old for the method, "error" marks a missing
     * manager, and both go to errors.
     */
    public void collectKeyguard() {
        //Tells whether the device is locked or not.
        putSignal("device_locked", ((keyguardManager != null) ? ((sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) ? keyguardManager.isDeviceLocked() : "unknown") : "error"), (keyguardManager != null && sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1));
        //Tells if user is prompted for verification to access protected data.
        putSignal("device_secure", ((keyguardManager != null) ? ((sdkInt >= Build.VERSION_CODES.M) ? keyguardManager.isDeviceSecure() : "unknown") : "error"), (keyguardManager != null && sdkInt >= Build.VERSION_CODES.M));
        //Another measure for detecting if the device is locked.
        putSignal("keyguard_locked", ((keyguardManager != null) ? ((sdkInt >= Build.VERSION_CODES.JELLY_BEAN) ? keyguardManager.isKeyguardLocked() : "unknown") : "error"), (keyguardManager != null && sdkInt >= Build.VERSION_CODES.JELLY_BEAN));
        //Another measure for detecting if the device is secured with user password.
        putSignal("keyguard_secure", ((keyguardManager != null) ? ((sdkInt >= Build.VERSION_CODES.JELLY_BEAN) ? keyguardManager.isKeyguardSecure() : "unknown") : "error"), (keyguardManager != null && sdkInt >= Build.VERSION_CODES.JELLY_BEAN));
    }
}
