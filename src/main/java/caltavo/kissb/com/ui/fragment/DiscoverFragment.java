/*
 * Scans for Bluetooth LE earbuds and lists them in a two-column grid, then opens a
 * product-specific detail screen for the device the user taps. Creating the fragment starts a scan
 * and shows a discovering dialog that cannot be cancelled. The scan callback posts its results to
 * the handler, merges new devices into the shared list, refreshes the adapter and closes that
 * dialog, or shows a not-found panel or dialog instead. Each resume turns Bluetooth on if needed
 * and checks GPS. The dialogs are built on first use and reused, and on destroy the scan is
 * stopped and all dialogs are dismissed.
 */
package caltavo.kissb.com.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.transition.Fade;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.activity.MapActivity;
import caltavo.kissb.com.ble.NewBleScannerManager;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.ui.adapter.DeviceAdapter;
import caltavo.kissb.com.ui.adapter.DeviceViewHolder;
import caltavo.kissb.com.ui.anim.DetailTransition;
import caltavo.kissb.com.util.FragmentUtil;

import java.util.ArrayList;

public class DiscoverFragment extends Fragment implements View.OnClickListener, OnBackPressed, DeviceAdapter.OnItemClickListener {
    public static final  String                        TAG = "DiscoverFragment";
    private              RecyclerView                  rv;
    private              DeviceAdapter                 deviceAdapter;
    /**
     * Backing list shared with deviceAdapter, which holds this same instance. The scan callback
     * only appends to it, and onActivityResult empties it.
     */
    private              ArrayList<EarBud> devices    = new ArrayList<>();
    private              Dialog                        discoverDialog;
    private              ImageView                     ivHelp;
    private              Dialog                        gpsEnableDialog;
    private              NewBleScannerManager          manager;
    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * fragment, so scan results posted through it are handled on that thread.
     */
    private              Handler                       mHandler      = new Handler();
    private              RelativeLayout                rlNotFound;
    private              TextView                      tvAdd;
    private              Dialog                        notFoundDialog;
    private              Dialog                        tipsDialog;
    private              Dialog                        connectDialog;
    /**
     * Request code for the location settings screen. onActivityResult only acts on code 1, so the
     * GPS state is checked again by onResume when that screen returns.
     */
    private final static int                           REQUEST_GPS   = 2;

    /**
     * Installed on the host activity on every onResume. Both overrides only call super, so its
     * behaviour is that of MessageListener.
     */
    private MessageListener    connectListener =new MessageListener(){
        @Override
        public void onBleDeviceConnected(String bleAddress) {
            super.onBleDeviceConnected(bleAddress);
        }

        @Override
        public void onBleDeviceDisconnected() {
            super.onBleDeviceDisconnected();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_discover, container, false);
        rv = view.findViewById(R.id.fm_discover_rv);
        // The scan callback and onActivityResult change devices and then call notifyDataSetChanged
        // on this adapter.
        deviceAdapter = new DeviceAdapter(getContext(), devices);
        // Two columns, so each row holds two devices.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        DividerItemDecoration dividerItemDecoration=new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(),R.drawable.trans_divider));
        rv.addItemDecoration(dividerItemDecoration);
        rv.setAdapter(deviceAdapter);
        deviceAdapter.setListener(this);
        // The three views route to onClick, which tells them apart by id.
        view.findViewById(R.id.tv_add_new).setOnClickListener(this);
        view.findViewById(R.id.iv_help).setOnClickListener(this);
        view.findViewById(R.id.iv_location).setOnClickListener(this);
        ivHelp = view.findViewById(R.id.iv_help);
        // The help icon stays hidden until a scan callback reports at least one device, or reports
        // none while the list already has entries.
        ivHelp.setVisibility(View.GONE);
        tvAdd = view.findViewById(R.id.tv_add_new);
        rlNotFound = view.findViewById(R.id.rl_not_found);
        return view;
    }

