/*
 * Shows a two-row language picker for the H19b layout, marking the current row from the "lan"
 * argument with a single check-mark drawable. A tap on either row sends its index, 0 or 1, as
 * "lan" to the target fragment through onActivityResult and pops the back stack. Unlike the other
 * picker, it starts no upgrade and registers no listener.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;

public class SetLanguageH19bFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SetLanguageH19bFragment.class.getSimpleName();

    private TextView tvChinese;
    private TextView tvEng,tvLine1,tvLine2;
    private ImageView ivBack;
    private LinearLayout llMain;

    private ImageView ivLogo;
    private TextView tvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_set_language_h19b, container, false);
        tvChinese = view.findViewById(R.id.tv_chinese);
        tvChinese.setOnClickListener(this);
        tvEng = view.findViewById(R.id.tv_english);
        tvEng.setOnClickListener(this);
        llMain=view.findViewById(R.id.ll_main);
        ivLogo=view.findViewById(R.id.iv_top_logo);
        ivBack=view.findViewById(R.id.iv_back);
        tvTitle=view.findViewById(R.id.tv_title);
        tvLine2=view.findViewById(R.id.line2);
        tvLine1=view.findViewById(R.id.line1);
        // The same drawable and colours are used for every device type; no theme switch is
        // applied.
        Drawable drawable=getResources().getDrawable(R.mipmap.ic_selected);

        view.findViewById(R.id.iv_back).setOnClickListener(this);
        // Arguments must be present; a missing "lan" reads as 0, which marks tv_chinese.
        int lan = getArguments().getInt("lan");
        if (lan == 0) {
            tvChinese.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            tvEng.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
            tvChinese.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvEng.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        return view;
    }

    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Leaves without calling onActivityResult, so the caller keeps its current
                // language value.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_chinese:
                Intent intent1 = new Intent();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("lan", 0);
                intent1.putExtras(bundle1);
                // The opener must have called setTargetFragment, otherwise getTargetFragment() is
                // null and the tap throws before the back stack is popped.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent1);
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.tv_english:
                Intent intent2 = new Intent();
                Bundle bundle2 = new Bundle();
                // Index 1 for tv_english; the result carries no device or file information.
                bundle2.putInt("lan", 1);
                intent2.putExtras(bundle2);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent2);
                getActivity().getSupportFragmentManager().popBackStack();
                break;

            default:
                break;
        }
    }


}
