/*
 * Builds and drives an about and settings screen for a connected earbud pair, with voice-prompt
 * language, firmware version, links and a firmware update flow. It inflates the layout, wires rows
 * to this fragment's onClick, and reads language, version, update flag and device type from the
 * hosting MainActivity. Language changes go to a separate fragment through gotoFragment with a
 * target request code and come back through onActivityResult. The update flow moves through an
 * offer dialog, a battery check, a full-screen progress dialog, then a success or failure dialog
 * chosen by the activity's callbacks on messageListener. All dialogs except the success one are
 * built once, cached in fields and reused on later shows.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;
import caltavo.kissb.com.util.Utils;

import java.io.File;
import java.text.DecimalFormat;

import pl.droidsonroids.gif.GifImageView;

public class GernericSettingH12Fragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "GernericSettingH12Fragment";

    private TextView tvName;
    private TextView tvDot;
    private TextView tvLan;
    private TextView tvVersion;
    private LinearLayout llMain;

    private int gender = 0;
    /**
     * Zero-based index into lanString, while the activity stores the language one-based: a
     * fetchVoicePrompt() of 2 gives lang 1 and the jan_female label, and saving lang 1 sends 2
     * back.
     */
    private int lang = 0;
    /**
     * Holds exactly two labels, index 0 for english_female and index 1 for jan_female, matching
     * the range that lang is used with.
     */
    private String[] lanString = new String[2];

    private Dialog upgradeFailDialog;
    private Dialog upgradeDialog;
    private Dialog upgradeProgressDialog;
    private Dialog batteryLowDialog;
    private TextView tvUpdateInfo;
    private TextView tvStartUpdate;
    private TextView tvUpgradeVersion;
    private TextView tvUpdateContent;
    private TextView tvUpgradeProgress;
    private TextView tvUpgradeTips;
    private GifImageView givUpdate;
    private RelativeLayout rlUpdateBg;
    private TextView tvIsUpdating;
    private ImageView ivUpdateLogo;
    private TextView tvBatteryLowText;
    private TextView tvBatteryOk;
    private TextView tvRetry;
    /**
     * Shows at most one fractional digit and drops a trailing zero, so 42.0 prints as "42" and
     * 42.37 as "42.4".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /**
     * Request codes are matched in onActivityResult; this fragment only sends REQUEST_LAN itself.
     */
    private static final int REQUEST_GENDER = 0x01;
    private static final int REQUEST_LAN = 0x02;
    private static final int REQUEST_NAME = 0x03;

    public GernericSettingH12Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fm_about_h12, container, false);
        llMain = view.findViewById(R.id.ll_main);
        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        act.changStatusIconColor(true);
        // These rows take the fragment itself as listener, while rows set up through findClickView
        // get it wrapped in an EventListener.
        view.findViewById(R.id.rl_instagram).setOnClickListener(this);
        view.findViewById(R.id.rl_youtube).setOnClickListener(this);
        view.findViewById(R.id.rl_twitter).setOnClickListener(this);
        view.findViewById(R.id.rl_update).setOnClickListener(this);
        view.findViewById(R.id.rl_product_registration).setOnClickListener(this);

        view.findViewById(R.id.rl_faq).setOnClickListener(this);
        view.findViewById(R.id.rl_privacy).setOnClickListener(this);
        findClickView(view, R.id.iv_back);
        tvName = view.findViewById(R.id.tv_name);
        tvDot = view.findViewById(R.id.tv_dot);

        tvLan = view.findViewById(R.id.tv_lang);

        lanString[0] = this.getResources().getString(R.string.english_female);
        lanString[1] = this.getResources().getString(R.string.jan_female);

        // Converts the activity's one-based voice prompt value into the zero-based lanString
        // index.
        lang = getAct().fetchVoicePrompt()-1;
        tvLan.setText(lanString[lang]);

        tvVersion = view.findViewById(R.id.tv_firmware);
        tvVersion.setText(getAct().getVersionString());
        // Language selection is only offered when both earbuds run a firmware that supports it
        if (getAct().getConnectedDeviceType() == VTProduct.MARK2 || getAct().getConnectedDeviceType() == VTProduct.KKC331_YELLOW) {
            // Both sides must report a version above 0x2004; if either is at or below it, the row
            // gets no listener and shows only_jp with its trailing drawable removed.
            if (getAct().getLeftVersion() > 0x2004 && getAct().getRightVersion() > 0x2004) {
                findClickView(view, R.id.rl_language);
            } else {
                tvLan.setText(R.string.only_jp);
                tvLan.setCompoundDrawables(null, null, null, null);
            }
        } else if (getAct().getConnectedDeviceType() == VTProduct.H12) {
            // H12 uses the lower threshold 0x2002, with the same fallback when either side is at
            // or below it.
            if (getAct().getLeftVersion() > 0x2002 && getAct().getRightVersion() > 0x2002) {
                findClickView(view, R.id.rl_language);
            } else {
                tvLan.setText(R.string.only_jp);
                tvLan.setCompoundDrawables(null, null, null, null);
            }
        } else if (getAct().getConnectedDeviceType() == VTProduct.KB522) {
            // KB522 always gets a clickable language row, whatever its firmware version.
            findClickView(view, R.id.rl_language);
        } else {
            tvLan.setText(R.string.only_jp);
            tvLan.setCompoundDrawables(null, null, null, null);
        }
        // Routes upgrade progress and results to messageListener, which drives this fragment's
        // progress, success and failure dialogs.
        getAct().setUpgradeListener(messageListener);
        // The dot follows the activity's flag, as rl_update does.
        tvDot.setVisibility(getAct().isHasUpdate() ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * The cast is unchecked and T is inferred from the assignment target; the view is returned so
     * callers can keep a typed reference.
     */
    public <T extends View> T findClickView(View root, int id) {
        T v = (T) root.findViewById(id);
        v.setOnClickListener(new EventListener(this));
        return v;
    }

    @Override
    public void onClick(View v) {
        // Handles both the screen rows and the dialog buttons, because each cached dialog
        // registers this fragment as the listener for its buttons.
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_language:
                Bundle bundle = new Bundle();
                // The current index is passed so the language fragment receives it as an argument;
                // its result returns under REQUEST_LAN.
                bundle.putInt("lan", lang);
                gotoFragment(FragmentUtil.SET_LAN_FRAGMENT, bundle, REQUEST_LAN);
                break;
            case R.id.rl_faq:
                gotoUrl(getSupportCenter());
                break;
            case R.id.rl_instagram:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.instagram.com/examplebrand/");
                break;

            case R.id.rl_product_registration:
                gotoUrl("https://registration.example/Registration");
                break;
            case R.id.rl_privacy:
                gotoUrl(getResources().getString(R.string.privacy_url));
                break;
            case R.id.rl_twitter:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://twitter.com/examplebrand");
                break;
            case R.id.rl_youtube:
                Toast.makeText(getContext(), R.string.go_external_link, Toast.LENGTH_SHORT).show();
                gotoUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
                break;
            case R.id.rl_update:
                // The offer dialog opens only while the activity reports an update; otherwise a
                // has_no_update toast is shown.
                if (getAct().isHasUpdate()) {
                    showUpgradDialog();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.has_no_update), Toast.LENGTH_SHORT).show();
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
                // Both sides need at least 30 before the upgrade starts; with left 45 and right 29
                // the battery low dialog opens and no upgrade begins.
                if (getAct().getLeftBattery() >= 30 && getAct().getRightBattery() >= 30) {
                    getAct().startUpgrade();
                    showUpgradeProgressDialog();
                } else {
                    showBatteryLowDialog();
                }
                break;
            case R.id.tv_get:
                if (batteryLowDialog.isShowing()) {
                    batteryLowDialog.dismiss();
                }
                break;
            case R.id.tv_retry:
                // Retry restarts the upgrade without repeating the battery check, then reopens the
                // progress dialog, which resets its text to 0%.
                getAct().startUpgrade();
                if (upgradeFailDialog.isShowing()) {
                    upgradeFailDialog.dismiss();
                }
                showUpgradeProgressDialog();
                break;
            case R.id.tv_fail_cancel:
                // The failure dialog's cancel calls abortUpgradeV3, whereas the progress dialog's
                // tv_abort below calls abortUpgrade.
                getAct().abortUpgradeV3();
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

        }
    }

    /**
     * Picks the help page by connected device type: MARK2 and KKC331_YELLOW share one page, the
     * three KB522_3040 variants share another, and any unlisted type, including plain KB522, falls
     * to the default.
     */
    String getSupportCenter() {
        switch (getAct().getConnectedDeviceType()) {
            case VTProduct.MARK2:
               return "https://help.example/TE-D01d-mk2/";
            case VTProduct.H12:
                return "https://help.example/TE-D01i/";
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                return "https://help.example/TE-D01gv/";
            case VTProduct.KKC331_YELLOW:
                return "https://help.example/TE-D01d-mk2/";
            case VTProduct.H16:
                return "https://help.example/TE-BD21j/";
            case VTProduct.H19:
                return "https://help.example/TE-D01m/";
            default:
              return "https://help.example/TE-D01g/";
        }
    }

    /**
     * Sends an implicit ACTION_VIEW intent, so whichever installed app handles the URL opens it.
     */
    void gotoUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Adds the destination over frame_main instead of replacing, so the current fragment keeps its
     * views and state and reappears when the back stack pops.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Animations are given in the order enter, exit, pop enter, pop exit.
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment des = FragmentUtil.getFragmentById(fragmentId);
        if (bundle != null)
            des.setArguments(bundle);
        // An id that FragmentUtil does not map leaves the transaction uncommitted and nothing
        // changes on screen.
        if (des == null) {
            return;
        }
        // The fragment currently in frame_main is hidden and becomes the target that receives the
        // result under requestCode.
        Fragment src = fm.findFragmentById(R.id.frame_main);
        if (src != null) {
            ft.hide(src);
        }
        if (requestCode != null) {
            des.setTargetFragment(src, requestCode);
        }
        // Every destination is added and stacked under the same tag, whatever fragmentId was
        // passed.
        ft.add(R.id.frame_main, des, "SetNameFragment");
        ft.addToBackStack("SetNameFragment");
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are applied; any other result code leaves all fields and labels
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GENDER:
                    gender = data.getIntExtra("gender", 0);
                    break;
                case REQUEST_NAME:
                    tvName.setText(data.getStringExtra("name"));
                    break;
                case REQUEST_LAN:
                    // A missing extra falls back to index 0; the new index updates the label and
                    // is saved one-based to the activity.
                    lang = data.getIntExtra("lan", 0);
                    tvLan.setText(lanString[lang]);
                    getAct().setVoicePromptLan(lang+1);
                    break;
            }
        }
    }

    /**
     * The first call builds and styles the dialog; later calls reuse it and only refresh the
     * version and info text from the activity.
     */
    private void showUpgradDialog() {
        if (upgradeDialog == null) {
            upgradeDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeDialog.setContentView(R.layout.dialog_upgrade);
            // Not cancelable, so the offer closes only through the tv_cancel or tv_upgrade buttons
            // handled in onClick.
            upgradeDialog.setCancelable(false);
            Window window = upgradeDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(wl);
            tvUpdateInfo = upgradeDialog.findViewById(R.id.tv_updtaeinfo);
            upgradeDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            upgradeDialog.findViewById(R.id.tv_upgrade).setOnClickListener(this);
            tvStartUpdate = upgradeDialog.findViewById(R.id.tv_upgrade);
            tvUpgradeVersion = upgradeDialog.findViewById(R.id.tv_version);
            tvUpdateContent = upgradeDialog.findViewById(R.id.tv_update_content);
            tvUpdateContent.setTextColor(this.getResources().getColor(R.color.h12_more_red, null));
            tvStartUpdate.setTextColor(this.getResources().getColor(R.color.h12_more_red, null));

        }
        // The activity's upgrade version string is inserted into the version_tips format resource.
        tvUpgradeVersion.setText(getResources().getString(R.string.version_tips, getAct().getUpgradeVersionString()));
        tvUpdateInfo.setText(getAct().getUpgradeInfoString());
        upgradeDialog.show();
    }

    /**
     * Built once as a full-screen, non-cancelable dialog whose only exit button is tv_abort; on
     * reuse the progress text is reset to 0% so the last run's value does not show.
     */
    private void showUpgradeProgressDialog() {
        if (upgradeProgressDialog == null) {
            upgradeProgressDialog = new Dialog(getContext(), R.style.fulldialog);
            upgradeProgressDialog.setContentView(R.layout.dialog_upgrade_progress);
            upgradeProgressDialog.setCancelable(false);
            final Window window = upgradeProgressDialog.getWindow();

            WindowManager.LayoutParams wl = window.getAttributes();
            View decorView = window.getDecorView();
            // Clipping is disabled and the decor padding zeroed so the background layout can reach
            // the window edges together with the MATCH_PARENT size below.
            decorView.setClipToOutline(false);
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogBottomInAnima;
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(wl);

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
        // The firmware image is looked up in the external cache directory under the file name the
        // activity reports.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath() + "/" + getAct().getUpgradeFileName());

        // File size is passed in whole KiB by integer division, so 150000 bytes becomes 146;
        // File.length returns 0 when the file does not exist.
        tvUpgradeTips.setText(getString(R.string.upgrade_warn, Utils.caculateUpgradeTime(file.length() / 1024)));
        upgradeProgressDialog.show();
    }

    /**
     * Unlike the offer and progress dialogs, this one is cancelable, so the back key can close it
     * without calling tv_retry or tv_fail_cancel.
     */
    private void showUpgradFailDialog() {
        if (upgradeFailDialog == null) {
            upgradeFailDialog = new Dialog(getContext(), R.style.mdialog);
            upgradeFailDialog.setContentView(R.layout.dialog_upgrade_fail);
            upgradeFailDialog.setCancelable(true);
            Window window = upgradeFailDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;

            window.setAttributes(wl);

            tvRetry = upgradeFailDialog.findViewById(R.id.tv_retry);


            upgradeFailDialog.findViewById(R.id.tv_fail_cancel).setOnClickListener(this);
            upgradeFailDialog.findViewById(R.id.tv_retry).setOnClickListener(this);

            tvRetry.setTextColor(this.getResources().getColor(R.color.h12_more_red, null));

        }

        upgradeFailDialog.show();
    }

    /**
     * Reuses the battery low layout with its text replaced, and is created fresh on every call
     * rather than cached.
     */
    private void showUpgradSuccessDialog() {
        Dialog upgradeSuccessDialog = new Dialog(getContext(), R.style.mdialog);
        upgradeSuccessDialog.setContentView(R.layout.dialog_batterylow);
        upgradeSuccessDialog.setCancelable(true);
        Window window = upgradeSuccessDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wl.windowAnimations = R.style.dialogUpInAnima;

        window.setAttributes(wl);

        TextView tvSuccessText = upgradeSuccessDialog.findViewById(R.id.tv_battery_tips);
        TextView tvSuccessOK = upgradeSuccessDialog.findViewById(R.id.tv_get);
        tvSuccessText.setText(R.string.upgrade_success);
        tvSuccessOK.setTextColor(this.getResources().getColor(R.color.h12_more_red, null));

        // This button has its own listener that only dismisses this dialog, so it never reaches
        // the tv_get case in onClick.
        upgradeSuccessDialog.findViewById(R.id.tv_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeSuccessDialog.dismiss();

            }


        });
        upgradeSuccessDialog.show();
    }

    /**
     * Built once and reused; its tv_get button is routed through onClick, which dismisses it.
     */
    private void showBatteryLowDialog() {
        if (batteryLowDialog == null) {
            batteryLowDialog = new Dialog(getContext(), R.style.mdialog);
            batteryLowDialog.setContentView(R.layout.dialog_batterylow);
            batteryLowDialog.setCancelable(true);
            Window window = batteryLowDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            wl.windowAnimations = R.style.dialogUpInAnima;

            window.setAttributes(wl);

            tvBatteryLowText = batteryLowDialog.findViewById(R.id.tv_battery_tips);
            tvBatteryOk = batteryLowDialog.findViewById(R.id.tv_get);
            batteryLowDialog.findViewById(R.id.tv_get).setOnClickListener(this);
            tvBatteryOk.setTextColor(this.getResources().getColor(R.color.h12_more_red, null));
        }
        batteryLowDialog.show();
    }


    /**
     * Callbacks arrive from the activity once setUpgradeListener has registered this listener in
     * onCreateView.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onDataTransfored() {

        }

        @Override
        public void onUpgradeProgress(float progress) {
            // Capped so the label never reads 100% before onUpgradeFinished; a reported 100.0
            // shows as "99.9%".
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
            showUpgradSuccessDialog();

        }

        @Override
        public void onUpgradeFailed() {
            if (upgradeProgressDialog.isShowing()) {
                upgradeProgressDialog.dismiss();
            }
            showUpgradFailDialog();
            getAct().reconnectBleDevice();
        }

        @Override
        public void onGetBroadcast() {
        }
    };

    /**
     * Every device query and command in this fragment goes through this cast, so the hosting
     * activity must be a MainActivity.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }
}
