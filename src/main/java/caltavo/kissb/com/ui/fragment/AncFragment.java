/*
 * Lets the user pick one of four ANC levels, with 0 for close, 1 for low, 2 for medium and 3 for
 * high, and shows the choice by highlighting its label and indicator. onClick maps each row to a
 * level and calls setCurrentLevel, which resets the highlight of currentLevel, applies it to the
 * new level and passes the level to ancView. currentLevel starts at 0, and onCreateView highlights
 * the close row to match, so the first change resets the correct row.
 */
package caltavo.kissb.com.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.widget.AncView;
import caltavo.kissb.com.ui.widget.BarView;
import caltavo.kissb.com.ui.widget.DotView;

public class AncFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = AncFragment.class.getSimpleName();
    private AncView ancView;
    private BarView highBv,mediumBv,lowBv;
    private DotView dotView;
    private TextView tvClose, tvHigh,tvMedium,tvLow;
    /**
     * Level currently highlighted, 0 to 3; setCurrentLevel reads it to find the row to reset, so
     * it must match what is on screen.
     */
    private int currentLevel = 0;
    private Button btn;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_anc, container, false);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        ancView = v.findViewById(R.id.ancView);
        // The animation is started at creation, before any level is chosen.
        ancView.startAnimation();

        highBv = v.findViewById(R.id.bv_high);
        mediumBv = v.findViewById(R.id.bv_medium);
        lowBv = v.findViewById(R.id.bv_low);
        v.findViewById(R.id.ll_close).setOnClickListener(this);
        v.findViewById(R.id.ll_high).setOnClickListener(this);
        v.findViewById(R.id.ll_low).setOnClickListener(this);
        v.findViewById(R.id.ll_medium).setOnClickListener(this);
        dotView = v.findViewById(R.id.dotview);
        tvClose = v.findViewById(R.id.tv_close);
        tvHigh = v.findViewById(R.id.tv_high);
        tvLow= v.findViewById(R.id.tv_low);
        tvMedium= v.findViewById(R.id.tv_medium);
        // The initial close highlight only sets the yellow color and checks the dot; the 18sp size
        // is applied only when setCurrentLevel selects a level.
        tvClose.setTextColor(getResources().getColor(R.color.yellowColor));
        dotView.setChecked(true);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.ll_close:
                setCurrentLevel(0);
                break;
            case R.id.ll_high:
                setCurrentLevel(3);
                break;
            case R.id.ll_medium:
                setCurrentLevel(2);
                break;
            case R.id.ll_low:
                setCurrentLevel(1);
                break;
        }
    }

    /**
     * Resets the old row to 16sp and hint color and unchecks its indicator, then raises the new
     * row to 18sp and yellow and checks it. Close uses the dot view, while the other levels use
     * bar views. Picking the current level again resets and reselects it, so nothing visible
     * changes. Example: going from 3 to 1 resets high, then lights low.
     */
    void setCurrentLevel(int level) {
        switch (currentLevel){
            case 0:
                tvClose.setTextColor(getResources().getColor(R.color.hintColor));
                tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                dotView.setChecked(false);
                break;
            case 1:
                tvLow.setTextColor(getResources().getColor(R.color.hintColor));
                tvLow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                lowBv.setChecked(false);
                break;
            case 2:
                tvMedium.setTextColor(getResources().getColor(R.color.hintColor));
                tvMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mediumBv.setChecked(false);
                break;
            case 3:
                tvHigh.setTextColor(getResources().getColor(R.color.hintColor));
                tvHigh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                highBv.setChecked(false);
                break;
        }
        switch (level){
            case 0:
                dotView.setChecked(true);
                tvClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvClose.setTextColor(getResources().getColor(R.color.yellowColor));
                break;
            case 1:
                tvLow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvLow.setTextColor(getResources().getColor(R.color.yellowColor));
                lowBv.setChecked(true);
                break;
            case 2:
                tvMedium.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvMedium.setTextColor(getResources().getColor(R.color.yellowColor));
                mediumBv.setChecked(true);
                break;
            case 3:
                tvHigh.setTextColor(getResources().getColor(R.color.yellowColor));
                highBv.setChecked(true);
                tvHigh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                break;
        }
        // currentLevel is assigned last because the first switch needs the previous value; a level
        // outside 0 to 3 lights no row but is still passed to ancView and stored.
        ancView.setLevel(level);
        currentLevel = level;
    }
}
