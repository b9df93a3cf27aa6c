/*
 * Shows the main screen for one connected earbud and carries out its firmware upgrade. The EarBud
 * comes from the "earbud" argument as JSON. messageListener is registered with the hosting
 * MainActivity in onCreate and again in onResume, and every device callback reaches this screen
 * through it. A BLE connect triggers queries for volume, battery, key config, voice prompt, ENC
 * mode and basic info. The basic-info reply sets isGetInfo, which gates navigation to the
 * sub-screens. Volume flows both ways through the ArcSeekBar, and the upgrade runs through offer,
 * progress, fail and success dialogs whose buttons route back into onClick.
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
 * Serves as the click handler for its own views and dialog buttons, as the listener for the volume
 * arc, and as the back handler, where onBackClick sends the user to the home screen instead of
 * popping this fragment.
 */
public class H16Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {

    /**
     * Minimum percent that both battery views must show before the KISS upgrade path starts; the
     * check reads the views' progress, so it uses the last reported levels.
     */
    private static final int BATTERY_LIMIT = 30;
    /**
     * Request code for the location-settings screen; onActivityResult only passes results to
     * super, so the returned result is not acted on here.
     */
    private static final int REQUEST_GPS = 2;
    public static final String TAG = "H16Fragment";
    private RelativeLayout rlBottom;
    private TextView tvEq;
    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;
    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private RelativeLayout rlCard;
    private TextView tvName;
    private ImageView ivExit;
    private ArcSeekBar volumeSeekbar;
    /**
     * "#.#" keeps at most one decimal digit and drops a trailing zero, e.g. 45.27 gives "45.3" and
     * 50.0 gives "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private Dialog upgradeDialog;
    private TextView tvVersion;
    private TextView tvUpdateInfo;
    private Dialog upgradeProgressDialog;
    private TextView tvUpgradeProgress;
    private TextView tvUpgradeTips;
    private ImageView ivLogo;
    private RelativeLayout rlNotFound;
    private EarBud earBud;
    private Dialog upgradeFailDialog;
    private ImageView ivAbout;
    private Dialog batteryLowDialog;
    private TextView tvBatteryLowText;
    private DialogSetKeyFragment dialogSetKeyFragment;
    /**
     * Set in onGetBasicInfo from the product and version checks; onResume chooses the about icon
     * from the activity's isHasUpdate() rather than from this field.
     */
    private boolean hasUpdate = false;
    /**
     * True only between a basic-info reply and the next BLE disconnect; while false, the settings,
     * EQ, ambient, key and about taps show a "connecting" toast instead of navigating.
     */
    private boolean isGetInfo = false;
    /**
     * Starts false and becomes true on the first BLE connect received while no upgrade is running.
     * It picks the upgrade path, whether the fail and success dialogs can be cancelled, and
     * whether cancelling leaves this screen.
     */
    private boolean isSupportKiss = false;
    /**
     * Counts BLE disconnects since the last basic-info reply; starting from 0, the first two
     * disconnects raise it to 1 and 2, and the third shows the connect tips and resets it to 0.
     */
    private int disconnectTimes = 0;

