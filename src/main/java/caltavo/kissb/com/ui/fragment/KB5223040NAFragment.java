/*
 * Shows the home screen for one earbud set: it parses an EarBud from the "earbud" argument, shows
 * battery per side and a volume arc, opens the settings screens, and drives an upgrade through a
 * chain of dialogs. All device requests go through the hosting MainActivity returned by getAct(),
 * and replies come back through messageListener, which is registered in onCreate and again in
 * onResume. isGetInfo holds navigation back until basic info has arrived. isSupportKiss decides
 * whether an upgrade starts after a battery check and a delay or starts at once, and whether the
 * result dialogs can be dismissed or instead close the screen. volumeQueue keeps volume reports
 * that echo the fragment's own changes from moving the arc.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
 * Clicks arrive either directly or through EventListener, and both paths end in onClick.
 * ArcSeekBar drags arrive in onProgressChanged, and the back key goes to onBackClick.
 */
public class KB5223040NAFragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener,
        OnBackPressed {

    private ImageView ivExit;
    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;
    private DialogSetKeyFragment dialogSetKeyFragment;
    /**
     * Created on the thread that builds the fragment. It carries only the delayed upgrade start,
     * and it is cleared on abort and in onDestroy.
     */
    private Handler handler = new Handler();

    private RelativeLayout rlCard;
    private TextView tvName;
    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;
    private ArcSeekBar volumeSeekbar;
    private ImageView ivLogo;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private TextView tvBatteryLowText;
    private RelativeLayout rlBottom;
    private Dialog batteryLowDialog;
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog;
    private Dialog upgradeFailDialog;
    private TextView tvUpgradeProgress;

    private EarBud earBud;
    private TextView tvVersion;
    private TextView tvUpdateInfo;
    private TextView tvUpgradeTips;
    private RelativeLayout rlNotFound;

    public static final String TAG = "KB5223040NAFragment";
    /**
     * A percentage. If either battery view's progress is below it, the upgrade is blocked and the
     * low-battery dialog is shown instead.
     */
    private static final int BATTERY_LIMIT = 30;

    private static final int REQUEST_GPS = 2;
    /**
     * Formats with at most one decimal: 45.67 becomes "45.7" and 50.0 becomes "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Set in onGetBasicInfo: true when the left version is below 3.
     */
    private boolean hasUpdate = false;
    /**
     * True only between onGetBasicInfo and the next disconnect. The settings, about, update, key
     * and EQ taps show a "connecting" toast while it is false.
     */
    private boolean isGetInfo = false;
    /**
     * Starts false and turns true on the first connect callback received while no update is
     * running. Nothing shown here sets it back to false.
     */
    private boolean isSupportKiss = false;
    /**
     * Counts disconnects since the last basic-info reply, or since the last connect-tips dialog.
     */
    private int disconnectTimes = 0;

    private MessageListener messageListener = new MessageListener() {

        @Override
        public void onBleDeviceDisconnected() {
            // While an update is running, the key dialog is left open so the upgrade flow is not
            // interrupted.
            if (!getAct().isUpdating()) {
                if (dialogSetKeyFragment != null) {
                    dialogSetKeyFragment.dismiss();
                }
            }
            getAct().showDisconnectedPopuTips();

            isGetInfo = false;
            // Starting from 0, the first two disconnects raise the count to 1 and 2. On the third
            // the count is already 2, so the tips dialog appears and the count returns to 0.
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                disconnectTimes += 1;
            }

        }

        @Override
        public void onBleDeviceConnected(String macAddress) {
            // Connect callbacks during an update are ignored, so the status queries below are not
            // sent into an upgrade in progress.
            if (!getAct().isUpdating()) {

                // Drops any pending echoes from before the reconnect, so that fresh reports are
                // not swallowed.
                volumeQueue.clear();

                ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));

                getAct().setConnectedDeviceType(earBud.getProduct());
                // Each request is answered asynchronously through the matching callback in this
                // listener (onGetVolume, onGetBattery, onGetBasicInfo and so on).
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();
                isSupportKiss = true;
            }
        }

        @Override
        public void onUpgradeFinished() {
            Log.d("KB5223040NAFragment", "on update success");
            // Expects showUpgradeProgressDialog to have built the progress dialog before the
            // upgrade began.
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }

            // The two success dialogs differ in layout. Only when isSupportKiss is false do they
            // report back to the target fragment and leave the screen on dismiss.
            if(isSupportKiss){
                showUpgradSuccessDialog();
            }else{
                showUpgradSuccessTipsDialog();
            }
        }

        @Override
        public void onUpgradeFailed() {

            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();

            // Only the path that disconnected the device first reconnects here.
            if(isSupportKiss){
                getAct().reconnectBleDevice();
            }
        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Caps the display so that it never reads 100% before onUpgradeFinished: 99.95 becomes
            // 99.9 and shows as "99.9%".
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onEnterDFUMode(final boolean isDFUSuccess) {


        }

        @Override
        public void onGetVolume(int volume) {
            // A level this fragment sent is recorded in volumeQueue. The first matching report
            // removes one copy and is ignored, so the device's confirmation does not move the arc
            // back.
            if (volumeQueue.contains(volume)) {
                volumeQueue.remove(Integer.valueOf(volume));
            } else {
                // While the user is touching the arc, device reports are ignored so they do not
                // fight the drag.
                if (!volumeSeekbar.isTouched()) {
                    // The device uses levels 0 to 15 and the arc uses steps of 16. Level 7 maps to
                    // 112, and any level above 15 is clamped to 240.
                    if (volume != volumeSeekbar.getProgress() / 16) {
                        if (volume == 0) {
                            volume = 0;
                        } else if (volume > 15) {
                            volume = 240;
                        } else {
                            volume = volume * 16;
                        }

                        volumeSeekbar.setVolume(volume);
                    }

                }
            }
        }

        @Override
        public void onGetBattery(int leftLevel, int rightLevel) {
            // A level of 0 is treated as "no report for this side", so that side's row is removed
            // from the layout.
            if (leftLevel == 0) {
                llBatteryLeft.setVisibility(View.GONE);
            } else {
                batteryLeft.setProgress(leftLevel);
                tvBatteryLeft.setText("L:" + leftLevel + "%");
                llBatteryLeft.setVisibility(View.VISIBLE);
            }

            if (rightLevel == 0) {
                llBatteryRight.setVisibility(View.GONE);
            } else {
                batteryRight.setProgress(rightLevel);
                tvBatteryRight.setText("R:" + rightLevel + "%");
                llBatteryRight.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {

            // The volume arc is shown only while an A2DP audio link is up.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }

            // Only the left version is checked: a value of 3 or more means no update is pending.
            if (basicInfo.getLeftVersion() >= 3) {
                hasUpdate = false;
            } else {
                hasUpdate = true;
            }

            isGetInfo = true;
            // Stores the pairing record using the EarBud parsed in onCreateView. A successful
            // reply also resets the disconnect count.
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
            disconnectTimes = 0;
        }

        @Override
        public void onA2dpStateChanged(boolean conn) {
            Log.d("DDD", "on a2dp state changed");

            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onA2dpServiceConnected() {
        }
    };
    /**
     * The last level sent to the device. Because it starts at 0, a first drag that lands on level
     * 0 sends nothing.
     */
    private int lastLevel = 0;
    /**
     * Levels sent but not yet confirmed by onGetVolume. It may hold duplicates, and each report
     * removes only one copy.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fm_home_kb522_3040, containner, false);

        // The "earbud" argument is expected to hold EarBud JSON. Later lines use earBud without a
        // null check, so this argument is effectively required.
        String json = getArguments().getString("earbud");
        if (json != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(json), EarBud.class);
        }


        rlNotFound = root.findViewById(R.id.rl_not_found);
        llBatteryLeft = root.findViewById(R.id.ll_battery_left);
        llBatteryRight = root.findViewById(R.id.ll_battery_right);
        // Hidden but still taking space until the first battery report. After that a 0 level
        // switches a side to GONE.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);

        ivLogo = root.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));

        // Each of these clicks is routed through EventListener back to onClick.
        findClickView(root, R.id.tv_eq);
        findClickView(root, R.id.tv_gerneric_setting);
        findClickView(root, R.id.rl_update);
        findClickView(root, R.id.tv_key_setting);
        findClickView(root, R.id.tv_research);
        findClickView(root, R.id.iv_exit);
        findClickView(root, R.id.iv_about);
        findClickView(root, R.id.iv_setting);


        tvBatteryLeft = root.findViewById(R.id.tv_battery_left);
        tvBatteryRight = root.findViewById(R.id.tv_battery_right);
        batteryLeft = root.findViewById(R.id.battery_left);
        batteryRight = root.findViewById(R.id.battery_right);
        rlCard = root.findViewById(R.id.rl_card);
        tvName = root.findViewById(R.id.tv_name);
        ivExit = root.findViewById(R.id.iv_exit);

        volumeSeekbar = root.findViewById(R.id.asb_volume);
        // Drags are delivered to onProgressChanged. The arc stays invisible until A2DP is known to
        // be connected.
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        volumeSeekbar.setVisibility(View.INVISIBLE);

        setBackground();
        tvName.setText(earBud.getProductName());

        // When the EarBud needs an update, the upgrade prompt replaces the connecting popup.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return root;
    }

    /**
     * Applies the same rule as onGetBattery: 0 hides a side, and any other value updates its bar
     * and "L:"/"R:" label.
     */
    void setBattery(int leftLevel, int rightLevel) {
        if (leftLevel == 0) {
            llBatteryLeft.setVisibility(View.GONE);
        } else {
            batteryLeft.setProgress(leftLevel);
            tvBatteryLeft.setText("L:" + leftLevel + "%");
            llBatteryLeft.setVisibility(View.VISIBLE);
        }

        if (rightLevel == 0) {
            llBatteryRight.setVisibility(View.GONE);
        } else {
            batteryRight.setProgress(rightLevel);
            tvBatteryRight.setText("R:" + rightLevel + "%");
            llBatteryRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rounds all four corners of the card bitmap by 13dp. At a density of 3 that is 39 px.
     */
    void setBackground() {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card);
        Bitmap bitmap;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = Utils.getRoundCornerImage(bitmap, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL);
        Drawable drawable = new BitmapDrawable(bitmap);
        rlCard.setBackground(drawable);
    }

    /**
     * T is not checked; the caller must ask for a type that matches the view with this
     * id. Clicks go through EventListener wrapping this fragment.
     */
    public <T extends View> T findClickView(View rootView, int id) {
        T view = rootView.findViewById(id);
        view.setOnClickListener(new EventListener(this));
        return view;
    }

    void showCard() {
        // Moves the card up by getTranslationY() and the bottom area up by 200dp.
        rlCard.setTranslationY(getTranslationY());

        rlBottom.setTranslationY(-200 * getResources().getDisplayMetrics().density);
    }

    int getTranslationY() {
        float translationY = -620;
        // Uses the shorter offset on small screens. At density 2 and a height of 1200 px, 1200 is
        // less than 1240, so the result is -560 × 2 = -1120 px.
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {
            translationY = -560;
        }
        return (int) (translationY * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here so that callbacks arriving during view creation already reach this
        // fragment.
        getAct().setUpgradeListener(messageListener);
    }


    @Override
    public void onClick(View view) {
        // Ids from the root layout and from every dialog that uses this as its listener all arrive
        // here.
        switch (view.getId()) {
            case R.id.rl_location:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        REQUEST_GPS);
                break;
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.iv_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_about:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.AMBIENT_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_upgrade:
                // tv_upgrade exists only in upgradeDialog, so that dialog has already been built
                // by the time this runs.
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                if(isSupportKiss){
                    // The left side is checked before the right. Either one below the limit shows
                    // the same dialog.
                    if (batteryLeft.getProgress() < BATTERY_LIMIT) {
                        showBatteryLowDialog();
                    } else if (batteryRight.getProgress() < BATTERY_LIMIT) {
                        showBatteryLowDialog();
                    } else {
                        // Disconnects first, shows progress at 0%, then starts the file transfer
                        // 5000 ms later through the handler. An abort inside that window cancels
                        // the start.
                        getAct().disconnectDevice();

                        showUpgradeProgressDialog();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath()
                                        + "/AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin"));
                            }
                        }, 5000);
                    }
                }else{
                    // Without Kiss support there is no battery check and no delay: the transfer
                    // starts at once.
                    getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath()
                            + "/AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin"));

                    showUpgradeProgressDialog();
                }
                break;
            case R.id.tv_cancel:
                if(isSupportKiss){
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                }else{
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }

                    // Declining the upgrade on this path ends the whole app process.
                    System.exit(0);
                }
                break;
            case R.id.tv_get:
                // Only the low-battery dialog routes its tv_get here. The success dialogs attach
                // their own listeners to tv_get.
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Restarts the upgrade, then reopens the progress dialog, which resets its text to
                // "0%".
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }

                showUpgradeProgressDialog();
                break;
            case R.id.tv_fail_cancel:
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                // Without Kiss support, cancelling after a failure also leaves the screen.
                if(!isSupportKiss){
                    //立刻退出
                    getAct().onBackPressed();
                }
                break;
            case R.id.tv_abort:
                getAct().abortUpgrade();
                // Cancels any start still waiting in the 5000 ms delay.
                handler.removeCallbacksAndMessages(null);
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            case R.id.tv_key_setting:

                if (isGetInfo) {
                    gotoFragment(FragmentUtil.KB522_3040_SET_KEY_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            case R.id.tv_eq:
                if (isGetInfo) {
                    // The EQ screen opens only while audio is playing, and the current EQ is
                    // requested before navigating.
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
        }
    }

    private void showUpgradDialog() {
        // Built once and then reused. The version and info texts are set again on every show.
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window dlgwindow = upgradeDialog.getWindow();
            WindowManager.LayoutParams lp = dlgwindow.getAttributes();
            dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dlgwindow.setAttributes(lp);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }

        // "1.4" is passed as the format argument of version_tips.
        tvVersion.setText(getResources().getString(R.string.version_tips, "1.4"));
        tvUpdateInfo.setText(getResources().getString(R.string.update_info_kb522gv));
        upgradeDialog.show();
    }

    private void showUpgradeProgressDialog() {
        // The first call builds the dialog and binds its views. Later calls only reset the
        // progress text to "0%".
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window dlgwindow = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = dlgwindow.getAttributes();
            dlgwindow.getDecorView().setClipToOutline(false);
            dlgwindow.getDecorView().setPadding(0,0,0,0);
            dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
            lp.windowAnimations = R.style.dialogBottomInAnima;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dlgwindow.setAttributes(lp);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);

            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }

        // The expected time is based on the file size in KB: 2,048,000 bytes gives 2000.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath()
                + "/AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin");

        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length()/1024)));

        upgradeProgressDialog.show();
    }

    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            Window dlgwindow = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams lp = dlgwindow.getAttributes();
            dlgwindow.getDecorView().setPadding(0,0,0,0);
            dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dlgwindow.setAttributes(lp);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }

        // Set on every show, so the back key can close this dialog only on the Kiss path.
        upgradeFailDialog.setCancelable(isSupportKiss);

        upgradeFailDialog.show();
    }

    private void showConnectTips() {

        // A new dialog is built on each call and is not kept, so repeated calls can stack dialogs.
        Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window dlgwindow = connectTipsDialog.getWindow();
        WindowManager.LayoutParams lp = dlgwindow.getAttributes();
        dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        dlgwindow.setAttributes(lp);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTipsDialog.dismiss();
            }
        });

        connectTipsDialog.show();
    }

    private void showUpgradSuccessDialog() {

        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        // Reuses the low-battery layout and replaces its text with the success message.
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window dlgwindow = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = dlgwindow.getAttributes();
        dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        dlgwindow.setAttributes(lp);
        TextView tvTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvTips.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();

                if(!isSupportKiss){
                    // Sends RESULT_OK to whichever fragment was set as this fragment's target,
                    // then leaves the screen.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });

        upgradeSuccessDialog.show();
    }

    private void showUpgradSuccessTipsDialog() {

        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        // Same flow as showUpgradSuccessDialog, but with the dedicated success layout and its own
        // text.
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window dlgwindow = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = dlgwindow.getAttributes();
        dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        dlgwindow.setAttributes(lp);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();

                if(!isSupportKiss){
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });

        upgradeSuccessDialog.show();
    }

    private void showBatteryLowDialog() {
        // Built once. The back key and tv_get both close it.
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window dlgwindow = batteryLowDialog.getWindow();
            WindowManager.LayoutParams lp = dlgwindow.getAttributes();
            dlgwindow.setGravity(Gravity.CENTER | Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dlgwindow.setAttributes(lp);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);

        }

        batteryLowDialog.show();
    }

    /**
     * bundle and requestCode are optional. A target fragment is set only when requestCode is
     * given.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode) {

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
                R.anim.stable, R.anim.slide_right_out);

        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null)
            fragment.setArguments(bundle);

        // Returns before commit when FragmentUtil maps no fragment to the id, so nothing changes.
        if (fragment == null) return;
        Fragment curentfragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (curentfragment != null) {
            // The current fragment is hidden rather than replaced, so it keeps its state and
            // reappears when the back stack is popped.
            ft.hide(curentfragment);
        }
        if (requestCode != null) {
            fragment.setTargetFragment(curentfragment, requestCode);
        }
        ft.add(R.id.frame_main, fragment, "SetNameFragment");
        ft.addToBackStack("SetNameFragment");
        ft.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Registers again on return, because other screens may have installed their own listener
        // on the activity.
        getAct().setUpgradeListener(messageListener);

        // After info has been received, a lost BLE link is reported again when the screen comes
        // back.
        if (isGetInfo) {
            if (!getAct().isBleConnected()) {
                getAct().showDisconnectedPopuTips();
            }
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
        // Cancels any pending upgrade start before the device is disconnected and popups are
        // closed.
        handler.removeCallbacksAndMessages(null);
        getAct().disconnectDevice();
        getAct().closePopu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


    }

    /**
     * Assumes the host is MainActivity. The cast fails otherwise, and the result is null once the
     * fragment is detached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    void gotoMapAcitvity() {
        Intent intent = new Intent(getAct(), MapActivity.class);
        startActivity(intent);
    }

    int getDrawableByProduct(int product) {
        int resId;
        // NA and GKO products get their own logos. Any other product uses the generic earbud
        // image.
        switch (product) {
            case VTProduct.KB522_3040_NA:
                resId = R.mipmap.ic_na;
                break;
            case VTProduct.KB522_3040_GKO:
                resId = R.mipmap.ic_gko;
                break;
            default:
                resId = R.mipmap.ic_ear;
                break;
        }

        return resId;
    }

    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);

        // Turns arc steps into device levels, capped at 15. Progress 130 gives 8, and 250 gives
        // 15.
        int level = progress / 16;
        if (level >= 15) {
            level = 15;
        }
        // Repeated callbacks inside the same 16-step band are dropped, so each level is sent only
        // once per change.
        if (lastLevel == level) {
            return;
        }
        // Recorded before sending, so the device's echo in onGetVolume is recognised and skipped.
        volumeQueue.add(level);
        getAct().setVolume(level);

        lastLevel = level;
    }

    @Override
    public void onProgressNotEnable() {
        // The arc reports this when it is touched while disabled. The same "play music" hint is
        // shown.
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackClick() {
        // Back on this screen sends the user to the launcher home screen instead of popping the
        // fragment.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
