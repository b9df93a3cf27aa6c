/*
 * Shows a health summary screen. Each time it resumes, three stat cards slide up, two circle
 * images spin, and the step counter is set to a fixed figure. Back pops this screen off the back
 * stack. The history link pushes the health history fragment on top, hiding this one in the shared
 * frame_main container.
 */
package caltavo.kissb.com.ui.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.widget.AnimaTextView;
import caltavo.kissb.com.util.FragmentUtil;

public class HealthFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "HealthFragment";

    private RelativeLayout rlKilo, rlHeartrate, rlCal;
    private LinearLayout llBottom;
    private AnimaTextView atvSteps;
    private ImageView ivCircleOne, ivCircleTwo;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fm_health, container, false);
        root.findViewById(R.id.iv_back).setOnClickListener(this);
        llBottom = root.findViewById(R.id.ll_bottom);
        rlCal = root.findViewById(R.id.rl_cal);
        rlHeartrate = root.findViewById(R.id.rl_heart);
        rlKilo = root.findViewById(R.id.rl_kilo);
        ivCircleOne=root.findViewById(R.id.iv_circle_one);
        ivCircleTwo=root.findViewById(R.id.iv_circle_two);
        atvSteps=root.findViewById(R.id.atv_steps);
        root.findViewById(R.id.tv_history).setOnClickListener(this);
        return root;
    }






    /**
     * Runs on every resume, including the return from history, so the entrance animation replays
     * each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAnimation();
    }



    void startAnimation() {
        // Each card starts 300 dp below its place, converted to pixels by screen density (600 px
        // at density 2), and slides back to 0 over 600 ms. Start delays of 0, 100 and 200 ms
        // stagger the three cards.
        ObjectAnimator animatorKilo = ObjectAnimator.ofFloat(rlKilo, "translationY", getResources().getDisplayMetrics().density * 300, 0);
        animatorKilo.setDuration(600);
        animatorKilo.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorKilo.setStartDelay(0);

        ObjectAnimator animatorHeartrate = ObjectAnimator.ofFloat(rlHeartrate, "translationY", getResources().getDisplayMetrics().density * 300, 0);
        animatorHeartrate.setDuration(600);
        animatorHeartrate.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorHeartrate.setStartDelay(100);

        ObjectAnimator animatorCal = ObjectAnimator.ofFloat(rlCal, "translationY", getResources().getDisplayMetrics().density * 300, 0);
        animatorCal.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorCal.setDuration(600);
        animatorCal.setStartDelay(200);

        //animatorOne
        ObjectAnimator animatorOne=ObjectAnimator.ofFloat(ivCircleOne,"rotation",0,-360);
        animatorOne.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorOne.setDuration(800);
        ObjectAnimator animatorTwo=ObjectAnimator.ofFloat(ivCircleTwo,"rotation",0,360);
        animatorTwo.setInterpolator(new AccelerateInterpolator());
        animatorTwo.setDuration(800);


        animatorKilo.start();
        animatorHeartrate.start();
        animatorCal.start();
        animatorOne.start();
        animatorTwo.start();
        atvSteps.setValue(1003020);

    }





    /**
     * Adds the target over the current fragment instead of replacing it, so popping the back stack
     * shows the hidden fragment again with its state kept. The four animations are enter, exit,
     * pop enter and pop exit, in that order. A target fragment link is set only when requestCode
     * is given.
     */
    void gotoFragment(int fmId, Bundle params, Integer requestCode) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment to = FragmentUtil.getFragmentById(fmId);
        if (params != null) {
            to.setArguments(params);
        }
        if (to == null) {
            return;
        }
        Fragment from = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (from != null) {
            ft.hide(from);
        }
        if(requestCode!=null){
            to.setTargetFragment(from, requestCode);
        }
        // Every fragment opened here gets the same tag and back stack name.
        ft.add(R.id.frame_main, to, "SetNameFragment");
        ft.addToBackStack("SetNameFragment");
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:{
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            }
            case R.id.tv_history:{
                gotoFragment(FragmentUtil.HEALTH_HISTORY_FRAGMENT,null,null);
            }
        }

    }


}
