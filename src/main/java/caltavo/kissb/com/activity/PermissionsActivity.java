package caltavo.kissb.com.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import caltavo.kissb.com.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every permission the manifest requests and finds the ones not yet granted at runtime.
 */
public abstract class PermissionsActivity extends BaseFragmentActivity {
    private String[] mPermissions;

    /**
     * Results for request code 102 are consumed here and are not passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 102) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // 4096 is PackageManager.GET_PERMISSIONS. A failed lookup, or an app with no
            // permissions, leaves an empty array, so the loop below never sees null.
            this.mPermissions = getPackageManager().getPackageInfo(getPackageName(), 4096).requestedPermissions;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.mPermissions == null) {
            this.mPermissions = new String[0];
        }
    }

    private boolean checkPermissions() {
        // Runtime permissions start at API 23, and older devices grant them at install.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        List<String> needRequestPermissionList = new ArrayList<>();
        boolean isNeedShowRationale = false;
        int i = 0;
        while (i < this.mPermissions.length) {
            // 0 is PERMISSION_GRANTED.
            if (ActivityCompat.checkSelfPermission(this, this.mPermissions[i]) != 0) {
                needRequestPermissionList.add(this.mPermissions[i]);
                // Once any denied permission needs a rationale, the flag stays true for the rest
                // of the loop.
                if (isNeedShowRationale || ActivityCompat.shouldShowRequestPermissionRationale(this, this.mPermissions[i])) {
                    isNeedShowRationale = true;
                } else {
                    isNeedShowRationale = false;
                }
            }
            i++;
        }
        if (needRequestPermissionList.size() > 0) {
            requestPermissions((String[]) needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), isNeedShowRationale);
        }
        // Returns false whenever at least one permission is still missing.
        if (needRequestPermissionList.size() == 0) {
            return true;
        }
        return false;
    }

    private void requestPermissions(String[] permissions, boolean isNeedShowRationale) {
    }
}
