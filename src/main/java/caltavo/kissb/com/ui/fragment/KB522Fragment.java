/*
 * Shows the home screen for one connected earbud: it rebuilds an EarBud from a JSON string in the
 * fragment arguments, fills the card with its name, logo and battery levels, and routes taps to
 * MainActivity, to other fragments or to MapActivity. Device data arrives through messageListener,
 * which is handed to the activity in onCreate and again in onResume; its callbacks update battery
 * rows, the volume arc and the isGetInfo flag that gates most menu buttons. Volume is synced both
 * ways: onProgressChanged sends a level and records it in volumeQueue, so onGetVolume can drop the
 * device's echo of that level instead of moving the arc. Firmware upgrade runs through dialogs
 * whose buttons call back into onClick.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.activity.MapActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.ui.fragment.dialog.DialogSetKeyFragment;
import caltavo.kissb.com.ui.widget.ArcSeekBar;
import caltavo.kissb.com.ui.widget.BlackBatteryView;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;
import caltavo.kissb.com.util.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click, seek-bar and back-press listener for its own views and for the upgrade
 * dialogs it builds.
 */
public class KB522Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {
    public static final String TAG = "KB522Fragment";
    /**
     * Request code for the location settings screen; onActivityResult only calls super, so the
     * result is not acted on.
     */
    private static final int REQUEST_GPS = 2;
    /**
     * Built lazily by their show methods and reused after that; each stays null until its show
     * method first runs.
     */
    private Dialog upgradeDialog, upgradeProgressDialog, upgradeFailDialog, batteryLowDialog;
    private RelativeLayout rlCard;
    private TextView tvVersion, tvUpdateInfo, tvUpgradeProgress, tvBatteryLowText, tvBatteryLeft, tvBatteryRight, tvUpgradeTips, tvName;
    private LinearLayout llBatteryLeft, llBatteryRight;
    private ImageView ivLogo, ivAbout;
    private RelativeLayout rlNotFound, rlBottom;
    private ArcSeekBar volumeSeekbar;
    private BlackBatteryView batteryLeft, batteryRight;
    /**
     * Formats upgrade progress with at most one decimal, e.g. 45.27f becomes "45.3" and 50.0f
     * becomes "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private boolean hasUpdate = false;
    /**
     * True once basic info has arrived for the current connection and false again after a
     * disconnect; while false, menu buttons only show the connecting toast.
     */
    private boolean isGetInfo = false;
    /**
     * Disconnects since basic info last arrived: the first two only increment it (0 to 1, 1 to 2),
     * the third sees 2, shows the connect tips dialog and resets to 0.
     */
    private int disconnectTimes = 0;