    /**
     * Handed to the activity via setUpgradeListener; all of its callbacks touch this fragment's
     * views, so they assume the view has been created.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onBleDeviceConnected(String mac) {
            // Ignored while the activity reports an upgrade in progress, so a reconnect during the
            // upgrade sends no queries.
            if (!getAct().isUpdating()) {
                // Drops pending echo entries from an earlier connection, which would otherwise
                // swallow the first matching volume reports from the device.
                volumeQueue.clear();
                ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
                getAct().setConnectedDeviceType(earBud.getProduct());
                // Each query's reply comes back through this listener (onGetVolume, onGetBattery,
                // onGetBasicInfo and so on); only the basic-info reply sets isGetInfo.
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
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onA2dpServiceConnected() {

        }

        @Override
        public void onBleDeviceDisconnected() {
            // The key-setting dialog is closed only outside an upgrade; the disconnect tip, the
            // isGetInfo reset and the counter run in both cases.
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
        public void onA2dpStateChanged(boolean connected) {
            Log.d("DDD", "on a2dp state changed");
            // Reads the activity's current A2DP state instead of the callback's connected flag;
            // the volume arc stays INVISIBLE, keeping its space, while A2DP is down.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onGetVolume(int level) {
            // a level this fragment just sent is only echoed back by the device
            if (volumeQueue.contains(level)) {
                // The Integer cast selects List.remove(Object), which removes one matching entry;
                // without it remove(int) would treat the level as an index.
                volumeQueue.remove((Integer) level);
                return;
            }
            // While the user is dragging the arc, device reports do not move it.
            if (volumeSeekbar.isTouched()) {
                return;
            }
            // The arc runs 0 to 240 in steps of 16 per level, so progress / 16 is the displayed
            // level, e.g. 130 / 16 = 8, and an unchanged level is left alone.
            if (level == volumeSeekbar.getProgress() / 16) return;
            int progress;
            // Maps a level back to arc progress, e.g. level 7 gives 112; anything above 15 is
            // pinned to the arc's top of 240.
            if (level == 0) {
                progress = 0;
            } else if (level > 15) {
                progress = 240;
            } else {
                progress = level * 16;
            }
            volumeSeekbar.setVolume(progress);
        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Capped so the text reads at most "99.9%"; the dialog only leaves that value when
            // onUpgradeFinished dismisses it.
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            tvUpgradeProgress.setText((decimalFormat.format(progress)) + "%");
        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            // After a KISS-path upgrade the success dialog stays cancellable and keeps this
            // screen; otherwise its button reports RESULT_OK to the target fragment and goes back.
            if (isSupportKiss) {
                showUpgradSuccessDialog();
            } else {
                showUpgradSuccessTipsDialog();
            }
        }

        @Override
        public void onEnterDFUMode(boolean isSuccess) {

        }

        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            // Only the KISS path reconnects BLE after a failure; the other path leaves the fail
            // dialog to retry or cancel.
            showUpgradFailDialog();
            if (isSupportKiss)
            getAct().reconnectBleDevice();
        }

        @Override
        public void onGetBattery(int leftLevel, int rightLevel) {
            // A level of 0 hides that side's row entirely (GONE); any other level updates the bar
            // and text, e.g. 80 shows "L:80%".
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
            // Basic info also refreshes the volume arc's visibility from the activity's A2DP
            // state.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            // H16_TSO, HSN and H16E_PNK never flag an update. H16_PNK and H16E compare only the
            // left firmware version against 5 and 2. Every other product needs both sides at 5 or
            // more, so left 5 and right 4 shows the update icon.
            if (getAct().getConnectedDeviceType() == VTProduct.H16_TSO || getAct().getConnectedDeviceType() == VTProduct.HSN || getAct().getConnectedDeviceType() == VTProduct.H16E_PNK) {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            } else if (getAct().getConnectedDeviceType() == VTProduct.H16_PNK) {
                if (basicInfo.getLeftVersion() >= 5) {
                    hasUpdate = false;
                    ivAbout.setImageResource(R.mipmap.ic_general_settings);
                } else {
                    hasUpdate = true;
                    ivAbout.setImageResource(R.mipmap.ic_has_update);
                }
            } else if (getAct().getConnectedDeviceType() == VTProduct.H16E) {
                if (basicInfo.getLeftVersion() >= 2) {
                    hasUpdate = false;
                    ivAbout.setImageResource(R.mipmap.ic_general_settings);
                } else {
                    hasUpdate = true;
                    ivAbout.setImageResource(R.mipmap.ic_has_update);
                }
            } else if (getAct().getConnectedDeviceType() == VTProduct.H16E_PNK) {
                if (basicInfo.getLeftVersion() >= 3) {
                    hasUpdate = false;
                    ivAbout.setImageResource(R.mipmap.ic_general_settings);
                } else {
                    hasUpdate = true;
                    ivAbout.setImageResource(R.mipmap.ic_has_update);
                }
            } else {
                if (basicInfo.getLeftVersion() >= 5 && basicInfo.getRightVersion() >= 5) {
                    hasUpdate = false;
                    ivAbout.setImageResource(R.mipmap.ic_general_settings);
                } else {
                    hasUpdate = true;
                    ivAbout.setImageResource(R.mipmap.ic_has_update);
                }
            }
            // A basic-info reply counts as a good connection, so the disconnect counter restarts
            // and the navigation gate opens.
            disconnectTimes = 0;
            isGetInfo = true;
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
        }

        // Builds a new dialog on every call, so repeated triggers each show their own copy; its
        // only button just dismisses it.
        private void showConnectTips() {
            Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
            connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
            connectTipsDialog.setCancelable(true);
            Window window = connectTipsDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);
            connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectTipsDialog.dismiss();
                }
            });
            connectTipsDialog.show();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() must be non-null and hold the "earbud" string; fastjson parses it and
        // then converts it into an EarBud.
        View view = inflater.inflate(R.layout.fm_home_kb522_3040, container, false);
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject(((JSON) JSON.parse(earbudStr)), EarBud.class);
        }


        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        // INVISIBLE until the first battery report keeps the layout's space; onGetBattery then
        // shows each row or sets it to GONE.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivAbout = view.findViewById(R.id.iv_about);
        ivLogo = view.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        // These views route taps through EventListener wrapping this fragment, while dialog
        // buttons set this fragment directly as their listener; both arrive in onClick.
        findClickView(view, R.id.tv_eq);
        findClickView(view, R.id.tv_gerneric_setting);
        findClickView(view, R.id.rl_update);
        findClickView(view, R.id.tv_key_setting);
        findClickView(view, R.id.tv_research);
        findClickView(view, R.id.iv_exit);
        findClickView(view, R.id.iv_about);
        findClickView(view, R.id.iv_setting);
        tvEq = view.findViewById(R.id.tv_eq);
        tvBatteryLeft = view.findViewById(R.id.tv_battery_left);
        tvBatteryRight = view.findViewById(R.id.tv_battery_right);
        batteryLeft = view.findViewById(R.id.battery_left);
        batteryRight = view.findViewById(R.id.battery_right);
        rlCard = view.findViewById(R.id.rl_card);
        tvName = view.findViewById(R.id.tv_name);
        ivExit = view.findViewById(R.id.iv_exit);
        volumeSeekbar = view.findViewById(R.id.asb_volume);
        // Registers this fragment for onProgressChanged and onProgressNotEnable; the arc also
        // receives the activity so it can query it itself.
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        tvName.setText(earBud.getProductName());

        Log.d(TAG, tvName.getText().toString());
        // An EarBud flagged as needing an update opens the upgrade offer at once; otherwise the
        // activity shows its connecting tip until BLE connects.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return view;
    }

    /**
     * Same display rule as onGetBattery: a level of 0 hides that side, and any other value updates
     * its bar and "L:"/"R:" text.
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
     * The corner radius is 13 dp in pixels, e.g. 39 px at density 3; all four corners of the card
     * bitmap are rounded before it becomes the card background.
     */
    void setBackground() {
        int cornerRadius = (int) (13 * getResources().getDisplayMetrics().density);
        Bitmap cardBitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(Utils.getRoundCornerImage(cardBitmap, cornerRadius, Utils.HalfType.ALL));
        rlCard.setBackground(bitmapDrawable);
    }

