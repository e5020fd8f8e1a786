package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONArray;

public class ServiceSignals extends SignalCollector {

    private final ActivityManager activityManager;

    public ServiceSignals(Context context) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void collectServices() {
        if (activityManager == null) {
            putSignal("running_services", "error", false);
            return;
        }
        JSONArray servicesArray = new JSONArray();
        // Integer.MAX_VALUE asks for every running service. Only class names are kept, so the same
        // name can appear more than once.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            servicesArray.put(serviceInfo.service.getClassName());
        }
        putSignal("running_services", servicesArray, true);
    }
}
