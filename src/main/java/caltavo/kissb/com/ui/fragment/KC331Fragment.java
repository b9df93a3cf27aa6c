/*
 * Shows the home screen for one earbud pair and keeps it in step with the device through the
 * hosting MainActivity. The pair is parsed from the fragment arguments in onCreateView, and
 * messageListener is registered with the activity in onCreate and again in onResume. The
 * activity's callbacks then fill in battery, volume, version and connection state, and drive the
 * firmware upgrade dialogs. Clicks go through onClick, which opens other screens with gotoFragment
 * or starts and aborts upgrades, but most actions wait until isGetInfo is set by the first
 * basic-info reply. Volume flows both ways: seekbar moves become levels 0 to 15 sent to the
 * device, and volumeQueue keeps the device's echo of those levels from moving the seekbar back.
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

public class KC331Fragment extends Fragment implements View.OnClickListener, ArcSeekBar.OnProgressChangedListener, OnBackPressed {
    public static final String TAG = "KB522Fragment";
    /**
     * Battery percentage that both buds must reach before the upgrade is started from the upgrade
     * dialog; see the tv_upgrade case.
     */
    private static final int BATTERY_LIMIT = 30;
    /**
     * Request code for the system location settings screen opened from the rl_location click.
     */
    private static final int REQUEST_GPS = 2;
    /**
     * Formats upgrade progress with at most one decimal, so 45.67 shows as "45.7" and 12.0 as
     * "12".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private ImageView ivLogo;
    private TextView tvBatteryLeft;
    private TextView tvBatteryRight;
    private BlackBatteryView batteryLeft;
    private BlackBatteryView batteryRight;
    private TextView tvName;
    private RelativeLayout rlNotFound;
    private RelativeLayout rlCard;
    private DialogSetKeyFragment dialogSetKeyFragment;
    private ArcSeekBar volumeSeekbar;
    private RelativeLayout rlBottom;
    private ImageView ivAbout;
    /**
     * Set to true in onGetBasicInfo when either bud reports a version below the threshold there,
     * and not cleared anywhere in this class.
     */
    private boolean hasUpdate = false;
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog;
    private Dialog upgradeFailDialog;
    private Dialog batteryLowDialog;
    private TextView tvUpdateInfo;
    private TextView tvVersion;
    private TextView tvUpgradeProgress;
    private TextView tvUpgradeTips;
    private TextView tvBatteryLowText;
    private LinearLayout llBatteryLeft;
    private LinearLayout llBatteryRight;
    /**
     * True once basic info has arrived for the current connection, and false again after a
     * disconnect; onClick uses it to refuse most actions with a "connecting" toast.
     */
    private boolean isGetInfo = false;
    /**
     * Counts consecutive disconnects; it resets to zero when basic info arrives or when the
     * connect tips dialog is shown.
     */
    private int disconnectTimes = 0;
    private EarBud earBud;

    /**
     * Receives device events from MainActivity, which gets this instance through
     * setUpgradeListener in onCreate and onResume; the empty overrides ignore those events.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onGetTouchStatus(int status) {
            super.onGetTouchStatus(status);
            // The key dialog asks for touch status when it opens (tv_key_setting case), and the
            // reply is forwarded only while that dialog is attached.
            if (dialogSetKeyFragment != null && dialogSetKeyFragment.isAdded()) {
                dialogSetKeyFragment.refreshStatus(status);
            }
        }

        @Override
        public void onBleDeviceDisconnected() {
            // During an upgrade the key dialog is left open; otherwise it is closed because its
            // settings can no longer reach the device.
            if(!getAct().isUpdating() && dialogSetKeyFragment!=null){
                dialogSetKeyFragment.dismiss();
            }
            getAct().showDisconnectedPopuTips();
            isGetInfo = false;
            // The tips dialog appears on the third disconnect in a row: the counter goes 0 to 1,
            // then 1 to 2, then at 2 the dialog shows and the counter resets.
            if (disconnectTimes >= 2) {
                showConnectTips();
                disconnectTimes = 0;
            }else{
                disconnectTimes++;
            }
        }

        @Override
        public void onGetVolume(int vol) {
            // A value in volumeQueue is the device echoing a level this fragment just sent in
            // onProgressChanged, so one copy is removed and the seekbar is left alone;
            // Integer.valueOf makes remove drop the value rather than the element at that index.
            if(volumeQueue.contains(vol)){
                volumeQueue.remove(Integer.valueOf(vol));
                return;
            }
            // While the user is dragging, device reports are ignored so the thumb does not jump
            // under their finger.
            if(volumeSeekbar.isTouched()){
                return;
            }
            // The seekbar runs 0 to 240 with 16 steps of progress per level, so progress 100 maps
            // to level 6; a report of 6 changes nothing, while a report of 7 moves the bar to 112
            // and any report above 15 pins it at 240.
            if(vol!=volumeSeekbar.getProgress()/16){
                int  progress = 0;
                if(vol == 0){
                    progress = 0;
                }else if(vol>15){
                    progress = 240;
                }else{
                    progress = vol*16;
                }
                volumeSeekbar.setVolume(progress);
            }
        }

        @Override
        public void onA2dpServiceConnected() {

        }

        @Override
        public void onUpgradeProgress(float value) {
            // Capped at 99.9 so the text never reads 100% before onUpgradeFinished closes the
            // dialog.
            if(value>=99.9f){
                value = 99.9f;
            }
            tvUpgradeProgress.setText(decimalFormat.format(value) + "%");
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {

        }

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            // The progress dialog is closed before the result dialog opens, so only one of them is
            // visible.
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
            // After a failed upgrade the activity is asked to reconnect, so the retry button in
            // the fail dialog has a link to use.
            getAct().reconnectBleDevice();
        }

        @Override
        public void onEnterDFUMode(boolean enter) {

        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onGetBattery(int left, int right) {
            setBattery(left, right);
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            // The volume control is shown only while the A2DP audio link is up; the same check
            // runs in onA2dpStateChanged and onResume.
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
            isGetInfo = true;
            // A version below this threshold on either bud marks the pair as upgradable and swaps
            // in the update icon.
            if (basicInfo.getLeftVersion()<8197
                    ||basicInfo.getRightVersion()<8197) {
                hasUpdate = true;
                ivAbout.setImageResource(R.mipmap.ic_has_update);
            }else{
                ivAbout.setImageResource(R.mipmap.ic_general_settings);
            }
            // Stores the pair together with its reported info, using this fragment's context.
            Utils.savePairedDeviceRecord(earBud,basicInfo,getContext());
            disconnectTimes = 0;
        }

        @Override
        public void onA2dpStateChanged(boolean connected) {
            Log.d("DDD", "on a2dp state changed");
            if (getAct().isA2dpConnected()) {
                volumeSeekbar.setVisibility(View.VISIBLE);
            } else {
                volumeSeekbar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onBleDeviceConnected(String address) {
            // Requests are skipped during an upgrade. Otherwise stale echoes are cleared first so
            // they cannot swallow the fresh volume reply, and each request is answered through the
            // matching callback above, with basic info last.
            if (!getAct().isUpdating()){
                volumeQueue.clear();
                getAct().setConnectedDeviceType(earBud.getProduct());
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getBasicInfo();
            }
        }


    };

    /**
     * Shows each bud's battery percentage and hides the row for a bud that reports zero. For left
     * 0 and right 80 the left row is GONE, and the right bar and label show 80 and "R:80%".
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

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires an arguments bundle; the "earbud" entry is a JSON string that is parsed into
        // the EarBud used for the logo, the name and the product type.
        View root = inflater.inflate(R.layout.fm_home_kc331, container, false);
        String earbudStr = getArguments().getString("earbud");
        if (earbudStr != null) {
            earBud = JSON.toJavaObject((JSON) JSON.parse(earbudStr), EarBud.class);
        }
        rlNotFound = root.findViewById(R.id.rl_not_found);
        llBatteryLeft = root.findViewById(R.id.ll_battery_left);
        llBatteryRight = root.findViewById(R.id.ll_battery_right);
        // INVISIBLE rather than GONE keeps the space for the rows until the first battery report
        // calls setBattery.
        llBatteryLeft.setVisibility(View.INVISIBLE);
        llBatteryRight.setVisibility(View.INVISIBLE);
        ivLogo = root.findViewById(R.id.iv_logo);
        ivAbout = root.findViewById(R.id.iv_upgrade);
        // Each of these views sends its clicks to onClick through findClickView.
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
        volumeSeekbar = root.findViewById(R.id.asb_volume);
        volumeSeekbar.addListener(this);
        volumeSeekbar.setVisibility(View.INVISIBLE);
        volumeSeekbar.setMainActivity(getAct());
        ivLogo.setImageResource(getDrawableByProduct(earBud.getProduct()));
        setBackground();
        tvName.setText(earBud.getProductName());
        // The connecting tip stays up until the activity replaces it, for example with the
        // disconnected tip.
        getAct().showConnectingPopuTips();
        return root;
    }


    /**
     * Rounds all four corners of the card picture with a 13 dp radius converted to pixels; at
     * density 3.0 that is a radius of 39 px.
     */
    void setBackground() {
        Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_card)).getBitmap();
        BitmapDrawable drawable = new BitmapDrawable(Utils.getRoundCornerImage(bmp, (int) (13 * getResources().getDisplayMetrics().density), Utils.HalfType.ALL));
        rlCard.setBackground(drawable);
    }

    /**
     * Wraps this fragment in an EventListener as the click listener of the found view, and returns
     * the view cast to whatever type the caller expects.
     */
    public <T extends View> T findClickView(View rootView, int id) {
        View view = rootView.findViewById(id);
        view.setOnClickListener(new EventListener(this));
        return (T) view;
    }

    /**
     * Slides the card up by getTranslationY and the bottom area up by 200 dp.
     */
    void showCard() {
        rlCard.setTranslationY(getTranslationY());
        rlBottom.setTranslationY(-200 * getResources().getDisplayMetrics().density);
    }

    /**
     * Picks the card offset from the screen height. At density 2.0 a 1200 px screen is under 620
     * dp (1240 px), so the offset is -560 dp, or -1120 px; taller screens get -620 dp.
     */
    int getTranslationY() {
        return (int) ((getResources().getDisplayMetrics().heightPixels < 620 * getResources().getDisplayMetrics().density) ?
                -560 * getResources().getDisplayMetrics().density : -620 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered before onCreateView runs, so callbacks that arrive while the
        // view is built already reach this fragment.
        getAct().setUpgradeListener(messageListener);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_exit:
                // Popping the back stack closes this screen; onDestroy then disconnects the
                // device.
                getAct().getSupportFragmentManager().popBackStack();
                break;
            case R.id.iv_setting:
                gotoFragment(FragmentUtil.SETTING_FRAGMENT, null, null);
                break;
            case R.id.tv_get:
                // This button belongs to the cached battery-low dialog, which sets this fragment
                // as its click listener.
                if(batteryLowDialog.isShowing()){
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.iv_about:
                gotoFragment(FragmentUtil.ABOUT_FRAGMENT, null, null);
                break;
            case R.id.rl_location:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                break;
            case R.id.rl_update:
                if (isGetInfo) {
                    gotoFragment(FragmentUtil.GERNERIC_FRAGMENT, null, null);
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sw:
                BluetoothAdapter.getDefaultAdapter().enable();
                break;
            case R.id.tv_retry:
                // Retry restarts the upgrade and swaps the fail dialog for a fresh progress
                // dialog.
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            case R.id.tv_fail_cancel:
                getAct().abortUpgrade();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                break;
            case R.id.tv_abort:
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_cancel:
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                break;
            case R.id.tv_upgrade:
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                // Either bud below BATTERY_LIMIT blocks the upgrade: left 25 and right 90 shows
                // the low-battery dialog instead of starting it.
                if(batteryLeft.getProgress()<BATTERY_LIMIT || batteryRight.getProgress()<BATTERY_LIMIT){
                    showBatteryLowDialog();
                }else{
                    getAct().startUpgrade();
                    showUpgradeProgressDialog();
                }
                break;
            case R.id.tv_eq:
                if (isGetInfo) {
                    // The EQ screen opens only while music is playing, and the current EQ settings
                    // are requested before it opens.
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
                if (isGetInfo) {
                    gotoMapAcitvity();
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_key_setting:
                if (isGetInfo) {
                    // Touch status is requested before the dialog is created; the reply reaches
                    // the dialog through onGetTouchStatus once it is added.
                    getAct().getTouchStatus();
                    dialogSetKeyFragment = new DialogSetKeyFragment();
                    dialogSetKeyFragment.show(getFragmentManager(), "DialogSetKeyFragment");
                } else {
                    Toast.makeText(getContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_research:
                rlNotFound.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Levels sent to the device that have not yet come back through onGetVolume; a repeated level
     * is stored once per send.
     */
    private List<Integer> volumeQueue = new ArrayList<>();

    /**
     * Builds the upgrade offer dialog once and keeps it; the version and release notes are
     * refreshed from the activity on every show.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            upgradeDialog.setCancelable(false);
            Window win = upgradeDialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            win.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(lp);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        tvVersion.setText(getResources().getString(R.string.version_tips, getAct().getUpgradeVersionString()));
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());
        upgradeDialog.show();
    }

    /**
     * The progress dialog is built once as a full-screen, non-cancelable dialog whose abort button
     * goes to onClick. Reopening it resets the text to "0%" so a new attempt does not start from
     * the last value.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window win = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            win.getDecorView().setClipToOutline(false);
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogBottomInAnima;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            win.setAttributes(lp);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);

        }else{
            tvUpgradeProgress.setText("0%");
        }
        // The time estimate uses the size in KB of a fixed firmware file in the external cache
        // directory; File.length gives 0 when the file is absent.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath()
                + "/KC331_Vendor_Earbud_Leakthrough_JP_WANGHONG_2005_20200429_v2.4.bin");
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length()/1024)));
        upgradeProgressDialog.show();

    }

    /**
     * Cached like the other upgrade dialogs; unlike the progress dialog it can be cancelled with
     * back, and its retry and cancel buttons go to onClick.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            upgradeFailDialog.setCancelable(true);
            Window win = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            win.getDecorView().setPadding(0, 0, 0, 0);
            win.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(lp);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);

        }
        upgradeFailDialog.show();
    }
    /**
     * A new dialog is built on each call and closes itself from its own button, so no field keeps
     * it.
     */
    private void showConnectTips() {
        final Dialog connectTipsDialog = new Dialog(getContext(), R.style.mdialog);
        connectTipsDialog.setContentView(R.layout.dialog_connect_tips);
        connectTipsDialog.setCancelable(true);
        Window win = connectTipsDialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        win.setAttributes(lp);
        connectTipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectTipsDialog.dismiss();
            }
        });
        connectTipsDialog.show();
    }
    /**
     * Reuses the battery-low layout with its text replaced by the success message, and is built
     * anew each time.
     */
    private void showUpgradSuccessDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(true);
        Window win = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        win.setGravity(Gravity.CENTER);
        lp.windowAnimations = R.style.dialogUpInAnima;
        win.setAttributes(lp);
        TextView tvTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvTips.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
            }
        });
        upgradeSuccessDialog.show();
    }

    /**
     * Built once and cached; its tv_get button is handled in onClick, which only dismisses it.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window win = batteryLowDialog.getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            win.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            win.setAttributes(lp);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

    /**
     * Adds the fragment for the given FragmentUtil id above whatever is in frame_main and hides
     * that fragment instead of removing it, so going back shows it unchanged. The transaction goes
     * on the back stack under one shared tag. A non-null code makes the current fragment the
     * target that receives the new fragment's result.
     */
    void gotoFragment(int id, Bundle bundle, Integer code) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
                R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        // An unknown id leaves the transaction uncommitted, so nothing changes on screen.
        if (fragment == null) {
            return;
        }
        Fragment currentFragment = fm.findFragmentById(R.id.frame_main);
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        if (code != null) {
            fragment.setTargetFragment(currentFragment, code);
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
        // Registered again on every resume, so this listener is the one set after returning from a
        // screen opened with gotoFragment or gotoMapAcitvity.
        getAct().setUpgradeListener(messageListener);
        // A device that was ready before but has since dropped its BLE link gets the disconnected
        // tip again on return.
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
        // Leaving this screen also ends the device connection and closes any popup tips.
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
        startActivity(new Intent(getAct(), MapActivity.class));
    }

    private int lastLevel = 0;

    /**
     * Converts seekbar progress into a level from 0 to 15 and sends it only when the level
     * changes; progress 200 gives 12 and progress 255 gives 15 after the cap. Each sent level is
     * queued so the device's echo is ignored in onGetVolume.
     */
    @Override
    public void onProgressChanged(int progress) {
        Log.d("ddd","progress"+progress);
        int level = progress / 16;
        if (level >= 15) {
            level = 15;
        }
        if(lastLevel != level){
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
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Maps the two known product constants to their logo images and returns -1 for any other
     * product.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.MARK2:
                return R.mipmap.ic_mk2;
            case VTProduct.KKC331_YELLOW:
                return R.mipmap.ic_mk2_tq;
            default:
                return -1;
        }
    }
}