    /**
     * T is inferred from the assignment target, so assigning the result to a mismatched view type
     * fails only with a ClassCastException at run time.
     */
    public <T extends View> T findClickView(View parentView, int resId) {
        T target = parentView.findViewById(resId);
        target.setOnClickListener(new EventListener(this));
        return target;
    }

    void showCard() {
        // Moves the card up by getTranslationY() and the bottom area up by 200 dp.
        rlCard.setTranslationY(getTranslationY());
        rlBottom.setTranslationY(-200 * getResources().getDisplayMetrics().density);
    }


    int getTranslationY() {
        int translation;
        // Screens shorter than 620 dp move the card up by 560 dp, others by 620 dp. For example,
        // at density 2 a height of 1200 px is under 1240 px, so the offset is -1120 px.
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) {
            translation = (int) (-560 * getResources().getDisplayMetrics().density);
        } else {
            translation = (int) (-620 * getResources().getDisplayMetrics().density);
        }
        return translation;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate means callbacks from the activity can arrive before the view
        // exists; those callbacks use the view fields.
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            case R.id.tv_eq:
                if (isGetInfo) {
                    // EQ opens only while music is playing over A2DP; the EQ query is sent before
                    // the screen is pushed so its reply can fill the new screen.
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
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;

            case R.id.rl_location:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            case R.id.sw:
                // Asks the default adapter to turn Bluetooth on and does not wait for the result.
                BluetoothAdapter.getDefaultAdapter().enable();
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
            case R.id.iv_about:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_upgrade:
                // The offer dialog is closed first, so a low-battery refusal leaves only the
                // battery dialog on screen.
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                if (isSupportKiss) {
                    // Only H16 and H16_PNK get an OTA file name. The file is read from the
                    // external cache directory, and the device is disconnected before
                    // startConnectDeviceV3 begins the transfer.
                    if (batteryLeft.getProgress() >= BATTERY_LIMIT && batteryRight.getProgress() >= BATTERY_LIMIT) {
                        String fileName = "";
                        switch (earBud.getProduct()) {
                            case VTProduct.H16:
                                fileName = "H16_AVIOT_Android_JAP_OTA_20210508.bin";
                                break;
                            case VTProduct.H16_PNK:
                                fileName = "H16_AVIOT_3040_107.1_cooperation_202101135_OTA.bin";
                                break;
                        }
                        getAct().disconnectDevice();
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + fileName));
                        showUpgradeProgressDialog();
                    } else {
                        showBatteryLowDialog();
                    }
                } else {
                    // Without KISS support the battery check and the disconnect are skipped, and
                    // the same file selection is used.
                    String fileName = "";
                    switch (earBud.getProduct()) {
                        case VTProduct.H16:
                            fileName = "H16_AVIOT_Android_JAP_OTA_20210508.bin";
                            break;
                        case VTProduct.H16_PNK:
                            fileName = "H16_AVIOT_3040_107.1_cooperation_202101135_OTA.bin";
                            break;
                    }
                    getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + fileName));
                    showUpgradeProgressDialog();
                }
                break;
            case R.id.tv_cancel:
                // Cancelling on the KISS path just closes the offer; on the other path it also
                // leaves this screen through the activity's back handling.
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
            case R.id.tv_abort:
                // Aborts through abortUpgrade, while the fail dialog's cancel uses abortUpgradeV3.
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Retry restarts through startUpgrade rather than startConnectDeviceV3, then
                // reopens the progress dialog, which resets the text to "0%".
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
                // Only the non-KISS path leaves the screen after a cancelled retry.
                if (!isSupportKiss) {
                    getAct().onBackPressed();
                }
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Built once and reused. It is not cancellable, so the only ways out are its cancel and
     * upgrade buttons; the version and info texts are set again on every show.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        tvVersion.setText(getResources().getString(R.string.version_tips, "-817.8"));
        tvUpdateInfo.setText(getResources().getString(R.string.update_info_kb522gv));

        upgradeDialog.show();
    }

    private void showUpgradeProgressDialog() {
        // Full-screen and not cancellable, so the abort button is the only way out. A reused
        // dialog resets its text to "0%", while a new one starts with the layout's text.
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogBottomInAnima;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }
        // The file name repeats the H16_PNK/H16 choice made in onClick and is used only for the
        // time estimate.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + (earBud.getProduct() == VTProduct.H16_PNK ? "/H16_AVIOT_3040_107.1_cooperation_202101135_OTA.bin" : "/H16_AVIOT_Android_JAP_OTA_20210508.bin"));
        // The time estimate uses the length in KiB of the file this product uploads (product 10
        // has its own), e.g. 409600 bytes gives 400; File.length() returns 0 if it is absent.
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    /**
     * Built once; cancellability is set again on each show, so the non-KISS path cannot dismiss
     * the dialog and must pick retry or cancel.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.setCancelable(isSupportKiss);
        upgradeFailDialog.show();
    }

    /**
     * Reuses the battery-low layout with its text replaced by the success message. Outside the
     * KISS path, the button reports RESULT_OK to the target fragment and then leaves this screen.
     */
    private void showUpgradSuccessDialog() {

        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(params);
        TextView tvBatteryTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvBatteryTips.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Same flow as showUpgradSuccessDialog, but with its own success layout and no text change.
     */
    private void showUpgradSuccessTipsDialog() {

        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(params);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Built once and cancellable. Its "tv_get" button reaches onClick, which only dismisses it.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Hides the fragment in frame_main instead of replacing it, so this screen and its view
     * survive underneath. The back stack entry lets a pop reveal it again, and the animations are
     * enter, exit, pop-enter and pop-exit in that order.
     */
    void gotoFragment(int fragmentId, Bundle args, Integer requestCode) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if (args != null) {
            fragment.setArguments(args);
        }
        // When the id maps to no fragment, the transaction is dropped without committing.
        if (fragment == null) return;
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
        }
        if (requestCode != null) {
            // With a request code, the hidden fragment becomes the target, so the new screen can
            // report back through onActivityResult.
            fragment.setTargetFragment(currentFragment, requestCode);
        }
        fragmentTransaction.add(R.id.frame_main, fragment, "SetNameFragment");
        fragmentTransaction.addToBackStack("SetNameFragment");// add事务入栈
        fragmentTransaction.commit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener again on each resume, so the activity sends callbacks to this
        // fragment when it returns to the foreground after a pushed screen is popped.
        getAct().setUpgradeListener(messageListener);
        // The disconnected tip is shown only if basic info had been received and BLE has since
        // dropped.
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
        // The icon follows the activity's update flag rather than this fragment's hasUpdate.
        if (getAct().isHasUpdate()) {
            ivAbout.setImageResource(R.mipmap.ic_has_update);
        } else {
            ivAbout.setImageResource(R.mipmap.ic_general_settings);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen for good also disconnects the device and closes the activity's popup
        // tip.
        getAct().disconnectDevice();
        getAct().closePopu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MainActivity getAct() {
        // Every activity call in this class goes through this cast, so the host must be
        // MainActivity, and getActivity() returns null once the fragment is detached.
        return ((MainActivity) getActivity());
    }

    void gotoMapAcitvity() {
        startActivity(new Intent(getAct(), MapActivity.class));
    }

    /**
     * Levels sent to the device whose echo in onGetVolume has not yet arrived; duplicates are
     * allowed, and each echo removes one matching entry.
     */
    private List<Integer> volumeQueue = new ArrayList<>();
    /**
     * Last level sent, so dragging within one 16-step band sends nothing.
     */
    private int lastLevel = 0;

    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        // Converts arc progress to a level, e.g. 200 / 16 = 12, and caps it at 15.
        progress = progress / 16;
        if (progress >= 15) {
            progress = 15;
        }
        // Each new level is queued before it is sent, so its echo from the device is recognised
        // and skipped.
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
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Maps a product constant to its logo. Unlisted products fall back to ic_ear.
     */
    int getDrawableByProduct(int type) {
        switch (type) {
            case VTProduct.KB522_3040_GKO:
                return R.mipmap.ic_gko;
            case VTProduct.KB522_3040_NA:
                return R.mipmap.ic_na;
            case VTProduct.H16:
                return R.mipmap.ic_h16;
            case VTProduct.H16E:
                return R.mipmap.ic_h16e;
            case VTProduct.H16_PNK:
                return R.mipmap.ic_h16_pnk;
            case VTProduct.H16_TSO:
                return R.mipmap.ic_tso;
            case VTProduct.HSN:
                return R.mipmap.ic_hsn;
            case VTProduct.H16E_PNK:
                return R.mipmap.ic_h16epnk;
        }
        return R.mipmap.ic_ear;

    }
}
