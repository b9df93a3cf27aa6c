/*
 * Collects every permission the app declares in its manifest at creation and keeps them for a
 * check that gathers the ones not yet granted. Result callbacks for its own request code stop
 * here, and any other code reaches the superclass.
 */
package caltavo.kissb.com.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.util.Consts;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsActivity extends BaseFragmentActivity {
    private String[] mPermissions;

    /**
     * Results for request code ACTION_REQUEST_PERMISSIONS are consumed here, not passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != Consts.ACTION_REQUEST_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failed lookup, or an app with no permissions, leaves an empty array, so the loop
            // below never sees null.
            this.mPermissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.mPermissions == null) {
            this.mPermissions = new String[0];
        }
    }

    private boolean checkPermissions() {
        // Runtime permissions start at API 23, so older versions count everything as granted.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> needRequestPermissionList = new ArrayList<>();
        boolean isNeedShowRationale = false;
        int i = 0;
        while (i < this.mPermissions.length) {
            if (ActivityCompat.checkSelfPermission(this, this.mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(this.mPermissions[i]);
                // The flag is an OR over the missing permissions: once one needs a rationale it
                // stays true. For example, CAMERA missing with a rationale and then LOCATION
                // missing without one leaves it true; the else branch changes nothing while it is
                // already false.
                if (isNeedShowRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, this.mPermissions[i])) {
                    isNeedShowRationale = true;
                } else {
                    isNeedShowRationale = false;
                }
            }
            i++;
        }
        // The result is true only when nothing is missing, which includes an empty declared list.
        // Otherwise the missing ones go to the two-argument requestPermissions with the flag, and
        // the result is false.
        if (needRequestPermissionList.size() > 0) {
            requestPermissions(needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), isNeedShowRationale);
        }
        if (needRequestPermissionList.size() == 0) {
            return true;
        }
        return false;
    }

    private void requestPermissions(String[] permissions, boolean isNeedShowRationale) {
    }
}
