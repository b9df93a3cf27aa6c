/*
 * Shows the home screen for one connected earbud: it reads the earbud passed as JSON in the
 * arguments, shows its logo and name, the battery of each side, a volume arc, and the buttons that
 * open other screens or the firmware upgrade dialogs. The host MainActivity, reached through
 * getAct, sends every request to the device and reports replies through messageListener, which
 * this fragment registers in onCreate and again in each onResume. Those callbacks update the views
 * and three flags: isGetInfo gates most navigation, isSupportKiss decides whether upgrade dialogs
 * leave the screen, and hasUpdate records the version check. Volume levels sent from the arc are
 * queued so that the device's echo of them is not applied back to the arc.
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
 * Acts as the click listener for its own views and its dialog buttons, as the volume arc's
 * progress listener, and as the back handler for this screen.
 */
public class H26EFragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {

    public static final String TAG = "H26EFragment";
    private static final int BATTERY_LIMIT = 30;
    /**
     * Request code passed to startActivityForResult when the location settings screen is opened.
     */
    private static final int REQUEST_GPS = 2;
    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private RelativeLayout rlCard;
    private TextView tvName;
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog;
    private Dialog upgradeFailDialog;
    private Dialog batteryLowDialog;
    private ImageView ivExit;
    private RelativeLayout rlNotFound;
    private RelativeLayout rlBottom;
    private TextView tvBatteryLowText;
    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;
    private TextView tvUpgradeProgress;
    private TextView tvUpgradeTips;
    private TextView tvVersion;
    private TextView tvUpdateInfo;
    /**
     * Formats upgrade progress with at most one decimal place, for example 12.34 becomes "12.3"
     * and 45.0 becomes "45".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private EarBud earBud;
    private ImageView ivAbout;
    private ImageView ivLogo;
    /**
     * Set by onGetBasicInfo: true when either side reports a version below 2.
     */
    private boolean hasUpdate = false;
    /**
     * True once basic info has arrived and false again after a disconnect; onClick only opens most
     * screens while it is true.
     */
    private boolean isGetInfo = false;
    /**
     * Counts disconnects since the last basic info; starting from 0 the first two disconnects
     * raise it to 1 and 2, and the third shows the connect tips dialog and resets it to 0.
     */
    private int disconnectTimes = 0;
    /**
     * Set true in onBleDeviceConnected when no update is running; while false, cancelling or
     * finishing an upgrade also leaves this screen.
     */
    private boolean isSupportKiss = false;
    private ArcSeekBar volumeSeekbar;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_home_kb522_3040, container, false);
        // The earbud arrives as a JSON string under the "earbud" key and is turned into an EarBud
        // with fastjson.
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(earbudStr), EarBud.class);
        }
        ivAbout = v.findViewById(R.id.iv_about);
        rlNotFound = v.findViewById(R.id.rl_not_found);
        llBatteryLeft = v.findViewById(R.id.ll_battery_left);
        llBatteryRight = v.findViewById(R.id.ll_battery_right);
        // Both battery rows stay invisible, keeping their layout space, until setBattery receives
        // real values.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivLogo = v.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        // Each of these views gets an EventListener built around this fragment as its click
        // listener.
        findClickView(v, R.id.tv_eq);
        findClickView(v, R.id.tv_gerneric_setting);
        findClickView(v, R.id.rl_update);
        findClickView(v, R.id.tv_key_setting);
        findClickView(v, R.id.tv_research);
        findClickView(v, R.id.iv_exit);
        findClickView(v, R.id.iv_about);
        findClickView(v, R.id.iv_setting);

        tvBatteryLeft = v.findViewById(R.id.tv_battery_left);
        tvBatteryRight = v.findViewById(R.id.tv_battery_right);

        batteryLeft = v.findViewById(R.id.battery_left);
        batteryRight = v.findViewById(R.id.battery_right);
        rlCard = v.findViewById(R.id.rl_card);
        tvName = v.findViewById(R.id.tv_name);
        ivExit = v.findViewById(R.id.iv_exit);
        volumeSeekbar = v.findViewById(R.id.asb_volume);
        // The arc reports to onProgressChanged and stays hidden until an A2DP connection is seen
        // in onResume, onGetBasicInfo or onA2dpStateChanged.
        volumeSeekbar.addListener(this);
        volumeSeekbar.setMainActivity(getAct());
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        tvName.setText(earBud.getProductName());
        // An earbud that needs an update opens the upgrade dialog first; otherwise the activity
        // shows its connecting popup while the connection is made.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return v;
    }

    /**
     * A value of 0 means that side is absent, so its row becomes GONE and takes no space instead
     * of showing 0%; for example left 85 and right 0 shows "L:85%" and hides the right row.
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
        Bitmap src;
        BitmapDrawable background;
        src = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        // Converts a 13 dp corner radius to pixels, for example 39 px at density 3.
        float radius = 13 * getResources().getDisplayMetrics().density;
        background = new BitmapDrawable(Utils.getRoundCornerImage(src, (int) radius, Utils.HalfType.ALL));   //添加圆角
        rlCard.setBackground(background);
    }

    /**
     * T is inferred from the caller's assignment, so the found view comes back already typed.
     */
    public <T extends View> T findClickView(View parent, int resId) {
        T v = parent.findViewById(resId);
        v.setOnClickListener(new EventListener(this));
        return v;
    }

    /**
     * Returns a negative offset in pixels: -560 dp on screens shorter than 620 dp, otherwise -620
     * dp; at density 2 and a height of 1200 px, 1200 < 1240, so the result is -1120.
     */
    int getTranslationY() {
        float density = getResources().getDisplayMetrics().density;
        float height = getResources().getDisplayMetrics().heightPixels;
        float translation;
        if (height < 620 * density) {
            translation = density * -560;
        } else {
            translation = density * -620;
        }
        return (int) translation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate lets callbacks that arrive before the first resume reach this
        // fragment.
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onClick(View view) {
        // Taps from the screen and from the upgrade, fail and low-battery dialog buttons all end
        // here; screens that need device data show a "connecting" toast until isGetInfo is true.
        switch (view.getId()) {
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.iv_about:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sw:
                // Turns on the default Bluetooth adapter.
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.AMBIENT_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            // Only the low-battery dialog routes tv_get here; both success dialogs give their
            // tv_get their own listener.
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.KB522_3040_SET_KEY_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            // EQ needs both device info and active A2DP playback, and the current EQ settings are
            // requested before the EQ screen opens.
            case R.id.tv_eq:
                if (isGetInfo) {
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
            // Opens the map screen with no isGetInfo check.
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            case R.id.rl_location:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);     //跳转到定位服务设置界面
                startActivityForResult(intent, REQUEST_GPS);
                break;
            case R.id.tv_research:
                // Only hides the not-found panel; nothing here starts a new search.
                rlNotFound.setVisibility(View.GONE);       //隐藏未找到设备的提示
                break;
            // With isSupportKiss the dialog just closes; otherwise the screen is also left through
            // the activity's back handling.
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
            case R.id.tv_abort:
                getAct().abortUpgrade();
                // This button lives in the progress dialog, so that dialog has already been built
                // by the time it is tapped.
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Restarts the upgrade, then swaps the fail dialog for the progress dialog, which
                // resets its text to 0%.
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            case R.id.tv_fail_cancel:
                // Aborts through abortUpgradeV3, and leaves the screen only when isSupportKiss is
                // false.
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                if (!isSupportKiss) {
                    getAct().onBackPressed();
                }
                break;
            case R.id.iv_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Builds the dialog once and reuses it; it cannot be cancelled, so only its buttons close it,
     * while its version and info text are set again on every show.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            final Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            // 设置窗口弹出动画
            lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
            window.setAttributes(lp);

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
     * The first call builds a full-screen, non-cancellable dialog, and later calls reset the
     * progress text to "0%" before showing it again.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            final Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            // 设置窗口弹出动画
            lp.windowAnimations = R.style.dialogBottomInAnima;    //添加动画
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置宽度
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;   //设置高度
            window.setAttributes(lp);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }

        // The estimated time comes from a fixed file in the external cache directory, with its
        // size in KB, for example 512000 bytes passed as 500.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin");
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    /**
     * Built once; whether it can be cancelled is set again on each show from isSupportKiss.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            final Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            // 设置窗口弹出动画
            lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
            window.setAttributes(lp);

            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.setCancelable(isSupportKiss);
        upgradeFailDialog.show();
    }

    /**
     * A new dialog on every call, reusing the low-battery layout with its text swapped for the
     * success message; when isSupportKiss is false, closing it reports RESULT_OK to the target
     * fragment and then goes back.
     */
    private void showUpgradSuccessDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        final Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 设置窗口弹出动画
        lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
        window.setAttributes(lp);
        TextView tvTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvTips.setText(R.string.upgrade_success);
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
     * Same behaviour as showUpgradSuccessDialog, but with its own success layout and no text
     * change.
     */
    private void showUpgradSuccessTipsDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessDialog.setCancelable(isSupportKiss);
        final Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 设置窗口弹出动画
        lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
        window.setAttributes(lp);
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
     * A new cancellable dialog on each call, closed by its own button.
     */
    private void showConnectTips() {
        final Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        final Window window = connectTipsDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 设置窗口弹出动画
        lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
        window.setAttributes(lp);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTipsDialog.dismiss();
            }
        });
        connectTipsDialog.show();
    }

    /**
     * Built once and reused; the tips text view is kept in tvBatteryLowText.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            final Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            // 设置窗口弹出动画
            lp.windowAnimations = R.style.dialogUpInAnima;    //添加动画
            window.setAttributes(lp);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Hides whatever fragment is in frame_main and adds the new one on top in a back-stack entry,
     * so Back removes it and shows the hidden one again; the four animations are enter, exit,
     * pop-enter and pop-exit.
     */
    void gotoFragment(int id, Bundle bundle, Integer requestCode) {

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_right_in,    //进入的动画
                R.anim.slide_left_out,    //退出的动画
                R.anim.stable,    //弹入的动画
                R.anim.slide_right_out);    //弹出的动画

        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        // Returns without a transaction when FragmentUtil maps no fragment to the id.
        if (fragment == null) return;
        Fragment originFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);

        if (originFragment != null) {
            ft.hide(originFragment);
        }
        // With a request code, the hidden fragment becomes the new one's target so it can receive
        // its result.
        if (requestCode != null) {
            fragment.setTargetFragment(originFragment, requestCode);
        }
        // Every screen opened here uses the same tag and back-stack name.
        ft.add(R.id.frame_main, fragment, "SetNameFragment");
        ft.addToBackStack("SetNameFragment");
        ft.commit();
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
        if (getAct().isHasUpdate()) {
            ivAbout.setImageResource(R.mipmap.ic_has_update);
        } else {
            ivAbout.setImageResource(R.mipmap.ic_general_settings);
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
     * Receives the device events that MainActivity reports; every handler runs its view work on
     * this fragment's views.
     */
    private MessageListener messageListener = new MessageListener() {

        @Override
        public void onBleDeviceDisconnected() {
            if (!getAct().isUpdating() && dialogSetKeyFragment != null) {
                dialogSetKeyFragment.dismiss();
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
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        @Override
        public void onGetVolume(int volume) {
            if (volumeQueue.contains(volume)) {
                volumeQueue.remove((Integer) volume);
            } else {
                // Other reports move the arc only while the user is not touching it, mapping level
                // 0..15 to progress level*16 with anything above 15 set to 240; for example volume
                // 7 against progress 96 gives 96/16 = 6, which differs, so the arc goes to 112.
                if (!volumeSeekbar.isTouched()) {
                    if (volume != volumeSeekbar.getProgress() / 16) {
                        int value;
                        if (volume == 0) {
                            value = 0;
                        } else if (volume > 15) {
                            value = 240;
                        } else {
                            value = volume * 16;
                        }
                        volumeSeekbar.setVolume(value);
                    }
                }
            }
        }

        @Override
        public void onGetBattery(int batLeft, int batRight) {
            setBattery(batLeft, batRight);

        }

        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onEnterDFUMode(boolean enter) {

        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onGetBasicInfo(BasicInfo info) {
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            if (info.getLeftVersion() >= 2 && info.getRightVersion() >= 2) {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            } else {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_has_update);
            }
            // A successful info reply resets the disconnect count, enables navigation, and saves
            // the paired-device record.
            disconnectTimes = 0;
            isGetInfo = true;
            Utils.savePairedDeviceRecord(earBud, info, getContext());
        }

        @Override
        public void onUpgradeProgress(float progress) {
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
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
        public void onA2dpServiceConnected() {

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
    };
    private DialogSetKeyFragment dialogSetKeyFragment;

    /**
     * Every getAct call assumes the host is a MainActivity; any other host makes this cast fail.
     */
    public MainActivity getAct() {
        return (MainActivity) this.getActivity();
    }

    /**
     * The last level sent to the device, so the same level is never sent twice in a row.
     */
    private int lastLevel = 0;
    /**
     * Levels sent to the device that are still waiting for their echo in onGetVolume; duplicates
     * are allowed and removed one at a time.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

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

    @Override
    public void onBackClick() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    /**
     * Maps product codes to logo images, and any code not listed gets the generic ear icon.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.KB522_3040_GKO:
                return R.mipmap.ic_gko;
            case VTProduct.KB522_3040_NA:
                return R.mipmap.ic_na;
            case VTProduct.H19:
            case VTProduct.H19_B:
                return R.mipmap.ic_h19;
            case VTProduct.H26E:
                return R.mipmap.ic_home_h26e;
        }
        return R.mipmap.ic_ear;
    }
}
