/*
 * Bottom-anchored dialog in which the user chooses the function assigned to one key, then returns
 * that choice to the fragment that launched it. onCreateView reads the key, fun and haspause
 * arguments into fields, appends a default marker to the key's own row and highlights the current
 * function. onClick reuses those fields and views, so it requires onCreateView to have run first.
 * Every tap records the new function, delivers key and fun to the target fragment and closes the
 * dialog.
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

public class DialogSelectKeyFunFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogSelectKeyFunFragment";
    private TextView tvNext,tvPlayPause,tvVolumeDown;
    private TextView tvPrevious,tvVolumeUp;
    /**
     * key decides which row is labelled as the default; fun starts from the arguments and is
     * replaced by the tapped row's code before being returned.
     */
    private int key,fun;
    public DialogSelectKeyFunFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 重写该方法设置dialog中具体view的变现形式
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // The no-title feature has to be requested before the dialog sets its content view, which
        // happens after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Arguments must be present; missing values read as 0 or false, which hides the play/pause
        // row, labels volume down as default and highlights no row.
        key = getArguments().getInt("key");
        fun = getArguments().getInt("fun");
        boolean hasPause = getArguments().getBoolean("haspause");
        View view = inflater.inflate(R.layout.dialog_key_function, container, false);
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
        // fun 1, 4, 8, 16 and 32 select play/pause, next, previous, volume up and volume down; any
        // other value, such as 0, highlights nothing.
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
     * Adds the default_key suffix to the row whose key code matches (3, 1, 2 or 0); because it
     * appends to the existing label, it is called only once after inflation.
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
     * Highlights a row with a check icon on the right, 18sp text and the yellowColor colour; it
     * never resets other rows, since the dialog closes right after a tap.
     */
    void setTextSelected(TextView textView){
        Drawable right = getResources().getDrawable(R.mipmap.ic_selected);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor(getResources().getColor(R.color.yellowColor,null));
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
        // Each row id sets its own code; an id outside these cases keeps the previous fun, and
        // that value is still returned.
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
        // The result is passed directly to the target fragment with request code 0, so a target
        // must be set before showing; the receiver tells keys apart by the key extra.
        getTargetFragment().onActivityResult(0, Activity.RESULT_OK, intent);
        dismiss();
    }
}
