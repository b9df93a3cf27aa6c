/*
 * Shows a two-option gender picker with a check icon on the current choice, read from the "gender"
 * argument (0 marks male, any other value female). Tapping an option moves the icon and hands an
 * Intent carrying "gender" as 0 or 1 to the target fragment's onActivityResult, with RESULT_OK and
 * the target request code. It then pops the back stack. The caller must set both the arguments
 * bundle and a target fragment first, and the back icon leaves without reporting a result.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;

public class SetGenderFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SetGenderFragment";
    private TextView tvMale;
    private TextView tvFemale;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_set_gender, container, false);
        tvMale = v.findViewById(R.id.tv_male);
        tvFemale = v.findViewById(R.id.tv_female);
        tvFemale.setOnClickListener(this);
        tvMale.setOnClickListener(this);
        // One drawable is placed as the right-hand compound drawable of the chosen option, and the
        // other option's is cleared to null.
        Drawable drawable = getResources().getDrawable(R.mipmap.ic_selected);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        // getInt yields 0 when the key is absent, so a bundle without "gender" shows male as
        // selected. A null arguments bundle throws here.
        int gender = getArguments().getInt("gender");
        if (gender == 0) {
            tvMale.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            tvFemale.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            tvMale.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvFemale.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_female:
                Drawable drawable = getResources().getDrawable(R.mipmap.ic_selected);
                tvMale.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                tvFemale.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("gender", 1);
                intent.putExtras(bundle);
                // The target is called directly, so it receives the result synchronously, before
                // the pop below removes this screen.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_male:
                Drawable drawable2 = getResources().getDrawable(R.mipmap.ic_selected);
                tvMale.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable2, null);
                tvFemale.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                Intent intent2 = new Intent();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("gender", 0);
                intent2.putExtras(bundle2);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent2);
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }
}
