/*
 * Shows fourteen days of randomly generated health samples, ending today, in a horizontal strip,
 * along with the figures of the selected day. onCreateView builds the list and hands it to a
 * DataAdapter inside the LocateCenterHorizontalView. The strip starts at the newest entry. Its
 * selection listener copies that entry's steps, calorie, kilo and heart-rate values into the text
 * views. Tapping an item asks the strip to move to it, and the back icon pops the back stack.
 */
package caltavo.kissb.com.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.adapter.DataAdapter;
import caltavo.kissb.com.ui.adapter.HealthData;
import caltavo.kissb.com.ui.widget.AnimaTextView;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;
import caltavo.kissb.com.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class HealthHistoryFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "HealthHistoryFragment";
    private LocateCenterHorizontalView lchv;
    private AnimaTextView atvSteps;
    private TextView tvHeartrate;
    private TextView tvKilo;
    private TextView tvCal;
    private DataAdapter dataAdapter;
    private ArrayList<HealthData> datas;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_health_history, container, false);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        lchv = rootView.findViewById(R.id.lchv);
        atvSteps = rootView.findViewById(R.id.atv_steps);
        tvHeartrate = rootView.findViewById(R.id.tv_heartrate);
        tvKilo = rootView.findViewById(R.id.tv_kilo);
        tvCal = rootView.findViewById(R.id.tv_cal);


        // Fill the last 14 days with random sample data
        datas = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Starting 13 days back means the 14 passes, each adding one day, run from today minus 13
        // (i = 0) to today (i = 13).
        calendar.add(Calendar.DAY_OF_YEAR, -13);
        Random random = new Random();
        for (int i = 0; i < 14; i++) {
            HealthData healthData = new HealthData();
            healthData.setDay(StringUtil.formatDate(calendar.getTime()));
            healthData.setWeekOfDay(StringUtil.getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            // nextInt(40) yields 0 to 39, so heart rate falls in 50 to 89.
            healthData.setHeartrate(50 + random.nextInt(40));
            // Steps range from 0 to 10999.
            healthData.setSteps(random.nextInt(11000));
            healthData.setCalorie(13229);
            // The kilo value is half the step count, so 4000 steps give 2000.0.
            healthData.setKilo((float) (healthData.getSteps() * 0.5));
            datas.add(healthData);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        dataAdapter = new DataAdapter(getContext(), datas);
        dataAdapter.setListener(new DataAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                lchv.moveToPosition(position);
            }
        });
        // Index 13 is the last entry built above, which is today.
        lchv.setInitPos(13);
        lchv.setAdapter(dataAdapter);
        lchv.setOnSelectedPositionChangedListener(new LocateCenterHorizontalView.OnSelectedPositionChangedListener() {
            @Override
            public void selectedPositionChanged(int pos) {
                Log.d(TAG, "on select" + pos);
                // pos indexes datas directly, so the strip's positions must match the list's 0 to
                // 13 order.
                atvSteps.setSteps(datas.get(pos).getSteps());
                tvCal.setText(String.valueOf(datas.get(pos).getCalorie()));
                tvKilo.setText(String.valueOf(datas.get(pos).getKilo()));
                tvHeartrate.setText(String.valueOf(datas.get(pos).getHeartrate()));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
}
