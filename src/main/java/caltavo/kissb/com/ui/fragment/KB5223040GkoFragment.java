/*
 * Runs the home screen for one earbud model. It reads the earbud from its arguments as JSON, shows
 * battery levels, volume and the product logo, and sends taps either to feature screens or into a
 * firmware-upgrade flow. MainActivity owns the Bluetooth link, and this fragment registers
 * messageListener with it in onCreate and again in onResume. That listener feeds battery, volume,
 * basic-info and upgrade events back into the views. isGetInfo blocks most navigation until basic
 * info arrives, isSupportKiss decides whether upgrade results keep the user here, and volumeQueue
 * drops the device's echoes of levels the seek bar sent.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class KB5223040GkoFragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {
    public static final String TAG = "KB5223040GkoFragment";
    /**
     * Percentage that both sides must reach before an upgrade starts on a device that supports the
     * protocol. It is compared against the two battery views' progress, not against a stored
     * reading.
     */
    private static final int BATTERY_LIMIT = 30;
    /**
     * Request code used when opening the system location settings. onActivityResult only passes
     * results on to super.
     */
    private static final int REQUEST_GPS = 2;
    private RelativeLayout rlNotFound;
    private TextView tvBatteryLeft, tvBatteryRight;
    private BlackBatteryView batteryLeft, batteryRight;
    private RelativeLayout rlBottom, rlCard;
    private TextView tvName;
    private ImageView ivExit, ivLogo;
    private ArcSeekBar volumeSeekbar;
    /**
     * Formats upgrade progress with at most one decimal: 42.37 becomes "42.4" and 50.0 becomes
     * "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Each of these dialogs is built on first use and then reused. The two success dialogs are
     * built fresh each time.
     */
    private Dialog upgradeDialog, upgradeProgressDialog, upgradeFailDialog, batteryLowDialog;
    private TextView tvUpdateInfo, tvVersion, tvUpgradeProgress, tvUpgradeTips, tvBatteryLowText;
    private boolean hasUpdate = false;
    private EarBud earBud;
    private DialogSetKeyFragment dialogSetKeyFragment;
    /**
     * Holds the delayed firmware-transfer start. Both Abort and onDestroy clear it with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    /**
     * Becomes true once basic info arrives and false again on every disconnect. onClick checks it
     * before opening most screens.
     */
    private boolean isGetInfo = false;
    /**
     * Within this class it is only ever set to true, on a BLE connection made while no upgrade is
     * running. It chooses between the two upgrade paths and controls whether upgrade dialogs can
     * be cancelled.
     */
    private boolean isSupportKiss = false;
    /**
     * Counts disconnects that happen before basic info arrives. The counter goes 0, 1, 2; the
     * third disconnect sees 2, shows the connect tips and resets it to 0. Receiving basic info
     * also resets it.
     */
    private int disconnectTimes = 0;
    /**
     * Callback set handed to MainActivity. Replies to the queries sent on connection come back
     * through the matching methods below.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onBleDeviceConnected(String address) {
            // Connection events that occur during an upgrade are ignored here, so the logo refresh
            // and the device queries do not run.
            if (!getAct().isUpdating()) {
                // Clears pending echoes left from an earlier session. Otherwise a fresh reading
                // that matched a stale entry would be silently dropped.
                volumeQueue.clear();
                ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
                getAct().setConnectedDeviceType(earBud.getProduct());
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();
                // From this point the upgrade flow keeps the user on this screen, and failures
                // trigger a reconnect.
                isSupportKiss = true;
            }
        }

        @Override
        public void onBleDeviceDisconnected() {
            // The key-setting dialog is closed only when no upgrade is running. The disconnect
            // popup and the counter below run in either case.
            if (!getAct().isUpdating()) {
                if (dialogSetKeyFragment != null) {
                    dialogSetKeyFragment.dismiss();
                }
            }
            getAct().showDisconnectedPopuTips();
            isGetInfo = false;
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                disconnectTimes++;
            }
        }

        @Override
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            // The volume bar is visible only while A2DP audio is connected. onA2dpStateChanged and
            // onResume apply the same rule.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            // A left-earbud version below 3 counts as needing an update: version 2 gives true,
            // version 3 gives false.
            if (basicInfo.getLeftVersion() >= 3) {
                hasUpdate = false;
            } else {
                hasUpdate = true;
            }
            // Unlocks navigation in onClick. The disconnectTimes reset means only disconnects that
            // happen before info arrives are counted.
            isGetInfo = true;
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
            disconnectTimes = 0;
        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Clamps progress so the dialog never shows 100% before onUpgradeFinished. For
            // example, 99.97 would round to "100" but is shown as "99.9%".
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            // tvUpgradeProgress exists only after showUpgradeProgressDialog has run at least once.
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            // A supporting device gets a success message built on the battery-low layout; any
            // other device gets the dedicated success layout.
            if (isSupportKiss) {
                showUpgradSuccessDialog();
            } else {
                showUpgradSuccessTipsDialog();
            }
        }

        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            // Only devices that support the protocol are reconnected. For the others, the fail
            // dialog cannot be cancelled and the user must pick retry or cancel.
            if (isSupportKiss) {
                getAct().reconnectBleDevice();
            }
        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onA2dpStateChanged(boolean isConnected) {
            Log.d("DDD", "on a2dp state changed");
            // Reads the state from the activity instead of using the isConnected argument.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public void onEnterDFUMode(boolean isEnter) {

        }

        @Override
        public void onGetBattery(int left, int right) {
            // A reading of 0 hides that side's row; any other value updates the bar and the
            // "L:"/"R:" label and shows the row.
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

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onGetVolume(int volume) {
            // Skip echoes of volume levels this fragment set itself
            if (volumeQueue.contains(volume)) {
                // The cast to Integer makes this remove the matching value, not the element at
                // that index. Only one occurrence is removed per echo.
                volumeQueue.remove((Integer) volume);
            } else if (!volumeSeekbar.isTouched()) {
                // The seek bar uses 16 progress units per level, so it spans 0 to 240 for levels 0
                // to 15.
                if (volume != volumeSeekbar.getProgress() / 16) {
                    // For example, level 7 becomes 112, level 0 stays 0, and any level above 15 is
                    // capped at 240.
                    int progress = volume == 0 ? 0 : volume > 15 ? 240 : volume * 16;
                    volumeSeekbar.setVolume(progress);
                }
            }
        }

        @Override
        public void onA2dpServiceConnected() {

        }
    };
    /**
     * Both rows start INVISIBLE, which keeps their layout space until the first battery report. A
     * side that later reports 0 becomes GONE.
     */
    private LinearLayout llBatteryLeft, llBatteryRight;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_home_kb522_3040, container, false);
        // The "earbud" argument holds an EarBud as JSON. fastjson first parses it into a JSON tree
        // and then maps that tree onto the class.
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(earbudStr), EarBud.class);
        }
        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivLogo = view.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        // Each view is wrapped in an EventListener around this fragment, so its taps end up in
        // onClick.
        findClickView(view, R.id.tv_eq);
        findClickView(view, R.id.tv_gerneric_setting);
        findClickView(view, R.id.rl_update);
        findClickView(view, R.id.tv_key_setting);
        findClickView(view, R.id.tv_research);
        findClickView(view, R.id.iv_exit);
        findClickView(view, R.id.iv_about);
        findClickView(view, R.id.iv_setting);
        tvBatteryLeft = view.findViewById(R.id.tv_battery_left);
        tvBatteryRight = view.findViewById(R.id.tv_battery_right);
        batteryLeft = view.findViewById(R.id.battery_left);
        batteryRight = view.findViewById(R.id.battery_right);
        rlCard = view.findViewById(R.id.rl_card);
        tvName = view.findViewById(R.id.tv_name);
        ivExit = view.findViewById(R.id.iv_exit);
        volumeSeekbar = view.findViewById(R.id.asb_volume);
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        // Stays hidden until onResume, basic info or an A2DP event finds audio connected.
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        tvName.setText(earBud.getProductName());
        // A device flagged as needing an update sees the upgrade prompt straight away; otherwise
        // the connecting popup is shown.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return view;
    }

    /**
     * Applies the same rules as onGetBattery: a 0 hides that side's row, and any other value fills
     * the bar and label and shows the row.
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
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        // The corner radius is 13 dp converted to pixels; at density 3.0 that is 39 px, applied to
        // all four corners.
        BitmapDrawable drawable = new BitmapDrawable(Utils.getRoundCornerImage(bitmap, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL));
        rlCard.setBackground(drawable);
    }

    /**
     * The generic return type lets callers assign the result to any view type without a cast. The
     * cast is unchecked, so a wrong type fails only at the caller's assignment.
     */
    public <T extends View> T findClickView(View v, int resId) {
        View clickView = v.findViewById(resId);
        clickView.setOnClickListener(new EventListener(this));
        return (T) clickView;
    }

    void showCard() {
        rlCard.setTranslationY(getTranslationY());
        rlBottom.setTranslationY(-200 * getResources().getDisplayMetrics().density);
    }

    /**
     * Screens shorter than 620 dp shift up by 560 dp; taller screens shift by 620 dp. Example: at
     * density 2, a 1200 px screen is below 1240 px, so the result is -1120.
     */
    int getTranslationY() {
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {
            return (int) (-560 * getResources().getDisplayMetrics().density);
        } else {
            return (int) (-620 * getResources().getDisplayMetrics().density);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered again in onResume, so it is current whenever this screen
        // comes back to the foreground.
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onClick(View v) {
        // Handles taps on the home screen views and on the dialog buttons, since those dialogs
        // also register this fragment as their click listener.
        switch (v.getId()) {
            case R.id.tv_eq:
                // The EQ screen needs basic info and also audio that is playing right now.
                // Otherwise a toast explains what is missing.
                if (isGetInfo) {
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
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.AMBIENT_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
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
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_location:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_GPS);
                break;
            case R.id.tv_cancel:
                // Declining the upgrade on a device without protocol support ends the whole
                // process with System.exit(0).
                if (isSupportKiss) {
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                } else {
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                    System.exit(0);
                }
                break;
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // A supporting device must have both battery bars at 30 or more. For example, 45
                // and 28 opens the low-battery dialog instead.
                if (isSupportKiss) {
                    if (batteryLeft.getProgress() >= BATTERY_LIMIT && batteryRight.getProgress() >= BATTERY_LIMIT) {
                        // Drops the BLE link and shows progress, then starts the transfer of the
                        // cached firmware file 5000 ms later. Abort or onDestroy cancels that
                        // pending start.
                        getAct().disconnectDevice();
                        showUpgradeProgressDialog();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin"));
                            }
                        }, 5000);
                    } else {
                        showBatteryLowDialog();
                    }
                } else {
                    // Without protocol support the transfer starts at once, with no battery check
                    // and no delay.
                    getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin"));
                    showUpgradeProgressDialog();
                }
                break;
            case R.id.tv_retry:
                // Restarts the upgrade and shows the progress dialog again, which resets its text
                // to "0%".
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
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
            case R.id.tv_abort:
                getAct().abortUpgrade();
                // Also cancels the delayed transfer start if the 5000 ms have not yet passed.
                mHandler.removeCallbacksAndMessages(null);
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_fail_cancel:
                // On a device without protocol support, cancelling after a failure also leaves
                // this screen through the activity's back handling.
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                if (!isSupportKiss) {
                    getAct().onBackPressed();
                }
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.sw:
                // Turns on the default Bluetooth adapter directly, without a confirmation screen.
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
        }
    }

    /**
     * Built once and cannot be cancelled, so only the cancel and upgrade buttons close it. The
     * version and info texts are set again on every show.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window win = upgradeDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            win.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(params);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        tvVersion.setText(getResources().getString(R.string.version_tips, "1.4"));
        tvUpdateInfo.setText(getResources().getString(R.string.update_info_kb522gv));
        upgradeDialog.show();
    }

    /**
     * Builds a new cancelable dialog on each call; its single button dismisses it.
     */
    private void showConnectTips() {
        final Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window win = connectTipsDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        win.setAttributes(params);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTipsDialog.dismiss();
            }
        });
        connectTipsDialog.show();
    }

    /**
     * The first call builds a full-screen, non-cancelable dialog; later calls only reset the
     * progress text to "0%".
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window win = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            win.getDecorView().setClipToOutline(false);
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogBottomInAnima;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            win.setAttributes(params);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/EXAMPLECO_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin");
        // The time estimate comes from the file size in KB, using integer division: 2,500,000
        // bytes gives 2441. A missing file has length 0.
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            Window win = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(params);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        // Cancellation is re-applied on every show, because isSupportKiss can change after the
        // dialog is first built.
        upgradeFailDialog.setCancelable(isSupportKiss);
        upgradeFailDialog.show();
    }

    /**
     * Reuses the battery-low layout with its text replaced by the success message.
     */
    private void showUpgradSuccessDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window win = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        win.setAttributes(params);
        TextView tvBatteryTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvBatteryTips.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
                // Without protocol support, dismissing the dialog sends RESULT_OK to the target
                // fragment with its request code and then goes back.
                if (!isSupportKiss) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });
        upgradeSuccessDialog.show();
    }

    private void showUpgradSuccessTipsDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window win = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        win.setAttributes(params);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
                if (!isSupportKiss) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });
        upgradeSuccessDialog.show();
    }

    /**
     * Built once and reused. Its button is routed to onClick under tv_get, which only dismisses
     * it.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window win = batteryLowDialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            win.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(params);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Gets a new screen from FragmentUtil, hides whatever is in frame_main, and adds the new
     * screen on top with a back-stack entry. Popping the stack restores the hidden screen. The
     * animations are passed in enter, exit, pop-enter, pop-exit order. Every screen uses the tag
     * "SetNameFragment", and a null requestCode skips setting a target.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null)
            fragment.setArguments(bundle);
        if (fragment == null)
            return;
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (currentFragment != null)
            transaction.hide(currentFragment);
        if (null != requestCode) {
            fragment.setTargetFragment(currentFragment, requestCode);
        }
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
        // If the link dropped while another screen covered this one, the disconnect popup is shown
        // again, but only after info had been received.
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
        // Removes any pending upgrade start before closing the device link and the popup.
        mHandler.removeCallbacksAndMessages(null);
        getAct().disconnectDevice();
        getAct().closePopu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    void gotoMapAcitvity() {
        Intent i = new Intent(getAct(), MapActivity.class);
        startActivity(i);
    }

    private int lastLevel = 0;
    private List<Integer> volumeQueue = new ArrayList<>();

    /**
     * Converts the bar's position to a level (progress / 16, capped at 15) and sends only changes.
     * Each sent level is queued so that onGetVolume ignores its echo. Example: progress 200 gives
     * level 12. lastLevel starts at 0, so a first move that stays at level 0 sends nothing.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        int level = progress / 16;
        if (level >= 15)
            level = 15;
        if (lastLevel != level) {
            volumeQueue.add(level);
            getAct().setVolume(level);
            lastLevel = level;
        }
    }

    @Override
    public void onProgressNotEnable() {
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();
    }

    /**
     * Back sends the user to the home screen with an ACTION_MAIN intent instead of popping this
     * fragment, so the activity keeps running.
     */
    @Override
    public void onBackClick() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Maps the two known product codes to their logos; any other code gets the generic earbud
     * image.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.KB522_3040_GKO:
                return R.mipmap.ic_gko;
            case VTProduct.KB522_3040_NA:
                return R.mipmap.ic_na;
            default:
                return R.mipmap.ic_ear;
        }
    }
}
