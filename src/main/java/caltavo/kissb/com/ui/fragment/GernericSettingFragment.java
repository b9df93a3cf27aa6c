/*
 * Shows the about and settings screen for the connected earbuds and runs their firmware update
 * from it. The screen's rows and each dialog's buttons all route clicks to one onClick dispatcher.
 * Device queries and commands go through the hosting MainActivity, reached via getAct. An update
 * tap does one of three things: it hands off to a separate updater app, it flashes directly, or it
 * disconnects and then opens a V3 connection 8 seconds later with a file from the external cache
 * dir. messageListener receives progress, failure, finish and reconnect events, and for H19 the
 * step field chains a second flash and an ANC gain restore across reconnects.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.ble.BleScannerManager;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.ANCGain;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;

import java.io.File;
import java.text.DecimalFormat;

public class GernericSettingFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "GernericSettingFragment";
    /**
     * Built lazily in showUpgradDialog and reused; the tv_retry branch reads its upgrade button,
     * so a retry relies on this dialog having been built by an earlier update tap.
     */
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog;
    private Dialog upgradeFailDialog;
    private TextView tvVersion, tvUpgradeVersion, tvUpdateInfo;
    private Dialog batteryLowDialog;
    private TextView tvBatteryLowText;
    /**
     * Assigned only when the progress dialog is first built; onUpgradeProgress writes into
     * tvUpgradeProgress from then on.
     */
    private TextView tvUpgradeProgress, tvUpgradeTips;
    private TextView tvName, tvGender, tvLan, tvFaq, tvDot;
    private int gender = 0;
    /**
     * Zero-based index into lanString, while the device counts prompts from one:
     * fetchVoicePrompt()-1 reads it and setVoicePromptLan(lang + 1) writes it, so device value 2
     * maps to lang 1.
     */
    private int lang = 0;
    /**
     * Holds exactly two labels, so lang must be 0 or 1 whenever it indexes here.
     */
    private String[] lanString = new String[2];
    /**
     * Passed as the target request code through gotoFragment and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_GENDER = 1;
    private static final int REQUEST_LAN = 2;
    private static final int REQUEST_NAME = 3;
    private Dialog selectFwDialog;
    /**
     * Reset to 0 on abort, on an upgrade failure, when no A2DP device is connected, and after the
     * gain write.
     */
    private int step = 0;
    /**
     * Holds the delayed V3 connects; it is cleared on abort and in onDestroy, so no pending
     * connect runs after either.
     */
    private Handler mHandler = new Handler();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_about, container, false);


        // These rows take the fragment itself as their listener, while findClickView wraps it in
        // EventListener.
        view.findViewById(R.id.rl_instagram).setOnClickListener(this);
        view.findViewById(R.id.rl_youtube).setOnClickListener(this);
        view.findViewById(R.id.rl_twitter).setOnClickListener(this);

        view.findViewById(R.id.rl_update).setOnClickListener(this);
        view.findViewById(R.id.rl_faq).setOnClickListener(this);
        view.findViewById(R.id.rl_product_registration).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.rl_privacy).setOnClickListener(this);


        ((BaseFragmentActivity) getActivity()).changStatusIconColor(true);
        // A view holds a single click listener, so this swaps the plain listener set on iv_back
        // above for an EventListener wrapper.
        findClickView(view, R.id.iv_back);

        tvName = view.findViewById(R.id.tv_name);
        tvLan = view.findViewById(R.id.tv_lang);
        tvFaq = view.findViewById(R.id.tv_faq);
        tvDot = view.findViewById(R.id.tv_dot);
        // H16E_PNK gets its own fixed pair of labels; every other type uses the two localized
        // strings.
        if (getAct().getConnectedDeviceType() == VTProduct.H16E_PNK) {
            lanString[0] = "Hanazawa";
            lanString[1] = "Dominator";
        } else {
            lanString[0] = getResources().getString(R.string.english_female);
            lanString[1] = getResources().getString(R.string.jan_female);
        }

        // Turns the device's one-based prompt number into an index, for example 1 becomes 0 and
        // picks lanString[0].
        lang = getAct().fetchVoicePrompt() - 1;

        tvVersion = view.findViewById(R.id.tv_firmware);
        tvVersion.setText(getAct().getVersionString());

        // Only the branches that call findClickView make the language row clickable; the others
        // show the only-Japanese text and remove the row's compound drawables.
        switch (getAct().getConnectedDeviceType()) {

            case VTProduct.KB522:
                findClickView(view, R.id.rl_language);
                tvLan.setText(lanString[lang]);

                break;
            case VTProduct.MARK2:
            case VTProduct.KKC331_YELLOW:
                // Language selection needs firmware newer than 8196 on both buds
                if (getAct().getLeftVersion() > 8196 && getAct().getRightVersion() > 8196) {
                    findClickView(view, R.id.rl_language);
                    tvLan.setText(lanString[lang]);
                } else {
                    tvLan.setText(R.string.only_jp);
                    tvLan.setCompoundDrawables(null, null, null, null);
                }
                break;
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.H19_B:
                findClickView(view, R.id.rl_language);
                tvLan.setText(lanString[lang]);
                break;
            case VTProduct.H16:
            case VTProduct.H19:
                findClickView(view, R.id.rl_language);
                tvLan.setText(lanString[lang]);
                break;
            default:
                tvLan.setText(R.string.only_jp);
                tvLan.setCompoundDrawables(null, null, null, null);

                break;

        }

        // Routes upgrade and connection events to this fragment; onResume registers it again each
        // time the fragment comes back to the front.
        getAct().setUpgradeListener(messageListener);


        // The red dot shows only while the activity reports a pending update.
        tvDot.setVisibility(!getAct().isHasUpdate() ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAct().setUpgradeListener(messageListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any delayed V3 connect still queued, so it cannot fire once the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The cast is unchecked, so a wrong T fails only at the caller's assignment; clicks still
     * reach onClick through the EventListener wrapper.
     */
    public <T extends View> T findClickView(View view, int id) {
        T v = (T) view.findViewById(id);
        v.setOnClickListener(new EventListener(this));
        return v;
    }


    @Override
    public void onClick(View view) {

        // Also serves the buttons inside the dialogs, because each dialog sets this fragment as
        // their click listener.
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_language:

                Bundle b = new Bundle();
                // Sends the current index so the language screen can preselect it; its result
                // comes back under REQUEST_LAN.
                b.putInt("lan", lang);
                gotoFragment(FragmentUtil.SET_LAN_FRAGMENT, b, REQUEST_LAN);
                break;
            case R.id.rl_faq:
                Bundle bundle = new Bundle();
                bundle.putString("url", getSupportCenter());
                // Opens the FAQ screen with the help page URL chosen per model by
                // getSupportCenter.
                gotoFragment(FragmentUtil.FAQ_FRAGMENT, bundle, REQUEST_LAN);
                break;
            case R.id.rl_instagram:
                // The toast tells the user they are leaving the app before the link opens.
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.instagram.com/example_brand/");
                break;
            case R.id.rl_youtube:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                break;
            case R.id.rl_twitter:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://twitter.com/example_brand");
                break;
            case R.id.rl_product_registration:
                // A null bundle and request code mean the registration screen gets no arguments
                // and no target fragment.
                gotoFragment(FragmentUtil.REG_FRAGMENT, null, null);
                break;
            case R.id.rl_privacy:
                gotoUrl(getResources().getString(R.string.privacy_url));
                break;
            case R.id.rl_update:
                // Without a reported update, the tap only shows a toast and stops.
                if (!getAct().isHasUpdate()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.has_no_update), Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (getAct().getConnectedDeviceType()) {

                    // These models are updated through the separate updater app
                    case VTProduct.KB522_3040_COMMON:
                    case VTProduct.KB522_3040_GKO:
                    case VTProduct.KB522_3040_NA:
                    case VTProduct.H16:
                    case VTProduct.H16_PNK:
                    case VTProduct.H19_B:
                    case VTProduct.KB522_3040_COMMON_S:
                    case VTProduct.H16E:
                    case VTProduct.HSN:
                    case VTProduct.H16E_PNK:
                        // The device is disconnected before the hand-off; the updater app is
                        // launched if installed, otherwise its store page opens.
                        getAct().disconnectDevice();

                        if ((checkAppInstalled(getContext()))) {
                            gotoUpdaterApp();
                        } else {
                            transferToGooglePlay(getContext());
                        }
                        return;
                    default:
                        break;
                }



                // All other types get the confirm dialog, whose tv_upgrade button leads back into
                // this method.
                showUpgradDialog();

                break;
            case R.id.tv_cancel:

                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }
                break;
            case R.id.tv_upgrade:

                // upgradeDialog is non-null here because tv_upgrade exists only inside it.
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }

                // Both buds need at least 30; for example 45 and 29 shows the low battery dialog
                // and no flash starts.
                if (getAct().getLeftBattery() < 30 || getAct().getRightBattery() < 30) {
                    showBatteryLowDialog();
                    return;
                }

                // The first group flashes directly through startUpgrade, the second falls through
                // to the disconnect and delayed V3 connect below, and any other type returns with
                // nothing started.
                switch (getAct().getConnectedDeviceType()) {
                    case VTProduct.KB522:
                    case VTProduct.MARK2:
                    case VTProduct.KKC331_YELLOW:
                    case VTProduct.KB522_NEW:
                        getAct().startUpgrade();
                        showUpgradeProgressDialog();
                        return;
                    case VTProduct.KB522_3040_COMMON:
                    case VTProduct.KB522_3040_GKO:
                    case VTProduct.KB522_3040_NA:
                    case VTProduct.H16:
                    case VTProduct.H19:
                    case VTProduct.H16_PNK:
                    case VTProduct.H26E:
                    case VTProduct.H19E:
                    case VTProduct.H16E_PNK:
                        break;
                    default:
                        return;
                }
                // The step field drives a two-stage flow for type 9. At 1, the reconnect after
                // flashing reads the ANC gain, and onGetAncGain flashes a second file. At 2, the
                // reconnect writes the gain back and reports success. Type 9 with left version 7
                // starts at 2, so the second flash is skipped. At 0 no such flow runs.
                step = 1;
                if (getAct().getConnectedDeviceType() == VTProduct.H19 && getAct().getLeftVersion() == 7) {
                    step = 2;
                }

                // With no A2DP device the flow stops before disconnecting, and the failure dialog
                // offers a retry.
                if (getAct().getConnectedA2dpDevice() == null) {
                    step = 0;
                    showUpgradFailDialog();
                    return;
                }
                // The V3 connect waits 8000 ms after the disconnect; the progress dialog opens at
                // once, so it is already up during that wait.
                getAct().disconnectDevice();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The file path is the external cache dir, a slash, and the name from
                        // getUpgradeFileName.
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + getAct().getUpgradeFileName()));

                    }
                }, 8000);

                showUpgradeProgressDialog();

                break;
            case R.id.tv_abort:
                // The progress dialog's abort calls abortUpgrade and drops a V3 connection still
                // waiting to start. The failure dialog's cancel calls abortUpgradeV3.
                getAct().abortUpgrade();
                mHandler.removeCallbacksAndMessages(null);
                // Clearing step means later reconnects no longer read or write the ANC gain.
                step = 0;
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // upgradeFailDialog is non-null here because tv_retry exists only inside it.
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                // A retry takes the upgrade button's path again, so each type keeps its own route.
                onClick(upgradeDialog.findViewById(R.id.tv_upgrade));

                break;
            case R.id.tv_fail_cancel:
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                break;
            case R.id.tv_get:
                // This tv_get belongs to the low battery dialog; the success dialog sets its own
                // listener on its tv_get.
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            // Same A2DP check, disconnect and 8000 ms delayed V3 connect as the upgrade path, but
            // with a fixed file name and with step left as it is.
            case R.id.tv_domi:

                if (selectFwDialog != null && selectFwDialog.isShowing()) {
                    selectFwDialog.dismiss();
                }
                if (getAct().getConnectedA2dpDevice() == null) {
                    showUpgradFailDialog();
                    return;
                }
                getAct().disconnectDevice();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/H16_AVIOT_3040_107.1_cooperation_Andriod_dominator_20210809_OTA.bin"));
                    }
                }, 8000);
                showUpgradeProgressDialog();
                break;
            // Mirrors the branch above with the other fixed file name.
            case R.id.tv_hava:
                if (selectFwDialog != null && selectFwDialog.isShowing()) {
                    selectFwDialog.dismiss();
                }
                if (getAct().getConnectedA2dpDevice() == null) {
                    showUpgradFailDialog();
                    return;
                }
                getAct().disconnectDevice();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/H16_AVIOT_3040_107.1_cooperation_Andriod_hanazawa_20210809_OTA.bin"));
                    }
                }, 8000);
                showUpgradeProgressDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it.
     */
    void gotoUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    /**
     * Pinning the intent to the store package makes only that app resolve it; NEW_TASK lets the
     * start come from any Context, and any failure shows the exception text in a toast.
     */
    void transferToGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=up.vt.com"));
            intent.setPackage(googlePlay);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Initialized with the instance, so it is set before any click can use it.
     */
    String googlePlay = "com.android.vending";
    private final static String UPDATE_APP_PACKAGE = "up.vt.com";

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, leaving info null, so the
     * result is false.
     */
    private boolean checkAppInstalled(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(UPDATE_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    /**
     * Called only after checkAppInstalled has returned true.
     */
    private void gotoUpdaterApp() {
        startActivity(getAct().getPackageManager().getLaunchIntentForPackage(UPDATE_APP_PACKAGE));
    }


    /**
     * Maps the connected type to a help page; several types share a page, and any unlisted type
     * gets the default page.
     */
    String getSupportCenter() {

        switch (getAct().getConnectedDeviceType()) {

            case VTProduct.MARK2:
                return "https://help.vendor.example/TE-D01d-mk2/";

            case VTProduct.H12:
                return "https://help.vendor.example/TE-D01i/";

            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                return "https://help.vendor.example/TE-D01gv/";

            case VTProduct.KKC331_YELLOW:
                return "https://help.vendor.example/TE-D01d-mk2/";

            case VTProduct.H16:
                return "https://help.vendor.example/TE-BD21j/";

            case VTProduct.H19:
            case VTProduct.H19_B:
                return "https://help.vendor.example/TE-D01m/";

            case VTProduct.H16_PNK:
                return "https://help.vendor.example/TE-BD21j-pnk/";

            case VTProduct.H16_TSO:
                return "https://help.vendor.example/TE-BD21j/";

            default:
                return "https://help.vendor.example/TE-D01g/";


        }

    }


    /**
     * Keeps at most one decimal, so 42.36 prints as 42.4 and 50.0 as 50.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Used after an H19 upgrade finishes: a found H19 bud is connected by MAC, while any other
     * find or the end of a scan starts a new scan, so scanning goes on until an H19 bud turns up.
     */
    BleScannerManager.OnDeviceFoundCallback deviceFoundCallback = new BleScannerManager.OnDeviceFoundCallback() {
        @Override
        public void onDeviceFound(EarBud earBud) {

            if (earBud.getProduct() == VTProduct.H19) {
                getAct().connectBleDevice(earBud.getMacAddress());
            } else {
                BleScannerManager.getInstance().startLeScanAndConnect(deviceFoundCallback, null);

            }
        }

        @Override
        public void onScanedFinished() {
            BleScannerManager.getInstance().startLeScanAndConnect(deviceFoundCallback, null);

        }
    };
    private MessageListener messageListener = new MessageListener() {

        @Override
        public void onUpgradeProgress(float progress) {

            // Caps the display so it never reads 100 before the finish event; for example 100.0
            // shows as 99.9%.
            if (progress >= 99.9f) {
                progress = 99.9f;
            }

            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        @Override
        public void onUpgradeFailed() {


            // On failure the progress dialog closes, step resets, the failure dialog opens and BLE
            // reconnects.
            if (upgradeProgressDialog != null && upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            step = 0;
            showUpgradFailDialog();
            getAct().reconnectBleDevice();
        }

        @Override
        public void onUpgradeFinished() {

            Log.d(TAG, "on update success");

            // For H19 no success dialog appears here; the rescan leads to a reconnect, and
            // onBleDeviceConnected decides by step what happens next.
            if (getAct().getConnectedDeviceType() == VTProduct.H19) {
                BleScannerManager.getInstance().startLeScanAndConnect(deviceFoundCallback, null);
            } else {
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }


                showUpgradSuccessDialog();

                getAct().reconnectBleDevice();
            }
        }

        @Override
        public void onBleDeviceConnected(String address) {
            // While no update runs, every reconnect refreshes the readings before the step
            // handling below.
            if (!getAct().isUpdating()) {
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();

                if (step == 2) {
                    getAct().setAncGain();
                    step = 0;

                    if (upgradeProgressDialog.isShowing()) {
                        upgradeProgressDialog.dismiss();
                    }


                    showUpgradSuccessDialog();
                } else if (step == 1 && getAct().getConnectedDeviceType() == VTProduct.H19) {
                    getAct().getAncGain();
                }
            }
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            super.onGetBasicInfo(basicInfo);

            // A no-argument Handler binds to the calling thread's looper, so the version text and
            // the dot are set on a later message of that thread, once the activity has taken in
            // the new versions.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvVersion.setText(getAct().getVersionString());
                    tvDot.setVisibility(!getAct().isHasUpdate() ? View.GONE : View.VISIBLE);
                }
            });

        }

        // Broadcast and data transfer events change nothing on this screen.
        @Override
        public void onGetBroadcast() {

        }

        @Override
        public void onDeviceBonded(BluetoothDevice bluetoothDevice) {
            Log.d(TAG, "on Device bonded" + bluetoothDevice.getAddress());
            super.onDeviceBonded(bluetoothDevice);
        }


        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onA2dpStateChanged(boolean a2dpState) {
            super.onA2dpStateChanged(a2dpState);

        }

        @Override
        public void onGetAncGain(ANCGain ancGain) {
            super.onGetAncGain(ancGain);

            Log.d(TAG, "on Gain:" + ancGain.getLeftGain() + ":" + ancGain.getRightGain());

            // After the gain is read, flash the ANC firmware once
            if (step == 1) {
                // The second flash uses a fixed file name rather than getUpgradeFileName, after
                // the same 8000 ms wait.
                getAct().disconnectDevice();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/H19_AVIOT_3040_107.1_20211009_VGP_PET_Android_ANC_v08_OTA.bin"));

                    }
                }, 8000);
                // Moving to 2 right away means the reconnect after this flash writes the gain and
                // reports success, and a later gain read cannot start a third flash.
                step = 2;
            }


        }
    };

    /**
     * Adds the screen over frame_main with the current one hidden and puts it on the back stack,
     * so back returns here; every screen gets the same tag.
     */
    void gotoFragment(int fmId, Bundle bundle, Integer requestCode) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        // The four animations are enter, exit, pop enter and pop exit, in that order.
        Fragment fragment = FragmentUtil.getFragmentById(fmId);

        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (fragment == null) return;

        Fragment currentFragment = manager.findFragmentById(R.id.frame_main);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }

        if (requestCode != null) {
            // The target is whatever fragment currently sits in frame_main, and its
            // onActivityResult gets the request code.
            fragment.setTargetFragment(currentFragment, requestCode);
        }
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results change anything; a missing extra falls back to 0.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case REQUEST_GENDER:
                    gender = data.getIntExtra("gender", 0);
                    tvGender.setText(gender == 0 ? "男" : "女");
                    break;
                case REQUEST_LAN:
                    lang = data.getIntExtra("lan", 0);
                    // For example a result "lan" of 1 shows lanString[1] and sends 2 to the
                    // device.
                    tvLan.setText(lanString[lang]);
                    getAct().setVoicePromptLan(lang + 1);
                    break;
                case REQUEST_NAME:
                    tvName.setText(data.getStringExtra("name"));
                    break;
            }

        }
    }

    /**
     * 取得Act
     *
     * @return MainActivity
     */
    public MainActivity getAct() {
        // Returns null once the fragment is detached, since getActivity does.
        return (MainActivity) getActivity();
    }


    /**
     * Built once and non-cancelable, so only its two buttons close it; the version and info texts
     * refresh on each show.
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
            tvUpgradeVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }
        tvUpgradeVersion.setText(getAct().getUpgradeVersionString());
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());
        upgradeDialog.show();
    }

    private void showSelectFwDialog() {
        if (selectFwDialog == null) {
            selectFwDialog = new Dialog(getContext(), R.style.mdialog);
            selectFwDialog.setContentView(R.layout.dialog_select_fw);
            selectFwDialog.setCancelable(false);
            Window window = selectFwDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(attributes);
            selectFwDialog.findViewById(R.id.tv_domi).setOnClickListener(this);
            selectFwDialog.findViewById(R.id.tv_hava).setOnClickListener(this);
        }
        selectFwDialog.show();
    }

    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            // Full screen and non-cancelable, so only tv_abort or a listener event closes it.
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            Window window = upgradeProgressDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.getDecorView().setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogBottomInAnima;
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
            tvUpgradeProgress = upgradeProgressDialog.findViewById(R.id.tv_upgrade_progress);
            tvUpgradeTips = upgradeProgressDialog.findViewById(R.id.tv_upgrade_warn);
            upgradeProgressDialog.findViewById(R.id.tv_abort).setOnClickListener(this);
        } else {
            // On reuse the counter resets to 0%, so a new run does not start from the last value.
            tvUpgradeProgress.setText("0%");
        }
        // The warning text is filled in with getUpdateTime on every show.
        tvUpgradeTips.setText(getResources().getString(R.string.upgrade_warn, getAct().getUpdateTime()));
        upgradeProgressDialog.show();
    }

    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            // No setCancelable call, so the Dialog default applies, and back or an outside tap
            // closes it without calling abortUpgradeV3.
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
        upgradeFailDialog.show();
    }


    private void showUpgradSuccessDialog() {
        // A new dialog each time, reusing the low battery layout with its text replaced; its own
        // listener dismisses only this instance.
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(attributes);
        TextView tvTips = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        tvTips.setText(R.string.upgrade_success);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeSuccessDialog.dismiss();
            }
        });
        upgradeSuccessDialog.show();
    }

    private void showUpgradSuccessTipsDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        attributes.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(attributes);
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upgradeSuccessDialog.dismiss();
            }
        });
        upgradeSuccessDialog.show();
    }

    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            // Cancelable, and its tv_get goes through onClick, which dismisses it.
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            attributes.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(attributes);
            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }
        batteryLowDialog.show();
    }

}
