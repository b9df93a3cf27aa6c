/*
 * Bottom dialog that shows earbud and case battery levels with looping GIF animations and a
 * connect button that starts Bluetooth bonding with the device whose MAC address arrives in the
 * arguments. onCreateView reads the MAC and both battery levels, fills the battery views and
 * starts the animations. The tag on tvConnect acts as a two-state flag: while it is BOND, the
 * button animates and calls creatBond. Bonding finishes asynchronously, and the host must then
 * call onDeviceBonded with the same MAC. That switches the tag to COMPLETE, so the next tap only
 * dismisses.
 */
package caltavo.kissb.com.ui.fragment.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.ui.widget.BatteryView;
import caltavo.kissb.com.ui.widget.ConnectButton;

import java.io.IOException;
import java.lang.reflect.Method;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DialogPairingFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogPairingFragment";
    private GifImageView givEarbuds, givCase,ivOpen;
    private BluetoothAdapter mBluetoothAdapter;
    private RelativeLayout rlMain, rlWindow;
    private TextView tvEarBattery, tvCaseBattery;
    private String mac;
    private ConnectButton connectButton;
    private LinearLayout llConnected;
    private BatteryView bvCase, bvEar;
    private boolean isScan = false;
    /**
     * BOND and COMPLETE are stored as the tag of tvConnect, and onClick reads them to decide
     * between pairing and closing.
     */
    private final static int BOND = 0;
    private final static int COMPLETE = 1;
    /**
     * Argument keys the caller uses to pass the device address and the two battery percentages.
     */
    public static final String MAC = "device_mac";
    public static final String EARBUDS_BATTERY = "earbuds_battery";
    public static final String CASE_BATTERY = "case_battery";

    public DialogPairingFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 重写该方法设置dialog中具体view的变现形式
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches are ignored, so the dialog closes only through the close icon or the tap
        // after bonding completes.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.layout_float_view, container, false);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        tvCaseBattery = view.findViewById(R.id.tv_case_battery);
        tvEarBattery = view.findViewById(R.id.tv_ear_battery);
        bvCase = view.findViewById(R.id.bv_case);
        bvEar = view.findViewById(R.id.bv_ear);
        rlWindow = view.findViewById(R.id.rl_window);
        ivOpen = view.findViewById(R.id.iv_open);
        llConnected = view.findViewById(R.id.ll_connected);
        rlMain = view.findViewById(R.id.rl_main);
        tvConnect = view.findViewById(R.id.tv_connect);
        // The initial BOND tag makes the first tap on the connect button start pairing.
        tvConnect.setTag(BOND);
        connectButton = view.findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mac = getArguments().getString(MAC);
        // Missing battery entries read as 0; the text shows the raw value with a percent sign, for
        // example 85 becomes "85%".
        int earbudsBattery = getArguments().getInt(EARBUDS_BATTERY);
        int caseBattery = getArguments().getInt(CASE_BATTERY);
        bvCase.setProgress(caseBattery);
        bvEar.setProgress(earbudsBattery);
        tvEarBattery.setText(earbudsBattery + "%");
        tvCaseBattery.setText(caseBattery + "%");
        givEarbuds = view.findViewById(R.id.giv_earbuds);
        givCase = view.findViewById(R.id.giv_case_closed);
        // GIFs are loaded from the assets folder; if one fails to load, the block stops there, the
        // error is only printed, and later animations stay unset.
        try {
            final GifDrawable openingGif = new GifDrawable(getResources().getAssets(), "open2.gif");
            final GifDrawable openGif = new GifDrawable(getResources().getAssets(), "open.gif");
            ivOpen.setImageDrawable(openingGif);
            openingGif.start();
            // The opening animation plays once, and its listener then swaps in the looping open
            // animation; a loop count of 0 makes that GIF repeat without end.
            openingGif.setLoopCount(1);
            openingGif.addAnimationListener(loopNumber ->{
                ivOpen.setImageDrawable(openGif);
                openGif.start();
                openGif.setLoopCount(0);
            });

            GifDrawable earbudsGif = new GifDrawable(getResources().getAssets(), "earbuds.gif");
            givEarbuds.setImageDrawable(earbudsGif);
            earbudsGif.start();
            earbudsGif.setLoopCount(0);
            GifDrawable closedCaseGif = new GifDrawable(getResources().getAssets(), "close.gif");
            givCase.setImageDrawable(closedCaseGif);
            closedCaseGif.start();
            closedCaseGif.setLoopCount(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The connect label starts at its resting position, because the click animation later
        // slides it down.
        tvConnect.setTranslationY(0);
        llConnected.setVisibility(View.VISIBLE);

        return view;
    }
    private TextView tvConnect;

    /**
     * Resolves the stored MAC to a device and requests bonding only when the device is unbonded; a
     * bonded or bonding device is left alone. The boolean result is just logged and exceptions
     * from the call are printed. Completion is not reported here but arrives later through
     * onDeviceBonded.
     */
    public void creatBond(String mac) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        try {
            Boolean returnValue = false;
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                //利用反射方法调用BluetoothDevice.createBond()
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                returnValue = (Boolean) createBondMethod.invoke(device);
                Log.d(TAG, "开始配对" + returnValue);
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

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
        params.gravity = Gravity.BOTTOM;//不设置就默认居中，可以设置Gravity.BOTTOM等
        params.windowAnimations = R.style.dialogBottomInAnima;
        params.width = getResources().getDisplayMetrics().widthPixels;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Casts the host activity, so it only works while this dialog is attached to MainActivity.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    /**
     * Ignores events for any other MAC. For this device, it switches to the completed state: the
     * opening animation is hidden, the label is shown with completion text at its resting
     * position, the tag becomes COMPLETE and the button animation is reset. Views must exist, so
     * it may only be called after onCreateView.
     */
    public void onDeviceBonded(String mac) {
        if (mac.equals(this.mac)) {
            llConnected.setVisibility(View.VISIBLE);
            ivOpen.setVisibility(View.GONE);
            tvConnect.setVisibility(View.VISIBLE);
            tvConnect.setText("完成");
            tvConnect.setTag(COMPLETE);
            tvConnect.setTranslationY(0);
            connectButton.reset();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_connect:
                // The label slides down by 30dp over 300 ms, for example 90 px at density 3, while
                // the button animates and bonding starts; in the COMPLETE state the tap just
                // dismisses.
                if ((int) tvConnect.getTag() == BOND) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(tvConnect, "translationY",
                            0f, getResources().getDisplayMetrics().density * 30f);
                    objectAnimator.setDuration(300);
                    objectAnimator.start();
                    connectButton.startAnimation();
                    creatBond(mac);
                } else {
                    dismiss();
                }

            default:
                break;
        }
    }
}
