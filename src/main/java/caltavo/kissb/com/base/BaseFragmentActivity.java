/*
 * Hosts fragments in the frame_main container and adjusts the status bar for every activity that
 * extends it. onCreate starts with a white status bar and dark icons on API 23 and later. Both
 * goToFragment variants look up a fragment and its tag through FragmentUtil by an integer id. Each
 * then hides whatever currently fills the container and places the new fragment in one
 * transaction, optionally recording it on the back stack under the same tag. Back presses go first
 * to the current fragment when it implements OnBackPressed.
 */
package caltavo.kissb.com.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.fragment.OnBackPressed;
import caltavo.kissb.com.util.FragmentUtil;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changStatusIconColor(true);

    }

    @Override
    public void onBackPressed() {
        // When the fragment in frame_main implements OnBackPressed, the default handling (popping
        // the back stack or finishing) is skipped entirely, so such a fragment has to pop or
        // finish itself.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment == null) {
            super.onBackPressed();
        } else if (fragment instanceof OnBackPressed) {
            ((OnBackPressed) fragment).onBackClick();
        } else {
            super.onBackPressed();
        }
    }

    public  void goToFragment(int fragmentId, boolean addToTrack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // An id FragmentUtil does not know yields null; the begun transaction is then dropped
        // without a commit and the screen stays as it is.
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (fragment == null) {
            return;
        }
        Fragment prevFragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (prevFragment != null) {
            transaction.hide(prevFragment);
        }
        transaction.replace(R.id.frame_main, fragment, FragmentUtil.getTagById(fragmentId));
        if (addToTrack) {
            // The back-stack entry is named with the same tag as the fragment, so Back reverses
            // exactly this replace.
            transaction.addToBackStack(FragmentUtil.getTagById(fragmentId));
        }
        // commit is asynchronous and runs later on the main thread; the platform throws if it is
        // called after the activity's state has been saved.
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Change a fragment in the ui container
     *
     * @param fragmentId
     * @param enterAnim
     * @param exitAnim
     */
    public void goToFragment(int fragmentId, Integer enterAnim, Integer exitAnim, Integer requestCode, Bundle bundle, boolean trackInStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // setCustomAnimations takes int, so enterAnim and exitAnim are unboxed here and must not
        // be null.
        transaction.setCustomAnimations(enterAnim, exitAnim);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (fragment == null) {
            return;
        }
        if (bundle != null) fragment.setArguments(bundle);
        Fragment prevFragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (prevFragment != null) {
            transaction.hide(prevFragment);
            // The target link lets the new fragment deliver a result to the one it covers, keyed
            // by requestCode; it is set only when a previous fragment exists.
            if (requestCode != null) fragment.setTargetFragment(prevFragment, requestCode);
        }
        // Reusing by tag keeps the existing instance and its state instead of replacing it with
        // fragment.
        Fragment alreadyAdded = getSupportFragmentManager().findFragmentByTag(FragmentUtil.getTagById(fragmentId));
        if (alreadyAdded != null && alreadyAdded.isAdded()) {
            transaction.show(alreadyAdded);
        } else transaction.replace(R.id.frame_main, fragment, FragmentUtil.getTagById(fragmentId));
        if (trackInStack)
            transaction.addToBackStack(FragmentUtil.getTagById(fragmentId));
        transaction.commit();
    }

    public void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists from API 21, so on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public void setFullScreen() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // These flags let the content lay out under the status bar while the bar stays
            // visible; the transparent colour then shows the content through it.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            window.setStatusBarColor(Color.TRANSPARENT);

        }
    }

    public void changStatusIconColor(boolean isBlack) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, so earlier versions keep their
        // default icons. Passing false clears only that flag and keeps the other visibility flags.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = getWindow().getDecorView();
            if (decor != null) {
                int uiFlags = decor.getSystemUiVisibility();
                if (isBlack) {
                    uiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    getWindow().setStatusBarColor(Color.WHITE);
                } else {
                    uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decor.setSystemUiVisibility(uiFlags);
            }
        }
    }
}
