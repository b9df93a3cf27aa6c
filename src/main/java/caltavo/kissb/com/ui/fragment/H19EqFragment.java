/*
 * Shows an equalizer screen for the connected headset model, with a grid of stored presets and a
 * band editor. The preset record is read from one of three preference stores picked by device
 * type, and saveData writes it back to the same store. Picking a preset or dragging a band
 * converts the ten band values to device values, using per-model scaling and offsets in
 * toEqSetting, and hands them to the host MainActivity. When the conversion without offsets in
 * toEqSettingZero rounds to all zeros, it asks the host to reset instead. lastData holds the bands
 * last applied so that repeated callbacks are skipped. Only records after index 7 can be edited,
 * and edits are stored in record 8.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blog.www.guideview.Guide;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EqProSetting;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.H19EqRecordBean;
import caltavo.kissb.com.ui.adapter.EqViewHolder;
import caltavo.kissb.com.ui.adapter.H19EqViewAdapter;
import caltavo.kissb.com.ui.widget.H19EqProView;

public class H19EqFragment extends Fragment implements View.OnClickListener, H19EqProView.OnBankValueChangeListener, OnBackPressed, H19EqViewAdapter.OnItemClickListener {
    public static final String TAG = "H19EqFragment";

    private H19EqProView eqView;
    private RecyclerView rvEq;
    private H19EqViewAdapter eqViewAdapter;
    private TextView tvReset;
    private Dialog nameDialog;
    private ImageView ivDelete;
    private EditText etName;
    /**
     * The preset list parsed from preferences in onCreateView. saveData persists every change by
     * serializing this whole object.
     */
    private H19EqRecordBean eqRecord;
    /**
     * Band values last shown or sent, one for each of the ten bands. onBankValueChanged compares
     * against it to ignore callbacks that leave a band unchanged.
     */
    private float[] lastData = new float[10];

    /**
     * Per-model offsets, one per band, that toEqSetting adds after scaling. For example, on H16 a
     * band 1 value of 0 is sent as -6.
     */
    private int[] H16_EQ_BASIC_VALUE={0,-6,-3,-2,1,0,-4,-4,-4,-4};
    private int[] H16_PNK_EQ_BASIC_VALUE={0,-6,-3,-1,1,0,-4,-5,-5,-5};
    private int[] H16_SKA_EQ_BASIC_VALUE={0,-6,-3,-2,1,0,-4,-5,-4,-4};
    private int[] H19_PNK_EQ_BASIC_VALUE={0,-3,-4,-3,-4,1,3,2,-2,-3};
    private int[] H19B_PNK_EQ_BASIC_VALUE={0,-3,-4,-3,-4,1,3,2,0,-1};
    private int[] H26E_EQ_BASIC_VALUE={-9,-3,-4,-2,3,2,2,0,-1,2};
    private int[] H16E_EQ_BASIC_BALUE={0,2,1,-1,1,-1,1,-3,-1,-1};
    private int[] HSN_EQ_BASIC_BALUE={0,-6,-3,-2,1,0,-4,-4,-4,-4};
    private int[] H16E_PNK_EQ={0,2,2,0,2,-1,-2,-3,-1,0};

    /**
     * Multipliers for positive bands on converted device types other than H16E and H16E_PNK. For
     * example, band 0 at 3 gives round(3 * 1.67) = 5.
     */
    private float[] DELTA_H16={1.67f,1.33f,1.00f,1.00f,1.33f,1.67f,2.00f,2.00f,2.00f,2.00f};
    private int[] H19E_EQ_BASIC_VALUE={-5,-4,-6,4,2,3,-1,1,-1,-3};
    private float[] DELTA_H16E={0.66f,0.66f,0.66f,0.66f,0.66f,0.66f,0.66f,0.66f,0.66f,0.66f};
    private float[] DELTA_H16E_NEGTIVE={1.33f,1.33f,1.33f,1.33f,1.33f,1.33f,1.33f,1.33f,1.33f,1.33f};


    private Guide guide1;
    private Guide guide2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fm_set_h19_eq, container, false);
        root.findViewById(R.id.iv_back).setOnClickListener(this);
        eqView = root.findViewById(R.id.eqView);
        eqView.setOnBankValueChangeListener(this);
        eqView.setEnabled(true);
        rvEq=root.findViewById(R.id.rv_eq);
        tvReset=root.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(this);
        // The record must be parsed before the adapter and the selection lookup below, because
        // both read its list.
        eqRecord= JSON.toJavaObject(getEqRecordString(),H19EqRecordBean.class);
        getAct().getEqSetting();
        initialView();
        eqViewAdapter=new H19EqViewAdapter(getContext(),eqRecord.getRecords(),false);
        rvEq.setLayoutManager(new GridLayoutManager(getContext(),3));
        rvEq.setAdapter(eqViewAdapter);
        eqViewAdapter.setListener(this);
        // Records 0 to 7 are fixed presets whose bands can't be dragged. Index 8 and above enable
        // the editor, as in onItemClicked.
        int selectedIndex=getSelectedIndex();
        if(selectedIndex>7){
            eqView.setEnabled(true);
        }else {
            eqView.setEnabled(false);
        }
        // Posted so it runs from the view's message queue after this method returns. lastData gets
        // a cloned array, so later writes into the record's bands don't move the comparison
        // baseline.
        eqView.post(new Runnable() {
            @Override
            public void run() {
                eqView.setData(eqRecord.getRecords().get(selectedIndex));
                lastData = eqRecord.getRecords().get(selectedIndex).getBands().clone();
            }
        });
        eqView.setProduct(getAct().getConnectedDeviceType());
        return root;
    }

    /**
     * Returns the first record flagged selected, or 0 when none is, so the first preset is shown
     * by default.
     */
    private int getSelectedIndex(){
        for (int i = 0; i <eqRecord.getRecords().size() ; i++) {
            if(eqRecord.getRecords().get(i).isSelected()){
               return i;
            }
        }
        return 0;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            }
            case R.id.tv_cancel: {
                if (nameDialog != null) {
                    if (nameDialog.isShowing()) {
                        nameDialog.dismiss();
                    }
                }
                break;
            }
            case R.id.tv_reset:{
                // lastData is zeroed as well, so the next drag compares against the flat curve.
                eqView.reset();
                for (int i = 0; i <10 ; i++) {
                    lastData[i]=0;
                }
                // H16E is sent an all-zero setting through the conversion, so its base offsets
                // still apply. Other types get a plain reset.
                if(getAct().getConnectedDeviceType()==VTProduct.H16E){
                    Log.d(TAG, "is H16E");
                    EqProSetting flatSetting=new EqProSetting(lastData);

                    getAct().setEqSetting(toEqSetting(flatSetting));
                }else {
                    getAct().resetEq();
                }
            }
        }

    }


    /**
     * Builds the dialog only on first use; later calls reuse it and just refill the name. Setting
     * the text fires the watcher, so the clear icon already matches defaultName.
     */
    void showNameDialog(String defaultName) {
        if (nameDialog == null) {
            nameDialog = new Dialog(getContext(), R.style.mdialog);
            nameDialog.setContentView(R.layout.dialog_eq_name);
            nameDialog.setCancelable(true);
            Window dialogWindow = nameDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            lp.windowAnimations = R.style.dialogUpInAnima;
            dialogWindow.setAttributes(lp);
            etName = nameDialog.findViewById(R.id.et_add_name);
            ivDelete = nameDialog.findViewById(R.id.iv_delete);
            nameDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
            nameDialog.findViewById(R.id.tv_sure_save).setOnClickListener(this);
            etName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only while the field holds text.
                    if (s.toString().equals("")) {
                        ivDelete.setVisibility(View.INVISIBLE);
                    } else {
                        ivDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
            ivDelete.setVisibility(View.INVISIBLE);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etName.setText("");
                }
            });
        }
        etName.setText(defaultName);

        nameDialog.show();
    }


    public void onGetEq(EqSetting eq) {
    }




    public void initialView() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }




    /**
     * The index must fall within the ten entries of lastData, or the array access throws.
     */
    @Override
    public void onBankValueChanged(int index, float value) {
        if (lastData[index] != value) {
            lastData[index] = value;
            // Edits always go into record 8, whichever record is selected, and are saved before
            // anything is sent to the device.
            EqProSetting custom = eqRecord.getRecords().get(8);
            custom.setData(index, value);
            eqRecord.getRecords().set(8, custom);
            saveData();
            // Checks the converted values without base offsets. If every band rounds to 0, it
            // resets instead of sending, except on H16E.
            if(isAllZero(toEqSettingZero(eqRecord.getRecords().get(8)).getBands())){
                if(getAct().getConnectedDeviceType()==VTProduct.H16E){
                    getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(8)));
                }else {
                    getAct().resetEq();
                }
            }else {
                getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(8)));
            }

        }

    }

    /**
     * The store chosen here must match getEqRecordString, or a record saved here would not be read
     * back. H16, H16_PNK, H16_TSO and HSN share one store, H16E and H16E_PNK use another, and
     * every other type uses the H19 store.
     */
    void saveData() {
        int product = getAct().getConnectedDeviceType();
        switch (product) {
            default:{
                SharePreferenHelper.saveH19EqRecord(getContext(), JSON.toJSONString(eqRecord));
                break;
            }
            case VTProduct.H16:
            case VTProduct.H16_PNK:
            case VTProduct.H16_TSO:
            case VTProduct.HSN:{
                SharePreferenHelper.saveH16EqRecord(getContext(), JSON.toJSONString(eqRecord));
                break;
            }
            case VTProduct.H16E:
            case VTProduct.H16E_PNK:
            {
                SharePreferenHelper.saveH16EEqRecord(getContext(), JSON.toJSONString(eqRecord));
                break;
            }
        }
    }

    /**
     * Parses the stored text into a fastjson tree for JSON.toJavaObject in onCreateView. The cast
     * needs the stored text to be a JSON object or array.
     */
    JSON getEqRecordString() {
        int product=getAct().getConnectedDeviceType();
        switch (product) {
            default:
                return (JSON) JSON.parse(SharePreferenHelper.getH19EqRecord(getContext()));
            case VTProduct.H16:
            case VTProduct.H16_PNK:
            case VTProduct.H16_TSO:
            case VTProduct.HSN:
                Log.d(TAG, "is h16");
                return (JSON) JSON.parse(SharePreferenHelper.getH16EqRecord(getContext()));
            case VTProduct.H16E:
            case VTProduct.H16E_PNK:

                return (JSON) JSON.parse(SharePreferenHelper.getH16EEqRecord(getContext()));
        }

    }


    /**
     * The fragment depends on MainActivity for the device type and for sending settings, so a
     * different host activity throws ClassCastException here.
     */
    public  MainActivity getAct(){
        return (MainActivity) getActivity();
    }


    /**
     * Closes at most one guide per press, guide1 first. Back leaves the screen only when neither
     * guide is set.
     */
    @Override
    public void onBackClick() {
        if(guide1 !=null){
            guide1.dismiss();
        }else if(guide2 !=null){
            guide2.dismiss();
        }else {
            getAct().getSupportFragmentManager().popBackStack();
        }

    }


    public void showGuideView(){

    }

    public void showGuideView2(){

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses guide1 if set, otherwise guide2, in the same order as onBackClick.
        if(guide1 !=null){
            guide1.dismiss();
        }else if(guide2 !=null){
            guide2.dismiss();
        }
    }

    @Override
    public void onItemClicked(EqViewHolder holder, int position) {
        // All flags are cleared first so that exactly one record ends up selected. The editor is
        // then enabled only for records past index 7.
        setAllnotSelected();
        if(position<=7){
            eqView.setEnabled(false);
        }else {
            eqView.setEnabled(true);
        }
        eqRecord.getRecords().get(position).setSelected(true);
        rvEq.getAdapter().notifyDataSetChanged();
        eqView.setData(eqRecord.getRecords().get(position));

        // Record 0 is treated as flat whatever its stored bands are: lastData is zeroed and the
        // device is reset, while H16E gets zeros through the conversion so its offsets still
        // apply.
        if(position==0){
            for (int i = 0; i <10 ; i++) {
                lastData[i]=0;
            }
            if(getAct().getConnectedDeviceType()==VTProduct.H16E){
                Log.d(TAG, "is H16E");
                EqProSetting flatSetting=new EqProSetting(lastData);
                getAct().setEqSetting(toEqSetting(flatSetting));
            }else {
                getAct().resetEq();
            }

        }else {
            // This follows the same rule as onBankValueChanged. For example, on H19 a band of 0.5
            // gives round(0.33) = 0, while a band of 1 gives round(0.67) = 1 and is sent.
            if(isAllZero(toEqSettingZero(eqRecord.getRecords().get(position)).getBands())){
                Log.d(TAG, "reset");
                lastData = eqRecord.getRecords().get(position).getBands().clone();
                if(getAct().getConnectedDeviceType()==VTProduct.H16E){
                    getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(position)));
                }else {
                    getAct().resetEq();
                }
            }else {
                getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(position)));
                for (int i = 0; i <10 ; i++) {
                    lastData[i] = eqRecord.getRecords().get(position).getBands()[i];
                }
            }
        }
        // Saved last, so the new selection flag is persisted along with the record.
        saveData();
    }

    /**
     * Scales positive bands per model, and keeps negative bands as they are or scales them by four
     * thirds. Each result is rounded, then the model's offset is added. Types not listed keep a
     * fresh array of zeros, so they get no offset, and, like H19, H19_B and H26E, they use
     * two-thirds scaling for positive bands.
     */
    EqSetting toEqSetting(EqProSetting setting){
        EqSetting result=new EqSetting();
        int[] basicValue=new int[10];
        boolean needConvert=false;
        switch (getAct().getConnectedDeviceType()){
            case VTProduct.H16E:
                basicValue=H16E_EQ_BASIC_BALUE;
                needConvert=true;
                break;
            case VTProduct.H16_PNK:
                basicValue=H16_PNK_EQ_BASIC_VALUE;
                needConvert=true;
                break;
            case VTProduct.HSN:
                basicValue=HSN_EQ_BASIC_BALUE;
                needConvert=true;
                break;
            case VTProduct.H16:
                basicValue=H16_EQ_BASIC_VALUE;
                needConvert=true;
                break;
            case VTProduct.H16_TSO:
                basicValue=H16_SKA_EQ_BASIC_VALUE;
                needConvert=true;
                break;
            case VTProduct.H19:
                needConvert=false;
                basicValue=H19_PNK_EQ_BASIC_VALUE;
                break;
            case VTProduct.H19_B:
                needConvert=false;
                basicValue=H19B_PNK_EQ_BASIC_VALUE;
                break;
            case VTProduct.H19E:
                basicValue=H19E_EQ_BASIC_VALUE;
                needConvert=true;
                break;
            case VTProduct.H26E:
                basicValue=H26E_EQ_BASIC_VALUE;
                needConvert=false;
                break;
            case VTProduct.H16E_PNK:
                basicValue=H16E_PNK_EQ;
                needConvert=true;
                break;

        }

        for (int i = 0; i <10 ; i++) {
            int value=0;
            // A band of 0 falls into the else branch and stays 0 before the offset.
            if(setting.getBands()[i]>0){
                if(needConvert){
                    if(getAct().getConnectedDeviceType()==VTProduct.H16E||getAct().getConnectedDeviceType()==VTProduct.H16E_PNK){
                        // H16E and H16E_PNK scale positive bands by two thirds. For example, a
                        // band of 3 gives 2, plus an offset of 2 at index 1 for H16E, so 4 is sent.
                        value=Math.round(2*(setting.getBands()[i])/3);
                    }else {
                        // Per-band multiplier from DELTA_H16. For example, band 6 at 1.5 gives
                        // round(1.5 * 2.00) = 3.
                        value=Math.round(setting.getBands()[i]*DELTA_H16[i]);
                    }

                }else {
                    // Types without conversion also scale positive bands by two thirds; 4.5 gives
                    // round(3.0) = 3.
                    value=Math.round(2*(setting.getBands()[i])/3);
                }
            }else {
                if(getAct().getConnectedDeviceType()==VTProduct.H16E||getAct().getConnectedDeviceType()==VTProduct.H16E_PNK){
                    // H16E and H16E_PNK scale negative bands by four thirds. For example, -3
                    // gives -4.
                    value=-Math.round(Math.abs(4*(setting.getBands()[i])/3));

                }else {
                    // Negating the rounded magnitude rounds halves away from zero: -2.5 gives -3,
                    // where Math.round(-2.5) would give -2.
                    value=-Math.round(Math.abs(setting.getBands()[i]));
                }

            }
            Log.d(TAG, "i"+i+" value:"+value);
            result.setData(i,value+basicValue[i]);
        }
        return result;

    }

    /**
     * Repeats the scaling of toEqSetting without adding offsets, so callers can tell whether the
     * curve itself is flat. Its list of converted types matches the needConvert cases in
     * toEqSetting.
     */
    EqSetting toEqSettingZero(EqProSetting setting){
        EqSetting result=new EqSetting();
        boolean needConvert=false;
        switch (getAct().getConnectedDeviceType()){
            case VTProduct.H16:
            case VTProduct.H16_PNK:
            case VTProduct.H16_TSO:
            case VTProduct.H16E:
            case VTProduct.H19E:
            case VTProduct.HSN:
            case VTProduct.H16E_PNK:
                needConvert=true;
                break;
        }

        for (int i = 0; i <10 ; i++) {
            int value=0;
            if(setting.getBands()[i]>0){
                if(needConvert){
                    if(getAct().getConnectedDeviceType()==VTProduct.H16E||getAct().getConnectedDeviceType()==VTProduct.H16E_PNK){
                        value=Math.round(2*(setting.getBands()[i])/3);
                    }else {
                        value=Math.round(setting.getBands()[i]*DELTA_H16[i]);
                    }

                }else {
                    value=Math.round(2*(setting.getBands()[i])/3);
                }
            }else {
                if(getAct().getConnectedDeviceType()==VTProduct.H16E||getAct().getConnectedDeviceType()==VTProduct.H16E_PNK){
                    value=-Math.round(Math.abs(4*(setting.getBands()[i])/3));
                }else {
                    value=-Math.round(Math.abs(setting.getBands()[i]));
                }
            }
            Log.d(TAG, "i"+i+" value:"+value);

            result.setData(i,value);
        }
        return result;

    }

    /**
     * Also returns true for an empty array.
     */
    boolean isAllZero(int[] inData){
        for (int i :inData) {
            if(i!=0){
                return false;
            }

        }
        return true;
    }


    /**
     * Clears the flag on every record; onItemClicked then sets exactly one.
     */
    void setAllnotSelected(){
        for (int i = 0; i <eqRecord.getRecords().size() ; i++) {
            eqRecord.getRecords().get(i).setSelected(false);
        }
    }
}
