/*
 * Shows the home screen for one connected earbud: a battery row per side, a volume arc, buttons
 * into sub-screens, and a chain of firmware-upgrade dialogs. The earbud comes from the fragment
 * arguments. MainActivity does all device I/O; this fragment registers messageListener with it in
 * onCreate and again in onResume, and the listener's callbacks update the views and the flags.
 * isGetInfo blocks the sub-screen buttons until basic info arrives. isSupportKiss, set when BLE
 * connects outside an upgrade, decides whether the upgrade dialogs can be cancelled and whether
 * closing them leaves the screen. Volume levels this screen sends are kept in volumeQueue so that
 * the device's echoes of them are not applied back to the seek bar.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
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
import caltavo.kissb.com.ui.widget.AlientArcSeekBar;
import caltavo.kissb.com.ui.widget.BlackBatteryView;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;
import caltavo.kissb.com.util.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class H19BFragment extends Fragment implements View.OnClickListener, AlientArcSeekBar.OnProgressChangedListener, OnBackPressed {
    /**
     * Built on the first showBatteryLowDialog call and reused after that; its tv_get button goes
     * to onClick, which dismisses it.
     */
    private Dialog batteryLowDialog;
    /**
     * Built lazily by showUpgradeProgressDialog and reused. onUpgradeFinished, onUpgradeFailed and
     * the abort button dismiss it.
     */
    private Dialog upgradeProgressDialog;
    private Dialog upgradeFailDialog;
    /**
     * Written by onUpgradeProgress. It is reset to "0%" each time the existing progress dialog is
     * opened again.
     */
    private TextView tvUpgradeProgress;
    private Dialog upgradeDialog;
    /**
     * tvVersion and tvUpdateInfo live in the upgrade prompt; tvUpgradeTips lives in the progress
     * dialog.
     */
    private TextView tvVersion, tvUpdateInfo, tvUpgradeTips;
    private TextView tvBatteryLowText;
    /**
     * Request code passed when the location settings screen is opened; onActivityResult does
     * nothing with it.
     */
    private static final int REQUEST_GPS = 2;
    private static final int BATTERY_LIMIT = 30;
    /**
     * Parsed from the "earbud" argument in onCreateView. Its product code picks the logo, and its
     * name fills the title.
     */
    private EarBud earBud;
    public static final String TAG = "H19BFragment";

    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;

    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;


    private TextView tvName;

    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;

    private RelativeLayout rlNotFound, rlCard, rlBottom;
    private AlientArcSeekBar volumeSeekbar;
    /**
     * "#.#" keeps at most one fraction digit and drops a trailing zero, e.g. 45.67 becomes "45.7"
     * and 50.0 becomes "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private ImageView ivLogo;

    private ImageView ivAbout;

    private boolean hasUpdate = false;
    /**
     * True once onGetBasicInfo has run, and false again after a BLE disconnect. While false, the
     * EQ, key, ambient and settings buttons only show a "connecting" toast.
     */
    private boolean isGetInfo = false;
    /**
     * Counts BLE disconnects since the last basic-info reply. It drives the connection tips in
     * onBleDeviceDisconnected.
     */
    private int disconnectTimes = 0;
    /**
     * Set on the first BLE connection that happens outside an upgrade and never cleared here. It
     * decides whether the upgrade dialogs can be cancelled and whether closing them calls
     * onBackPressed.
     */
    private boolean isSupportKiss = false;
    private ImageView ivExit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_home_h19b, container, false);
        // The earbud arrives as a JSON string under the "earbud" key and is mapped onto EarBud
        // with fastjson.
        String json = getArguments().getString("earbud");
        if (json != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(json), EarBud.class);
        }
        ivAbout = view.findViewById(R.id.iv_about);
        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        // Both battery rows start invisible until a battery report shows a nonzero level for that
        // side.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);


        ivLogo = view.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));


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
        // Drags go to onProgressChanged and touches on a disabled bar go to onProgressNotEnable.
        // The bar stays invisible until onResume or an A2DP callback finds A2DP connected.
        volumeSeekbar.addListener(H19BFragment.this);
        volumeSeekbar.setMainActivity(getAct());
        volumeSeekbar.setVisibility(View.INVISIBLE);

        setBackground();
        tvName.setText(earBud.getProductName());

        // An earbud flagged for update opens the upgrade prompt. Otherwise the activity's
        // connecting popup shows until the BLE callbacks arrive.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return view;
    }

    /**
     * A level of 0 means that side is absent, so its row is removed (GONE) rather than showing 0%.
     * For example, (80, 0) shows "L:80%" and hides the right row.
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
     * Attaches a new EventListener built around this fragment to the view with this id. The id
     * must exist under parent, and the unchecked cast means the caller's T must match the real
     * view type.
     */
    public <T extends View> T findClickView(View parent, int id) {
        View view = parent.findViewById(id);
        view.setOnClickListener(new EventListener(this));
        return (T) view;
    }

    /**
     * Uses -560 dp on screens shorter than 620 dp and -620 dp otherwise, then converts to pixels.
     * At density 2.0, a height of 1200 px (under 1240) gives -1120, and 1600 px gives -1240.
     */
    int getTranslationY() {
        return (int) ((getResources().getDisplayMetrics().heightPixels < getResources().getDisplayMetrics().density * 620 ? -560 : -620) * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view exists so that connection callbacks reach this screen from
        // the start.
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onClick(View v) {
        // Handles both the main view's buttons and the buttons inside the dialogs built below.
        switch (v.getId()) {
            // The generic-setting text opens MapActivity, not a settings fragment.
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;

            case R.id.rl_location:
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(callGPSSettingIntent, REQUEST_GPS);
                break;
            // EQ needs basic info to have arrived and A2DP to be playing. The EQ query is sent
            // before the EQ fragment is shown.
            case R.id.tv_eq:
                if (isGetInfo) {
                    if (!getAct().isA2dpPlaying()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_LONG).show();
                    } else {
                        getAct().getEqSetting();
                        gotoFragment(FragmentUtil.H19B_EQ_FRAGMENT, null, null);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.H19B_SET_KEY_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }

                break;
            // Pops the activity's top back-stack entry.
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;
            // rl_update leads to the ambient-sound fragment.
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.H19B_SET_AMBIENT_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }

                break;
            // The about icon and the settings icon both open the same generic settings fragment.
            case R.id.iv_about:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.H19B_GENERIC_SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.H19B_GENERIC_SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }

                break;
            // Only the battery-low dialog routes tv_get here; the success dialogs set their own
            // listeners on the same id.
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            // For an earbud that connected over BLE, cancel only closes the prompt. Otherwise it
            // also leaves the screen through the activity's back handling.
            case R.id.tv_cancel:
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
            // The prompt is dismissed first so that the full-screen progress dialog opened next is
            // the only one showing.
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // The prompt opens only for earbuds left unconnected, so the transfer starts at once.
                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/H19B_AVIOT_3046_107.1_20210512_Andriod_OTA.bin"));
                showUpgradeProgressDialog();
                break;

            // Turns on the default Bluetooth adapter.
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            // Restarts the transfer, then reopens the progress dialog, which resets its text to
            // "0%".
            case R.id.tv_retry:
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            // Aborts the V3 transfer. An earbud that never connected over BLE also backs out of
            // this screen.
            case R.id.tv_fail_cancel:
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                if (!isSupportKiss) {
                    getAct().onBackPressed();
                }
                break;
            // Stops the running upgrade and closes the progress dialog.
            case R.id.tv_abort:
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built once and not cancelable, so only tv_cancel or tv_upgrade can close it. Both texts are
     * rewritten on every show.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(attributes);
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
     * A full-screen dialog that cannot be cancelled; only the abort button, a finish callback or a
     * failure callback closes it. Dropping the decor padding and clipping lets the layout reach
     * the window edges.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogBottomInAnima;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);

            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }

        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin");
        // File.length() gives bytes, and dividing by 1024 passes kilobytes to the time estimate,
        // e.g. 512000 bytes gives 500. A missing file has length 0.
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024l)));
        upgradeProgressDialog.show();
    }

    /**
     * Built once, but cancelable is set on every show because isSupportKiss can change after the
     * dialog is created.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(attributes);

            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.setCancelable(isSupportKiss);
        upgradeFailDialog.show();
    }

    /**
     * Called from onUpgradeFinished only when isSupportKiss is true. It builds a new dialog each
     * time and reuses the battery-low layout with its text replaced by the success message.
     */
    private void showUpgradSuccessDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(attributes);
        ((TextView) upgradeSuccessDialog.findViewById(R.id.tv_battery_tips)).setText(R.string.upgrade_success);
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
     * Shown after an upgrade when the earbud never connected over BLE. Its button reports
     * RESULT_OK to the target fragment under the target request code, then backs out.
     */
    private void showUpgradSuccessTipsDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(attributes);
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
     * A new dialog on every call that the user can cancel or close with tv_get_it.
     */
    private void showConnectTips() {
        Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window window = connectTipsDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(attributes);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(attributes);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(H19BFragment.this);
        }
        batteryLowDialog.show();
    }

    /**
     * Creates the fragment for id through FragmentUtil and hides whatever is in frame_main. It
     * adds the new fragment on top with a back-stack entry, so Back removes it and shows the
     * hidden one again. The four animations are enter, exit, pop-enter and pop-exit. Every
     * fragment is added under the same tag, "SetNameFragment".
     */
    void gotoFragment(int id, Bundle args, @Nullable Integer code) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_right_in,
                R.anim.slide_left_out,
                R.anim.stable,
                R.anim.slide_right_out
        );
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (args != null) {
            fragment.setArguments(args);
        }
        if (fragment != null) {
            String tag;
            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
            }
            if (code != null) {
                // A non-null code lets the new fragment send a result to the fragment that was on
                // screen. Every shown caller passes null.
                fragment.setTargetFragment(currentFragment, code);
            }
            fragmentTransaction.add(R.id.frame_main, fragment, tag = "SetNameFragment");
            fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
    }

    void gotoMapAcitvity() {
        startActivity(new Intent(getAct(), MapActivity.class));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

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
    }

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
     * The host must be MainActivity, or the cast throws. The method returns null once the fragment
     * is detached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        // 16 seek bar steps per volume level, capped at level 15
        int volume = progress / 16 >= 15 ? 15 : progress / 16;
        if (lastLevel != volume) {
            volumeQueue.add(volume);
            getAct().setVolume(volume);
            lastLevel = volume;
        }
    }

    /**
     * The last level sent. It starts at 0, so a first move that stays within level 0 sends
     * nothing.
     */
    private int lastLevel = 0;
    /**
     * Levels sent but not yet echoed. Each matching echo removes one entry, and a new BLE
     * connection clears the list.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

    @Override
    public void onProgressNotEnable() {
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackClick() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Any product code not listed falls back to the generic earbud icon.
     */
    int getDrawableByProduct(int product) {
        int resId = R.mipmap.ic_ear;
        switch (product) {

            case VTProduct.H19_B:
                resId = R.mipmap.ic_home_h19b;
                break;
            case VTProduct.H19:
                resId = R.mipmap.ic_h19;
                break;
            case VTProduct.KB522_3040_GKO:
                resId = R.mipmap.ic_gko;
                break;
            case VTProduct.KB522_3040_NA:
                resId = R.mipmap.ic_na;
                break;

        }
        return resId;
    }


    void setBackground() {
    }

    private MessageListener messageListener = new MessageListener() {


        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onBleDeviceConnected(String address) {
            if (!getAct().isUpdating()) {
                volumeQueue.clear();
                ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
                getAct().setConnectedDeviceType(earBud.getProduct());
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
        public void onBleDeviceDisconnected() {
            getAct().showDisconnectedPopuTips();
            isGetInfo = false;
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                ++disconnectTimes;
            }

        }

        @Override
        public void onGetVolume(int volume) {
            // volume echoes of our own set requests are ignored
            if (volumeQueue.contains(volume)) {
                volumeQueue.remove(Integer.valueOf(volume));
            } else {
                if (!volumeSeekbar.isTouched()) {
                    if (volume != volumeSeekbar.getProgress() / 16) {
                        if (volume == 0) {
                            volumeSeekbar.setVolume(0);
                        } else if (volume > 15) {
                            volumeSeekbar.setVolume(240);
                        } else {
                            volumeSeekbar.setVolume(volume * 16);
                        }
                    }
                }
            }
        }

        @Override
        public void onGetBattery(int left, int right) {

            if (left == 0) {
                llBatteryLeft.setVisibility(View.GONE);
            } else {
                batteryLeft.setProgress(left);
                llBatteryLeft.setVisibility(View.VISIBLE);
                tvBatteryLeft.setText("L:" + left + "%");
            }
            if (right == 0) {
                llBatteryRight.setVisibility(View.GONE);
            } else {
                batteryRight.setProgress(right);
                llBatteryRight.setVisibility(View.VISIBLE);
                tvBatteryRight.setText("R:" + right + "%");
            }
        }

        @Override
        public void onUpgradeProgress(float progress) {
            float cappedProgress = progress >= 99.9f ? 99.9f : progress;
            tvUpgradeProgress.setText(decimalFormat.format(cappedProgress) + "%");
        }

        @Override
        public void onEnterDFUMode(boolean success) {

        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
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
            if (isSupportKiss) {
                getAct().reconnectBleDevice();
            }
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }

            if (basicInfo.getLeftVersion() < 5 || basicInfo.getRightVersion() < 5) {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_h19b_gs_hasupdate);
            } else {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_h19b_general_settings);
            }
            disconnectTimes = 0;
            isGetInfo = true;
            Utils.savePairedDeviceRecord(earBud, basicInfo, getContext());
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onDataTransfored() {

        }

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
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onA2dpServiceConnected() {

        }
    };
}
