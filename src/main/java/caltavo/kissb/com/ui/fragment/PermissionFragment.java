/*
 * Shows a first-run checklist covering Bluetooth, the GPS provider, the location permission and
 * the overlay permission, each with a tick or arrow icon. checkPermission() recomputes every row
 * and enables the Next button. It runs on resume, after a location grant, after the Bluetooth tap,
 * and whenever the receiver sees a Bluetooth state or location provider change. The receiver is
 * registered on the activity in onCreate and removed in onDestroy. Settings screens opened from
 * here are not handled through their results; the refresh on resume picks up the new state
 * instead. Next records that the first run is over and switches to the home fragment.
 */
package caltavo.kissb.com.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tbruyelle.rxpermissions.RxPermissions;

import caltavo.kissb.com.R;
import caltavo.kissb.com.base.BaseFragmentActivity;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.util.FragmentUtil;

import rx.functions.Action1;

public class PermissionFragment extends Fragment implements View.OnClickListener
{
    public static final String TAG = "PermissionFragment";
    private TextView tvBluetooth, tvUpViewPerm, tvLocation, tvLocationPerm;
    private TextView tvNext, tvTips;
    private LinearLayout llPerm, llRec;
    /**
     * Request code for the system overlay settings screen. Its result is not inspected here.
     */
    public static final int REQUEST_PERMISSION_OVERLAY = 1;
    /**
     * Sent when a location provider is switched on or off, so toggling GPS triggers a recheck.
     */
    private static final String GPS_ENABLED_ACTION = LocationManager.PROVIDERS_CHANGED_ACTION;
    /**
     * Request code for the location settings screen. Its result is not inspected here either.
     */
    private static final int REQUEST_GPS = 2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fm_permission, container, false);
        tvBluetooth = view.findViewById(R.id.tv_bluetooth);
        tvUpViewPerm = view.findViewById(R.id.tv_viewup_permission);
        tvLocation = view.findViewById(R.id.tv_location);
        tvLocationPerm = view.findViewById(R.id.tv_location_permission);
        tvNext = view.findViewById(R.id.tv_next);
        tvBluetooth.setOnClickListener(this);
        tvUpViewPerm.setOnClickListener(this);
        tvLocationPerm.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvTips = view.findViewById(R.id.tv_tips);
        // A touch that ends on the tips text starts the browser intent. Returning false leaves the
        // event unconsumed.
        tvTips.setMovementMethod(new MovementMethod()
        {
            @Override
            public void initialize(TextView textView, Spannable spannable)
            {

            }

            @Override
            public boolean onKeyDown(TextView textView, Spannable spannable, int i, KeyEvent keyEvent)
            {
                return false;
            }

            @Override
            public boolean onKeyUp(TextView textView, Spannable spannable, int i, KeyEvent keyEvent)
            {
                return false;
            }

            @Override
            public boolean onKeyOther(TextView textView, Spannable spannable, KeyEvent keyEvent)
            {
                return false;
            }

            @Override
            public void onTakeFocus(TextView textView, Spannable spannable, int i)
            {

            }

            @Override
            public boolean onTrackballEvent(TextView textView, Spannable spannable, MotionEvent motionEvent)
            {
                return false;
            }

            @Override
            public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent)
            {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) gotoUrl("https://vendor.example/privacy-policy/");
                return false;
            }

            // Returning false here stops the selection from being placed at arbitrary points in
            // the tips text.
            @Override
            public boolean canSelectArbitrarily()
            {
                return false;
            }

            @Override
            public boolean onGenericMotionEvent(TextView textView, Spannable spannable, MotionEvent motionEvent)
            {
                return false;
            }
        });
        // Only screens at exactly 3x density get fixed heights. 294 dp becomes 294 * 3 = 882 px
        // for both containers, and other densities keep the layout's own heights.
        if(getResources().getDisplayMetrics().density == 3f)
        {
            llPerm = view.findViewById(R.id.ll_perm);
            llRec = view.findViewById(R.id.ll_rect);
            ViewGroup.LayoutParams lp = llPerm.getLayoutParams();
            lp.height = (int) (294 * getResources().getDisplayMetrics().density);
            llPerm.setLayoutParams(lp);
            ViewGroup.LayoutParams lp1 = llRec.getLayoutParams();
            lp1.height = (int) (294 * getResources().getDisplayMetrics().density);
            llRec.setLayoutParams(lp1);
        }
        return view;
    }

    /**
     * Opens the address in whichever app handles ACTION_VIEW. If no app can handle it,
     * startActivity throws ActivityNotFoundException.
     */
    void gotoUrl(String url)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both handled actions trigger the same full refresh. Connection-state broadcasts are
            // registered too, but they match no case and are ignored.
            switch (intent.getAction())
            {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    checkPermission();
                    break;
                case GPS_ENABLED_ACTION:
                    checkPermission();
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so that changes made while the screen is hidden still update the
        // rows. onDestroy removes the receiver again.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(GPS_ENABLED_ACTION);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_bluetooth:
                // enable() only starts turning Bluetooth on, so this immediate check may still see
                // it off. The ACTION_STATE_CHANGED broadcast triggers a refresh once the state
                // changes.
                BluetoothAdapter.getDefaultAdapter().enable();
                checkPermission();
                break;
            case R.id.tv_viewup_permission:
            {
                // Opens the overlay settings page for this app's package. The row updates through
                // onResume when the user returns.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, REQUEST_PERMISSION_OVERLAY);
                break;
            }
            case R.id.tv_location:
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_GPS);
                break;
            case R.id.tv_location_permission:
                // granted is true only when every requested permission was granted. A refusal
                // leaves the rows unchanged.
                RxPermissions rxPermission = new RxPermissions(getActivity());
                rxPermission.request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                            .subscribe(new Action1<Boolean>()
                            {
                                @Override
                                public void call(Boolean granted)
                                {
                                    if(granted)
                                    {
                                        checkPermission();
                                    }
                                }
                            });
                break;
            case R.id.tv_next:
                // Clears the first-run flag before switching screens, so this checklist is skipped
                // afterwards.
                SharePreferenHelper.saveFirstTime(getContext(), false);
                ( (BaseFragmentActivity)getActivity() ).goToFragment(FragmentUtil.HOME_FRAGMENT, R.anim.slide_right_in, R.anim.slide_left_out, null, null, false);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        checkPermission();
    }

    /**
     * Each row gets a tick when its requirement is met and an arrow when it is not. A met row
     * stops being clickable. setBounds is needed because setCompoundDrawables draws using the
     * bounds already set on the drawable.
     */
    void checkPermission()
    {
        boolean blueEnabled = BluetoothAdapter.getDefaultAdapter()
                                              .isEnabled();
        Drawable bluetoothDrawable = getResources().getDrawable(blueEnabled ?
                                                                        R.mipmap.ic_selected : R.mipmap.ic_gray_next);
        bluetoothDrawable.setBounds(0, 0, bluetoothDrawable.getMinimumWidth(), bluetoothDrawable.getMinimumHeight());
        tvBluetooth.setCompoundDrawables(null, null, bluetoothDrawable, null);
        tvBluetooth.setClickable(!blueEnabled);
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Drawable locationDrawable;
        if(gpsEnabled)
        {
            locationDrawable = getResources().getDrawable(R.mipmap.ic_selected);
        }
        else
        {
            locationDrawable = getResources().getDrawable(R.mipmap.ic_gray_next);
        }
        locationDrawable.setBounds(0, 0, locationDrawable.getMinimumWidth(), locationDrawable.getMinimumHeight());
        tvLocation.setCompoundDrawables(null, null, locationDrawable, null);
        tvLocation.setClickable(!gpsEnabled);
        RxPermissions rxPermission = new RxPermissions(getActivity());
        // Only the coarse permission is checked, even though both fine and coarse are requested.
        boolean locationGranted = rxPermission.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
        Drawable perDrawable = getResources().getDrawable(locationGranted ?
                                                                  R.mipmap.ic_selected : R.mipmap.ic_gray_next);
        perDrawable.setBounds(0, 0, perDrawable.getMinimumWidth(), perDrawable.getMinimumHeight());
        tvLocationPerm.setCompoundDrawables(null, null, perDrawable, null);
        tvLocationPerm.setClickable(!locationGranted);
        boolean canDraw = checkPermission(getActivity());
        Drawable upDrawable = getResources().getDrawable(canDraw ?
                                                                 R.mipmap.ic_selected : R.mipmap.ic_gray_next);
        upDrawable.setBounds(0, 0, upDrawable.getMinimumWidth(), upDrawable.getMinimumHeight());
        tvUpViewPerm.setCompoundDrawables(null, null, upDrawable, null);
        tvUpViewPerm.setClickable(!canDraw);
        // Next needs Bluetooth, GPS and the location permission. The overlay row is shown, but it
        // does not gate Next.
        if(blueEnabled && gpsEnabled && locationGranted)
        {
            tvNext.setEnabled(true);
        }
        else
        {
            tvNext.setEnabled(false);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android 6.0 the overlay permission is granted at install time, so it counts as
     * available. From 6.0 on, the system setting decides.
     */
    public boolean checkPermission(Activity activity)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            if(Settings.canDrawOverlays(activity))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Builds a new centred dialog on each call. Cancel stores false and agree stores true.
     * Dismissing the dialog with back stores nothing.
     */
    private void showPrivacyDialog()
    {
        Dialog privacyDialog = new Dialog(getContext(), R.style.mdialog);
        privacyDialog.setContentView(R.layout.dialog_private);
        privacyDialog.setCancelable(true);
        Window window = privacyDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        layoutParams.windowAnimations = R.style.dialogUpInAnima;
        window.setAttributes(layoutParams);
        privacyDialog.findViewById(R.id.tv_cancel)
                            .setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    privacyDialog.dismiss();
                                    SharePreferenHelper.saveAggree(getContext(), false);
                                }
                            });
        privacyDialog.findViewById(R.id.tv_aggree)
                            .setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    privacyDialog.dismiss();
                                    SharePreferenHelper.saveAggree(getContext(), true);
                                }
                            });
        privacyDialog.show();
    }
}
