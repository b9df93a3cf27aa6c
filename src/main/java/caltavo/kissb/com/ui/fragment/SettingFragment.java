/*
 * The settings screen shows the current name and gender, and opens editor screens for name,
 * gender, health and ANC through gotoFragment. The name and gender editors get the current value
 * as an argument and have this screen as their target. Their result comes back through
 * onActivityResult, which updates the label, and for gender also the stored field. Editors are
 * added over this screen, which is hidden rather than removed, so its views and the gender field
 * survive until the editor pops.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.util.FragmentUtil;

/**
 * Settings behind a product screen's settings icon: name and gender (results come back from
 * SetNameFragment and SetGenderFragment), health and ANC.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SettingFragment";
    /**
     * The request codes tell onActivityResult which editor a result came from.
     */
    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_GENDER = 2;
    private TextView tvName, tvGender;
    /**
     * 0 means male and anything else female. The default 0 matches the label set when the view is
     * created.
     */
    private int gender = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_setting, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.rl_name).setOnClickListener(this);
        view.findViewById(R.id.rl_gender).setOnClickListener(this);
        view.findViewById(R.id.rl_health).setOnClickListener(this);
        view.findViewById(R.id.rl_anc).setOnClickListener(this);
        tvName = view.findViewById(R.id.tv_name);
        tvGender = view.findViewById(R.id.tv_gender);
        tvGender.setText(R.string.setting_male);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.rl_name:
                Bundle name = new Bundle();
                // The label's current text is passed so the editor starts from what is displayed.
                name.putString("name", tvName.getText().toString());
                gotoFragment(FragmentUtil.SET_NAME_FRAGMENT, name, REQUEST_NAME);
                break;
            case R.id.rl_gender:
                Bundle bundle = new Bundle();
                bundle.putInt("gender", gender);
                gotoFragment(FragmentUtil.SET_GENDER_FRAGMENT, bundle, REQUEST_GENDER);
                break;
            case R.id.rl_health:
                // A null bundle and a null request code mean no arguments and no result expected,
                // so no target is set.
                gotoFragment(FragmentUtil.HEALTH_FRAGMENT, null, null);
                break;
            case R.id.rl_anc:
                gotoFragment(FragmentUtil.SET_ANC_FRAGMENT, null, null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, as are unknown request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_NAME:
                    tvName.setText(data.getStringExtra("name"));
                    break;
                case REQUEST_GENDER:
                    // A missing extra reads as 0, which shows male. For example, 1 sets the female
                    // label.
                    gender = data.getIntExtra("gender", 0);
                    tvGender.setText(gender == 0 ? R.string.setting_male : R.string.setting_female);
                    break;
            }
        }
    }

    /**
     * Adds the mapped screen over this one, which is only hidden, so popping the back stack shows
     * it again. With a request code, this screen is the target of the result.
     */
    void gotoFragment(int fmId, Bundle bundle, Integer requestCode) {
        // An id that FragmentUtil does not map gives null, and then the tap does nothing.
        Fragment to = FragmentUtil.getFragmentById(fmId);
        if (to == null) {
            return;
        }
        if (bundle != null) {
            to.setArguments(bundle);
        }
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The order is enter, exit, pop-enter and pop-exit. The new screen slides in from the
        // right while the old one slides left. On pop, the closing screen slides out to the right.
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        // The current occupant of frame_main is hidden and, when a code is given, becomes the
        // result target. While this screen is showing, that occupant is this fragment.
        Fragment from = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (from != null) {
            ft.hide(from);
        }
        if (requestCode != null) {
            to.setTargetFragment(from, requestCode);
        }
        ft.add(R.id.frame_main, to, FragmentUtil.getTagById(fmId));
        // The same tag names both the fragment and its back-stack entry.
        ft.addToBackStack(FragmentUtil.getTagById(fmId));
        // commit only schedules the transaction, which runs later on the main thread.
        ft.commit();
    }
}
