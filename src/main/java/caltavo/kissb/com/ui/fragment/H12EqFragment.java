/*
 * Edits a ten-band equalizer for the connected device and keeps a list of named presets stored as
 * JSON in shared preferences. onCreateView loads that list into a three-column grid, finds the
 * selected preset and pushes its bands into the curve view once the view is laid out. Dragging a
 * band calls onBankValueChanged, which forwards the change to MainActivity and offers to save it
 * as a new preset. Tapping a grid item applies that preset and persists the selection. The
 * lastData array mirrors the bands last applied, so it has to be rewritten whenever the view's
 * data is replaced or reset, or band changes would be compared against stale values.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blog.www.guideview.Guide;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.NewEqRecordBean;
import caltavo.kissb.com.ui.adapter.EqViewAdapter;
import caltavo.kissb.com.ui.adapter.EqViewHolder;
import caltavo.kissb.com.ui.widget.H12EqProView;

public class H12EqFragment extends Fragment implements View.OnClickListener, H12EqProView.OnBankValueChangeListener, OnBackPressed, EqViewAdapter.OnItemClickListener {

    public static final String TAG = "H12EqFragment";
    private RelativeLayout rlSaveTips;
    private TextView tvSaveTips, tvSave;
    private H12EqProView eqView;
    private RecyclerView rvEq;
    private EqViewAdapter eqViewAdapter;
    private TextView tvReset;
    private NewEqRecordBean eqRecord;
    private Guide guide1, guide2;
    /**
     * Last applied band values, one byte per band, starting at all zeros; onBankValueChanged
     * compares against it so a drag only reaches the device when the truncated value actually
     * changes.
     */
    private byte[] lastData = new byte[10];


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_h12_eq, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        rlSaveTips = view.findViewById(R.id.rl_save_or_delete);
        tvSaveTips = view.findViewById(R.id.tv_save_or_delete_eq);
        tvSave = view.findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        eqView = view.findViewById(R.id.eqView);
        eqView.setOnBankValueChangeListener(this);
        eqView.setEnabled(true);
        rvEq = view.findViewById(R.id.rv_eq);

        tvReset = view.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(this);

        // The stored preset record is parsed from its JSON string; everything below reads
        // eqRecord.getRecords(), so this has to run before the adapter is built and the selection
        // is looked up.
        eqRecord = JSON.toJavaObject((JSON) JSON.parse(SharePreferenHelper.getNewEqRecord(getContext())), NewEqRecordBean.class);
        getAct().getEqSetting();
        initialView();

        // The adapter is handed eqRecord's own record list; later code changes that list and then
        // calls notifyDataSetChanged, relying on both sharing it.
        eqViewAdapter = new EqViewAdapter(getContext(), eqRecord.getRecords(), true);
        rvEq.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvEq.setAdapter(eqViewAdapter);

        eqViewAdapter.setListener(this);

        SharePreferenHelper.isFirstTimeSetEq(getContext());
        // Positions 0 to 5 get no delete bar and higher positions do; for example, a selected
        // index of 6 shows the delete prompt for that preset, while -1 (nothing selected) hides
        // the bar.
        int selectedIndex = getSelectedIndex();
        if (selectedIndex > 5) {
            showDeleteTips(selectedIndex);
        } else {
            rlSaveTips.setVisibility(View.INVISIBLE);
        }

        // Posting defers loading the curve until the view has been laid out; when selectedIndex is
        // -1, both the view and lastData keep their defaults.
        eqView.post(new Runnable() {
            @Override
            public void run() {
                if (selectedIndex >= 0) {
                    eqView.setData(eqRecord.getRecords().get(selectedIndex));
                    // Bands are narrowed to bytes so they match the byte values onBankValueChanged
                    // later compares against.
                    for (int i = 0; i < 10; i++) lastData[i] = (byte) eqRecord.getRecords().get(selectedIndex).getBands()[i];
                }
            }
        });
        return view;
    }

    /**
     * Returns the position of the first record flagged as selected, or -1 when no record is
     * flagged.
     */
    private int getSelectedIndex() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            if (eqRecord.getRecords().get(i).isSelected())
                return i;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_reset:
                // Flattens the view, zeroes the mirror and tells the device to reset, keeping all
                // three in step; the stored list and its selection flags are left as they were.
                eqView.reset();
                lastData = new byte[10];
                getAct().resetEq();
                break;
            // Confirm button of the name dialog; etName is set by showNameDialog, which is also
            // where this button gets this listener.
            case R.id.tv_sure_save:
                // An empty name only shows a toast and leaves the dialog open.
                if (etName.getText().toString().equals("")) {
                    Toast.makeText(getContext(), R.string.empty_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                EqSetting eqSetting = new EqSetting();
                eqSetting.setBands(eqView.getData());
                eqSetting.setName(etName.getText().toString());
                eqSetting.setSelected(true);
                // Clearing every flag first leaves exactly one selected record: the new one,
                // appended at the end. The whole record is then saved and the grid redrawn.
                setAllnotSelected();
                eqRecord.getRecords().add(eqSetting);
                SharePreferenHelper.saveNewEqRecord(getContext(), JSON.toJSONString(eqRecord));
                rvEq.getAdapter().notifyDataSetChanged();
                Log.d(TAG, "save:" + JSON.toJSON(eqRecord));

                rlSaveTips.setVisibility(View.INVISIBLE);
                nameDialog.dismiss();
                break;
            case R.id.tv_save:
                // tag -1 means "save new preset", otherwise it is the index of the preset to delete
                int index = (int) tvSave.getTag();
                if (index == -1) {
                    showNameDialog("");
                } else {
                    // Delete path: removes the tagged preset, then selects position 0 and resets
                    // the view, mirror and device to flat. Only positions above 5 are ever tagged
                    // for deletion, so position 0 still exists after the removal.
                    eqRecord.getRecords().remove(index);
                    eqRecord.getRecords().get(0).setSelected(true);
                    SharePreferenHelper.saveNewEqRecord(getContext(), JSON.toJSONString(eqRecord));
                    rvEq.getAdapter().notifyDataSetChanged();
                    eqView.reset();
                    lastData = new byte[10];
                    getAct().resetEq();
                    rlSaveTips.setVisibility(View.INVISIBLE);
                }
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
     * Builds the dialog on the first call and reuses it afterwards, only refilling the name field;
     * its cancel and confirm buttons route back into onClick.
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
                    // The clear icon is visible only while the field holds text.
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

    /**
     * Turns the bar into a delete prompt naming the preset, and stores its position in the
     * button's tag for the tv_save click to read back.
     */
    void showDeleteTips(int index) {
        rlSaveTips.setVisibility(View.VISIBLE);
        tvSaveTips.setText(getResources().getString(R.string.delete_custom_eq, eqRecord.getRecords().get(index).getName()));
        tvSave.setTag(index);
        tvSave.setText(R.string.delete);
    }

    /**
     * Tag -1 makes the same button open the name dialog instead of deleting.
     */
    void showAddTips() {
        rlSaveTips.setVisibility(View.VISIBLE);
        tvSaveTips.setText(R.string.save_eq_tips);
        tvSave.setTag(-1);
        tvSave.setText(R.string.save);
    }

    @Override
    public void onBankValueChanged(int index, float value) {
        Log.d(TAG, "on bank data changed" + index + ":" + value);
        byte realValue = (byte) value;

        if (lastData[index] != realValue) {
            lastData[index] = realValue;
            if (isAllZero(eqView.getData())) {
                getAct().resetEq();
            } else {
                getAct().setEqSetting(index, realValue);
            }
            showAddTips();
        }
    }

    public void initialView() {

    }

    public void onGetEq(EqSetting eqSetting) {

    }

    /**
     * Casts the host activity; every caller here assumes the fragment is attached to MainActivity.
     */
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
        eqRecord.getRecords().get(position).setSelected(true);
        rvEq.getAdapter().notifyDataSetChanged();
        eqView.setData(eqRecord.getRecords().get(position));
        for (int i = 0; i < 10; i++) lastData[i] = (byte) eqRecord.getRecords().get(position).getBands()[i];
        if (position == 0) {
            getAct().resetEq();
        } else if (isAllZero(eqRecord.getRecords().get(position).getBands())) {
            getAct().resetEq();
        } else {
            getAct().setEqSetting(eqRecord.getRecords().get(position));
        }

        SharePreferenHelper.saveNewEqRecord(getContext(), JSON.toJSONString(eqRecord));

        if (position > 5) {
            showDeleteTips(position);
        } else {
            rlSaveTips.setVisibility(View.INVISIBLE);
        }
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
     * Called before a new selection is set, so getSelectedIndex finds only that record.
     */
    void setAllnotSelected() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            eqRecord.getRecords().get(i).setSelected(false);
        }
    }
}