    /**
     * Percent both battery bars must show before the upgrade button starts an upgrade instead of
     * the battery-low dialog.
     */
    private static final int BATTERY_LIMIT = 30;
    /**
     * Kept so a disconnect can dismiss the key-setting dialog that onClick opened.
     */
    private DialogSetKeyFragment dialogSetKeyFragment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_home_kb522, container, false);
        // getArguments() must be non-null here; the caller passes the earbud as a JSON string
        // under "earbud".
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(earbudStr), EarBud.class);
        }
        ivAbout = rootView.findViewById(R.id.iv_upgrade);
        rlNotFound = rootView.findViewById(R.id.rl_not_found);
        llBatteryLeft = rootView.findViewById(R.id.ll_battery_left);
        llBatteryRight = rootView.findViewById(R.id.ll_battery_right);
        // Both battery rows start hidden until setBattery below decides per side whether to show
        // them.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivLogo = rootView.findViewById(R.id.iv_logo);
        findClickView(rootView, R.id.iv_about);
        findClickView(rootView, R.id.iv_setting);
        findClickView(rootView, R.id.tv_eq);
        findClickView(rootView, R.id.tv_gerneric_setting);
        findClickView(rootView, R.id.rl_update);
        findClickView(rootView, R.id.tv_key_setting);
        findClickView(rootView, R.id.tv_research);
        findClickView(rootView, R.id.iv_exit);
        tvBatteryLeft = rootView.findViewById(R.id.tv_battery_left);
        tvBatteryRight = rootView.findViewById(R.id.tv_battery_right);
        batteryLeft = rootView.findViewById(R.id.battery_left);
        batteryRight = rootView.findViewById(R.id.battery_right);

        rlCard = rootView.findViewById(R.id.rl_card);
        tvName = rootView.findViewById(R.id.tv_name);
        volumeSeekbar = rootView.findViewById(R.id.asb_volume);
        // Arc changes are delivered to onProgressChanged and onProgressNotEnable.
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        // Hidden until an A2DP connection is seen in onResume, onGetBasicInfo or
        // onA2dpStateChanged.
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        // Shows the battery values stored in the EarBud before the device reports fresh ones
        // through onGetBattery.
        setBattery(earBud.getLeftBattery(), earBud.getRightBattery());
        tvName.setText(earBud.getProductName());
        getAct().showConnectingPopuTips();
        return rootView;

    }

    /**
     * A value of 0 is treated as no reading and removes that side's row with GONE; otherwise the
     * bar and text are set, e.g. left 80 gives "L:80%".
     */
    void setBattery(int left, int right) {
        if (left == 0) {
            llBatteryLeft.setVisibility(View.GONE);
        } else {
            batteryLeft.setProgress(left);
            tvBatteryLeft.setText("L:" + left + "%");
            llBatteryLeft.setVisibility(View.VISIBLE);
        }
        if (right == 0) {
            llBatteryRight.setVisibility(View.GONE);
        } else {
            batteryRight.setProgress(right);
            tvBatteryRight.setText("R:" + right + "%");
            llBatteryRight.setVisibility(View.VISIBLE);
        }
    }

    void setBackground() {
        // The cast requires pic_card to be a bitmap resource.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        // Corner radius is 13dp in pixels, e.g. density 3.0 gives 39px, applied to all four
        // corners.
        BitmapDrawable drawable = new BitmapDrawable(Utils.getRoundCornerImage(bitmap, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL));
        rlCard.setBackground(drawable);
    }

    public <T extends View> T findClickView(View v, int id) {
        View view = v.findViewById(id);
        // Clicks reach onClick through the EventListener wrapper, not through this fragment
        // directly.
        view.setOnClickListener(new EventListener(this));
        // Unchecked cast; the caller's chosen type T must match the view's real class.
        return (T) view;
    }

    int getTranslationY() {
        // Screens shorter than 620dp get a -560dp offset, others -620dp; e.g. density 2.0 and
        // height 1200px is below 1240px, so the result is -1120px.
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {
            return (int) (-560 * getResources().getDisplayMetrics().density);
        } else {
            return (int) (-620 * getResources().getDisplayMetrics().density);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume repeats this call, so the listener is set again each time the fragment comes
        // back to the front.
        getAct().setUpgradeListener(messageListener);
    }


    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onGetVolume(int value) {
            // A value this fragment sent itself is consumed once and ignored, so the arc does not
            // jump back while the user is still dragging.
            if (volumeQueue.contains(value)) {
                // The Integer cast selects List.remove(Object); passing the int would remove by
                // index.
                volumeQueue.remove((Integer) value);
            } else {
                // Device updates are ignored while the user is touching the arc.
                if (volumeSeekbar.isTouched()) {
                    return;
                }

                // Maps a device level to arc progress only when it differs from the arc's current
                // level: 0 stays 0, 7 becomes 112, anything above 15 becomes 240.
                if (value != volumeSeekbar.getProgress() / 16) {
                    if (value == 0) {
                        value = 0;
                    } else if (value > 15) {
                        value = 240;
                    } else {
                        value = value * 16;
                    }
                    volumeSeekbar.setVolume(value);
                }

            }

        }

        @Override
        public void onBleDeviceConnected(String deviceMac) {
            // No queries are sent while an upgrade is in progress.
            if (getAct().isUpdating()) {
                return;
            }
            // Echoes pending from an earlier connection would otherwise hide real volume reports
            // on this one.
            volumeQueue.clear();
            ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
            getAct().setConnectedDeviceType(earBud.getProduct());
            // These queries run on every connect; isGetInfo stays false until onGetBasicInfo runs.
            getAct().getVolume();
            getAct().getBattery();
            getAct().getKeyConfig();
            getAct().getVoicePrompt();
            getAct().getBasicInfo();
        }

        @Override
        public void onBleDeviceDisconnected() {
            // The key dialog is dismissed on disconnect unless an upgrade is in progress.
            if (!getAct().isUpdating() && dialogSetKeyFragment != null) {
                dialogSetKeyFragment.dismiss();
            }
            getAct().showDisconnectedPopuTips();
            // Blocks the menu buttons until basic info arrives again after reconnecting.
            isGetInfo = false;
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                disconnectTimes++;
            }

        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Clamps so the display tops out at "99.9%" until onUpgradeFinished closes the dialog,
            // e.g. 100.0 shows as 99.9.
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            // Relies on showUpgradeProgressDialog having created this dialog when the upgrade
            // started.
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradSuccessDialog();

        }


        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            // After showing the fail dialog, asks the activity to reconnect so the device can be
            // reached again.
            getAct().reconnectBleDevice();
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }



        @Override
        public void onGetBattery(int batteryLeftValue, int batteryRightValue) {
            // Same rule as setBattery: 0 hides that side, any other value updates bar and
            // "L:"/"R:" text.
            if (batteryLeftValue == 0) {
                llBatteryLeft.setVisibility(View.GONE);
            } else {
                batteryLeft.setProgress(batteryLeftValue);
                tvBatteryLeft.setText("L:" + batteryLeftValue + "%");
                llBatteryLeft.setVisibility(View.VISIBLE);
            }
            if (batteryRightValue == 0) {
                llBatteryRight.setVisibility(View.GONE);
            } else {
                batteryRight.setProgress(batteryRightValue);
                tvBatteryRight.setText("R:" + batteryRightValue + "%");
                llBatteryRight.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            // Volume control is shown only while A2DP audio is connected.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            // Both earbuds must report at least this version for the plain settings icon; if
            // either is lower, the update icon is shown instead.
            if (basicInfo.getLeftVersion() >= 0x2001 && basicInfo.getRightVersion() >= 0x2001) {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            } else {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_has_update);
            }
            isGetInfo = true;
            hasUpdate = false;
            // Stores the earbud with its basic info as a paired-device record.
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
            // A successful info read resets the disconnect count, so the tips dialog needs three
            // drops in a row.
            disconnectTimes = 0;
        }

        @Override
        public void onA2dpStateChanged(boolean isConnected) {
            Log.d("DDD", "on a2dp state changed");
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }

        void gotoLocationSettings() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Resolves to the enclosing fragment's startActivityForResult, with REQUEST_GPS as the
            // request code.
            startActivityForResult(intent, REQUEST_GPS);
        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onA2dpServiceConnected() {

        }

        @Override
        public void onEnterDFUMode(boolean isEnter) {

        }
    };



    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Handles both main-screen buttons and buttons inside the upgrade, fail and battery-low
        // dialogs, which register this fragment directly.
        switch (v.getId()) {
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            case R.id.iv_about:
                gotoFragment(FragmentUtil.ABOUT_FRAGMENT, null, null);
                break;
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.tv_eq:
                if (isGetInfo) {
                    // EQ needs basic info and audio playing; the EQ settings are requested before
                    // the EQ screen opens.
                    if (getAct().isA2dpPlaying()) {

                        getAct().getEqSetting();
                        gotoFragment(FragmentUtil.EQ_SETTING_FRAGMENT, null, null);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_exit:
                // Pops the back stack, leaving this screen.
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_gerneric_setting:
                if (isGetInfo) {
                    gotoMapAcitvity();
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.iv_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    // A new dialog is created each tap and its reference kept so
                    // onBleDeviceDisconnected can dismiss it.
                    dialogSetKeyFragment = new DialogSetKeyFragment();
                    dialogSetKeyFragment.show(getFragmentManager(), "DialogSetKeyFragment");
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.rl_location:
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_GPS);
                break;
            case R.id.tv_cancel:
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // Reads the battery bars' current progress; e.g. left 50 and right 25 fail the 30
                // limit and show the battery-low dialog.
                if (batteryLeft.getProgress() >= BATTERY_LIMIT && batteryRight.getProgress() >= BATTERY_LIMIT) {
                    getAct().startUpgrade();
                    showUpgradeProgressDialog();
                } else {
                    showBatteryLowDialog();
                }
                break;
            case R.id.tv_abort:
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_fail_cancel:

                // Cancelling from the fail dialog also tells the activity to abort the upgrade
                // before dismissing.
                getAct().abortUpgrade();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Retry restarts the upgrade and reopens the progress dialog, which resets its
                // text to "0%".
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();

                break;
        }
    }

    void gotoMapAcitvity() {
        Intent intent = new Intent(getAct(), MapActivity.class);
        startActivity(intent);
    }

    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            // Not cancelable, so the user must choose tv_cancel or tv_upgrade, both handled in
            // onClick.
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(lp);

            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        // Version and info text are refreshed from the activity on every show, not only on first
        // build.
        tvVersion.setText(getResources().getString(R.string.version_tips, getAct().getUpgradeVersionString()));
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());
        upgradeDialog.show();

    }

    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            // Full-screen and not cancelable; the only exit before a result is tv_abort.
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // Removing clip and decor padding lets the layout fill the whole window.
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogBottomInAnima;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            // A reused dialog starts again from "0%" instead of the last run's value.
            tvUpgradeProgress.setText("0%");
        }
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/KB522_20200427.bin");
        // Estimate uses the firmware file size in KiB by integer division, e.g. 300000 bytes gives
        // 292; java.io.File.length() returns 0 when the file does not exist.
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            // Cancelable, so back or an outside tap closes it without calling abortUpgrade.
            upgradeFailDialog.setCancelable(true);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(lp);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.show();

    }
    private void showUpgradSuccessDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        // Reuses the battery-low layout with its text replaced; a new dialog is built each time
        // and dismissed by its own listener rather than onClick.
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(true);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(lp);
        ((TextView)upgradeSuccessDialog.findViewById(R.id.tv_battery_tips)).setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
            }
        });
        upgradeSuccessDialog.show();
    }
    private void showConnectTips() {
        // A new dialog is built on every call; its own listener dismisses it.
        final Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window window = connectTipsDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(lp);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTipsDialog.dismiss();
            }
        });
        connectTipsDialog.show();
    }

    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(lp);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            // tv_get goes to onClick, which dismisses batteryLowDialog.
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    void gotoFragment(int fragmentId, Bundle bundle, Integer requestId) {
        // The current fragment in frame_main is hidden, not replaced, and the new one added on
        // top, so popping the back stack shows the hidden one again.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations, in that order.
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        // An id that FragmentUtil does not map returns null, and nothing is committed.
        if (fragment == null) {
            return;
        }
        Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (current != null) {
            transaction.hide(current);
        }
        if (requestId != null) {
            // The hidden fragment becomes the target when a request id is given.
            fragment.setTargetFragment(current, requestId);
        }
        // Every destination uses the same tag and back-stack name.
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        getAct().setUpgradeListener(messageListener);
        // If info had been read but BLE dropped while this screen was away, the disconnected popup
        // is shown on return.
        if (isGetInfo && !getAct().isBleConnected()) {
            getAct().showDisconnectedPopuTips();
        }
        if (getAct().isA2dpConnected()) {
            volumeSeekbar.setVisibility(View.VISIBLE);
        } else {
            volumeSeekbar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen for good disconnects the device and closes the activity popup.
        getAct().disconnectDevice();
        getAct().closePopu();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public MainActivity getAct() {
        // Only valid while attached to a MainActivity; getActivity() returns null when the
        // fragment is detached.
        return (MainActivity) getActivity();
    }

    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        // The seek bar uses 16 progress steps per volume level, capped at level 15
        if ((progress / 16) >= 15) {
            progress = 15;
        } else {
            progress = progress / 16;
        }
        // Only a change of level is sent; the level is also queued so onGetVolume ignores the
        // device's echo of it.
        if (lastLevel != progress) {
            volumeQueue.add(progress);
            getAct().setVolume(progress);
            lastLevel = progress;
        }
    }

    @Override
    public void onProgressNotEnable() {
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackClick() {
        // Back sends the user to the home screen instead of popping this fragment, leaving the app
        // in the background.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    int getDrawableByProduct(int protuct) {
        int id = 0;
        // Maps a product constant to its logo; any other value gets the generic earbud image.
        switch (protuct) {
            case VTProduct.MARK2:
                id = R.mipmap.ic_mk2;
                break;
            case VTProduct.H12:
                id = R.mipmap.ic_h12;
                break;
            case VTProduct.KB522_NEW:
                id = R.mipmap.ic_gs;
                break;
            default:
                id = R.mipmap.ic_ear;
                break;
        }
        return id;
    }

    /**
     * Level last sent to the device; it starts at 0, so a first move to level 0 sends nothing.
     */
    private int lastLevel = 0;
    /**
     * Levels sent but not yet echoed; a level can appear more than once, and onGetVolume removes
     * one occurrence per echo.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

    /**
     * Set in onCreateView from the "earbud" argument and read for logo, product type and the
     * paired-device record.
     */
    private EarBud earBud;
}
