/*
 * Bottom-anchored dialog that lets the user pick the function for one key and hands the choice
 * back to the fragment that opened it. onCreateView reads the key, fun and haspause arguments into
 * fields, labels the key's default row and highlights the current function. onClick relies on
 * those fields and views, so it only works after onCreateView has run. A tap stores the new
 * function, sends key and fun to the target fragment and dismisses the dialog.
 */
package caltavo.kissb.com.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import caltavo.kissb.com.R;

public class DialogH19bSelectKeyFunFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogH19bSelectKeyFunFragment";
    private TextView tvNext,tvPlayPause,tvVolumeDown;
    private TextView tvPrevious,tvVolumeUp;
    /**
     * key picks which row gets the default suffix; fun holds the chosen function code, seeded from
     * arguments and overwritten by onClick before it is sent back.
     */
    private int key,fun;
    public DialogH19bSelectKeyFunFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 重写该方法设置dialog中具体view的变现形式
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Title removal must be requested before the dialog installs its content view, which
        // happens after onCreateView returns, so it is done first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // getArguments() must be non-null; absent entries read as 0 or false, so with no key the
        // volume-down row gets the default suffix and with no fun nothing is highlighted.
        key = getArguments().getInt("key");
        fun = getArguments().getInt("fun");
        boolean hasPause = getArguments().getBoolean("haspause");
        View view = inflater.inflate(R.layout.dialog_h19b_key_function, container, false);
        tvPlayPause = view.findViewById(R.id.tv_play_pause);
        tvNext = view.findViewById(R.id.tv_next);
        tvPrevious = view.findViewById(R.id.tv_previous);
        tvVolumeDown = view.findViewById(R.id.tv_volume_down);
        tvVolumeUp = view.findViewById(R.id.tv_volume_up);
        if(!hasPause){
            tvPlayPause.setVisibility(View.GONE);
        }
        setText();
        tvPlayPause.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvPrevious.setOnClickListener(this);
        tvVolumeDown.setOnClickListener(this);
        tvVolumeUp.setOnClickListener(this);
        // Each code is a distinct power of two; for example fun 16 highlights volume up, while any
        // value outside these five cases leaves every row plain.
        switch (fun){
            case 1:
                setTextSelected(tvPlayPause);
                break;
            case 4:
                setTextSelected(tvNext);
                break;
            case 8:
                setTextSelected(tvPrevious);
                break;
            case 16:
                setTextSelected(tvVolumeUp);
                break;
            case 32:
                setTextSelected(tvVolumeDown);
                break;
        }
        return view;
    }

    /**
     * Appends the default_key string to the row matching key (3 previous, 1 next, 2 volume up, 0
     * volume down); other keys change nothing. It appends to the current text, so it runs once per
     * inflated view.
     */
    void setText(){
        switch (key){
            case 3:
                tvPrevious.setText(tvPrevious.getText() + getResources().getString(R.string.default_key));
                break;
            case 1:
                tvNext.setText(tvNext.getText()+ getResources().getString(R.string.default_key));
                break;
            case 2:
                tvVolumeUp.setText(tvVolumeUp.getText()+getResources().getString(R.string.default_key));
                break;
            case 0:
                tvVolumeDown.setText(tvVolumeDown.getText()+getResources().getString(R.string.default_key));
                break;
        }
    }

    /**
     * Marks a row as chosen with a right-hand check icon, 18sp text and the textColor colour;
     * earlier marks are never cleared, because onClick dismisses right after marking.
     */
    void setTextSelected(TextView textView){
        Drawable right = getResources().getDrawable(R.mipmap.ic_selected);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(getResources().getColor(R.color.textColor,null));
    }


    //无论是add显示还是replace显示DialogFragment都会调用以下方法
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.dialogBottomInAnima;

        params.width = getResources().getDisplayMetrics().widthPixels;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Maps the tapped row to its function code; an id outside these cases leaves fun at its
        // previous value, which is still sent back.
        switch (v.getId()){
            case R.id.tv_play_pause:
                fun = 1;
                setTextSelected(tvPlayPause);
                break;
            case R.id.tv_next:
                fun = 4;
                setTextSelected(tvNext);
                break;
            case R.id.tv_previous:
                fun = 8;
                setTextSelected(tvPrevious);
                break;
            case R.id.tv_volume_up:
                fun = 16;
                setTextSelected(tvVolumeUp);
                break;
            case R.id.tv_volume_down:
                fun = 32;
                setTextSelected(tvVolumeDown);
                break;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("key",key);
        bundle.putInt("fun",fun);
        intent.putExtras(bundle);
        // The result goes straight to the target fragment, so setTargetFragment must have been
        // called before showing; the request code is always 0, and key in the extras tells the
        // receiver which key was edited.
        getTargetFragment().onActivityResult(0, Activity.RESULT_OK, intent);
        dismiss();
    }
}
