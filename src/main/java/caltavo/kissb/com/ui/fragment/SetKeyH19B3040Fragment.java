/*
 * Edits the four key-function slots (left and right, double and triple) of a KeyConfig read from
 * MainActivity. onCreateView builds two copies: originConfig is the baseline and tempConfig is the
 * working copy whose labels are shown. Tapping a slot opens DialogH19bSelectKeyFunFragment. Its
 * result comes back through onActivityResult, updates tempConfig, and shows the save/cancel bar
 * when tempConfig differs from originConfig. Save sends tempConfig to the activity only if no two
 * slots share a function, and the registered MessageListener reports the outcome.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.ui.fragment.dialog.DialogH19bSelectKeyFunFragment;

public class SetKeyH19B3040Fragment extends Fragment implements View.OnClickListener {

    public final static String TAG = "SetKeyH19B3040Fragment";
    /**
     * originConfig holds the values last read or confirmed saved, and tempConfig holds unsaved
     * edits. Comparing the two decides whether llEdit is shown.
     */
    private KeyConfig originConfig, tempConfig;

    /**
     * Slot ids passed to the dialog as "key" and returned in its result. They also decide which
     * slot's default label gets the default_key suffix in getTextByFunction.
     */
    public final static int KEY_LEFT_DOUBLE = 0;
    public final static int KEY_RIGHT_DOUBLE = 1;
    public final static int KEY_LEFT_TRIBLE = 2;
    public final static int KEY_RIGHT_TRIBLE = 3;

    /**
     * Bar holding save and cancel. It is visible only while tempConfig differs from originConfig.
     */
    private LinearLayout llEdit;

    /**
     * Function labels in the order used by getIndexByFunction: codes 1, 32, 16, 4 and 8 map to
     * indices 0 to 4.
     */
    private String[] fun = new String[5];
    private TextView tvLeftDouble, tvLeftTrible, tvRightDouble, tvRightTrible;

    public SetKeyH19B3040Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Labels are filled before setData runs below, because getTextByFunction reads them.
        fun[0] = getResources().getString(R.string.pause_play);
        fun[1] = getResources().getString(R.string.volume_down);
        fun[2] = getResources().getString(R.string.volume_up);
        fun[3] = getResources().getString(R.string.previous_song);
        fun[4] = getResources().getString(R.string.last_song);

        View view = inflater.inflate(R.layout.fm_h19b_set_key, container, false);

        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.tv_save).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.rl_left_double).setOnClickListener(this);
        view.findViewById(R.id.rl_right_double).setOnClickListener(this);
        view.findViewById(R.id.rl_left_triple).setOnClickListener(this);
        view.findViewById(R.id.rl_right_triple).setOnClickListener(this);

        tvLeftDouble = view.findViewById(R.id.tv_left_double_func);
        tvLeftTrible = view.findViewById(R.id.tv_left_triple_func);
        tvRightDouble = view.findViewById(R.id.tv_right_double_func);
        tvRightTrible = view.findViewById(R.id.tv_right_triple_func);

        // Both configs are built from the activity's current config, so before any edit they
        // compare equal and the bar stays hidden.
        originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
        tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
        setData();

        llEdit = view.findViewById(R.id.ll_edit);
        llEdit.setVisibility(View.GONE);

        // Registers for the set-key callback. onDestroy clears it by passing null.
        getAct().setUpgradeListener(messageListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener set in onCreateView so callbacks no longer reach this fragment.
        getAct().setUpgradeListener(null);
    }

    /**
     * Receives the result of setKeyConfig. On success the saved tempConfig values become the new
     * baseline, so the bar hides and later edits are compared against them, and then getKeyConfig
     * is called on the activity. On failure the edits are kept, so the user can save again or
     * cancel.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onSetKeyCallback(boolean success) {
            super.onSetKeyCallback(success);
            if(success) {
                originConfig = new KeyConfig(tempConfig.getBytes());
                Toast.makeText(getContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                llEdit.setVisibility(View.GONE);

                getAct().getKeyConfig();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                getAct().onBackPressed();
                break;
            }
            case R.id.rl_left_double: {
                // Each slot row opens the selection dialog with its slot id, the slot's current
                // code and the hasPause flag. Setting this fragment as target with request code 0
                // routes the choice back to onActivityResult. The other three cases differ only in
                // slot id and getter.
                DialogH19bSelectKeyFunFragment dialog = new DialogH19bSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_LEFT_DOUBLE);
                bundle.putInt("fun", tempConfig.getLeftDoubleClick());
                bundle.putBoolean("haspause", hasPause());
                dialog.setArguments(bundle);
                dialog.setTargetFragment(SetKeyH19B3040Fragment.this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
                break;
            }
            case R.id.rl_right_double: {
                DialogH19bSelectKeyFunFragment dialog = new DialogH19bSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_RIGHT_DOUBLE);
                bundle.putInt("fun", tempConfig.getRightDoubleClick());
                bundle.putBoolean("haspause", hasPause());
                dialog.setArguments(bundle);
                dialog.setTargetFragment(SetKeyH19B3040Fragment.this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
                break;
            }
            case R.id.rl_left_triple: {
                DialogH19bSelectKeyFunFragment dialog = new DialogH19bSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_LEFT_TRIBLE);
                bundle.putInt("fun", tempConfig.getLeftTribleClick());
                bundle.putBoolean("haspause", hasPause());
                dialog.setArguments(bundle);
                dialog.setTargetFragment(SetKeyH19B3040Fragment.this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
                break;
            }
            case R.id.rl_right_triple: {
                DialogH19bSelectKeyFunFragment dialog = new DialogH19bSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_RIGHT_TRIBLE);
                bundle.putInt("fun", tempConfig.getRightTribleClick());
                bundle.putBoolean("haspause", hasPause());
                dialog.setArguments(bundle);
                dialog.setTargetFragment(SetKeyH19B3040Fragment.this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
                break;
            }
            case R.id.tv_save: {
                // Sending is skipped when checkData finds two slots with the same code, and that
                // method has already shown the toast.
                if(checkData()) {
                    getAct().setKeyConfig(tempConfig);
                }
                break;
            }
            case R.id.tv_cancel: {
                // Discards edits by rebuilding both copies from the activity's config, then
                // redraws the labels and hides the bar.
                tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                setData();
                llEdit.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * The result is passed to the dialog as "haspause". H16, H19, H16_PNK and H19_B give false,
     * and every other type gives true.
     */
    boolean hasPause() {
        boolean pause = false;
        switch (getAct().getConnectedDeviceType()) {
            case VTProduct.H16:
            case VTProduct.H19:
            case VTProduct.H16_PNK:
            case VTProduct.H19_B:
                pause = false;
                break;
                default:
                    pause = true;
                    break;
        }
        return pause;
    }

    /**
     * Returns false at the first pair of slots holding the same code, after a long toast naming
     * both slots and the shared function. Pair indices follow the currents order (left double,
     * left triple, right double, right triple), which is what getTextByKey expects, not the KEY_
     * constants. For example, left double 32 and right double 32 stop at i=0, j=2, naming
     * double_left and double_right with the volume-down label.
     */
    boolean checkData() {
        boolean check = true;
        int[] currents = new int[]{
                tempConfig.getLeftDoubleClick(),
                tempConfig.getLeftTribleClick(),
                tempConfig.getRightDoubleClick(),
                tempConfig.getRightTribleClick()
        };
        for(int i=0; i<currents.length - 1; i++) {
            boolean flag = false;
            for(int j=i+1; j<currents.length; j++) {
                if(currents[i] == currents[j]) {
                    // Key -1 matches no slot, so the function label here never carries the
                    // default_key suffix.
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.set_key_tips, getTextByKey(i), getTextByKey(j), getTextByFunction(currents[i], -1)),
                            Toast.LENGTH_LONG).show();
                    flag = true;
                    break;
                }
            }
            if(flag) {
                return false;
            }
        }
        return check;
    }

    /**
     * Position is an index into checkData's currents array, and any value outside 0 to 3 yields an
     * empty string.
     */
    private String getTextByKey(int position) {
        String text = "";
        switch (position) {
            case 0: {
                text = getResources().getString(R.string.double_left);
                break;
            }
            case 1: {
                text = getResources().getString(R.string.triple_left);
                break;
            }
            case 2: {
                text = getResources().getString(R.string.double_right);
                break;
            }
            case 3: {
                text = getResources().getString(R.string.triple_right);
                break;
            }
        }
        return text;
    }

    /**
     * Redraws all four labels from tempConfig, passing each slot's own id so the default suffix
     * can apply.
     */
    private void setData() {
        tvLeftDouble.setText(getTextByFunction(tempConfig.getLeftDoubleClick(), KEY_LEFT_DOUBLE));
        tvLeftTrible.setText(getTextByFunction(tempConfig.getLeftTribleClick(), KEY_LEFT_TRIBLE));
        tvRightDouble.setText(getTextByFunction(tempConfig.getRightDoubleClick(), KEY_RIGHT_DOUBLE));
        tvRightTrible.setText(getTextByFunction(tempConfig.getRightTribleClick(), KEY_RIGHT_TRIBLE));
    }

    /**
     * Maps a device function code to its label. Codes 1, 32, 16, 4 and 8 pick fun[0] to fun[4],
     * and any other code falls back to the pause/play label. The key is the slot being shown (0
     * left double, 1 right double, 2 left triple, 3 right triple), and the default_key suffix is
     * added only when the code matches that slot's default. For example, code 32 with key 0 shows
     * the volume-down label plus the suffix, while key -1 never gets the suffix.
     */
    String getTextByFunction(int function, int key) {
        String text ;
        switch (function) {
            case 1: {
                text = fun[0];
                break;
            }
            case 32: {
                text = fun[1] + (key == KEY_LEFT_DOUBLE ? getResources().getString(R.string.default_key) : "");
                break;
            }
            case 16: {
                text = fun[2] + (key == KEY_LEFT_TRIBLE ? getResources().getString(R.string.default_key) : "");
                break;
            }
            case 4: {
                text = fun[3] + (key == KEY_RIGHT_DOUBLE ? getResources().getString(R.string.default_key) : "");
                break;
            }
            case 8: {
                text = fun[4] + (key == KEY_RIGHT_TRIBLE ? getResources().getString(R.string.default_key) : "");
                break;
            }
            default: {
                text = fun[0];
                break;
            }
        }
        return text;
    }

    /**
     * Index into fun for a function code, using the same mapping as getTextByFunction. Unknown
     * codes give 0, matching the pause/play fallback there.
     */
    int getIndexByFunction(int function) {
        int index = 0;
        switch (function) {
            case 1: {
                index = 0;
                break;
            }
            case 32: {
                index = 1;
                break;
            }
            case 16: {
                index = 2;
                break;
            }
            case 4: {
                index = 3;
                break;
            }
            case 8: {
                index = 4;
                break;
            }
        }
        return index;
    }

    void changeData(int key, boolean add) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only confirmed results with request code 0, the code the slot dialogs use, are applied.
        // A value of -1 for either extra means no valid choice and leaves everything unchanged.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            int key = data.getIntExtra("key", -1);
            int function = data.getIntExtra("fun", -1);

            if(key != -1 && function != -1) {
                switch (key) {
                    case SetKeyH19B3040Fragment.KEY_LEFT_DOUBLE: {
                        tempConfig.setLeftDoubleClick(function);
                        tvLeftDouble.setText(getTextByFunction(tempConfig.getLeftDoubleClick(), KEY_LEFT_DOUBLE));
                        break;
                    }
                    case SetKeyH19B3040Fragment.KEY_LEFT_TRIBLE: {
                        tempConfig.setLeftTribleClick(function);
                        tvLeftTrible.setText(getTextByFunction(tempConfig.getLeftTribleClick(), KEY_LEFT_TRIBLE));
                        break;
                    }
                    case SetKeyH19B3040Fragment.KEY_RIGHT_DOUBLE: {
                        tempConfig.setRightDoubleClick(function);
                        tvRightDouble.setText(getTextByFunction(tempConfig.getRightDoubleClick(), KEY_RIGHT_DOUBLE));
                        break;
                    }
                    case SetKeyH19B3040Fragment.KEY_RIGHT_TRIBLE: {
                        tempConfig.setRightTribleClick(function);
                        tvRightTrible.setText(getTextByFunction(tempConfig.getRightTribleClick(), KEY_RIGHT_TRIBLE));
                        break;
                    }
                }

                // Compares all four slots rather than only the changed one, so picking a slot's
                // original value again hides the bar once every slot matches.
                if(tempConfig.getLeftDoubleClick() == originConfig.getLeftDoubleClick() &&
                    tempConfig.getLeftTribleClick() == originConfig.getLeftTribleClick() &&
                    tempConfig.getRightDoubleClick() == originConfig.getRightDoubleClick() &&
                    tempConfig.getRightTribleClick() == originConfig.getRightTribleClick()) {
                    llEdit.setVisibility(View.GONE);
                } else {
                    llEdit.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Casts the host activity. The fragment relies on being hosted by MainActivity for config
     * access and listener registration.
     */
    public MainActivity getAct() {
        return (MainActivity)getActivity();
    }
}
