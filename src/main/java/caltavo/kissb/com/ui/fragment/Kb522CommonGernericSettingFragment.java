/*
 * Shows a device settings screen with the firmware version, a language row and the current ambient
 * sound mode, and lets the user change that mode in a dialog that slides up from the bottom. The
 * mode object comes from the hosting MainActivity when the view is built. The dialog changes only
 * its own views until the confirm button writes the choice into that same object and hands it back
 * to the activity. setEncModeView shows the stored mode on the main screen, and showAmbientDialog
 * shows it inside the dialog. Screens opened through gotoFragment are pushed over this one and
 * report back through onActivityResult, matched by request code.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.models.EncMode;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;

public class Kb522CommonGernericSettingFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = "Kb522CommonGernericSettingFragment";
    private ImageView ivBack;
    private ImageView ivLogo;
    private TextView tvLan;
    private TextView tvName;
    private TextView tvTitle;
    private TextView tvLine1, tvLine2;
    private LinearLayout llMain;
    private TextView tvVersion, tvEncMode;
    private RelativeLayout rlAmbient, rlLanguage;
    /**
     * Ambient mode shared with the activity. It is read in onCreateView and changed in place by
     * the dialog's confirm step.
     */
    private EncMode mode;
    /**
     * Created on the first showAmbientDialog call and then reused. The dialog's child views are
     * cached in the fields below, which stay null until then.
     */
    private Dialog ambientDialog;
    /**
     * Slider positions 0 to 6 map to stored reduction levels 1 to 7.
     */
    private SeekBar sbVolume;
    private TextView tvPause, tvReduce;
    private ImageView ivPause, ivReduce;
    private TextView tvGender;
    /**
     * Indices returned by the picker screens. lang indexes lanString, so only 0 and 1 fit.
     */
    private int gender = 0;
    private int lang = 0;
    private String lanString[] = new String[2];
    /**
     * Request codes passed to gotoFragment and matched in onActivityResult.
     */
    private static final int REQUEST_GENDER = 1;
    private static final int REQUEST_LAN = 2;
    private static final int REQUEST_NAME = 3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fm_generic_setting_3040, container, false);
        llMain = view.findViewById(R.id.ll_main);
        ( (BaseFragmentActivity) getActivity() ).changStatusIconColor(true);
        ivBack = view.findViewById(R.id.iv_back);
        tvLine1 = view.findViewById(R.id.line1);
        tvLine2 = view.findViewById(R.id.line2);
        // The back button is wired through findClickView, while the ambient row below registers
        // this fragment directly.
        findClickView(view, R.id.iv_back);
        tvName = view.findViewById(R.id.tv_name);
        tvLan = view.findViewById(R.id.tv_lang);
        rlLanguage = view.findViewById(R.id.rl_language);
        tvVersion = view.findViewById(R.id.tv_firmware);
        tvVersion.setText(getAct().getVersionString());
        tvTitle = view.findViewById(R.id.tv_title);
        ivLogo = view.findViewById(R.id.iv_top_logo);
        rlLanguage.setVisibility(View.VISIBLE);
        rlAmbient = view.findViewById(R.id.rl_ambient);
        rlAmbient.setOnClickListener(this);
        // Fetched once per view creation. Later edits change this same instance, not a fresh copy.
        mode = getAct().fetchEncMode();
        tvEncMode = view.findViewById(R.id.tv_ambient_mode);
        // The language row shows one fixed string and its compound drawables are cleared, so no
        // indicator icon is drawn beside it.
        tvLan.setText(R.string.only_jp);
        tvLan.setCompoundDrawables(null, null, null, null);
        setEncModeView();
        return view;
    }

    /**
     * Mode 0 shows the pause label. Any other mode shows the reduction text with the stored level
     * times ten, so a stored level of 3 is shown as 30.
     */
    void setEncModeView()
    {
        if(mode != null && mode.getMode() == 0)
        {
            tvEncMode.setText(R.string.ambient_mode_pause);
        }
        else
        {
            tvEncMode.setText(getResources().getString(R.string.ambient_mode_volume_reduce,
                                                       mode.getVolumeReduceTo() * 10));
        }
    }

    /**
     * Clicks are routed through an EventListener built around this fragment. The unchecked cast
     * returns the view as whatever View subtype the caller assigns it to.
     */
    public <T extends View> T findClickView(View parent, int id)
    {
        View v = parent.findViewById(id);
        v.setOnClickListener(new EventListener(this));
        return (T) v;
    }

    /**
     * Switches the background, logo, title colour, back icon and both divider colours between the
     * H12 set and the default set. It uses fields assigned in onCreateView, so call it only after
     * the view exists.
     */
    public void setH12Theme(boolean isH12)
    {
        if(isH12)
        {
            llMain.setBackground(getResources().getDrawable(R.mipmap.pc_h12_bg, null));
            ivLogo.setImageResource(R.mipmap.ic_gray_logo);
            tvTitle.setTextColor(getResources().getColor(R.color.h12_gray, null));
            ivBack.setImageResource(R.mipmap.ic_gray_back);
            tvLine2.setBackgroundColor(getResources().getColor(R.color.h12_divider, null));
            tvLine1.setBackgroundColor(getResources().getColor(R.color.h12_divider, null));
        }
        else
        {
            llMain.setBackground(getResources().getDrawable(R.mipmap.white_bg, null));
            ivLogo.setImageResource(R.mipmap.iot_logo);
            tvTitle.setTextColor(getResources().getColor(R.color.blackAnc, null));
            ivBack.setImageResource(R.mipmap.ic_back);
            tvLine2.setBackgroundColor(getResources().getColor(R.color.dividerColor, null));
            tvLine1.setBackgroundColor(getResources().getColor(R.color.dividerColor, null));
        }
    }

    @Override
    public void onClick(View view)
    {
        // One handler serves both the main screen and the dialog rows, because showAmbientDialog
        // registers this fragment on its views as well.
        switch (view.getId())
        {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_ambient:
                showAmbientDialog();
                break;
            // Choosing pause only updates the dialog: it highlights the text, disables the slider
            // and moves the check mark. Nothing is stored until confirm.
            case R.id.rl_ambient_pause:
                tvPause.setTextColor(getResources().getColor(R.color.textColor, null));
                tvReduce.setTextColor(getResources().getColor(R.color.hintColor, null));
                sbVolume.setEnabled(false);
                ivPause.setVisibility(View.VISIBLE);
                ivReduce.setVisibility(View.GONE);
                break;
            // Choosing reduce enables the slider and moves the check mark. The stored mode is
            // still unchanged at this point.
            case R.id.rl_ambient_volume_reduce:
                tvPause.setTextColor(getResources().getColor(R.color.hintColor, null));
                tvReduce.setTextColor(getResources().getColor(R.color.textColor, null));
                sbVolume.setEnabled(true);
                ivPause.setVisibility(View.GONE);
                ivReduce.setVisibility(View.VISIBLE);
                break;
            // Opens the language picker with the current index. Its answer comes back in
            // onActivityResult under REQUEST_LAN.
            case R.id.rl_language:
                Bundle bundle = new Bundle();
                bundle.putInt("lan", lang);
                gotoFragment(FragmentUtil.SET_LAN_FRAGMENT, bundle, REQUEST_LAN);
                break;
            case R.id.tv_sure:
                // Confirm only acts while the dialog is showing. The selection is read from
                // whichever check mark is visible, not from a separate flag.
                if(ambientDialog != null && ambientDialog.isShowing())
                {
                    ambientDialog.dismiss();
                    if(ivPause.getVisibility() == View.VISIBLE)
                    {
                        // Pause leaves the previously stored reduction level as it was, so
                        // reopening the dialog restores that slider position.
                        mode.setMode((byte) 0);
                    }
                    else
                    {
                        mode.setMode((byte) 1);
                        // Stores the slider position plus one. Position 2 is stored as level 3 and
                        // shown as 30.
                        mode.setVolumeReduceTo((byte) (sbVolume.getProgress() + 1));
                    }
                    setEncModeView();
                    // The main label is refreshed first, and then the same mutated object is
                    // passed to the activity.
                    getAct().setEncMode(mode);
                    Toast.makeText(getContext(), R.string.set_ambient_tips, Toast.LENGTH_SHORT)
                         .show();
                }
                break;
        }
    }

    void showAmbientDialog()
    {
        // The dialog and its listeners are built only once. Later calls skip straight to
        // refreshing the state below.
        if(ambientDialog == null)
        {
            ambientDialog = new Dialog(getContext(), R.style.mdialog);
            ambientDialog.setContentView(R.layout.dialog_ambient);
            ambientDialog.setCancelable(true);
            Window window = ambientDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            // windowAnimations is set after the first setAttributes, so the second setAttributes
            // call is the one that applies the slide-in animation.
            window.setGravity(Gravity.BOTTOM);
            layoutParams.windowAnimations = R.style.dialogBottomInAnima;
            window.setAttributes(layoutParams);
            sbVolume = ambientDialog.findViewById(R.id.sb_volume);
            // A max of 6 gives seven positions, which the +1 offset turns into levels 1 to 7.
            sbVolume.setMax(6);
            ambientDialog.findViewById(R.id.rl_ambient_pause)
                         .setOnClickListener(this);
            ambientDialog.findViewById(R.id.rl_ambient_volume_reduce)
                         .setOnClickListener(this);
            tvPause = ambientDialog.findViewById(R.id.tv_ambient_pause);
            tvReduce = ambientDialog.findViewById(R.id.tv_ambient_reduce);
            ivPause = ambientDialog.findViewById(R.id.iv_pause_selected);
            ivReduce = ambientDialog.findViewById(R.id.iv_pause_reduce);
            ambientDialog.findViewById(R.id.tv_sure)
                         .setOnClickListener(this);
            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Fires for user drags and for the setProgress call below. Position 0 is
                    // labelled 10 and position 6 is labelled 70.
                    tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,
                                                               (progress + 1) * 10));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });
        }
        // Turns the stored level back into a slider position. Level 3 becomes position 2.
        sbVolume.setProgress(mode.getVolumeReduceTo() - 1);
        // Each opening resets the highlights, check marks and label from the stored mode, which
        // discards any choice that was never confirmed.
        if(mode.getMode() == 0)
        {
            tvPause.setTextColor(getResources().getColor(R.color.textColor, null));
            tvReduce.setTextColor(getResources().getColor(R.color.hintColor, null));
            sbVolume.setEnabled(false);
            ivPause.setVisibility(View.VISIBLE);
            ivReduce.setVisibility(View.GONE);
            tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,
                                                       mode.getVolumeReduceTo() * 10));
        }
        else
        {
            tvPause.setTextColor(getResources().getColor(R.color.hintColor, null));
            tvReduce.setTextColor(getResources().getColor(R.color.textColor, null));
            sbVolume.setEnabled(true);
            ivPause.setVisibility(View.GONE);
            ivReduce.setVisibility(View.VISIBLE);
            tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,
                                                       mode.getVolumeReduceTo() * 10));
        }
        ambientDialog.show();
    }

    /**
     * Pushes the fragment that FragmentUtil returns for fragmentId over the content frame and adds
     * it to the back stack.
     */
    void gotoFragment(int fragmentId, Bundle bundle, Integer requestCode)
    {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                                                       .beginTransaction();
        // The four animations are used for enter, exit, and then for the pop back: returning to
        // this screen and leaving the pushed one.
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out,
                                        R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(fragmentId);
        if(bundle != null)
        {
            fragment.setArguments(bundle);
        }
        // An unknown id yields no fragment. The transaction is then left uncommitted and nothing
        // changes on screen.
        if(fragment == null)
        {
            return;
        }
        Fragment currentFragment = getActivity().getSupportFragmentManager()
                                     .findFragmentById(R.id.frame_main);
        if(currentFragment != null)
        {
            // Hiding instead of replacing keeps the current fragment's views and state, so popping
            // the back stack shows it again as it was.
            transaction.hide(currentFragment);
        }
        if(requestCode != null)
            fragment.setTargetFragment(currentFragment, requestCode);
        // The tag and the back stack name are the same fixed string for every fragment pushed
        // here.
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result is ignored, and data is read without a null check.
        if(resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_GENDER:
                    // The gender picker's int chooses the label: 0 shows the first label and any
                    // other value shows the second.
                    gender = data.getIntExtra("gender", 0);
                    tvGender.setText(gender == 0 ? "男" : "女");
                    break;
                case REQUEST_LAN:
                    lang = data.getIntExtra("lan", 0);
                    // lang is used directly as an index into the two-entry lanString array.
                    tvLan.setText(lanString[lang]);
                    // The activity receives the index shifted by one, so index 0 is sent as 1.
                    getAct().setVoicePromptLan(lang + 1);
                    break;
                case REQUEST_NAME:
                    tvName.setText(data.getStringExtra("name"));
                    break;
            }
        }
    }

    /**
     * Casts the host on every call. The result is null while the fragment is detached.
     */
    public MainActivity getAct()
    {
        return (MainActivity) getActivity();
    }
}
