/*
 * A home screen for one earbud pair: it builds its views from an EarBud passed as a JSON argument
 * and registers a MessageListener with the hosting MainActivity. Device callbacks arrive through
 * that listener and update the battery rows, the volume arc, the settings icon and the upgrade
 * dialogs. isGetInfo becomes true once basic info arrives, and only then may the user open
 * sub-screens. isSupportKiss becomes true on a BLE connect outside an upgrade and selects between
 * two firmware upgrade flows. Volume travels both ways: levels sent from the arc are queued so
 * that the device's echo of them is skipped.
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

/**
 * Handles clicks from the main views and from dialog buttons, volume changes from the arc seek
 * bar, and the back action. The main views reach onClick through an EventListener wrapper, while
 * the dialog buttons register this fragment directly.
 */
public class KB5223040Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {

    /**
     * Request code passed when the system location settings open; onActivityResult only defers to
     * the superclass.
     */
    private static final int REQUEST_GPS = 2;
    public static final String TAG = "KB5223040Fragment";

    /**
     * Minimum percentage that both battery views must show before the in-app upgrade starts: 30 on
     * each side passes, while 29 on either side opens the low-battery dialog instead.
     */
    private static final int BATTERY_LIMIT = 30;

    private ImageView ivAbout, ivLogo;
    private TextView tvName, tvVersion, tvUpdateInfo, tvUpgradeProgress, tvBatteryLeft, tvBatteryRight, tvUpgradeTips, tvBatteryLowText;
    private RelativeLayout rlCard, rlNotFound, rlBottom;
    private ImageView ivExit;
    /**
     * Each of these dialogs is null until its show method first runs, and is then reused on later
     * shows.
     */
    private Dialog upgradeDialog, upgradeProgressDialog, upgradeFailDialog, batteryLowDialog;
    /**
     * Formats upgrade progress to at most one decimal, so 42.37 becomes "42.4" and 50.0 becomes
     * "50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * isGetInfo turns true in onGetBasicInfo and false on each BLE disconnect. isSupportKiss is
     * only ever set to true in this class, by onBleDeviceConnected.
     */
    private boolean hasUpdate = false, isGetInfo = false, isSupportKiss = false;
    /**
     * Counts BLE disconnects since the last basic-info report; onGetBasicInfo resets it to 0.
     */
    private int disconnectTimes = 0;
    private EarBud earBud;
    private ArcSeekBar volumeSeekbar;
    private LinearLayout llBatteryLeft, llBatteryRight;
    private BlackBatteryView batteryLeft, batteryRight;
    private DialogSetKeyFragment dialogSetKeyFragment;
    /**
     * Runs the delayed upgrade starts; its queue is cleared on abort and in onDestroy, so a
     * pending start cannot fire afterwards.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The arguments must carry an "earbud" JSON string, because the lines below read earBud
        // without checking it.
        View view = inflater.inflate(R.layout.fm_home_kb522_3040, container, false);
        String json = getArguments().getString("earbud");
        if (json != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(json), EarBud.class);
        }
        rlNotFound = view.findViewById(R.id.rl_not_found);
        llBatteryLeft = view.findViewById(R.id.ll_battery_left);
        llBatteryRight = view.findViewById(R.id.ll_battery_right);
        // Both battery rows stay invisible until the first battery report reaches setBattery.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivLogo = view.findViewById(R.id.iv_logo);
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        ivAbout = view.findViewById(R.id.iv_about);
        findClickView(view, R.id.tv_eq);
        findClickView(view, R.id.tv_gerneric_setting);
        findClickView(view, R.id.rl_update);
        findClickView(view, R.id.tv_key_setting);
        findClickView(view, R.id.iv_about);
        findClickView(view, R.id.iv_setting);
        findClickView(view, R.id.tv_research);
        findClickView(view, R.id.iv_exit);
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
        // The arc stays hidden until onResume or an A2DP callback finds audio connected.
        volumeSeekbar.setVisibility(View.INVISIBLE);
        setBackground();
        tvName.setText(earBud.getProductName());
        // A bud flagged as needing an update opens the upgrade prompt first; otherwise the
        // activity shows its connecting popup.
        if (earBud.isNeedUpdate()) {
            showUpgradDialog();
        } else {
            getAct().showConnectingPopuTips();
        }
        return view;
    }

    /**
     * A value of 0 hides that side with GONE, so its space collapses. For example, left=0 and
     * right=85 leaves only "R:85%" on screen. Any other value fills the battery view and its
     * label.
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
     * Builds a fresh, cancelable tips dialog on each call. It is shown from
     * onBleDeviceDisconnected when the disconnect counter has reached 2.
     */
    private void showConnectTips() {
        Dialog connctTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connctTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connctTipsDialog.setCancelable(true);
        Window window = connctTipsDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        layoutParams.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(layoutParams);
        connctTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connctTipsDialog.dismiss();
            }
        });
        connctTipsDialog.show();
    }

    /**
     * Rounds all corners of the card image with a 13 dp radius; at density 3.0 that radius is 39
     * px.
     */
    void setBackground() {
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        Bitmap roundBitmap = Utils.getRoundCornerImage(bitmap, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL);
        BitmapDrawable drawable = new BitmapDrawable(roundBitmap);
        rlCard.setBackground(drawable);
    }

    /**
     * Registers an EventListener built around this fragment as the click listener, and returns the
     * view typed as the caller needs.
     */
    public <T extends View> T findClickView(View rootView, int viewId) {
        T view = rootView.findViewById(viewId);
        view.setOnClickListener(new EventListener(this));
        return view;
    }

    /**
     * Screens shorter than 620 dp get an offset of -560 dp, and all others get -620 dp. For
     * example, at density 2 and 1200 px tall, 1200 < 1240, so the result is -1120 px.
     */
    int getTranslationY() {
        if (getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density)
            return (int) (-560 * getResources().getDisplayMetrics().density);
        return (int) (-620 * getResources().getDisplayMetrics().density);
    }

    /**
     * Registers the listener before the view exists; onResume registers it again, so it is
     * restored each time this fragment resumes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getAct().setUpgradeListener(messageListener);

    }


    @Override
    public void onClick(View v) {
        // One switch serves both the main view IDs and the dialog button IDs, because every dialog
        // in this class that sets this fragment as listener routes here.
        switch (v.getId()) {
            case R.id.rl_update:
                // Sub-screens open only after basic info has arrived; before that a "connecting"
                // toast is shown.
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.AMBIENT_FRAGMENT, null, null);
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
            // Outside the isSupportKiss flow, declining the upgrade ends the whole process with
            // System.exit(0).
            case R.id.tv_cancel:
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
            // Two flows follow. With isSupportKiss, both sides must meet BATTERY_LIMIT; the device
            // is then disconnected, the progress dialog shown, and the cached image started 5000
            // ms later. Without it, the other cached image starts at once.
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                if (isSupportKiss) {
                    if (batteryLeft.getProgress() >= BATTERY_LIMIT && batteryRight.getProgress() >= BATTERY_LIMIT) {
                        getAct().disconnectDevice();
                        showUpgradeProgressDialog(false);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin"));
                            }
                        }, 5000);
                    } else {
                        showBatteryLowDialog();
                    }
                } else {
                      // Here the start comes before the progress dialog; passing true makes the
                      // time estimate read this same image.
                      getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "AVIOT_KB522_3040_ADK107.1_20201202_APP_v1.0.bin"));
                    showUpgradeProgressDialog(true);
                }
                break;
            // Removing the handler callbacks cancels a delayed start still waiting from the
            // upgrade or retry branches, so it cannot begin after the abort.
            case R.id.tv_abort:
                getAct().abortUpgrade();
                mHandler.removeCallbacksAndMessages(null);
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // A retry disconnects before restarting the upgrade with the same image and delay
                // as the first attempt of its flow.
                getAct().disconnectDevice();
                // The handler posts even when the delay is 0, so the start runs after this click
                // has finished showing the progress dialog.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + (isSupportKiss ? "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin" : "AVIOT_KB522_3040_ADK107.1_20201202_APP_v1.0.bin")));
                    }
                }, isSupportKiss ? 5000 : 0);
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                // The argument equals !isSupportKiss, so the time estimate matches the image the
                // retry starts.
                showUpgradeProgressDialog(isSupportKiss?false:true);
                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            // Aborts through abortUpgradeV3, unlike tv_abort, which calls abortUpgrade. Outside
            // the isSupportKiss flow it also leaves this screen through the activity's back
            // handling.
            case R.id.tv_fail_cancel:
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
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.KB522_3040_SET_KEY_FRAGMENT, null, null);
                }else{
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            // Turns on the default Bluetooth adapter.
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            // Pops the top back-stack entry of the activity's fragment manager.
            case R.id.iv_exit:
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_gerneric_setting:
                gotoMapAcitvity();
                break;
            // The EQ screen needs both basic info and A2DP playback. The current EQ setting is
            // requested from the device before that screen opens.
            case R.id.tv_eq:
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
            // Opens the system location settings screen.
            case R.id.rl_location:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                break;
            // Only the low-battery dialog sends tv_get here; the two success dialogs set their own
            // listeners on tv_get.
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;

        }
    }

    /**
     * The prompt is non-cancelable, so the user must choose upgrade or cancel. Its texts,
     * including the fixed version argument, are set again on every show.
     */
    private void showUpgradDialog() {


        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            layoutParams.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(layoutParams);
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
     * withoutKiss is false for the in-app flow; it picks the image the time estimate reads.
     */
    private void showUpgradeProgressDialog(boolean withoutKiss) {
        // The dialog is full-screen and non-cancelable, so only tv_abort closes it by hand. On
        // reuse the label resets to "0%" before new progress arrives.
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            layoutParams.windowAnimations = R.style.dialogBottomInAnima;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            tvUpgradeProgress.setText("0%");
        }
        // File.length() is 0 when the image is absent. The size goes to Utils.caculateUpgradeTime
        // in KiB: 300000 bytes, for example, gives 292.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + (withoutKiss ? "AVIOT_KB522_3040_ADK107.1_20201202_APP_v1.0.bin" : "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin"));
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024L)));
        upgradeProgressDialog.show();

    }

    /**
     * The dialog can be cancelled only in the isSupportKiss flow; otherwise the user must choose
     * retry or cancel.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            layoutParams.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(layoutParams);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }
        upgradeFailDialog.setCancelable(isSupportKiss?true:false);
        upgradeFailDialog.show();
    }

    /**
     * Only onUpgradeFinished calls this, and only when isSupportKiss is true. A new dialog is
     * built each time, reusing the low-battery layout with its text replaced by the success
     * message.
     */
    private void showUpgradSuccessDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(isSupportKiss?true:false);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        layoutParams.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(layoutParams);
        TextView tvBatteryLowText = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvBatteryLowText.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeSuccessDialog.dismiss();
                if(!isSupportKiss) {
                    // Reports RESULT_OK to the target fragment under its own request code, then
                    // runs the activity's back handling.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    getAct().onBackPressed();
                }
            }
        });
        upgradeSuccessDialog.show();
    }
    /**
     * Used in the flow without isSupportKiss. Dismissing it disconnects the device, sends request
     * code 33 with "lan"=1 to the target fragment, and pops the back stack.
     */
    private void showUpgradSuccessTipsDialog() {
        Dialog upgradeSuccessTipsDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessTipsDialog.setContentView(R.layout.dialog_upgrade_sucess);
        upgradeSuccessTipsDialog.setCancelable(isSupportKiss?true:false);
        Window window = upgradeSuccessTipsDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        layoutParams.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(layoutParams);
        upgradeSuccessTipsDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeSuccessTipsDialog.dismiss();
                if(!isSupportKiss) {
                    getAct().disconnectDevice();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lan", 1);
                    intent.putExtras(bundle);
                    getTargetFragment().onActivityResult(33, Activity.RESULT_OK, intent);

                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        upgradeSuccessTipsDialog.show();
    }
    /**
     * Created once and reused; the text keeps whatever the layout holds, because tvBatteryLowText
     * is only looked up here.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            layoutParams.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(layoutParams);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Hides the fragment currently in frame_main and adds the new one on top under one shared tag
     * and back-stack name. Popping the stack therefore reveals the hidden fragment again. An id
     * with no fragment returns before commit, so nothing changes. A requestCode makes the hidden
     * fragment the new one's target.
     */
    void gotoFragment(int id, Bundle bundle, Integer requestCode) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (fragment == null) {
            return;
        }
        Fragment originalFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (originalFragment != null) {
            transaction.hide(originalFragment);
        }
        if (requestCode != null) {
            fragment.setTargetFragment(originalFragment, requestCode);
        }
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }

    /**
     * Performs the same steps as gotoFragment, with the same animations, tag and target handling.
     */
    void backGotoFragment(int id, Bundle bundle, Integer requestCode) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (fragment == null) {
            return;
        }
        Fragment originalFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (originalFragment != null) {
            transaction.hide(originalFragment);
        }
        if (requestCode != null) {
            fragment.setTargetFragment(originalFragment, requestCode);
        }
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Re-registers the listener, since other screens may have replaced it. A disconnected popup is
     * shown only if info had arrived and BLE is now down. The arc is shown only while A2DP is
     * connected.
     */
    @Override
    public void onResume() {
        super.onResume();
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
     * Leaving this screen for good cancels pending upgrade starts, disconnects the device and
     * closes the activity's popup.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        getAct().disconnectDevice();
        getAct().closePopu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Casts the host to MainActivity; this returns null once the fragment is detached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    void gotoMapAcitvity() {
        Intent intent = new Intent(getAct(), MapActivity.class);
        startActivity(intent);
    }

    /**
     * Device callbacks from MainActivity; several are left empty because this screen does not act
     * on them.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onEnterDFUMode(boolean isSuccess) {
        }

        @Override
        public void onDataTransfored() {

        }


        @Override
        public void onDeviceBonded(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onGetBroadcast() {
        }


        // Defers to MessageListener's own implementation.
        @Override
        public void onKissNotSupported() {
            super.onKissNotSupported();
        }

        // The key dialog is closed only when no upgrade is running, and the popup is shown only
        // while the fragment is attached. The counter goes from 0 to 1 to 2; on the next
        // disconnect the tips dialog appears and the count returns to 0.
        @Override
        public void onBleDeviceDisconnected() {
            if (getAct() != null && !getAct().isUpdating()) {
                if (dialogSetKeyFragment != null) {
                    dialogSetKeyFragment.dismiss();
                }
            }
            if (isAdded()) {
                getAct().showDisconnectedPopuTips();
            }
            isGetInfo = false;
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            } else {
                disconnectTimes++;
            }
        }

        @Override
        public void onGetVolume(int volume) {
            // a level this fragment sent itself is only echoed back, so it is consumed here
            if (volumeQueue.contains(volume)) {
                // The Integer cast selects remove(Object), which drops the first matching level
                // rather than an index.
                volumeQueue.remove((Integer) volume);
                return;
            } else if (volumeSeekbar.isTouched()) {
                return;
            }
            // The arc holds 16 progress units per level. Level 0 maps to 0, level 7 to 112, and
            // anything above 15 to 0xF0 (240). A report equal to the current progress divided by
            // 16 changes nothing.
            if (volume != volumeSeekbar.getProgress() / 16) {
                volume = volume == 0 ? 00 : (volume > 15 ? 0xF0 : volume * 16);
                volumeSeekbar.setVolume(volume);
            }
        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Progress is capped at 99.9, so the label never shows 100% before onUpgradeFinished;
            // 99.95 therefore shows "99.9%".
            if (progress >= 99.9f) progress = 99.9f;
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        // The progress dialog closes, then the success dialog matching the current flow opens.
        @Override
        public void onUpgradeFinished() {
            Log.d(TAG,"on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            if (isSupportKiss) {
                showUpgradSuccessDialog();
            } else {
                showUpgradSuccessTipsDialog();
            }
        }

        // In the isSupportKiss flow, BLE is reconnected after a failure, while the fail dialog
        // stays open for retry or cancel.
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

        // Connects that happen during an upgrade are skipped. Otherwise queued volume echoes are
        // dropped, every device state is requested again, and the isSupportKiss flow is selected.
        @Override
        public void onBleDeviceConnected(String mac) {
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
        public void onGetBattery(int left, int right) {
            setBattery(left, right);
        }

        // Both sides at version 0x04 or above mean no update. For example, left 4 and right 3 sets
        // hasUpdate and shows the update icon. The record is then saved and the disconnect counter
        // reset.
        @Override
        public void onGetBasicInfo(BasicInfo info) {
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            isGetInfo = true;
            if (info.getLeftVersion() >= 0x04 && info.getRightVersion() >= 0x04) {
                hasUpdate = false;
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            } else {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_has_update);
            }
            Utils.savePairedDeviceRecord(earBud, info, getContext());
            disconnectTimes = 0;
        }

        @Override
        public void onA2dpServiceConnected() {

        }

        // The argument is not read; visibility follows the activity's current A2DP state.
        @Override
        public void onA2dpStateChanged(boolean isConnected) {
            Log.d("DDD","on a2dp state changed");
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The last level sent to the device; only a change of level triggers setVolume.
     */
    private int lastLevel = 0;
    // levels sent to the device that have not been reported back yet
    private List<Integer> volumeQueue = new ArrayList<>();

    /**
     * progress/16 gives the level, capped at 15. For example, 100 gives 6 and 250 gives 15.
     * Repeated 6s send nothing more, and each sent level is queued so its echo is skipped.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd", "progress" + progress);
        int volume = progress / 16;
        if (volume >= 15) {
            volume = 15;
        }
        if (lastLevel != volume) {
            volumeQueue.add(volume);
            getAct().setVolume(volume);
            lastLevel = volume;
        }

    }

    /**
     * Shown when the arc refuses input, asking the user to start playback.
     */
    @Override
    public void onProgressNotEnable() {
        Toast.makeText(getContext(), getResources().getString(R.string.play_music_tips), Toast.LENGTH_SHORT).show();
    }

    /**
     * Back sends the user to the system home screen instead of popping this fragment.
     */
    @Override
    public void onBackClick() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Maps the product constant to a logo; any unlisted product gets the generic earbud icon.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.KB522_3040_GKO:
                return R.mipmap.ic_gko;
            case VTProduct.KB522_NEW:
                return R.mipmap.ic_gs;
            case VTProduct.KB522_3040_NA:
                return R.mipmap.ic_na;
            default:
                return R.mipmap.ic_ear;
        }
    }


}
