/*
 * Shows the home screen for one earbud pair. It reads the earbud from a JSON fragment argument,
 * wires the buttons and the arc volume bar, and registers an anonymous MessageListener with
 * MainActivity. Requests such as getBattery or setVolume go out through getAct(), and connection,
 * battery, volume, basic-info and upgrade events come back through that listener to update the
 * views. The isGetInfo flag is set when basic info arrives and cleared on disconnect; it gates key
 * settings, EQ and two navigation buttons. The bar and device reports share volumeQueue, so echoes
 * of the fragment's own volume writes do not move the bar.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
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

import pl.droidsonroids.gif.GifImageView;

public class H12Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {
    public static final String TAG = "KB522Fragment";
    /**
     * Request code used when opening the system location settings; onActivityResult only passes
     * results to the superclass.
     */
    private static final int REQUEST_GPS = 2;
    private TextView tvUpdateInfo;
    private TextView tvVersion;
    private TextView tvRetry;
    private TextView tvIsUpdating;
    private TextView tvUpdateContent;
    private TextView tvUpgradeProgress;
    private TextView tvStartUpdate;
    private TextView tvName;
    private GifImageView givUpdate;
    private TextView tvUpgradeTips;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private TextView tvBatteryLowText;
    private TextView tvBatteryOk;
    private ArcSeekBar volumeSeekbar;
    /**
     * The upgrade, upgrade-fail, upgrade-progress and battery-low dialogs are created on first use
     * and kept in these fields, so later calls reuse the same window and child views.
     */
    private Dialog upgradeDialog;
    private Dialog upgradeFailDialog;
    private Dialog upgradeProgressDialog;
    private Dialog batteryLowDialog;
    private RelativeLayout rlNotFound;
    private RelativeLayout rlCard;
    private RelativeLayout rlBottom;
    private RelativeLayout rlUpdateBg;
    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;
    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;
    private ImageView ivLogo;
    private ImageView ivUpdateLogo;
    private ImageView ivExit;
    private ImageView ivAbout;
    /**
     * Minimum battery percentage that each earbud needs before the upgrade button starts a
     * firmware upgrade.
     */
    private static final int BATTERY_LIMIT = 30;
    /**
     * Formats upgrade progress with at most one decimal, e.g. 45.27 becomes "45.3" and 12.0
     * becomes "12".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private boolean hasUpdate = false;
    private EarBud earBud;
    /**
     * True only after onGetBasicInfo has run for the current connection; onBleDeviceDisconnected
     * clears it again.
     */
    private boolean isGetInfo = false;
    /**
     * Counts disconnects since the last successful basic-info read; onGetBasicInfo resets it to 0.
     */
    private int disconnectTimes = 0;
    /**
     * Receives every device event for this screen; onCreate and onResume both register it with the
     * activity.
     */
    private MessageListener messageListener=new MessageListener() {
        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        // Closes the key-setting dialog unless an upgrade is running, then marks the info as
        // stale. The connect-tips dialog appears on every third disconnect: the count goes 0→1,
        // then 1→2, and at 2 the dialog shows and the count resets to 0.
        @Override
        public void onBleDeviceDisconnected() {
            if(!getAct().isUpdating()) {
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

        // Ignored while an upgrade runs. Otherwise it clears pending volume echoes from the
        // previous link so they cannot hide fresh reports. It then sets the logo for the earbud's
        // product and asks the activity for volume, battery, key config, voice prompt and basic
        // info; none of these calls return a value that is used here.
        @Override
        public void onBleDeviceConnected(String deviceAddress) {
            if (getAct().isUpdating()) {
                return;
            }
            volumeQueue.clear();
            ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
            getAct().setConnectedDeviceType(earBud.getProduct());
            getAct().getVolume();
            getAct().getBattery();
            getAct().getKeyConfig();
            getAct().getVoicePrompt();
            getAct().getBasicInfo();
        }

        @Override
        public void onA2dpServiceConnected() {

        }

        // The enable argument is not used; visibility follows the activity's current A2DP state
        // instead.
        @Override
        public void onA2dpStateChanged(boolean enable) {
            Log.d("DDD", "on a2dp state changed");
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDataTransfored() {

        }

        // Device volume runs from level 0 to 15, and the bar uses level*16. A level that matches a
        // value this fragment just sent is consumed from the queue and ignored. Any other level
        // moves the bar only if the user is not touching it and it differs from the bar's level,
        // e.g. level 7 gives 112, and anything above 15 is clamped to 240.
        @Override
        public void onGetVolume(int level) {
            if (volumeQueue.contains(level)) {
                // Cast to Integer so the call removes the matching element rather than the element
                // at index level.
                volumeQueue.remove((Integer) level);
            } else {
                if (!volumeSeekbar.isTouched() && level != (volumeSeekbar.getProgress() / 16)) {
                    int progress = level == 0 ? 0 : (level > 15 ? 240 : level * 16);
                    volumeSeekbar.setVolume(progress);
                }
            }

        }

        @Override
        public void onEnterDFUMode(boolean success) {

        }

        // The progress is capped at 99.9 so the text never reads 100% before onUpgradeFinished,
        // e.g. 99.97 shows as "99.9%".
        @Override
        public void onUpgradeProgress(float progress) {
            progress = progress >= 99.9f ? 99.9f : progress;
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            // The isShowing check needs upgradeProgressDialog to exist already, which holds once
            // showUpgradeProgressDialog has been called.
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradSuccessDialog();
        }

        // After a failure the progress dialog closes, the fail dialog offers retry or cancel, and
        // the activity starts reconnecting to the BLE device.
        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            getAct().reconnectBleDevice();

        }

        // A reading of 0 hides that side's row instead of showing 0%. Any other value sets the bar
        // and the "L:"/"R:" label and makes the row visible. The rows start INVISIBLE in
        // onCreateView, so they stay hidden until the first report.
        @Override
        public void onGetBattery(int left, int right) {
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

        // The update icon shows if either earbud reports a version below 0x2003. This callback
        // also sets isGetInfo, which unlocks the gated buttons, saves the paired device record,
        // and resets the disconnect counter.
        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            if (basicInfo.getLeftVersion() < 0x2003 || basicInfo.getRightVersion() < 0x2003) {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_has_update_h12);
            } else {
                ivAbout.setImageResource(R.mipmap.ic_general_settings_h12);
            }
            isGetInfo = true;
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
            disconnectTimes = 0;
        }

        @Override
        public void onGetBroadcast() {

        }
    };
    /**
     * Last volume level sent from the bar, used so that only changes of level are written to the
     * device.
     */
    private int lastLevel = 0;
    /**
     * Levels written to the device that are still waiting for their echo in onGetVolume; it is
     * cleared on each new BLE connection.
     */
    private List<Integer> volumeQueue = new ArrayList<>();
    /**
     * Kept so a BLE disconnect can dismiss the dialog if it is open.
     */
    private DialogSetKeyFragment dialogSetKeyFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fm_home_h12, container, false);
        // The earbud comes in as a JSON string under "earbud" and is parsed with fastjson. Later
        // lines such as the tvName text read earBud without a null check.
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(earbudStr), EarBud.class);
        }
        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivAbout = view.findViewById(R.id.iv_upgrade);
        ivLogo = view.findViewById(R.id.iv_logo);
        findClickView(view, R.id.tv_eq);
        findClickView(view, R.id.tv_gerneric_setting);
        findClickView(view, R.id.rl_update);
        findClickView(view, R.id.tv_key_setting);
        findClickView(view, R.id.tv_research);
        findClickView(view, R.id.iv_about);
        findClickView(view, R.id.iv_setting);
        ivExit = findClickView(view, R.id.iv_exit);
        tvBatteryLeft = view.findViewById(R.id.tv_battery_left);
        tvBatteryRight = view.findViewById(R.id.tv_battery_right);
        batteryLeft = view.findViewById(R.id.battery_left);
        batteryRight = view.findViewById(R.id.battery_right);
        rlCard = view.findViewById(R.id.rl_card);
        tvName = view.findViewById(R.id.tv_name);
        volumeSeekbar = view.findViewById(R.id.asb_volume);
        // The bar reports its changes to this fragment through onProgressChanged and
        // onProgressNotEnable, and stays hidden until A2DP is known to be connected.
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        volumeSeekbar.setVisibility(View.INVISIBLE);
        volumeSeekbar.setThemeH12();
        batteryLeft.setH12Them(true);
        batteryRight.setH12Them(true);
        setBackgroundH12();
        tvName.setText(earBud.getProductName());
        // A connecting popup shows at once; it is the state until onBleDeviceConnected and
        // onGetBasicInfo run.
        getAct().showConnectingPopuTips();
        return view;
    }

    void setBackgroundH12() {
        rlCard.setBackground(getResources().getDrawable(R.drawable.white_round_trans_bg));
    }

    /**
     * Finds a view by id, sets a new EventListener wrapping this fragment as its click listener,
     * and returns it typed to whatever the caller assigns it to.
     */
    public <T extends View> T findClickView(View view, int id) {
        T clickView = view.findViewById(id);
        clickView.setOnClickListener(new EventListener(this));
        return clickView;
    }

    void showCard() {
        rlCard.setTranslationY(getTranslationY());
        rlBottom.setTranslationY(-200f * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns an upward shift in pixels: -560dp on screens shorter than 620dp, otherwise -620dp.
     * For example, at density 3 a 1800px screen is below 1860px, so the result is -1680.
     */
    int getTranslationY() {
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {

            return (int) (-560f * getResources().getDisplayMetrics().density);
        } else {

            return (int) (-620f * getResources().getDisplayMetrics().density);
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAct().setUpgradeListener(messageListener);
    }


    /**
     * Does the same as onGetBattery, including hiding a side whose value is 0.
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_key_setting:
                // Like the other gated actions, this opens only after basic info has arrived;
                // until then it shows a "connecting" toast.
                if (isGetInfo) {
                    dialogSetKeyFragment = new DialogSetKeyFragment();
                    dialogSetKeyFragment.show(getFragmentManager(), "DialogSetKeyFragment");
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;


            case R.id.tv_eq:
                if (isGetInfo) {
                    // EQ opens only while A2DP audio is playing. It asks the activity for the
                    // current EQ setting before it shows the EQ fragment.
                    if (getAct().isA2dpPlaying()) {
                        getAct().getEqSetting();
                        gotoFragment(FragmentUtil.H12_EQ_FRAGMENT, null, null);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_LONG).show();
                    }


                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.iv_exit:
                // Pops the activity's back stack, which removes the top fragment entry.
                getAct().getSupportFragmentManager().popBackStack();
                break;

            case R.id.rl_location:
                Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(gpsIntent, REQUEST_GPS);

                break;

            case R.id.rl_update:
                if (isGetInfo) {
                    // This id opens the H12 general-setting fragment, while tv_gerneric_setting
                    // below opens MapActivity; the mapping comes from this switch, not from the
                    // names.
                    gotoFragment(FragmentUtil.H12_GERNERIC_SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_gerneric_setting:
                if (isGetInfo) {
                    gotoMapAcitvity();
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.iv_setting:
                gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                break;


            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;

            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            // The confirm dialog closes first. The upgrade starts only if both batteries are at
            // least BATTERY_LIMIT, e.g. left 45 and right 25 shows the battery-low dialog instead.
            // The check reads the battery views' progress, so it uses the last values they were
            // given.
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                if (batteryLeft.getProgress() >= BATTERY_LIMIT && batteryRight.getProgress() >= BATTERY_LIMIT) {
                    getAct().startUpgrade();
                    showUpgradeProgressDialog();
                } else {
                    showBatteryLowDialog();
                }


                break;
            case R.id.tv_cancel:
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                break;
            // Asks the activity to stop the upgrade, then closes the progress dialog.
            case R.id.tv_abort:
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_fail_cancel:
                getAct().abortUpgrade();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                break;
            // Retry restarts the upgrade directly, without the battery check, and shows the
            // progress dialog again.
            case R.id.tv_retry:
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            default:
                break;
        }

    }


    /**
     * Builds the confirm dialog once and refills the version and info text from the activity on
     * every call, so a reused dialog shows current values.
     */
    private void showUpgradDialog() {

        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window dialogWindow = upgradeDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dialogWindow.setAttributes(lp);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvStartUpdate = upgradeDialog.findViewById(R.id.tv_upgrade);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateContent = upgradeDialog.findViewById(R.id.tv_update_content);
            tvUpdateContent.setTextColor(getResources().getColor(R.color.h12_more_red, null));
            tvStartUpdate.setTextColor(getResources().getColor(R.color.h12_more_red, null));
        }
        tvVersion.setText(getResources().getString(R.string.version_tips, getAct().getUpgradeVersionString()));
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());
        upgradeDialog.show();
    }

    /**
     * The full-screen progress dialog is built once. When reused, its percentage resets to "0%";
     * on first build the layout's own text shows until the first progress event.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window dialogWindow = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.getDecorView().setClipToOutline(false);
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogBottomInAnima;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(lp);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            givUpdate = upgradeProgressDialog.findViewById(R.id.giv_earbuds);
            tvIsUpdating = upgradeProgressDialog.findViewById(R.id.tv_is_updating);
            ivUpdateLogo = upgradeProgressDialog.findViewById(R.id.iv_logo);
            rlUpdateBg = upgradeProgressDialog.findViewById(R.id.rl_bg);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
            rlUpdateBg.setBackgroundResource(R.mipmap.pc_h12_bg);
            givUpdate.setImageResource(R.mipmap.gf_progress_h12);
            ivUpdateLogo.setImageResource(R.mipmap.ic_gray_logo);

            tvUpgradeProgress.setTextColor(getResources().getColor(R.color.hintColor, null));
            tvIsUpdating.setTextColor(getResources().getColor(R.color.hintColor, null));
        } else {
            tvUpgradeProgress.setText("0%");
        }
        // The time estimate uses the upgrade file's size in KB, read from the external cache
        // directory under the name the activity gives. File.length() returns 0 for a missing file,
        // so the estimate then gets 0 KB.
        File upgradedFile = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + getAct().getUpgradeFileName());
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(upgradedFile.length() / 1024)));
        upgradeProgressDialog.show();
    }

    /**
     * Unlike the confirm and progress dialogs, this one can be dismissed with back or an outside
     * tap.
     */
    private void showUpgradFailDialog() {

        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            upgradeFailDialog.setCancelable(true);
            Window dialogWindow = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dialogWindow.setAttributes(lp);
            tvRetry = upgradeFailDialog.findViewById(R.id.tv_retry);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
            tvRetry.setTextColor(getResources().getColor(R.color.h12_more_red, null));
        }
        upgradeFailDialog.show();
    }

    /**
     * A new dialog is created on each call and closes itself with its own listener, so nothing is
     * kept in a field.
     */
    private void showConnectTips() {
        Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window dialogWindow = connectTipsDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        dialogWindow.setAttributes(lp);

        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectTipsDialog.dismiss();
            }
        });
        connectTipsDialog.show();
    }

    /**
     * Reuses the battery-low layout, replacing its message with the upgrade-success text; it is
     * built fresh each time.
     */
    private void showUpgradSuccessDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(true);
        Window dialogWindow = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        dialogWindow.setAttributes(lp);
        TextView tvSuccess = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvSuccess.setText(R.string.upgrade_success);
        ((TextView) upgradeSuccessDialog.findViewById(R.id.tv_get)).setTextColor(getResources().getColor(R.color.h12_more_red, null));
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeSuccessDialog.dismiss();
            }
        });
        upgradeSuccessDialog.show();
    }

    /**
     * The OK button routes through onClick (tv_get), which dismisses this dialog.
     */
    private void showBatteryLowDialog() {

        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window dialogWindow = batteryLowDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dialogWindow.setAttributes(lp);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            tvBatteryOk = batteryLowDialog.findViewById(R.id.tv_get);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
            tvBatteryOk.setTextColor(getResources().getColor(R.color.h12_more_red, null));
        }

        batteryLowDialog.show();
    }

    /**
     * Looks up the target fragment by id and hides whatever is in frame_main instead of replacing
     * it. The hidden fragment keeps its views and listener until the back stack pops it back. It
     * then adds the target under the shared "SetNameFragment" tag and back-stack name. A non-null
     * requestCode makes the hidden fragment its target.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations apply to enter, exit, pop-enter and pop-exit, in that order.
        fragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if(fragment==null){
            return;
        }
        Fragment currFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (currFragment != null) {
            fragmentTransaction.hide(currFragment);
        }
        if (requestCode != null) {
            fragment.setTargetFragment(currFragment, requestCode);
        }

        fragmentTransaction.add(R.id.frame_main, fragment, "SetNameFragment");
        fragmentTransaction.addToBackStack("SetNameFragment");
        fragmentTransaction.commit();

    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume, not only in onCreate, so this fragment's listener is
        // the one set whenever it returns to the foreground. A disconnect popup shows only if info
        // had been read and BLE has since dropped.
        getAct().setUpgradeListener(messageListener);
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

    /**
     * Destroying this fragment disconnects the device and closes any activity popup, so leaving
     * the home screen ends the session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getAct().disconnectDevice();
        getAct().closePopu();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Casts the host activity. It assumes MainActivity hosts the fragment, and it is only valid
     * while the fragment is attached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    void gotoMapAcitvity() {
        Intent intent = new Intent(getAct(), MapActivity.class);
        startActivity(intent);
    }


    /**
     * Turns bar progress into a level from 0 to 15 by dividing by 16 and capping at 15, e.g. 200
     * gives 12 and 250 gives 15. Only a change of level is queued and sent, so dragging within one
     * 16-step band sends nothing.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        if (progress / 16 >= 15) {
            progress = 15;
        } else {
            progress = progress / 16;
        }

        if (lastLevel != progress) {
            volumeQueue.add(progress);
            getAct().setVolume(progress);

        }
        lastLevel = progress;


    }

    /**
     * Called by the bar when it will not accept input; the toast asks the user to play music
     * first.
     */
    @Override
    public void onProgressNotEnable() {
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();

    }

    /**
     * Back sends the app to the home screen through a HOME intent instead of leaving this
     * fragment.
     */
    @Override
    public void onBackClick() {
        Intent backHome = new Intent(Intent.ACTION_MAIN);
        backHome.addCategory(Intent.CATEGORY_HOME);
        startActivity(backHome);
    }


    /**
     * Maps the product code to a logo; KB522 and any unknown product both get ic_ear.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.KB522:

                return R.mipmap.ic_ear;

            case VTProduct.MARK2:
                return R.mipmap.ic_mk2;


            case VTProduct.H12:
                return R.mipmap.ic_h12;

            default:
                break;

        }
        return R.mipmap.ic_ear;
    }
}
