/*
 * Edits a name in a text field that starts from the "name" argument. Save hands the text back to
 * the target fragment through its onActivityResult as a RESULT_OK intent and then pops the back
 * stack. Back pops without sending a result.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;

/**
 * Name editor. It starts from the "name" argument and returns the edited name to the target
 * fragment as the "name" extra.
 */
public class SetNameFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SetNameFragment";
    private EditText etName;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_set_name, container, false);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        v.findViewById(R.id.tv_save).setOnClickListener(this);
        etName = v.findViewById(R.id.et_name);
        // Arguments are optional: without them the field starts empty.
        if (getArguments() != null) {
            etName.setText(getArguments().getString("name"));
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_save:
                Intent intent = new Intent();
                intent.putExtra("name", etName.getText().toString());
                // The result goes straight into the target's onActivityResult, so a target
                // fragment and request code must have been set. SettingFragment.gotoFragment sets
                // them with REQUEST_NAME, and that callback then writes the text into its name
                // label. An empty field sends an empty string, since nothing is checked.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // The pop comes after delivery, so the target already holds the new name when it
                // is shown again.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }
}
