/*
 * Shows the home screen for a connected earbud pair. It reads the EarBud passed as JSON in the
 * arguments, draws its logo, name and rounded card, and reacts to device events through one
 * MessageListener registered with the hosting MainActivity. On connection the listener calls the
 * activity's query methods, and the basic-info reply sets isGetInfo, which gates the buttons that
 * open other screens. A volume arc and the device's volume reports are kept in step: 16 slider
 * steps make one level, and a queue filters the device's echoes of levels this screen sent. A set
 * of dialogs drives a firmware upgrade, and which outcome path runs depends on isSupportKiss.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
 * Also acts as the ArcSeekBar listener for the volume arc and as the OnBackPressed handler. Its
 * state lives in fields shared by the listener callbacks, click handling and the dialogs.
 */
public class H19Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {
    /**
     * Request code passed to startActivityForResult when onClick opens the location settings
     * screen.
     */
    private static final int REQUEST_GPS = 2;
    private static final int BATTERY_LIMIT = 30;
    private EarBud earBud;
    public static final String TAG = "H19Fragment";
    /**
     * "#.#" keeps at most one decimal and drops a trailing zero, so 42.37 prints as "42.4" and
     * 50.0 prints as "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private RelativeLayout rlBottom;
    private LinearLayout llBatteryLeft, llBatteryRight;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private BlackBatteryView batteryLeft, batteryRight;
    private RelativeLayout rlNotFound;
    private TextView tvUpgradeProgress, tvUpgradeTips;
    private Dialog batteryLowDialog;
    private Dialog upgradeDialog, upgradeProgressDialog, upgradeFailDialog;
    private TextView tvBatteryLowText;

    private DialogSetKeyFragment dialogSetKeyFragment;
    private RelativeLayout rlCard;
    private TextView tvName;
    private boolean hasUpdate = false;
    private ImageView ivAbout, ivLogo, ivExit;
    private TextView tvVersion;
    private TextView tvUpdateInfo;
    /**
     * False until onGetBasicInfo runs and reset on every disconnect. While it is false, the
     * navigation buttons in onClick only show a "connecting" toast.
     */
    private boolean isGetInfo = false;
    /**
     * Counts disconnects since the last basic-info reply; onBleDeviceDisconnected uses it to
     * decide when to show the connect tips.
     */
    private int disconnectTimes = 0;
    /**
     * Set to true only in onBleDeviceConnected outside an upgrade, and never reset in this class.
     * It picks which success dialog appears, whether the fail dialog can be cancelled, and whether
     * cancelling leaves the screen.
     */
    private boolean isSupportKiss = false;
    /**
     * A single listener, registered with MainActivity in onCreate and again in onResume; all
     * device-driven UI updates here arrive through it.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onBleDeviceConnected(String mac) {
            // While an upgrade is running, a connect event skips the whole refresh, so none of
            // these queries go out during the transfer.
            if (!getAct().isUpdating()) {
                // Pending echoes from an earlier link are dropped, so a stale entry cannot swallow
                // a fresh report from the device.
                volumeQueue.clear();
                ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
                getAct().setConnectedDeviceType(earBud.getProduct());
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();
                getAct().getAncGain();
                isSupportKiss = true;
            }
        }

        @Override
        public void onBleDeviceDisconnected() {
            // The key-setting dialog is closed on disconnect only outside an upgrade. The popup,
            // the isGetInfo reset and the counter below run in every case.
            if (!getAct().isUpdating()) {
                if (dialogSetKeyFragment != null) {
                    dialogSetKeyFragment.dismiss();
                }
            }
            getAct().showDisconnectedPopuTips();
            isGetInfo = false;
            // The counter goes 0, 1, 2 across disconnects. The third disconnect with no basic-info
            // reply in between finds it at 2, shows the connect tips and starts over at 0.
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                disconnectTimes += 1;
            }

        }

        @Override
        public void onA2dpServiceConnected() {

        }

        @Override
        public void onEnterDFUMode(boolean success) {

        }

        @Override
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onGetVolume(int level) {
            // Levels we sent ourselves come back from the device; skip those echoes
            if (volumeQueue.contains(level)) {
                // Boxing matters here: remove(int) would treat the level as an index, while
                // remove(Integer) drops one matching entry. As a result, two sends of the same
                // level need two echoes.
                volumeQueue.remove(Integer.valueOf(level));
            } else {
                // A report is ignored while the user is dragging the arc, or when it already
                // matches the slider's level. For example, progress 100 is level 6, so a report of
                // 6 changes nothing.
                if (!volumeSeekbar.isTouched() && level != (volumeSeekbar.getProgress()) / 16) {
                    int progress;
                    // A level maps back to progress at 16 per step, and anything above 15 is
                    // pinned to 240: level 7 becomes 112, and level 20 becomes 240.
                    if (level == 0) {
                        progress = 0;
                    } else if (level > 15) {
                        progress = 240;
                    } else {
                        progress = level * 16;
                    }

                    volumeSeekbar.setVolume(progress);
                }
            }
        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Capping at 99.9 means the text never reads 100% from progress alone. With "#.#", a
            // value of 99.95 shows as "99.9%".
            if (progress >= 99.9) {
                progress = (float) 99.9;
            }
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onUpgradeFinished() {
            Log.d("H19Fragment", "on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            // With KISS support the success dialog only closes itself. Otherwise the tips dialog
            // reports RESULT_OK to the target fragment and goes back.
            if (isSupportKiss) {
                showUpgradSuccessDialog();
            } else {
                showUpgradSuccessTipsDialog();
            }
        }

        @Override
        public void onUpgradeFailed() {
            // The null check covers a failure reported before the progress dialog was ever built.
            if (upgradeProgressDialog != null && upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            // Only a connection that showed KISS support is reconnected after a failed upgrade.
            if (isSupportKiss) {
                getAct().reconnectBleDevice();
            }
        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onGetBattery(int left, int right) {
            // A side reported as 0 is treated as absent, and its row is collapsed with GONE. For
            // example, (0, 85) shows only "R:85%".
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
        public void onGetBasicInfo(BasicInfo basicInfo) {
            // The volume arc is shown only while A2DP is connected. Otherwise it is INVISIBLE, so
            // the layout keeps its space.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            // Device type H19E is never flagged for an update. Every other type needs both left
            // and right versions to be at least 8 to count as current; one side at 7 is enough to
            // show the update icon.
            if (getAct().getConnectedDeviceType() == VTProduct.H19E) {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            } else {
                if (basicInfo.getLeftVersion() >= 8 && basicInfo.getRightVersion() >= 8) {
                    hasUpdate = false;
                    ivAbout.setImageResource(R.mipmap.ic_general_settings);
                } else {
                    hasUpdate = true;
                    ivAbout.setImageResource(R.mipmap.ic_has_update);
                }
            }
            // A basic-info reply shows the link works, so the disconnect count restarts and
            // navigation is unlocked.
            disconnectTimes = 0;
            isGetInfo = true;
            // Each reply overwrites the stored record for this earbud with the latest versions.
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
        }

        @Override
        public void onA2dpStateChanged(boolean isConnected) {
            // Visibility follows getAct().isA2dpConnected() rather than the isConnected argument.
            Log.d("DDD", "on a2dp state changed");
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Last level sent to the device from the slider. A new setVolume goes out only when the level
     * computed from progress differs from it.
     */
    private int lastLevel = 0;
    private ArcSeekBar volumeSeekbar;
    /**
     * Levels sent by onProgressChanged that the device has not yet reported back. onGetVolume
     * removes each one as its echo arrives, and a new connection clears the list.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

    /**
     * Inflates the layout, restores the EarBud from its "earbud" JSON argument, and wires views
     * and click handlers. It then either offers the upgrade at once, when the earbud needs one, or
     * shows the connecting popup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_home_kb522_3040, container, false);
        String strBud = getArguments().getString("earbud");
        if (strBud != null) {
            // Later lines read earBud without a null check, so callers must supply the "earbud"
            // argument.
            earBud = JSON.toJavaObject((JSON) JSON.parse(strBud), EarBud.class);
        }
        ivAbout = view.findViewById(R.id.iv_about);
        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        // Battery rows start INVISIBLE, keeping their space, until the first battery report sets
        // them to VISIBLE or GONE.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);

        ivLogo = view.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        // Each of these views gets an EventListener wrapping this fragment, so taps on them reach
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
        // Stays hidden until onResume, a basic-info reply or an A2DP change finds A2DP connected.
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        tvName.setText(earBud.getProductName());
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return view;
    }

    /**
     * Applies the same per-side rule as onGetBattery: 0 hides that side, and any other value fills
     * the gauge and the label.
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

    /**
     * Rounds the card bitmap with a 13 dp radius converted to pixels, applied to all corners. At
     * density 3.0 the radius is 39 px.
     */
    void setBackground() {
        Bitmap cardBg = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        cardBg = Utils.getRoundCornerImage(cardBg, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL);
        BitmapDrawable bitmapDraw = new BitmapDrawable(cardBg);
        rlCard.setBackground(bitmapDraw);
    }

