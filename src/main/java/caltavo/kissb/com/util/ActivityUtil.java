/*
 * Reports whether a service whose class name exactly equals serviceName appears among the running
 * services from ActivityManager. Callers must pass the fully qualified class name. Each name
 * scanned is logged under the tag "DDD".
 */
package caltavo.kissb.com.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ActivityUtil {
    public static boolean isServiceWork(Context context, String serviceName) {
        boolean isWork = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // At most 40 entries are requested, so a matching service beyond that limit reads as not
        // running.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(40);
        if (services.size() <= 0) {
            return false;
        }
        for (int i = 0; i < services.size(); i++) {
            String name = services.get(i).service.getClassName();
            Log.d("DDD",name);
            if (name.equals(serviceName)) {
                isWork = true;
                 break;
            }
        }
        return isWork;
    }
}
