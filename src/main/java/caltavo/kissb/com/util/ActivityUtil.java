package caltavo.kissb.com.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ActivityUtil {
    /**
     * Needs the fully qualified class name, as the match is exact; returns false when no services
     * come back.
     */
    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 40 entries are scanned; a match further down reports false.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            Log.d("DDD",mName);
            if (mName.equals(serviceName)) {
                isWork = true;
                 break;
            }
        }
        return isWork;
    }
}
