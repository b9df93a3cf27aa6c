/*
 * Lets the user pick, tune, save and delete equalizer presets, and pushes each change to the
 * hosting MainActivity. The preset list is read from shared preferences as JSON into eqRecord and
 * shown in a three-column grid. It is written back as JSON after each selection, save or delete.
 * Band edits arrive from EqProView through onBankValueChanged, which compares them with lastData
 * so that only changed truncated values reach the activity. A bar switches between a save prompt
 * (tvSave tagged -1) and a delete prompt (tagged with the preset index), and the save path asks
 * for a name in a dialog that is built once and reused.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import caltavo.kissb.com.ui.widget.EqProView;

public class SetEqFragment extends Fragment implements View.OnClickListener, EqProView.OnBankValueChangeListener, OnBackPressed, EqViewAdapter.OnItemClickListener {
    public static final String TAG = "SetEqFragment";
    private EqProView eqView;
    private RecyclerView rvEq;
    private TextView tvReset;
    private RelativeLayout rlSaveTips;
    private TextView tvSaveTips;
    private TextView tvSave;
    private EqViewAdapter eqViewAdapter;
    /**
     * Band values last loaded or sent, one byte for each of ten bands. It must be refreshed
     * whenever eqView is set or reset, so that change detection compares against what the view
     * shows.
     */
    private byte[] lastData = new byte[10];
    private Dialog nameDialog;
    private EditText etName;
    private ImageView ivDelete;
    /**
     * Holds the preset list. Its selection flags drive getSelectedIndex and are persisted along
     * with the list.
     */
    private NewEqRecordBean eqRecord;
    private Guide guide1;
    private Guide guide2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_set_eq, container, false);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        rlSaveTips = v.findViewById(R.id.rl_save_or_delete);
        tvSaveTips = v.findViewById(R.id.tv_save_or_delete_eq);
        tvSave = v.findViewById(R.id.tv_save);
        tvSave.setOnClickListener(this);
        eqView = v.findViewById(R.id.eqView);
        eqView.setOnBankValueChangeListener(this);
        eqView.setEnabled(true);
        rvEq = v.findViewById(R.id.rv_eq);
        tvReset = v.findViewById(R.id.tv_reset);
        tvReset.setOnClickListener(this);
        // Parses the stored JSON string into the record bean. Everything below reads
        // eqRecord.getRecords(), so this must run before the adapter and the selection lookup.
        eqRecord = JSON.toJavaObject((JSON) JSON.parse(SharePreferenHelper.getNewEqRecord(getContext())), NewEqRecordBean.class);
        getAct().getEqSetting();
        initialView();
        eqViewAdapter = new EqViewAdapter(getContext(), eqRecord.getRecords(), false);
        rvEq.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvEq.setAdapter(eqViewAdapter);
        eqViewAdapter.setListener(this);
        SharePreferenHelper.isFirstTimeSetEq(getContext());
        // Entries past index 5 get a delete prompt, and the first six never do, here or in
        // onItemClicked. With no entry selected this is 0, so the first entry is shown.
        int selectedIndex = getSelectedIndex();
        if (selectedIndex > 5) {
            showDeleteTips(selectedIndex);
        } else {
            rlSaveTips.setVisibility(View.INVISIBLE);
        }
        // Queued on the view's message queue, so it runs after this setup returns; the runnable
        // captures selectedIndex. Each band is cast to byte, so a stored 4 stays 4 and is the
        // baseline for later drags.
        eqView.post(new Runnable() {
            @Override
            public void run() {
                eqView.setData(eqRecord.getRecords().get(selectedIndex));
                for (int i = 0; i < 10; i++) lastData[i] = (byte) eqRecord.getRecords().get(selectedIndex).getBands()[i];
            }
        });
        return v;
    }

    /**
     * Returns the first selected entry's position, or 0 when none is selected.
     */
    private int getSelectedIndex() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            EqSetting item = eqRecord.getRecords().get(i);
            if (item.isSelected()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // The tag is -1 when showAddTips set up the bar, or the preset index when
                // showDeleteTips did. The bar is only visible after one of them has run.
                int index = (int) tvSave.getTag();
                if (index == -1) {
                    showNameDialog("");
                } else {
                    // Delete path. The removed entry was the one shown, so selection falls back to
                    // the first entry, the curve and lastData are zeroed, and the device is reset.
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
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_reset:
                eqView.reset();
                // Replaced with zeros to match the reset curve, so the next drag on any band
                // counts as a change.
                lastData = new byte[10];
                getAct().resetEq();
                break;
            // tv_cancel and tv_sure_save are buttons inside the name dialog, wired to this
            // listener in showNameDialog, so etName is set by the time they fire.
            case R.id.tv_cancel:
                if (nameDialog != null && nameDialog.isShowing()) {
                    nameDialog.dismiss();
                }
                break;
            case R.id.tv_sure_save:
                // Only an exactly empty name is rejected, and the dialog stays open after the
                // toast. A name made of spaces passes.
                if (etName.getText().toString().equals("")) {
                    Toast.makeText(getContext(), R.string.empty_tips, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new preset copies the current curve, becomes the only selected entry and is
                // appended at the end, so it lands at index size-1.
                EqSetting eqSetting = new EqSetting();
                eqSetting.setBands(eqView.getData());
                eqSetting.setName(etName.getText().toString());
                eqSetting.setSelected(true);
                setAllnotSelected();
                eqRecord.getRecords().add(eqSetting);
                SharePreferenHelper.saveNewEqRecord(getContext(), JSON.toJSONString(eqRecord));
                rvEq.getAdapter().notifyDataSetChanged();
                Log.d(TAG, "save:" + JSON.toJSON(eqRecord));
                rlSaveTips.setVisibility(View.INVISIBLE);
                nameDialog.dismiss();
                break;
        }
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards; etName and ivDelete are
     * assigned only on that first call. Setting the text fires the watcher, so the clear icon
     * matches the given name.
     */
    void showNameDialog(String name) {
        if (nameDialog == null) {
            nameDialog = new Dialog(getContext(), R.style.mdialog);
            nameDialog.setContentView(R.layout.dialog_eq_name);
            nameDialog.setCancelable(true);
            Window window = nameDialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            layoutParams.windowAnimations = R.style.dialogUpInAnima;// 添加动画
            window.setAttributes(layoutParams);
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
                public void onClick(View v) {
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

    public void initialView() {
    }

    public void onGetEq(EqSetting eqData) {
    }

    void showDeleteTips(int index) {
        rlSaveTips.setVisibility(View.VISIBLE);
        tvSaveTips.setText(getResources().getString(R.string.delete_custom_eq, eqRecord.getRecords().get(index).getName()));
        tvSave.setTag(index);
        tvSave.setText(R.string.delete);
    }

    void showAddTips() {
        rlSaveTips.setVisibility(View.VISIBLE);
        tvSaveTips.setText(R.string.save_eq_tips);
        tvSave.setTag(-1);
        tvSave.setText(R.string.save);
    }

    @Override
    public void onBankValueChanged(int index, float value) {
        Log.d(TAG, "on bank data changed" + index + ":" + value);
        // The float is narrowed toward zero, so 2.9 becomes 2 and -2.9 becomes -2. Slider moves
        // within the same whole step send nothing.
        byte current = (byte) value;
        // The device is only told about a band when its truncated value changes from the last one
        // sent or shown.
        if (lastData[index] != current) {
            lastData[index] = current;
            // When every band of the curve is zero, the device gets a full reset instead of a
            // single band value. Any change switches the bar to the save prompt, even if a saved
            // preset was selected.
            if (isAllZero(eqView.getData())) {
                getAct().resetEq();
            } else {
                getAct().setEqSetting(index, current);
            }
            showAddTips();
        }
    }

    /**
     * The host must be a MainActivity, or the cast throws ClassCastException. Once the fragment is
     * detached, getActivity returns null and callers would fail on it.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onBackClick() {
        if (guide1 != null) {
            guide1.dismiss();
            return;
        }
        if (guide2 != null) {
            guide2.dismiss();
            return;
        }
        getAct().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (guide1 != null) {
            guide1.dismiss();
            return;
        }
        if (guide2 != null) {
            guide2.dismiss();
            return;
        }
    }

    @Override
    public void onItemClicked(EqViewHolder holder, int position) {
        // Only the tapped entry stays selected, and lastData is reloaded from its bands so that
        // later drags compare against this preset.
        setAllnotSelected();
        eqRecord.getRecords().get(position).setSelected(true);
        rvEq.getAdapter().notifyDataSetChanged();
        eqView.setData(eqRecord.getRecords().get(position));
        for (int i = 0; i < 10; i++) lastData[i] = (byte) eqRecord.getRecords().get(position).getBands()[i];
        // Position 0 and all-zero curves reset the device, and any other entry is sent whole. For
        // example, a preset at position 3 whose bands are all 0 triggers resetEq.
        if (position == 0) {
            getAct().resetEq();
        } else {
            if (isAllZero(eqRecord.getRecords().get(position).getBands())) {
                getAct().resetEq();
            } else {
                getAct().setEqSetting(eqRecord.getRecords().get(position));
            }
        }
        // The new selection is written back so that the next onCreateView restores it.
        SharePreferenHelper.saveNewEqRecord(getContext(), JSON.toJSONString(eqRecord));
        if (position > 5) {
            showDeleteTips(position);
        } else {
            rlSaveTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true for an empty array, since it has no nonzero element.
     */
    boolean isAllZero(int[] data) {
        for (int d : data) {
            if (d != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only clears the flags in memory; callers persist eqRecord themselves.
     */
    void setAllnotSelected() {
        for (int i = 0; i < eqRecord.getRecords().size(); i++) {
            eqRecord.getRecords().get(i).setSelected(false);
        }
    }

    public void showGuideView() {
    }

    public void showGuideView2() {
    }
}
