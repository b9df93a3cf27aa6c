/*
 * Shows equalizer presets for the connected device's product family and lets the user tune a
 * custom preset, with the record list read from and written to shared preferences as JSON.
 * H16-family devices read the H16 store, and saves for them go to both stores. Presets at
 * positions up to 7 can only be viewed; selecting a later one enables the curve view. Band changes
 * from the view are always written into record 8, saved, and converted by toEqSetting into the
 * gains sent through MainActivity. lastData holds the band values last applied, so repeated
 * callbacks carrying the same value do nothing.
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

public class H19BEqFragment extends Fragment implements View.OnClickListener, H19EqProView.OnBankValueChangeListener, OnBackPressed, H19EqViewAdapter.OnItemClickListener {

    public static final String TAG = "H19BEqFragment";
    private H19EqProView eqView;
    private RecyclerView rvEq;
    private H19EqViewAdapter eqViewAdapter;
    private TextView tvReset;
    private H19EqRecordBean eqRecord;
    private Guide guide1, guide2;
    /**
     * Float copy of the band values last applied, compared in onBankValueChanged and overwritten
     * whenever a preset is loaded or reset.
     */
    private float[] lastData = new float[10];
    private int H16_EQ_BASIC_VALUE[] = {0, -6, -3, -2, 1, 0, -4, -4, -4, -4};
    private int H16_PNK_EQ_BASIC_VALUE[] = {0, -6, -3, -1, 1, 0, -4, -5, -5, -5};
    private int H19_PNK_EQ_BASIC_VALUE[] = {0, -3, -4, -3, -4, 1, 3, 2, -2, -3};
    /**
     * Per-band offset that toEqSetting adds to every converted gain before it is sent; for
     * example, band 6 adds 3 and band 4 subtracts 4.
     */
    private int H19B_PNK_EQ_BASIC_VALUE[] = {0, -3, -4, -3, -4, 1, 3, 2, 0, -1};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_set_h19_eq, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(this);

        eqView = view.findViewById(R.id.eqView);

        eqView.setOnBankValueChangeListener(this);
        eqView.setEnabled(true);
        rvEq = view.findViewById(R.id.rv_eq);

        tvReset = view.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(this);
        // Loaded before anything else touches eqRecord; which store is read depends on the
        // connected product type.
        eqRecord = JSON.toJavaObject(getEqRecordString(), H19EqRecordBean.class);
        getAct().getEqSetting();
        initialView();
        // The adapter gets eqRecord's own record list, which onItemClicked changes before calling
        // notifyDataSetChanged.
        eqViewAdapter = new H19EqViewAdapter(getContext(), eqRecord.getRecords(), false);
        rvEq.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvEq.setAdapter(eqViewAdapter);

        eqViewAdapter.setListener(this);

        // only custom presets (index above 7) can be edited
        int selectedIndex = getSelectedIndex();
        if (selectedIndex > 7) {
            eqView.setEnabled(true);
        } else {
            eqView.setEnabled(false);
        }

        // Deferred until layout. selectedIndex is never negative here because getSelectedIndex
        // falls back to 0, so this indexes the list directly.
        eqView.post(new Runnable() {
            @Override
            public void run() {
                eqView.setData(eqRecord.getRecords().get(selectedIndex));
                // Cloning gives lastData its own array, so later writes to it leave the stored
                // preset's bands untouched.
                lastData = eqRecord.getRecords().get(selectedIndex).getBands().clone();
            }
        });
        // The view is told the connected product type as an int from the activity.
        eqView.setProduct(getAct().getConnectedDeviceType());
        return view;
    }

    /**
     * H16, H16_PNK and H16_TSO read the H16 store; every other type reads the H19 store.
     */
    JSON getEqRecordString() {
        int productNo = getAct().getConnectedDeviceType();
        if (productNo == VTProduct.H16 || productNo == VTProduct.H16_PNK || productNo == VTProduct.H16_TSO) {
            Log.d(TAG, "is h16");
            return (JSON) JSON.parse(SharePreferenHelper.getH16EqRecord(getContext()));
        } else {
            return (JSON) JSON.parse(SharePreferenHelper.getH19EqRecord(getContext()));
        }
    }

    /**
     * Returns the first selected position, falling back to 0 when no record is flagged.
     */
    private int getSelectedIndex() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            if (eqRecord.getRecords().get(i).isSelected())
                return i;
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_reset:
                // Flattens the view and zeroes lastData in place before resetting the device; this
                // handler itself neither writes record 8 nor saves.
                eqView.reset();
                for (int i = 0; i < 10; i++) {
                    lastData[i] = 0;
                }
                getAct().resetEq();
                break;
            case R.id.tv_cancel:
                if (nameDialog != null && nameDialog.isShowing()) {
                    nameDialog.dismiss();
                }
                break;
        }
    }

    private Dialog nameDialog;
    private EditText etName;
    private ImageView ivDelete;

    /**
     * Builds the dialog on the first call and reuses it afterwards, refilling only the name field;
     * its buttons route back into onClick.
     */
    void showNameDialog(String name) {
        if (nameDialog == null) {
            nameDialog = new Dialog(getContext(), R.style.mdialog);//自定义的style.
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
                public void onClick(View view) {
                    etName.setText("");
                }
            });
        }
        etName.setText(name);
        nameDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBankValueChanged(int index, float value) {
        // Floats are compared exactly, so any different value is written into record 8 and saved
        // before anything is sent. The zero test uses toEqSettingZero so the base-curve offset
        // cannot hide a flat setting: bands of 0.4 scale to about 0.27, round to 0 and trigger a
        // reset.
        if (lastData[index] != value) {
            lastData[index] = value;
            // the custom preset is stored at index 8
            EqProSetting eqProSetting = eqRecord.getRecords().get(8);
            eqProSetting.setData(index, value);
            eqRecord.getRecords().set(8, eqProSetting);
            saveData();
            if (isAllZero(toEqSettingZero(eqRecord.getRecords().get(8)).getBands())) {
                getAct().resetEq();
            } else {
                getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(8)));
            }
        }
    }

    /**
     * H16, H16_PNK and H16_TSO write both the H16 and the H19 store. Other types write only H19.
     */
    void saveData() {
        int productNo = getAct().getConnectedDeviceType();
        if (productNo == VTProduct.H16 || productNo == VTProduct.H16_PNK || productNo == VTProduct.H16_TSO) {
            SharePreferenHelper.saveH16EqRecord(getContext(), JSON.toJSONString(eqRecord));
        }
        SharePreferenHelper.saveH19EqRecord(getContext(), JSON.toJSONString(eqRecord));
    }

    public void initialView() {

    }

    public void onGetEq(EqSetting eqSetting) {

    }

    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }


    @Override
    public void onBackClick() {
        if (guide1 != null) {
            guide1.dismiss();

        } else if (guide2 != null) {
            guide2.dismiss();

        } else getAct().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (guide1 != null) {
            guide1.dismiss();
        } else if (guide2 != null) {
            guide2.dismiss();

        }
    }

    public void showGuideView() {
    }

    public void showGuideView2() {
    }

    @Override
    public void onItemClicked(EqViewHolder viewHolder, int position) {
        setAllnotSelected();
        if (position <= 7) {
            eqView.setEnabled(false);
        } else {
            eqView.setEnabled(true);
        }
        eqRecord.getRecords().get(position).setSelected(true);
        rvEq.getAdapter().notifyDataSetChanged();
        eqView.setData(eqRecord.getRecords().get(position));
        if (position == 0) {
            getAct().resetEq();
            for (int i = 0; i < 10; i++) {
                lastData[i] = 0;
            }
        } else if (isAllZero(toEqSettingZero(eqRecord.getRecords().get(position)).getBands())) {
            Log.d(TAG, "reset");
            lastData = eqRecord.getRecords().get(position).getBands().clone();
            getAct().resetEq();
        } else {
            getAct().setEqSetting(toEqSetting(eqRecord.getRecords().get(position)));
            for (int i = 0; i < 10; i++) {
                lastData[i] = eqRecord.getRecords().get(position).getBands()[i];
            }
        }
        saveData();
    }

    // positive gains are scaled by 2/3, negative ones rounded, then offset by the base curve
    EqSetting toEqSetting(EqProSetting eqProSetting) {
        // The arithmetic is float, so fractions survive until rounding. For example, band 1 at 4.5
        // gives round(3.0) = 3, and the -3 offset makes 0; at -2.6 it gives -round(2.6) = -3, and
        // the offset makes -6; zero stays 0 before the offset.
        EqSetting eqSetting = new EqSetting();
        for (int i = 0; i < 10; i++) {
            eqSetting.setData(i, (eqProSetting.getBands()[i] > 0 ? Math.round(eqProSetting.getBands()[i] * 2 / 3) : -Math.round(Math.abs(eqProSetting.getBands()[i])))
                    + H19B_PNK_EQ_BASIC_VALUE[i]);
        }
        return eqSetting;
    }

    EqSetting toEqSettingZero(EqProSetting eqProSetting) {
        // Same scaling as toEqSetting without the offset, used only to test whether the effective
        // gains are all zero; for example, -0.4 gives -round(0.4) = 0.
        EqSetting eqSetting = new EqSetting();
        for (int i = 0; i < 10; i++) {
            eqSetting.setData(i, eqProSetting.getBands()[i] > 0 ? Math.round(eqProSetting.getBands()[i] * 2 / 3) : -Math.round(Math.abs(eqProSetting.getBands()[i])));
        }
        return eqSetting;
    }

    /**
     * Also returns true for an empty array, because the loop then finds no non-zero band.
     */
    boolean isAllZero(int[] bands) {
        for (int i = 0; i < bands.length; i++) {
            if (bands[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Run before a new selection is set, so getSelectedIndex finds only that record.
     */
    void setAllnotSelected() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            eqRecord.getRecords().get(i).setSelected(false);
        }
    }
}
