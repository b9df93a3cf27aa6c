/*
 * Shows a two-row language picker, marks the current row from the "lan" argument, and picks its
 * check mark and colours from the connected device type. For the H16, H19 and KB522_3040_COMMON
 * types, a tap shows a progress dialog and disconnects the device. After a delay it asks
 * MainActivity to connect with a .bin file from the external cache directory. For other types it
 * returns the tapped index straight to the target fragment. Progress, success and failure come
 * back through messageListener, which swaps the progress, success and fail dialogs and asks for a
 * BLE reconnect. siwtchLang carries the tapped index from the row click to the success dialog's OK
 * button.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.ui.widget.CustomProgressbar;

import java.io.File;

public class SetLanguageFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SetLanguageFragment.class.getSimpleName();
    /**
     * Each dialog is built on its first show and reused after that, so it stays null until then;
     * the click and listener paths check for null before dismissing.
     */
    private Dialog upgradeProgressDialog, upgradeSuccessDialog, upgradeFailedDialog;
    private String upgradeFile = "";
    private TextView tvChinese;
    private TextView tvEng,tvLine1,tvLine2;
    private ImageView ivBack;
    private LinearLayout llMain;

    private ImageView ivLogo;
    private TextView tvTitle;
    private TextView tvUpgradeTips;
    private CustomProgressbar progressbar;
    /**
     * Set to 0 by the tv_chinese upgrade branches and 1 by the tv_english ones; it is only sent
     * back, as "lan", when tv_ok is pressed on the success dialog.
     */
    private int siwtchLang;
    /**
     * Holds the delayed startConnectDeviceV3 tasks posted from onClick.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_set_language, container, false);
        tvChinese = view.findViewById(R.id.tv_chinese);
        tvChinese.setOnClickListener(this);
        tvEng = view.findViewById(R.id.tv_english);
        tvEng.setOnClickListener(this);
        llMain=view.findViewById(R.id.ll_main);
        ivLogo=view.findViewById(R.id.iv_top_logo);
        ivBack=view.findViewById(R.id.iv_back);
        tvTitle=view.findViewById(R.id.tv_title);
        tvLine2=view.findViewById(R.id.line2);
        tvLine1=view.findViewById(R.id.line1);
        Drawable drawable;
        // H12 gets its own check-mark drawable; every other device type shares ic_selected.
        if(getAct().getConnectedDeviceType() == VTProduct.H12){
            drawable= getResources().getDrawable(R.mipmap.ic_selected_h12);
        }else{
            drawable= getResources().getDrawable(R.mipmap.ic_selected);
        }
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // The fragment must be created with arguments or this throws; if "lan" is missing, getInt
        // returns 0 and the tv_chinese row gets the mark.
        int lan = getArguments().getInt("lan");
        // Only the two row labels change here; the click handling below still branches on device
        // type alone.
        if (getAct().getConnectedDeviceType() == VTProduct.H16E_PNK) {
            tvChinese.setText("Hawazana");
            tvEng.setText("Dominator");
        }
        // 0 puts the mark on tv_chinese; any other value, such as 1 or 2, puts it on tv_english.
        if (lan == 0) {
            tvChinese.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            tvEng.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            tvChinese.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvEng.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        // Only H12 takes the dark variant; every other type, including H16E_PNK, gets the white
        // one.
        if(getAct().getConnectedDeviceType() != VTProduct.H12){
            setH12Theme(false);
        }else {
            setH12Theme(true);
        }
        // Routes the activity's upgrade callbacks to this fragment; onResume registers it again
        // each time the fragment comes back to the foreground.
        getAct().setUpgradeListener(messageListener);
        return view;
    }
    /**
     * true applies the gray and dark assets, false the white ones; the views must already be bound
     * by onCreateView or these calls throw.
     */
    public void setH12Theme(boolean isBlack) {
        if (isBlack) {
              llMain.setBackground(getResources().getDrawable(R.mipmap.pc_h12_bg, null));
              ivLogo.setImageResource(R.mipmap.ic_gray_logo);
              tvTitle.setTextColor(getResources().getColor(R.color.h12_gray, null));
              ivBack.setImageResource(R.mipmap.ic_gray_back);
                tvLine2.setBackgroundColor(getResources().getColor(R.color.h12_divider, null));
                tvLine1.setBackgroundColor(getResources().getColor(R.color.h12_divider, null));
        }else{
            llMain.setBackground(getResources().getDrawable(R.mipmap.white_bg, null));
            ivLogo.setImageResource(R.mipmap.iot_logo);
            tvTitle.setTextColor(getResources().getColor(R.color.blackAnc, null));
            ivBack.setImageResource(R.mipmap.ic_back);
            tvLine2.setBackgroundColor(getResources().getColor(R.color.dividerColor, null));
            tvLine1.setBackgroundColor(getResources().getColor(R.color.dividerColor, null));
        }
    }

    /**
     * Casts the host activity, so the fragment only works inside MainActivity; after detach
     * getActivity() is null and every getAct() call site would throw.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Leaves without calling onActivityResult, so the target fragment keeps its
                // previous value.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            // From the fail dialog: gives up on the switch and only restores the BLE link.
            case R.id.tv_fail_cancel:
                if (upgradeFailedDialog != null)
                    upgradeFailedDialog.dismiss();
                getAct().reconnectBleDevice();
                break;
            case R.id.tv_cancel:
                // Aborts the running transfer, or drops the one still waiting to start, then
                // reconnects and closes the progress dialog.
                getAct().abortUpgradeV3();
                mHandler.removeCallbacksAndMessages(null);
                getAct().reconnectBleDevice();
                if (upgradeProgressDialog != null) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            // From the fail dialog: shows the progress dialog again and calls startUpdateV3 at
            // once, with no disconnect and no delay, unlike the first attempt.
            case R.id.tv_retry:
                if (upgradeFailedDialog != null)
                    upgradeFailedDialog.dismiss();
                showUpgradeProgressDialog("");
                getAct().startUpdateV3();
                break;
            case R.id.tv_chinese:
                // The dialog is shown before the A2DP check. If no A2DP device is connected,
                // onUpgradeFailed replaces it with the fail dialog and the return skips the
                // disconnect and the delayed start.
                if (getAct().getConnectedDeviceType() == VTProduct.H16) {
                    showUpgradeProgressDialog(getString(R.string.english_female));
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    // The device is disconnected now, but the file transfer starts only after the
                    // delay: 8000 ms in this branch and 3000 ms in every other upgrade branch.
                    getAct().disconnectDevice();
                    siwtchLang = 0;
                    upgradeFile = "H16_AVIOT_Android_EN_OTA_20210508.bin";
                    // The Handler uses the main looper, so run() executes on the UI thread. A task
                    // still waiting is dropped on cancel and when the fragment is destroyed.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // The .bin file is expected in the activity's external cache
                            // directory; the path is that directory, "/" and the file name.
                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "H16_AVIOT_Android_EN_OTA_20210508.bin"));
                        }
                    }, 8000);

                } else if (getAct().getConnectedDeviceType() == VTProduct.H19) {
                    showUpgradeProgressDialog(getString(R.string.english_female));
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    getAct().disconnectDevice();
                    siwtchLang = 0;
                    upgradeFile = "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_EN_OTA.bin";
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_EN_OTA.bin"));
                        }
                    }, 3000);

                } else if (getAct().getConnectedDeviceType() == VTProduct.KB522_3040_COMMON) {
                    showUpgradeProgressDialog(getString(R.string.english_female));
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    getAct().disconnectDevice();
                    siwtchLang = 0;
                    upgradeFile = "AVIOT_KB522_3040_ADK107.1_20210421_APP_english_v1.2.bin";
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "AVIOT_KB522_3040_ADK107.1_20210421_APP_english_v1.2.bin"));
                        }
                    }, 3000);
                }else {
                    // Device types without an upgrade file get index 0 returned at once.
                    // setTargetFragment must have been called by the opener, otherwise
                    // getTargetFragment() is null and this throws.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("lan", 0);
                    intent.putExtras(bundle);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            // OK on the success dialog reports the index stored when the upgrade began, then
            // closes the picker.
            case R.id.tv_ok:
                if (upgradeSuccessDialog != null)
                    upgradeSuccessDialog.dismiss();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("lan", siwtchLang);
                intent.putExtras(bundle);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_english:
                // Unlike the other upgrade branches, this one checks A2DP before showing the
                // progress dialog. On failure only the fail dialog appears, and on a first run the
                // progress dialog is still null.
                if (getAct().getConnectedDeviceType() == VTProduct.H16) {
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    showUpgradeProgressDialog(getString(R.string.jan_female));
                    getAct().disconnectDevice();
                    siwtchLang = 1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "H16_AVIOT_Android_JAP_OTA_20210508.bin"));
                        }
                    }, 3000);
                } else if (getAct().getConnectedDeviceType() == VTProduct.H19) {
                    showUpgradeProgressDialog(getString(R.string.jan_female));
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    getAct().disconnectDevice();
                    siwtchLang = 1;
                    // Runs after disconnectDevice, so a lost A2DP link here calls onUpgradeFailed
                    // but does not return, and the delayed start below is still posted.
                    if (getAct().getConnectedBluetoothA2dpDevice() == null) {
                        messageListener.onUpgradeFailed();
                    }
                    upgradeFile = "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin";
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin"));
                        }
                    }, 3000);
                } else if (getAct().getConnectedDeviceType() == VTProduct.KB522_3040_COMMON) {
                    showUpgradeProgressDialog(getString(R.string.jan_female));
                    if(getAct().getConnectedBluetoothA2dpDevice()==null){
                        messageListener.onUpgradeFailed();
                        return;
                    }
                    getAct().disconnectDevice();
                    siwtchLang = 1;
                    upgradeFile = "AVIOT_KB522_3040_ADK107.1_20210421_APP_japanese_v1.2.bin";

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + "AVIOT_KB522_3040_ADK107.1_20210421_APP_japanese_v1.2.bin"));
                        }
                    }, 3000);
                }
                else {
                    // Same immediate return as the tv_chinese fallback, but with index 1.
                    Intent intent1 = new Intent();
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("lan", 1);
                    intent1.putExtras(bundle1);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent1);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the dialog once, wiring tv_cancel to onClick and binding tvUpgradeTips and
     * progressbar. On later calls it only resets the bar to 0. Either way the tip text is set to
     * the switching prompt.
     */
    private void showUpgradeProgressDialog(String promptName) {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_update_voice_process);
            // Not cancelable, so the dialog can only be closed by tv_cancel or by the listener
            // callbacks.
            upgradeProgressDialog.setCancelable(false);
            Window dialogWindow = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.getDecorView().setClipToOutline(false);
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogBottomInAnima;  //添加动画
            // The size is 340 by 270 dp converted to pixels: with density 2.0 that gives 680 by
            // 540 px, and with 3.0 it gives 1020 by 810 px.
            lp.width = (int) (340 * getAct().getResources().getDisplayMetrics().density);
            lp.height = (int) (270 * getAct().getResources().getDisplayMetrics().density);
            dialogWindow.setAttributes(lp);
            tvUpgradeTips=upgradeProgressDialog.findViewById(R.id.tv_tips);
            upgradeProgressDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            progressbar=upgradeProgressDialog.findViewById(R.id.custom_progressbar);
        }else{
            progressbar.setProgress(0);
        }
        tvUpgradeTips.setText(getResources().getString(R.string.switching_prompt));
        upgradeProgressDialog.show();
    }

    /**
     * Built once with tv_ok wired to onClick; only onUpgradeFinished shows it.
     */
    private void showSwitchSuccessDialog() {
        if (upgradeSuccessDialog == null) {
            upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeSuccessDialog.setContentView(R.layout.dialog_switch_voice_success);
            upgradeSuccessDialog.setCancelable(false);
            Window dialogWindow = upgradeSuccessDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;  //添加动画
            dialogWindow.setAttributes(lp);
            upgradeSuccessDialog.findViewById(R.id.tv_ok).setOnClickListener(this);
        }
        upgradeSuccessDialog.show();
    }

    /**
     * Built once with tv_retry and tv_fail_cancel wired to onClick; onUpgradeFailed shows it.
     */
    private void showSwitchFailDialog() {
        if (upgradeFailedDialog == null) {
            upgradeFailedDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailedDialog.setContentView(R.layout.dialog_switch_fail);
            upgradeFailedDialog.setCancelable(false);
            Window dialogWindow = upgradeFailedDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;  //添加动画
            dialogWindow.setAttributes(lp);
            upgradeFailedDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
            upgradeFailedDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
        }
        upgradeFailedDialog.show();
    }

    /**
     * Callbacks fire on the activity's listener only while this instance is the one registered
     * through setUpgradeListener.
     */
    private MessageListener messageListener = new MessageListener() {

        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            // This dismisses without a null check, so it relies on an upgrade start having created
            // the progress dialog first.
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showSwitchSuccessDialog();
            // Reconnects BLE after the success dialog is up. onBleDeviceConnected then refreshes
            // device state once the activity no longer reports isUpdating.
            getAct().reconnectBleDevice();
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {
            Log.d(TAG, "on Device bonded" + device.getAddress());
            super.onDeviceBonded(device);
        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Caps the value at 99.9, and the int cast truncates it, so 99.95 becomes 99.9 and
            // then 99; the bar never shows 100, and it is dismissed on finish.
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            progressbar.setProgress((int) progress);
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            super.onGetBasicInfo(basicInfo);
        }

        @Override
        public void onBleDeviceConnected(String macAddress) {
            // After each BLE connect outside an update, re-reads volume, battery, key config,
            // voice prompt, ENC mode and basic info. These queries are skipped while an update
            // runs.
            if (!getAct().isUpdating()) {
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();
            }
        }

        @Override
        public void onUpgradeFailed() {
            // The null check covers failures reported before the progress dialog was ever built,
            // such as the early A2DP check in the tv_english H16 branch.
            if (upgradeProgressDialog != null) {
                if (upgradeProgressDialog.isShowing())
                    upgradeProgressDialog.dismiss();
            }
            showSwitchFailDialog();
            // The fail dialog stays up during the reconnect; tv_retry or tv_fail_cancel decide
            // what happens next.
            getAct().reconnectBleDevice();
        }

        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onGetBroadcast() {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task still waiting would call getAct() after the activity is gone, where getActivity()
        // returns null.
        mHandler.removeCallbacksAndMessages(null);
    }

}