    /**
     * onCreate runs before onCreateView, so the first startScan runs while rlNotFound is still
     * null. That is why startScan checks it for null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = NewBleScannerManager.getInstance();
        startScan();
        showDiscoverDialog();
    }

    @Override
    public void onClick(View v) {
        // Also handles buttons inside the GPS, not-found and tips dialogs, which register this
        // fragment as their listener when they are first built.
        switch (v.getId()) {
            case R.id.tv_add_new:
                startScan();
                showDiscoverDialog();
                break;
            case R.id.iv_help:
                showTipsDialog();
                break;
            case R.id.tv_go_to_enable_gps:
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
                break;
            case R.id.tv_not_found_cancel:
                if (notFoundDialog != null && notFoundDialog.isShowing())
                    notFoundDialog.dismiss();
                break;
            case R.id.tv_get_it:
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();
                break;
            // Rescan: close the not-found dialog, start a new scan and show the discovering dialog
            // until the callback fires. The existing list is kept, so new results are merged into
            // it.
            case R.id.tv_research:
                if (notFoundDialog != null && notFoundDialog.isShowing())
                    notFoundDialog.dismiss();
                startScan();
                showDiscoverDialog();
                break;
            case R.id.iv_location:
                startActivity(new Intent(getAct(), MapActivity.class));
                break;
        }
    }

    /**
     * Adds the fragment for id on top of the one in frame_main and hides that one instead of
     * replacing it, so the hidden fragment keeps its state. If FragmentUtil has no fragment for
     * id, the method returns and the transaction it began is never committed.
     */
    void gotoFragment(int id, Bundle args, Integer requestCode) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out, R.anim.stable,
                R.anim.slide_right_out);
        Fragment fragment = FragmentUtil.getFragmentById(id);
        if (fragment == null)
            return;
        if (args != null) {
            fragment.setArguments(args);
        }
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (requestCode != null) {
            // The target fragment is the one being hidden, and requestCode is its request code.
            fragment.setTargetFragment(currentFragment, requestCode);
        }
        // Both the tag and the back-stack name are fixed, whatever fragment id is shown.
        transaction.add(R.id.frame_main, fragment, "SetNameFragment");
        transaction.addToBackStack("SetNameFragment");
        transaction.commit();
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the location settings screen with GPS on
        // dismisses the GPS dialog.
        checkPermission();
        getAct().setUpgradeListener(connectListener);
    }

    /**
     * Every scan reports to the same callback field, which merges results into devices.
     */
    void startScan() {
        manager.startLeScanAndConnect(callback,getContext());
        if (rlNotFound != null) {
            rlNotFound.setVisibility(View.GONE);
        }
    }

    /**
     * If Bluetooth is off, it is switched on directly without asking the user. A GPS provider that
     * is off shows the blocking GPS dialog, and one that is on dismisses it if it is showing.
     */
    void checkPermission() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        LocationManager locationManager
                = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSProviderEnabled
                = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSProviderEnabled) {
            showGpsDialog();
        } else {
            if (gpsEnableDialog != null && gpsEnableDialog.isShowing())
                gpsEnableDialog.dismiss();
        }
    }

    /**
     * The GPS dialog cannot be cancelled. It closes only through checkPermission once GPS is on,
     * or in onDestroy. Its button opens the location settings screen.
     */
    private void showGpsDialog() {
        if (gpsEnableDialog == null) {
            gpsEnableDialog = new Dialog(getContext(), R.style.mdialog);
            gpsEnableDialog.setContentView(R.layout.dialog_gps_not_enabled);
            gpsEnableDialog.setCancelable(false);
            Window window = gpsEnableDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            p.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(p);
            gpsEnableDialog.findViewById(R.id.tv_go_to_enable_gps).setOnClickListener(this);
        }
        gpsEnableDialog.show();
    }

    /**
     * Cancellable. Its two buttons are handled in onClick: one only closes it, the other closes it
     * and scans again.
     */
    private void showNotFoundDialog() {
        if (notFoundDialog == null) {
            notFoundDialog = new Dialog(getContext(), R.style.mdialog);
            notFoundDialog.setContentView(R.layout.dialog_not_found);
            notFoundDialog.setCancelable(true);
            Window window = notFoundDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            p.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(p);
            notFoundDialog.findViewById(R.id.tv_not_found_cancel).setOnClickListener(this);
            notFoundDialog.findViewById(R.id.tv_research).setOnClickListener(this);
        }
        notFoundDialog.show();
    }

    private void showTipsDialog() {
        if (tipsDialog == null) {
            tipsDialog = new Dialog(getContext(), R.style.mdialog);
            tipsDialog.setContentView(R.layout.dialog_tips);
            tipsDialog.setCancelable(true);
            Window window = tipsDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            p.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(p);
            tipsDialog.findViewById(R.id.tv_get_it).setOnClickListener(this);
        }
        tipsDialog.show();
    }

    /**
     * Cannot be cancelled and has no buttons of its own. It closes when the scan callback finishes
     * or in onDestroy.
     */
    private void showDiscoverDialog() {
        if (discoverDialog == null) {
            discoverDialog = new Dialog(getContext(), R.style.mdialog);
            discoverDialog.setContentView(R.layout.dialog_discover);
            discoverDialog.setCancelable(false);
            Window window = discoverDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            p.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(p);
        }
        discoverDialog.show();
    }

    /**
     * Reuses the discovering layout and only swaps its text for the connecting string.
     */
    private void showConnectDialog() {
        if (connectDialog == null) {
            connectDialog = new Dialog(getContext(), R.style.mdialog);
            connectDialog.setContentView(R.layout.dialog_discover);
            connectDialog.setCancelable(false);
            Window window = connectDialog.getWindow();
            WindowManager.LayoutParams p = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            p.windowAnimations = R.style.dialogUpInAnima;
            window.setAttributes(p);
            TextView tv = connectDialog.findViewById(R.id.tv_text);
            tv.setText(R.string.connecting);
        }
        connectDialog.show();
    }

    public void onDestroy() {
        // Stopping the scan keeps the callback from working on this fragment after it is gone. The
        // loop dismisses whichever of the five dialogs have been built, skipping those that are
        // still null.
        super.onDestroy();
        manager.stopLeScan();
        for (Dialog dialog : new Dialog[]{discoverDialog, gpsEnableDialog, notFoundDialog, tipsDialog, connectDialog}) {
            if (dialog != null) dialog.dismiss();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the request code that onItemClicked gives detail fragments. A RESULT_OK from
        // one of them starts a fresh scan and empties the list, so the grid shows only what the
        // new scan finds.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
                showDiscoverDialog();
                devices.clear();
                deviceAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Precondition: the host must be a MainActivity, or the cast throws ClassCastException.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onBackClick() {
        // Back on this screen ends the whole process instead of popping the back stack.
        System.exit(0);
    }

    @Override
    public void onItemClicked(DeviceViewHolder v, int position) {
        Log.d(DiscoverFragment.TAG, "on item clicked");
        // A device flagged as needing an update is not connected here, but its detail screen still
        // opens.
        if (!devices.get(position).isNeedUpdate())
            getAct().connectBleDevice(devices.get(position).getMacAddress());
        Bundle bundle = new Bundle();
        // The tapped EarBud is passed to the detail screen as a fastjson string under the key
        // "earbud".
        bundle.putString("earbud", JSON.toJSONString(devices.get(position)));
        Fragment detailFragment;
        // Several products share a screen: MARK2 and KKC331_YELLOW both open KC331Fragment, H16
        // and H16_PNK open H16Fragment, and KB522_3040_COMMON and its _S variant open
        // KB5223040Fragment. Any unlisted product falls back to KB522Fragment.
        switch (devices.get(position).getProduct()) {
            case VTProduct.KB522:
                detailFragment = new KB522Fragment();
                break;
            case VTProduct.MARK2:
                detailFragment = new KC331Fragment();
                break;
            case VTProduct.H12:
                detailFragment = new H12Fragment();
                break;
            case VTProduct.KB522_3040_COMMON:
                detailFragment = new KB5223040Fragment();
                break;
            case VTProduct.KB522_3040_GKO:
                detailFragment = new KB5223040GkoFragment();
                break;
            case VTProduct.KB522_3040_NA:
                detailFragment = new KB5223040NAFragment();
                break;
            case VTProduct.KKC331_YELLOW:
                detailFragment = new KC331Fragment();
                break;
            case VTProduct.H16:
                detailFragment = new H16Fragment();
                break;
            case VTProduct.H19:
                detailFragment = new H19Fragment();
                break;
            case VTProduct.H16_PNK:
                detailFragment = new H16Fragment();
                break;
            case VTProduct.KB522_3040_COMMON_S:
                detailFragment = new KB5223040Fragment();
                break;
            default:
                detailFragment = new KB522Fragment();
                break;
        }
        detailFragment.setArguments(bundle);
        // The target is whatever fragment now sits in frame_main, with request code 1, which is
        // the code onActivityResult acts on.
        detailFragment.setTargetFragment(getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.frame_main), 1);
        // Transition objects on fragments exist only from API 21. Below that the replace happens
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            detailFragment.setSharedElementEnterTransition(new DetailTransition());
            setExitTransition(new Fade());
            detailFragment.setEnterTransition(new Fade());
            detailFragment.setSharedElementReturnTransition(new DetailTransition());
        }
        // addSharedElement pairs the image, the container and the name view from the tapped holder
        // with the given transition names. The transaction replaces this screen and joins the back
        // stack, so back returns to the list.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .addSharedElement(v.ivProduct, "image_trans")
                .addSharedElement(v.rlMain, "rect_trans")
                .addSharedElement(v.tvName, "name_trans")
                .replace(R.id.frame_main, detailFragment)
                .addToBackStack(null)
                .commit();
    }


    /**
     * Gives every item space on the left, right and bottom, and a top margin only to the item at
     * adapter position 0. With space 8, item 0 gets 8 on all four sides and every other item gets
     * 0 at the top.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            //这个解决第一个没有上边距
            if (parent.getChildPosition(view) == 0 && parent.getChildPosition(view) != 1) {
                outRect.top = space;
            }
        }
    }
    /**
     * Receives the devices found in one scan window and moves the UI work onto mHandler.
     */
    private NewBleScannerManager.OnDeviceFoundCallback callback=new NewBleScannerManager.OnDeviceFoundCallback() {
        @Override
        public void onScanedFinished(ArrayList<EarBud> foundDevices) {
            Log.d(TAG, foundDevices.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The scan window ends on its own timer, also after this screen has gone.
                    if (getContext() == null) return;
                    // With nothing found there are two cases. If the list is empty too, the inline
                    // not-found panel is shown and the add button reads as research. If earlier
                    // devices are still listed, they stay and the not-found dialog is shown
                    // instead.
                    if (foundDevices.isEmpty()) {
                        if (devices.isEmpty()) {
                            rlNotFound.setVisibility(View.VISIBLE);
                            tvAdd.setText(getResources().getString(R.string.research));
                            ivHelp.setVisibility(View.GONE);
                        } else {
                            showNotFoundDialog();
                            ivHelp.setVisibility(View.VISIBLE);
                            tvAdd.setText(getResources().getString(R.string.add_new_earbuds));
                        }
                    } else {
                        ivHelp.setVisibility(View.VISIBLE);
                        tvAdd.setText(getResources().getString(R.string.add_new_earbuds));
                        boolean added = false;
                        // Results are merged into devices, not swapped in. contains relies on
                        // EarBud equality, so a device found again is not listed twice.
                        for (int i = 0; i < foundDevices.size(); i++) {
                            EarBud earBud = foundDevices.get(i);
                            if (!devices.contains(earBud)) {
                                devices.add(earBud);
                                added = true;
                            }
                        }
                        // If every result was already listed, the scan counts as finding nothing
                        // new and the not-found dialog appears. For example, a list of A and B
                        // with results A and B adds nothing.
                        if (added) {
                            deviceAdapter.notifyDataSetChanged();
                        } else {
                            showNotFoundDialog();
                        }
                    }
                    // Closes the discovering dialog for every outcome above, after the list and
                    // panels are updated.
                    if (discoverDialog != null && discoverDialog.isShowing()) {
                        discoverDialog.dismiss();
                    }
                }
                    });
        }
    };
}