    /**
     * Binds an EventListener that wraps this fragment, then returns the view cast to whatever type
     * the caller assigns it to. The cast is unchecked, so a wrong target type fails only where the
     * result is used.
     */
    public <T extends View> T findClickView(View view, int viewId) {
        View v = view.findViewById(viewId);
        v.setOnClickListener(new EventListener(this));
        return (T) v;
    }

    /**
     * Picks an upward offset in pixels from the screen height: under 620 dp tall gives -560 dp,
     * otherwise -620 dp. At density 2.0 and a height of 1200 px, 1200 < 1240, so the result is
     * -1120.
     */
    int getTranslationY() {
        float y;
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {
            y = -560 * getResources().getDisplayMetrics().density;
        } else {
            y = -620 * getResources().getDisplayMetrics().density;
        }
        return (int) y;
    }

    /**
     * Hands the device listener to the activity as soon as the fragment is created; onResume
     * repeats this on every resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAct().setUpgradeListener(messageListener);
    }

    /**
     * Handles taps from the main screen and from the dialogs this fragment builds, since those
     * dialogs set this fragment as their click listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_update:
                // Navigation waits for the first basic-info reply; until then only a "connecting"
                // toast appears.
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.AMBIENT_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.rl_location:
                // The result comes back under REQUEST_GPS; onActivityResult here does nothing
                // beyond calling super.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_GPS);
                break;
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.KB522_3040_SET_KEY_FRAGMENT, null, null);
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
            case R.id.iv_about:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_exit:
                // Exit pops the back stack; onDestroy then disconnects the device once the
                // fragment is destroyed.
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            case R.id.tv_eq:
                if (isGetInfo) {
                    // The EQ screen opens only while A2DP is playing, and getEqSetting is called
                    // before the EQ fragment is added.
                    if (getAct().isA2dpPlaying()) {
                        getAct().getEqSetting();
                        gotoFragment(FragmentUtil.H19_EQ_FRAGMENT, null, null);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_abort:
                // Aborting calls abortUpgrade and then closes the progress dialog if it is
                // showing.
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_cancel:
                // Both branches close the prompt; only without KISS support does cancelling also
                // go back.
                if (isSupportKiss) {
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                } else {
                    if (upgradeDialog != null && upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                    getAct().onBackPressed();
                }
                break;
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // The prompt opens only for earbuds left unconnected, so the transfer starts at once.
                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin"));
                showUpgradeProgressDialog();
                break;
            case R.id.tv_retry:
                // Retry calls startUpgrade, while the first attempt used startConnectDeviceV3. The
                // progress dialog is then reopened and reset to 0%.
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_fail_cancel:
                // Giving up after a failure calls abortUpgradeV3, and also goes back when there is
                // no KISS support.
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                if (!isSupportKiss) {
                    getAct().onBackPressed();
                }
                break;
        }
    }

    /**
     * Builds the upgrade prompt once and reuses it, setting its texts on every show. It cannot be
     * cancelled, so only the cancel and upgrade buttons, handled in onClick, close it.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            Window window;
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            window = upgradeDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(wl);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        tvVersion.setText(getResources().getString(R.string.version_tips, "1.8"));
        tvUpdateInfo.setText(getResources().getString(R.string.update_info_kb522gv));
        upgradeDialog.show();
    }

    /**
     * Built once; later calls reset the percentage to "0%" so a retry does not start from the last
     * value. The warning estimates the duration from the firmware file's size in KB via
     * Utils.caculateUpgradeTime, and File.length() gives 0 for a missing file.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogBottomInAnima;
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wl);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin");
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    /**
     * Built once, but its cancelable flag is set from isSupportKiss on each show. Without KISS
     * support, the user must choose retry or cancel.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            Window window;
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(wl);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.setCancelable(isSupportKiss);
        upgradeFailDialog.show();
    }

    /**
     * Creates a new dialog each time, reusing the battery-low layout with its text replaced by the
     * success message. With KISS support it can be cancelled and its button only closes it;
     * otherwise the button reports RESULT_OK to the target fragment and goes back.
     */
    private void showUpgradSuccessDialog() {
        Dialog dialog = new Dialog(getContext(), R.style.mdialog);
        Window window;
        dialog.setContentView(R.layout.dialog_batterylow);
        dialog.setCancelable(isSupportKiss);
        window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(wl);
        TextView tvBatteryTips = dialog.findViewById(R.id.tv_battery_tips);
        tvBatteryTips.setText(R.string.upgrade_success);
        dialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isSupportKiss) {
                    // This path needs a target fragment set by whoever opened this screen.
                    // gotoFragment here sets one only when it is given a request code.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });
        dialog.show();
    }

