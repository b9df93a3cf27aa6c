/*
 * Finds a nearby earbud over BLE and opens the detail screen for its product. A search runs only
 * while Bluetooth is enabled and the GPS provider is on; otherwise banners let the user turn them
 * on, through the switch or the system location settings. startScan and checkPermission repeat the
 * same checks, and onResume runs checkPermission each time Home comes back. The scan callback
 * either shows the not-found panel when the search ends, or replaces frame_main with a product
 * fragment that carries the earbud as JSON. onDestroy drops the device link.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Fade;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.activity.MapActivity;
import caltavo.kissb.com.ble.BleScannerManager;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.ui.anim.DetailTransition;
import caltavo.kissb.com.ui.widget.SearchCircleView;
import caltavo.kissb.com.util.EventListener;
import caltavo.kissb.com.util.FragmentUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements View.OnClickListener, OnBackPressed {


    /**
     * onActivityResult does not test this code; it rescans only when the result carries an int
     * "lan" extra.
     */
    private static final int REQUEST_GPS = 2;
    public static final String TAG = "HomeFragment";
    private SearchCircleView scv;
    private RelativeLayout rlBluetooth;
    private RelativeLayout rlLocation;
    private RelativeLayout rlNotFound;
    private LinearLayout llBottom;
    private BleScannerManager mScannerManager;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment;
     * onScanedFinished posts its view changes through it.
     */
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_home, container, false);
        scv = rootView.findViewById(R.id.scv);
        rlBluetooth = rootView.findViewById(R.id.rl_bluetooth);
        rlLocation = rootView.findViewById(R.id.rl_location);
        rlNotFound = rootView.findViewById(R.id.rl_not_found);
        llBottom = rootView.findViewById(R.id.ll_bottom);
        rlMain = rootView.findViewById(R.id.rl_main);
        tvTips = rootView.findViewById(R.id.tv_tips);
        rootView.findViewById(R.id.sw).setOnClickListener(this);
        rootView.findViewById(R.id.iv_location).setOnClickListener(this);
        findClickView(rootView, R.id.tv_research);
        rlLocation.setOnClickListener(this);

        // The first search starts here, and onResume later calls checkPermission as well.
        startScan();
        return rootView;

    }

    /**
     * Looks up the view, gives it an EventListener wrapping this fragment, and returns it through
     * an unchecked cast, so the caller's T must match the real view type.
     */
    public <T extends View> T findClickView(View v, int id) {
        View view = v.findViewById(id);
        view.setOnClickListener(new EventListener(this));
        return (T) view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scanner is a shared instance, fetched here before onCreateView calls startScan.
        mScannerManager = BleScannerManager.getInstance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_location:
                startActivity(new Intent(getAct(), MapActivity.class));
                break;
            case R.id.rl_location:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                break;
            case R.id.sw:
                // enable() returns at once while the adapter turns on, so checkPermission reads
                // whatever state the adapter has at that moment.
                BluetoothAdapter.getDefaultAdapter().enable();
                checkPermission();
                break;
            case R.id.tv_research: {
                // The panel must be hidden first, or a later checkPermission would skip searching
                // while it shows.
                rlNotFound.setVisibility(View.GONE);
                startScan();
            }
            break;
            default:
                break;
        }
    }


    /**
     * Hides the fragment now in frame_main and adds the one FragmentUtil maps to id, so the hidden
     * one stays alive underneath. It returns without committing when the id maps to no fragment.
     */
    void gotoFragment(int id, @Nullable Bundle bundle, Integer target) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The four animations are for enter, exit, pop enter and pop exit, in that order.
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable, R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (fragment == null) return;
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (target != null) {
            // The request code links the new fragment back to the current one for returning a
            // result.
            fragment.setTargetFragment(currentFragment, target);
        }
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A product screen popped off the stack leaves its listener behind; Home takes it back and
        // searches again once the screen's link has gone.
        getAct().setUpgradeListener(new MessageListener() {
            @Override
            public void onBleDeviceDisconnected() {
                startScan();
            }
        });
        // Runs on every resume, for example after returning from location settings or after a
        // product screen is popped.
        checkPermission();
    }


    private BleScannerManager.OnDeviceFoundCallback callback = new BleScannerManager.OnDeviceFoundCallback() {
        @Override
        public void onDeviceFound(EarBud bud) {
            // Found while Home is gone or in the background: the next resume searches again.
            if (!isAdded() || isStateSaved()) return;
            // A bud that needs an update is not connected here, but its detail screen still opens.
            if (!bud.isNeedUpdate()) {
                getAct().connectBleDevice(bud.getMacAddress());
            }
            Fragment targetFragment;
            Bundle bundle = new Bundle();
            // The detail screens receive the bud serialized to JSON under the key "earbud".
            bundle.putString("earbud", JSON.toJSONString(bud));

            // Pick the detail screen by product code
            switch (bud.getProduct()) {
                case VTProduct.KB522:
                case VTProduct.KB522_NEW:
                    targetFragment = new KB522Fragment();
                    break;
                case VTProduct.MARK2:
                case VTProduct.KKC331_YELLOW:
                    targetFragment = new KC331Fragment();
                    break;
                case VTProduct.KB522_3040_COMMON:
                case VTProduct.KB522_3040_COMMON_S:
                    targetFragment = new KB5223040Fragment();
                    break;
                case VTProduct.KB522_3040_GKO:
                    targetFragment = new KB5223040GkoFragment();
                    break;
                case VTProduct.KB522_3040_NA:
                    targetFragment = new KB5223040NAFragment();
                    break;

                case VTProduct.H12:
                    targetFragment = new H12Fragment();
                    break;

                case VTProduct.H16:
                case VTProduct.H16_PNK:
                case VTProduct.H16_TSO:
                case VTProduct.H16E:
                case VTProduct.HSN:
                case VTProduct.H16E_PNK:
                    targetFragment = new H16Fragment();
                    break;

                case VTProduct.H19:
                case VTProduct.H19E:
                    targetFragment = new H19Fragment();
                    break;

                case VTProduct.H19_B:
                    targetFragment = new H19BFragment();
                    break;

                case VTProduct.H26E:
                    targetFragment = new H26EFragment();
                    break;
                // Codes not listed fall back to KB522Fragment, the screen of KB522 and KB522_NEW.
                default:
                    targetFragment = new KB522Fragment();
                    break;
            }
            targetFragment.setArguments(bundle);
            // The target is whatever sits in frame_main right now, with request code 1.
            targetFragment.setTargetFragment(getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main), 1);

            // Transitions are set only on API 21 and up. DetailTransition drives the shared
            // element both ways, and Fade covers Home leaving and the product screen entering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                targetFragment.setSharedElementEnterTransition(new DetailTransition());
                setExitTransition(new Fade());
                targetFragment.setEnterTransition(new Fade());
                targetFragment.setSharedElementReturnTransition(new DetailTransition());
            }
            // Because replace is added to the back stack, pressing back restores Home and its
            // onResume runs again.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_main, targetFragment)
                    .addToBackStack(null).commit();


        }

        @Override
        public void onScanedFinished() {
            // isAdded is checked inside the posted Runnable because the fragment may have been
            // detached between posting and running.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        getAct().disconnectDevice();
                        rlNotFound.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    };

    private TextView tvTips;
    private RelativeLayout rlMain;

    /**
     * Refreshes both banners from the live adapter and GPS state. With both on and no BLE link, it
     * hides the bottom bar, shows the tips, and starts the animation and the scan; with a link
     * already up, it shows the bottom bar instead. The search view and the background are set on
     * every call, whether or not a scan starts.
     */
    void startScan() {
        boolean bluetoothState = BluetoothAdapter.getDefaultAdapter().isEnabled();
        rlBluetooth.setVisibility(bluetoothState ? View.GONE : View.VISIBLE);

        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsState = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        rlLocation.setVisibility(gpsState ? View.GONE : View.VISIBLE);

        if (bluetoothState && gpsState) {

            if (!getAct().isBleConnected()) {
                llBottom.setVisibility(View.GONE);
                tvTips.setVisibility(View.VISIBLE);

                scv.startAnimation();
                // The currently connected A2DP device is handed to the scanner along with the
                // callback.
                mScannerManager.startLeScanAndConnect(callback, getAct().getConnectedA2dpDevice());
            } else {
                llBottom.setVisibility(View.VISIBLE);
                tvTips.setVisibility(View.GONE);


            }
        }
        scv.setVisibility(View.VISIBLE);
        rlMain.setBackground(getResources().getDrawable(R.mipmap.bg, null));
    }

    /**
     * Same checks as startScan, with three differences: it will not search while the not-found
     * panel shows, it needs an A2DP proxy before searching, and it shows the bottom bar whenever
     * Bluetooth or GPS is off.
     */
    void checkPermission() {
        boolean bluetoothState = BluetoothAdapter.getDefaultAdapter().isEnabled();
        rlBluetooth.setVisibility(bluetoothState ? View.GONE : View.VISIBLE);

        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsState = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        rlLocation.setVisibility(gpsState ? View.GONE : View.VISIBLE);

        if (bluetoothState && gpsState) {

            if (!getAct().isBleConnected() && rlNotFound.getVisibility() != View.VISIBLE) {
                llBottom.setVisibility(View.GONE);
                tvTips.setVisibility(View.VISIBLE);
                // Without an A2DP proxy, the tips still appear but no scan starts.
                if (getAct().getmA2dp() != null) {
                    scv.startAnimation();
                    mScannerManager.startLeScanAndConnect(callback, getAct().getConnectedA2dpDevice());
                }
            } else {
                llBottom.setVisibility(View.VISIBLE);
                tvTips.setVisibility(View.GONE);

            }
        } else {
            llBottom.setVisibility(View.VISIBLE);
            tvTips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getAct().disconnectDevice();
    }

    private int lastLevel = 0;
    private List<Integer> volumeQueue = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        if (data != null) {
            // A missing extra reads as -1 and ends here, while any other value, such as 0, leads
            // to startScan.
            final int lan = data.getIntExtra("lan", -1);
            if (lan == -1) {
                return;
            }


            startScan();

        }

    }


    /**
     * Checks the overlay permission, which Settings.canDrawOverlays reports on API 23 and up;
     * below that there is no such runtime permission, so it returns true.
     */
    public boolean checkPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(activity);
        } else {
            return true;
        }
    }

    public MainActivity getAct() {
        // Assumes the host is MainActivity; getActivity() returns null once the fragment is
        // detached.
        return (MainActivity) getActivity();
    }

    @Override
    public void onBackClick() {
        // Back on Home sends the user to the launcher instead of leaving the app's back stack.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }


    /**
     * Only H12 and MARK2 have their own icons; all others get the generic ear icon.
     */
    int getDrawableByProduct(int product) {
        switch (product) {
            case VTProduct.H12:
                return R.mipmap.ic_h12;

            case VTProduct.MARK2:
                return R.mipmap.ic_mk2;

            default:
                return R.mipmap.ic_ear;
        }
    }


}
