/*
 * Lets the user switch ambient mode between pause and volume reduce and set the reduce level, then
 * writes the choice back through MainActivity. onCreateView wires the views, reads the current
 * EncMode from the activity and renders it with setEncModeView. Row clicks and slider drags update
 * that EncMode object and call setAmbientMode, which sends it with setEncMode. The selected mode
 * is not kept in a field: setAmbientMode reads it from the visibility of the pause check mark.
 */
package caltavo.kissb.com.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.models.EncMode;

public class AmbientFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = AmbientFragment.class.getSimpleName();
private SeekBar sbVolume;
    private TextView tvPause,tvReduce;
    private ImageView ivPause,ivReduce;
    /**
     * Fetched once in onCreateView and changed in place by setAmbientMode before each setEncMode
     * call.
     */
    private EncMode mode;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_ambient, container, false);
        sbVolume=v.findViewById(R.id.sb_volume);
        // Progress runs 0 to 6 and stands for reduce levels 1 to 7; the label shows
        // (progress+1)*10, so progress 2 reads as 30.
        sbVolume.setMax(6);
        v.findViewById(R.id.rl_ambient_pause).setOnClickListener(this);
        v.findViewById(R.id.rl_ambient_volume_reduce).setOnClickListener(this);
        tvPause=v.findViewById(R.id.tv_ambient_pause);
        tvReduce=v.findViewById(R.id.tv_ambient_reduce);
        ivPause=v.findViewById(R.id.iv_pause_selected);
        tvReduce=v.findViewById(R.id.tv_ambient_reduce);
        ivReduce=v.findViewById(R.id.iv_pause_reduce);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,(progress+1)*10));
                // Programmatic changes, such as setProgress in setEncModeView, arrive with
                // fromUser false and only refresh the label; each user step sends the mode at once
                // without a toast, so one drag can send several updates.
                if (fromUser){
                    setAmbientMode(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Mode must be fetched before setEncModeView reads it; the listener is already attached,
        // so the setProgress there only updates the label.
        mode=getAct().fetchEncMode();
        setEncModeView();
        return v;
    }
    void setEncModeView(){
        // Stored level 1 to 7 becomes progress 0 to 6; SeekBar clamps values outside 0 to max, so
        // a stored 0 shows as progress 0.
        sbVolume.setProgress(mode.getVolumeReduceTo()-1);
        // Any mode value other than 0 is rendered as volume reduce.
        if (mode.getMode()==0){//pause
            tvPause.setTextColor(getResources().getColor(R.color.textColor,null));
            tvReduce.setTextColor(getResources().getColor(R.color.hintColor,null));
            sbVolume.setEnabled(false);
            ivPause.setVisibility(View.VISIBLE);
            ivReduce.setVisibility(View.GONE);
            tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,mode.getVolumeReduceTo()*10));
        }else{
            tvPause.setTextColor(getResources().getColor(R.color.hintColor,null));
            tvReduce.setTextColor(getResources().getColor(R.color.textColor,null));
            sbVolume.setEnabled(true);
            ivPause.setVisibility(View.GONE);
            ivReduce.setVisibility(View.VISIBLE);
            tvReduce.setText(getResources().getString(R.string.ambient_mode_volume_reduce,mode.getVolumeReduceTo()*10));
        }
    }

    public MainActivity getAct(){
        return (MainActivity) getActivity();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            // The check marks are switched before setAmbientMode runs, because that method decides
            // the mode from ivPause visibility.
            case R.id.rl_ambient_pause:
                tvPause.setTextColor(getResources().getColor(R.color.textColor,null));
                tvReduce.setTextColor(getResources().getColor(R.color.hintColor,null));
                sbVolume.setEnabled(false);
                ivPause.setVisibility(View.VISIBLE);
                ivReduce.setVisibility(View.GONE);
                setAmbientMode(true);
                break;
            case R.id.rl_ambient_volume_reduce:
                tvPause.setTextColor(getResources().getColor(R.color.hintColor,null));
                tvReduce.setTextColor(getResources().getColor(R.color.textColor,null));
                sbVolume.setEnabled(true);
                ivPause.setVisibility(View.GONE);
                ivReduce.setVisibility(View.VISIBLE);
                setAmbientMode(true);
                break;
        }
    }
    void setAmbientMode(boolean enableToast){
        // Pause leaves the stored reduce level unchanged; in reduce mode, progress 4 is stored and
        // sent as level 5.
        if (ivPause.getVisibility()==View.VISIBLE){
            mode.setMode((byte)0);
        }else{
            mode.setMode((byte)1);
            mode.setVolumeReduceTo((byte) (sbVolume.getProgress()+1));
        }
        if (enableToast)Toast.makeText(getContext(),R.string.set_ambient_tips,Toast.LENGTH_SHORT).show();
        getAct().setEncMode(mode);
    }
}
