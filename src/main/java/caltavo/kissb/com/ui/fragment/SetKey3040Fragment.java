/*
 * Shows which function is assigned to each of four key slots (left and right, double and triple),
 * lets the user change them through DialogSelectKeyFunFragment, and sends the edited KeyConfig to
 * MainActivity. Two configs are kept: originConfig is the baseline read from the activity and
 * tempConfig takes the edits, and the edit bar llEdit is shown only while their four slots differ.
 * A pick comes back through onActivityResult. Saving is allowed only when checkData finds no
 * function used twice, and the activity reports the outcome through messageListener, which on
 * success makes the edited config the new baseline. The listener is registered in onCreateView and
 * cleared in onDestroy.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.ui.fragment.dialog.DialogSelectKeyFunFragment;

public class SetKey3040Fragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SetKey3040Fragment";

    /**
     * Slot ids passed as "key" to the dialog and read back in onActivityResult, and also used by
     * getTextByFunction to decide whether to add the default marker.
     */
    public static final int KEY_LEFT_DOUBLE = 0;
    public static final int KEY_RIGHT_DOUBLE = 1;
    public static final int KEY_LEFT_TRIBLE = 2;
    public static final int KEY_RIGHT_TRIBLE = 3;

    private TextView tvLeftDouble;
    private TextView tvLeftTrible;
    private TextView tvRightDouble;
    private TextView tvRightTrible;
    private LinearLayout llEdit;
    /**
     * Baseline for the change check in onActivityResult; tempConfig is what the rows show and what
     * save sends.
     */
    private KeyConfig originConfig;
    private KeyConfig tempConfig;

    /**
     * Labels indexed in the order getIndexByFunction returns: play/pause, volume down, volume up,
     * previous, next; filled in onCreateView before any text is drawn.
     */
    private String[] fun = new String[5];

    /**
     * Receives the device's answer to setKeyConfig; it is only reached after a save that passed
     * checkData.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onSetKeyCallback(boolean state) {
            super.onSetKeyCallback(state);

            if (state) {
                // Rebuilding the baseline from the saved bytes means a later pick is compared
                // against what the device now holds, not the config read at startup.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // These must be filled before setData below, since getTextByFunction returns entries of
        // fun.
        fun[0] = getResources().getString(R.string.pause_play);
        fun[1] = getResources().getString(R.string.volume_down);
        fun[2] = getResources().getString(R.string.volume_up);
        fun[3] = getResources().getString(R.string.previous_song);
        fun[4] = getResources().getString(R.string.last_song);

        View view = inflater.inflate(R.layout.fm_set_key, container, false);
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

        // Both configs start from the activity's current bytes, so the rows match the device and
        // the edit bar stays hidden until a pick differs.
        originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
        tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());

        setData();

        llEdit = view.findViewById(R.id.ll_edit);
        llEdit.setVisibility(View.GONE);

        // Set after llEdit is found, because the callback hides llEdit on success.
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
        // Clears the registration made in onCreateView so callbacks stop reaching this fragment
        // once it is destroyed.
        getAct().setUpgradeListener(null);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getAct().onBackPressed();
                break;
            case R.id.rl_left_double: {

                // Each row opens the same dialog with its slot id and current function code;
                // setTargetFragment with request code 0 routes the result to onActivityResult,
                // which ignores other codes.
                DialogSelectKeyFunFragment dialog = new DialogSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_LEFT_DOUBLE);
                bundle.putInt("fun", tempConfig.getLeftDoubleClick());
                bundle.putBoolean("haspause", false);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");


            }
            break;
            case R.id.rl_right_double: {
                DialogSelectKeyFunFragment dialog = new DialogSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_RIGHT_DOUBLE);
                bundle.putInt("fun", tempConfig.getRightDoubleClick());
                bundle.putBoolean("haspause", false);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
            }
            break;
            case R.id.rl_left_triple: {
                DialogSelectKeyFunFragment dialog = new DialogSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_LEFT_TRIBLE);
                bundle.putInt("fun", tempConfig.getLeftTribleClick());
                bundle.putBoolean("haspause", false);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
            }
            break;
            case R.id.rl_right_triple: {
                DialogSelectKeyFunFragment dialog = new DialogSelectKeyFunFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("key", KEY_RIGHT_TRIBLE);
                bundle.putInt("fun", tempConfig.getRightTribleClick());
                bundle.putBoolean("haspause", false);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "DialogSetKeyFragment");
            }
            break;

            // Cancel drops pending edits by rereading both configs from the activity, redrawing
            // the rows and hiding the edit bar.
            case R.id.tv_cancel: {
                tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                setData();
                llEdit.setVisibility(View.GONE);
            }
            break;
            case R.id.tv_save: {
                // Nothing is sent when two slots share a function; checkData has already shown a
                // toast naming them.
                if(checkData()){
                    getAct().setKeyConfig(tempConfig);
                }

            }
            break;
        }

    }

    /**
     * Returns false for the five listed device types (the cases fall through to one return) and
     * true for any other.
     */
    boolean hasPause(){
        // these connected device types have no pause function
        switch (getAct().getConnectedDeviceType()){
            case VTProduct.H16:
            case VTProduct.H19:
            case VTProduct.H16_PNK:
            case VTProduct.H16_TSO:
            case VTProduct.H19_B:

                return false;
        }
        return true;
    }

    boolean checkData(){
        // index order: left double, left triple, right double, right triple
        int functions[] = {tempConfig.getLeftDoubleClick(),tempConfig.getLeftTribleClick(),tempConfig.getRightDoubleClick(),tempConfig.getRightTribleClick()};

        // Visits each of the six unordered pairs once and stops at the first match. Example:
        // functions {32,16,32,8} matches at i=0, j=2, so the tip names double left and double
        // right with the label from getTextByFunction(32,-1).
        for(int i = 0;i <3;i++){
            for(int j = i+1;j<4;j++){
                if(functions[i] == functions[j]){


                    // Passing -1 as key matches no slot constant, so the function label in the tip
                    // never carries the default marker.
                    String tips = getResources().getString(R.string.set_key_tips,getTextByKey(i),getTextByKey(j),getTextByFunction(functions[i],-1));
                    Toast.makeText(getContext(),tips,Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }
        return true;
    }

    // index is a position in the array built in checkData
    private String getTextByKey(int index){
        // These positions differ from the KEY_ constants: position 1 is left triple here, while
        // KEY_LEFT_TRIBLE is 2. Any other index yields an empty string.
        switch (index){
            case 0:return getResources().getString(R.string.double_left);
            case 1:return getResources().getString(R.string.triple_left);
            case 2:return getResources().getString(R.string.double_right);
            case 3:return getResources().getString(R.string.triple_right);
        }
        return "";

    }


    /**
     * Draws all four rows from tempConfig; it needs the text views found and fun filled first.
     */
    private void setData() {

        tvLeftDouble.setText(getTextByFunction(tempConfig.getLeftDoubleClick(), KEY_LEFT_DOUBLE));
        tvLeftTrible.setText(getTextByFunction(tempConfig.getLeftTribleClick(), KEY_LEFT_TRIBLE));
        tvRightDouble.setText(getTextByFunction(tempConfig.getRightDoubleClick(), KEY_RIGHT_DOUBLE));
        tvRightTrible.setText(getTextByFunction(tempConfig.getRightTribleClick(), KEY_RIGHT_TRIBLE));

    }

    // function codes: 1 play/pause, 32 volume down, 16 volume up, 4 previous, 8 next
    String getTextByFunction(int function,int key) {
        // The default marker is added only when a slot holds the function paired with it: 32 on
        // left double, 16 on left triple, 4 on right double, 8 on right triple. Example: (32,
        // KEY_LEFT_DOUBLE) gives the volume-down label plus default_key, while (32,
        // KEY_RIGHT_DOUBLE) gives the label alone. Unknown codes fall back to the play/pause
        // label.
        switch (function) {
            case 1:
                return fun[0];
            case 32:
                return fun[1] + ((key==KEY_LEFT_DOUBLE)?getResources().getString(R.string.default_key):"");
            case 16:
                return fun[2] + ((key==KEY_LEFT_TRIBLE)?getResources().getString(R.string.default_key):"");
            case 4:
                return fun[3] + ((key==KEY_RIGHT_DOUBLE)?getResources().getString(R.string.default_key):"");
            case 8:
                return fun[4] + ((key==KEY_RIGHT_TRIBLE)?getResources().getString(R.string.default_key):"");
            default:
                return fun[0];
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the dialogs opened in onClick with request code 0 and accepted with
        // RESULT_OK are handled.
        if (requestCode != 0) return;
        if (resultCode != Activity.RESULT_OK) return;
        int key = data.getIntExtra("key", -1);
        int function = data.getIntExtra("fun", -1);
        // A missing "key" or "fun" extra reads as -1, and the result is dropped without changing
        // tempConfig.
        if (key == -1 || function == -1) return;
        // Only the chosen slot is updated and redrawn; a key value outside the four constants
        // changes nothing but still runs the comparison below.
        switch (key) {
            case KEY_LEFT_DOUBLE: {
                tempConfig.setLeftDoubleClick(function);
                tvLeftDouble.setText(getTextByFunction(tempConfig.getLeftDoubleClick(), KEY_LEFT_DOUBLE));
            }
            break;
            case KEY_LEFT_TRIBLE:
                tempConfig.setLeftTribleClick(function);
                tvLeftTrible.setText(getTextByFunction(tempConfig.getLeftTribleClick(), KEY_LEFT_TRIBLE));
                break;
            case KEY_RIGHT_DOUBLE:
                tempConfig.setRightDoubleClick(function);
                tvRightDouble.setText(getTextByFunction(tempConfig.getRightDoubleClick(), KEY_RIGHT_DOUBLE));
                break;
            case KEY_RIGHT_TRIBLE:
                tempConfig.setRightTribleClick(function);
                tvRightTrible.setText(getTextByFunction(tempConfig.getRightTribleClick(), KEY_RIGHT_TRIBLE));
                break;
        }
        // The bar is hidden again if the user picks the original functions back, so it reflects
        // real differences rather than whether any pick was made.
        if (tempConfig.getLeftDoubleClick() == originConfig.getLeftDoubleClick()
                && tempConfig.getLeftTribleClick() == originConfig.getLeftTribleClick()
                && tempConfig.getRightDoubleClick() == originConfig.getRightDoubleClick()
                && tempConfig.getRightTribleClick() == originConfig.getRightTribleClick()) {
            llEdit.setVisibility(View.GONE);
        } else {
            llEdit.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The host activity must be a MainActivity or the cast throws; while the fragment is detached
     * getActivity returns null, and the callers here would then fail.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    void changeData(int position, boolean isChecked) {


    }

    /**
     * Maps a function code to its position in fun, in the same code order getTextByFunction uses;
     * unknown codes give 0.
     */
    int getIndexByFunction(int function) {
        switch (function) {
            case 1:
                return 0;
            case 32:
                return 1;
            case 16:
                return 2;
            case 4:
                return 3;
            case 8:
                return 4;
            default:
                return 0;

        }
    }


}