    /**
     * Follows the same flow as showUpgradSuccessDialog but with its own success layout;
     * onUpgradeFinished uses it when KISS support was never seen.
     */
    private void showUpgradSuccessTipsDialog() {
        Dialog dialog = new Dialog(getContext(), R.style.mdialog);
        Window window;
        dialog.setContentView(R.layout.dialog_upgrade_sucess);
        dialog.setCancelable(isSupportKiss);
        window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(wl);
        dialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isSupportKiss) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });
        dialog.show();
    }

    /**
     * Called from the disconnect counter. It builds a fresh, cancelable dialog each time, closed
     * by its own button.
     */
    private void showConnectTips() {
        Dialog dialog = new Dialog(getContext(), R.style.mdialog);
        Window window;
        dialog.setContentView(R.layout.dialog_connect_tips);
        dialog.setCancelable(true);
        window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(wl);
        dialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Built once and reused; its button routes to onClick, which dismisses it.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            Window window;
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(wl);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Opens a FragmentUtil screen on top of this one. The current fragment in frame_main is hidden
     * rather than removed, so it keeps its state, and the new one goes on the back stack so back
     * returns here. Every call in this class passes null for the bundle and the request code.
     */
    void gotoFragment(int toFragment, Bundle bundle, Integer requestCode) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment to = FragmentUtil.getFragmentById(toFragment);
        if (bundle != null) {
            to.setArguments(bundle);
        }
        if (to == null) {
            return;
        }
        Fragment from = fragmentManager.findFragmentById(R.id.frame_main);
        if (from != null) {
            transaction.hide(from);
        }
        if (requestCode != null) {
            to.setTargetFragment(from, requestCode);
        }
        // All screens added here share one tag and one back-stack name.
        transaction.add(R.id.frame_main, to, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }


    void gotoMapAcitvity() {
        Intent intent = new Intent(getAct(), MapActivity.class);
        startActivity(intent);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Re-registers the listener and refreshes state that may have changed while another screen was
     * on top. It shows the disconnect popup if info had been received but BLE is down, sets the
     * slider's visibility from A2DP, and sets the update icon from the activity's flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAct().setUpgradeListener(messageListener);
        if (isGetInfo && !getAct().isBleConnected()) {
            getAct().showDisconnectedPopuTips();
        }
        if (getAct().isA2dpConnected()) {
            volumeSeekbar.setVisibility(View.VISIBLE);
        } else {
            volumeSeekbar.setVisibility(View.INVISIBLE);
        }
        // The icon here follows getAct().isHasUpdate(), not the hasUpdate field set by basic-info
        // replies.
        if (getAct().isHasUpdate()) {
            ivAbout.setImageResource(R.mipmap.ic_has_update);
        } else {
            ivAbout.setImageResource(R.mipmap.ic_general_settings);
        }
    }

    /**
     * Destroying this screen disconnects the device and closes the activity's popup.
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
     * Assumes the host is a MainActivity, so the cast fails otherwise; getActivity() returns null
     * once the fragment is detached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    /**
     * Converts slider progress to a level at 16 steps per level, capped at 15: progress 100 gives
     * 6, and 250 gives 15. Only changed levels are sent, and each is queued so its echo in
     * onGetVolume is ignored.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        int level = progress / 16;
        if (level >= 15) {
            level = 15;
        }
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
     * Back on this screen sends the user to the launcher's home screen instead of popping this
     * fragment.
     */
    @Override
    public void onBackClick() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * H19 and H19_B share one icon, and any product not listed falls back to the generic earbud
     * icon.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.H19:
            case VTProduct.H19_B:
                return R.mipmap.ic_h19;
            case VTProduct.KB522_3040_GKO:
                return R.mipmap.ic_gko;
            case VTProduct.KB522_3040_NA:
                return R.mipmap.ic_na;
            case VTProduct.H19E:
                return R.mipmap.ic_m2;
            default:
                return R.mipmap.ic_ear;
        }
    }

}
