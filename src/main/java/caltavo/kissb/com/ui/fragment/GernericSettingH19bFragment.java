/*
 * Builds the about and settings screen for a connected earbud: firmware version with an update
 * dot, voice prompt language, help pages, product registration and social links. Clicks from the
 * layout and from dialogs that are built on first use all go through one onClick switch. Upgrades
 * run through the hosting MainActivity, and the listener registered in onCreateView reports
 * progress, success and failure, which swap the dialogs shown. Child screens are pushed on top
 * with this one hidden, and the language choice comes back through onActivityResult and is sent to
 * the device as a voice prompt value.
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

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Every view lookup and device call goes through getAct(), so the fragment must be hosted by a
 * MainActivity while attached.
 */
public class GernericSettingH19bFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "GernericSettingH19bFragment";

    private TextView tvDot, tvName;
    private int gender = 0;
    /**
     * Request codes passed to child fragments through setTargetFragment and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_GENDER = 1;
    private static final int REQUEST_LAN = 2;
    private static final int REQUEST_NAME = 3;

    /**
     * Index into lanString, which is the device's voice prompt value minus one.
     */
    private int lang = 0;
    private TextView tvGender;
    private TextView tvLan;
    private TextView tvFaq;
    private TextView tvVersion;
    /**
     * Two labels whose positions match the voice prompt values 1 and 2 after the minus-one shift.
     */
    private String[] lanString = new String[2];
    /**
     * At most one decimal digit with no trailing zero: 45.67 shows as 45.7 and 50.0 as 50.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /**
     * Dialogs are kept once built, so later shows reuse the same views and listeners.
     */
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog, upgradeFailDialog;
    private Dialog batteryLowDialog;
    private TextView tvUpgradeVersion, tvUpdateInfo;
    private TextView tvUpgradeProgress;
    private TextView tvUpgradeTips;
    private TextView tvBatteryLowText;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned root itself.
        View root = inflater.inflate(R.layout.fm_h19b_about, container, false);

        root.findViewById(R.id.rl_instagram).setOnClickListener(this);
        root.findViewById(R.id.rl_youtube).setOnClickListener(this);
        root.findViewById(R.id.rl_twitter).setOnClickListener(this);
        root.findViewById(R.id.rl_update).setOnClickListener(this);
        root.findViewById(R.id.rl_faq).setOnClickListener(this);
        root.findViewById(R.id.rl_product_registration).setOnClickListener(this);
        root.findViewById(R.id.iv_back).setOnClickListener(this);
        // The host must extend BaseFragmentActivity or this cast throws.
        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        baseFragmentActivity.changStatusIconColor(true);

        // Sets a new EventListener built around this fragment on the back button, which replaces
        // the listener set on it a few lines earlier.
        findClickView(root, R.id.iv_back);
        tvName = root.findViewById(R.id.tv_name);
        tvLan = root.findViewById(R.id.tv_lang);
        tvFaq = root.findViewById(R.id.tv_faq);
        tvDot = root.findViewById(R.id.tv_dot);


        lanString[0] = getResources().getString(R.string.lan_alient);
        lanString[1] = getResources().getString(R.string.lan_human);
        // Expects the stored voice prompt to be 1 or 2; a value of 2 gives index 1 and the second
        // label, and anything outside that range makes the lookup below throw.
        lang = getAct().fetchVoicePrompt() - 1;

        tvVersion = root.findViewById(R.id.tv_firmware);

        tvVersion.setText(getAct().getVersionString());
        findClickView(root, R.id.rl_language);
        tvLan.setText(lanString[lang]);

        // Registers the listener that reacts to upgrade progress, upgrade results, basic info and
        // reconnects.
        getAct().setUpgradeListener(messageListener);

        // The dot shows as soon as the activity already knows of an update, before any new basic
        // info arrives.
        if (getAct().isHasUpdate()) {
            tvDot.setVisibility(View.VISIBLE);
        } else {
            tvDot.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * Generic so callers get the view back as whatever subtype they assign it to; the cast is
     * unchecked and fails only when the result is used as the wrong type.
     */
    public <T extends View> T findClickView(View view, @IdRes int id) {
        T v = (T) view.findViewById(id);
        v.setOnClickListener(new EventListener(this));
        return v;
    }


    /**
     * Handles taps from this screen's rows and from the upgrade, progress, fail and battery
     * dialogs, since their buttons are all wired to this fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_instagram:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.instagram.com/examplebrand/");
                break;
            case R.id.rl_youtube:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                break;
            case R.id.rl_twitter:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://twitter.com/examplebrand");
                break;

            case R.id.rl_update:
                if (getAct().isHasUpdate()) {
                    // The device link is dropped before control moves to another app.
                    getAct().disconnectDevice();
                    // An installed updater app is launched; otherwise the store listing for it is
                    // opened.
                    if (checkAppInstalled(getContext())) {
                        gotoUpdaterApp();
                    } else {
                        transferToGooglePlay(getContext());
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.has_no_update), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.rl_product_registration:
                // No request code, so registration sends no result back here.
                gotoFragment(FragmentUtil.REG_FRAGMENT, null, null);
                break;
            case R.id.tv_cancel:
                if (upgradeDialog != null) {
                    if (upgradeDialog.isShowing()) {
                        upgradeDialog.dismiss();
                    }
                }

                break;
            case R.id.rl_faq:
                Bundle bundle = new Bundle();
                // The help page depends on the connected device type; see getSupportCenter.
                bundle.putString("url", getSupportCenter());

                gotoFragment(FragmentUtil.FAQ_FRAGMENT, bundle, REQUEST_LAN);
                break;
            case R.id.tv_upgrade:
                // The confirm dialog closes first, so the battery or progress dialog takes its
                // place.
                if (upgradeDialog.isShowing()) {
                    upgradeDialog.dismiss();
                }

                // both earbuds need at least 30% battery to upgrade
                if (getAct().getLeftBattery() < 30 || getAct().getRightBattery() < 30) {
                    showBatteryLowDialog();
                    break;
                }

                // Two upgrade paths by device type; for a type in neither list the confirm dialog
                // closes and nothing else happens.
                switch (getAct().getConnectedDeviceType()) {
                    case VTProduct.KB522:
                    case VTProduct.MARK2:
                    case VTProduct.KKC331_YELLOW:
                        getAct().startUpgrade();
                        showUpgradeProgressDialog();
                        break;
                    case VTProduct.KB522_3040_COMMON:
                    case VTProduct.KB522_3040_GKO:
                    case VTProduct.KB522_3040_NA:
                    case VTProduct.H16:
                    case VTProduct.H16_PNK:
                    case VTProduct.H19_B:
                        // This path needs an audio link; without one the fail dialog opens at
                        // once.
                        if(getAct().getConnectedA2dpDevice() == null) {
                            showUpgradFailDialog();
                            break;
                        }

                        // The current link is dropped, and after 3000 ms the activity connects
                        // again and is handed the upgrade file from its external cache directory,
                        // named by getUpgradeFileName.
                        getAct().disconnectDevice();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getAct().startConnectDeviceV3(new File(getAct().getExternalCacheDir().getAbsolutePath() + "/" + getAct().getUpgradeFileName()));
                            }
                        }, 3000);
                        // Shown right away, before the delayed connect runs, so the user sees
                        // progress from the start.
                        showUpgradeProgressDialog();
                        break;
                }


                break;
            case R.id.rl_language:

                Bundle b = new Bundle();
                // Passes the current index so the language screen can mark it; the pick returns
                // under REQUEST_LAN.
                b.putInt("lan", lang);

                gotoFragment(FragmentUtil.H19B_SET_LAN_FRAGMENT, b, REQUEST_LAN);
                break;
            case R.id.tv_abort:
                // Tells the activity to stop first, then closes the progress dialog.
                getAct().abortUpgrade();
                if (upgradeProgressDialog.isShowing()) {
                    upgradeProgressDialog.dismiss();
                }
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_fail_cancel:
                // The fail dialog's cancel stops the version-three upgrade flow before it closes.
                getAct().abortUpgradeV3();
                if (upgradeFailDialog != null && upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Retry always calls startUpgrade, whatever path the failed attempt took, and
                // reopens the progress dialog with its text reset to 0%.
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
        }
    }

    /**
     * Opens the address with an implicit view intent, so whatever app handles it on the device
     * takes over.
     */
    void gotoUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Maps each device type to its help page; a type not listed, including none connected, falls
     * to the default page.
     */
    String getSupportCenter() {
        switch (getAct().getConnectedDeviceType()) {

            case VTProduct.MARK2:
            case VTProduct.KKC331_YELLOW:
                return "https://help.vendor.example/TE-D01d-mk2/";
            case VTProduct.H12:
                return "https://help.vendor.example/TE-D01i/";
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                return "https://help.vendor.example/TE-D01gv/";

            case VTProduct.H16:
            case VTProduct.H16_PNK:
            case VTProduct.H16_TSO:
                return "https://help.vendor.example/TE-BD21j/";
            case VTProduct.H19:
            case VTProduct.H19_B:
                return "https://help.vendor.example/TE-D01m/";


            default:
                return "https://help.vendor.example/TE-D01g/";
        }
    }

    /**
     * Pushes a child fragment over this one inside frame_main, animated, and leaves it on the back
     * stack so back returns here.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_right_in,
                R.anim.slide_left_out,
                R.anim.stable,
                R.anim.slide_right_out
        );

        // An unknown id gives no fragment, and the method then returns without committing.
        Fragment toFm = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null) {
            toFm.setArguments(bundle);
        }
        if (toFm == null) {
            return;
        }
        Fragment currentFm = fragmentManager.findFragmentById(R.id.frame_main);
        if (currentFm != null) {
            // Hiding rather than replacing keeps the current fragment and its views alive beneath
            // the new one.
            fragmentTransaction.hide(currentFm);
        }
        if (requestCode != null) {
            // The fragment now in frame_main becomes the target, so the child can report to its
            // onActivityResult under this code.
            toFm.setTargetFragment(currentFm, requestCode);
        }

        // Every child is added and stacked under the same tag, whichever screen it is.
        fragmentTransaction.add(R.id.frame_main, toFm, "SetNameFragment");
        fragmentTransaction.addToBackStack("SetNameFragment");
        fragmentTransaction.commit();

    }

    /**
     * Results count only with RESULT_OK; any other code leaves the screen as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NAME:
                    tvName.setText(data.getStringExtra("name"));
                    break;
                case REQUEST_GENDER:
                    gender = data.getIntExtra("gender", 0);
                    tvGender.setText(gender == 0 ? "男" : "女");
                    break;
                case REQUEST_LAN:
                    // A missing extra gives index 0; the value sent back is index plus one, so
                    // picking index 1 sends 2.
                    lang = data.getIntExtra("lan", 0);
                    tvLan.setText(lanString[lang]);
                    getAct().setVoicePromptLan(lang + 1);
                    break;

            }
        }

    }

    /**
     * Callbacks from the activity's device and upgrade work; the view and dialog updates here
     * assume the fragment still has its views.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onUpgradeProgress(float progress) {
            // The display tops out at 99.9%, so 100% is never shown; completion is signalled by
            // onUpgradeFinished instead.
            if (progress >= 99.9f) {
                progress = 99.9f;
            }
            tvUpgradeProgress.setText(decimalFormat.format(progress) + "%");
        }

        // Swaps the progress dialog for a success dialog, then asks the activity to restore the
        // device link.
        @Override
        public void onUpgradeFinished() {
            Log.d(TAG, "on update success");
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradSuccessDialog();
            getAct().reconnectBleDevice();
        }

        // Same shape as success, but opens the fail dialog, whose buttons offer cancel or retry.
        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            getAct().reconnectBleDevice();
        }

        @Override
        public void onDeviceBonded(BluetoothDevice device) {
            super.onDeviceBonded(device);
        }

        @Override
        public void onGetBroadcast() {
        }

        @Override
        public void onGetBasicInfo(BasicInfo basicInfo) {
            super.onGetBasicInfo(basicInfo);

            // Defers the version text and the dot to a later pass of the calling thread's looper,
            // once the activity has taken in the new versions.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    tvVersion.setText(getAct().getVersionString());
                    tvDot.setVisibility(getAct().isHasUpdate() ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public void onBleDeviceConnected(String deviceName) {
            // During an upgrade the state queries are skipped; otherwise volume, battery, key
            // config, voice prompt, ENC mode and basic info are each requested.
            if (!getAct().isUpdating()) {
                getAct().getVolume();
                getAct().getBattery();
                getAct().getKeyConfig();
                getAct().getVoicePrompt();
                getAct().getEncMode();
                getAct().getBasicInfo();
            }
        }
    };

    /**
     * Casts on every call, so it throws if the host is not a MainActivity and returns null once
     * detached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    /**
     * Builds the confirm dialog on first use; on each show it refreshes the version and notes text
     * from the activity. It can only be closed through its buttons.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade_h19b);
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;

            window.setAttributes(params);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);

            tvUpgradeVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
        }

        tvUpgradeVersion.setText(getAct().getUpgradeVersionString());
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());

        upgradeDialog.show();
    }


    /**
     * Full-screen and not cancelable, so it leaves only through abort or an upgrade result.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress_h19b);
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
            // A reused dialog still shows the last percentage, so it is reset to 0% here.
            tvUpgradeProgress.setText("0%");
        }
        // The warning is refilled every time with the activity's current update time.
        tvUpgradeTips.setText(getResources().getString(R.string.upgrade_warn,getAct().getUpdateTime()));
        upgradeProgressDialog.show();
    }

    String googlePlay = "com.android.vending";

    /**
     * Opens the updater's listing in the store app only; the new-task flag lets a non-activity
     * context start it.
     */
    void transferToGooglePlay(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=up.vt.com"));
            intent.setPackage(googlePlay);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no store app installed, is shown as a toast with the exception
            // text.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for a missing package, which leaves info null
     * and the result false.
     */
    private boolean checkAppInstalled(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo("up.vt.com", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info != null;
    }

    /**
     * Starts the updater app from the launch intent its package manager reports.
     */
    private void gotoUpdaterApp() {
        startActivity(getAct().getPackageManager().getLaunchIntentForPackage("up.vt.com"));
    }

    /**
     * Built once and reused; cancel and retry come back through onClick.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail_h19b);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);
            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);
        }

        upgradeFailDialog.show();
    }

    /**
     * A new dialog each time, built on the battery-low layout with its text changed to the success
     * message.
     */
    private void showUpgradSuccessDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow_h19b);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(params);
        ((TextView) upgradeSuccessDialog.findViewById(R.id.tv_battery_tips)).setText(R.string.upgrade_success);
        // Its own listener closes this dialog directly, so this tv_get does not reach the
        // fragment's handler, which would dismiss the battery dialog instead.
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
            }
        });

        upgradeSuccessDialog.show();
    }

    /**
     * Like the success dialog above but on its own success layout, with tv_get again closing only
     * this dialog.
     */
    private void showUpgradSuccessTipsDialog() {
        final Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_upgrade_sucess);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        params.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(params);

        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();
            }
        });

        upgradeSuccessDialog.show();
    }

    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow_h19b);
            // Unlike the upgrade dialogs, back or an outside tap may close it.
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            params.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(params);

            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);


            // tv_get here goes to onClick, which closes this battery dialog.
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
        }

        batteryLowDialog.show();
    }
}
