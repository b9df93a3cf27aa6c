/*
 * Connects the app's screens to a pair of Bluetooth earbuds. It listens for system Bluetooth and
 * location broadcasts, holds the A2DP and headset profile proxies, and turns numbered messages
 * from bleService into MessageListener callbacks for the current fragment. Firmware upgrades run
 * along one of two paths. One goes through bleService: startUpgrade, then message codes 7 and 16
 * drive one or two earbud uploads in turn. The other goes through the GAIA repositories:
 * startConnectDeviceV3, updateData, updateApiVersion, startUpdateV3, then onResult. Both paths
 * share isUpgrading, and onCreate must prepare GaiaClientService and the repositories before any
 * repository call. When a recognised earbud disconnects, its last location and address are stored
 * in shared preferences, keyed by its MAC.
 */
package caltavo.kissb.com.activity;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeInfo;
import com.qualcomm.qti.gaiaclient.core.gaia.data.ApiVersion;
import com.qualcomm.qti.gaiaclient.core.requests.RequestManager;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

import caltavo.kissb.com.R;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.ANCGain;
import caltavo.kissb.com.models.BasicInfo;
import caltavo.kissb.com.models.BatteryBean;
import caltavo.kissb.com.models.EncMode;
import caltavo.kissb.com.models.EqSetting;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import caltavo.kissb.com.repository.Resource;
import caltavo.kissb.com.repository.Result;
import caltavo.kissb.com.repository.ResultStatus;
import caltavo.kissb.com.repository.connection.ConnectionRepository;
import caltavo.kissb.com.repository.connection.Device;
import caltavo.kissb.com.repository.deviceinfo.DeviceInformationRepository;
import caltavo.kissb.com.repository.deviceinfo.InfoReason;
import caltavo.kissb.com.repository.upgrade.UpgradeRepository;
import caltavo.kissb.com.service.MainService;
import caltavo.kissb.com.ui.fragment.SetEqFragment;
import caltavo.kissb.com.ui.fragment.dialog.DialogPairingFragment;
import caltavo.kissb.com.util.ActivityUtil;
import caltavo.kissb.com.util.FragmentUtil;
import caltavo.kissb.com.util.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends ServiceActivity {
    /**
     * The raw action string for a change in location providers. The receiver handles it the same
     * way as a Bluetooth adapter state change, by calling onGetBroadcast.
     */
    private static final String GPS_ENABLED_ACTION = "android.location.PROVIDERS_CHANGED";
    /**
     * True while either upgrade path is running. Finish, failure, abort, timeout and a repository
     * connection that ends without connecting all clear it. isUpdating reports it only while
     * bleService is set.
     */
    private boolean isUpgrading = false;
    /**
     * Offset added to each progress value that bleService reports. It is 0 during the first
     * earbud's upload and 50 during the second in two-pass mode. For example, with divider 2 and
     * raw progress 40 on the second earbud, the listener gets 50 + 40/2 = 70.
     */
    private float mainProgress = 0;
    /**
     * Number of earbud passes the progress is split over. startUpgrade always sets it to 2, so
     * each earbud fills half of the 0–100 range.
     */
    private int divider = 1;
    /**
     * Set when the first earbud's upload is done and the other earbud is being reconnected.
     * Message 16 restarts the upload only while this flag and isUpgrading are both true. Upgrade
     * message 2 with value 2, or the end of the upgrade, clears it.
     */
    private boolean needSendDfu = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Every delayed
     * step posted here therefore runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set from message 17 when either earbud's version is below the minimum for the connected
     * product. It is reset to false on every BLE connect and disconnect message.
     */
    private boolean hasUpdate = false;
    /**
     * Address of the earbud that is not the current BLE device, derived from the two MACs in
     * message 17. The two-pass upgrade reconnects to it.
     */
    private String anotherEarbudsMac;
    /**
     * Used as the upgrade file name only for H16_PNK.
     */
    private String choosedFileName = "";
    /**
     * A VTProduct constant set through setConnectedDeviceType. It selects the minimum version, the
     * upgrade file, the target version string and the info text.
     */
    private int connectedDeviceType;
    /**
     * Raw firmware version numbers of the two earbuds, taken from message 17. getVersionString
     * converts them for display.
     */
    private int leftVersion;
    private int rightVersion;
    /**
     * Last ANC gain received in message 23. setAncGain sends this object back, so a gain must have
     * arrived before that call.
     */
    private ANCGain gain = null;
    /**
     * Last battery levels from message 8, kept so screens can read them through the getters
     * without waiting for the next poll.
     */
    private int leftBattery;
    private int rightBattery;
    private static final String TAG = "MainAcitvity";
    /**
     * Timer that polls the battery level while the BLE link is up. It is null whenever polling is
     * stopped, which lets startGetBatteryTimer avoid starting a second one.
     */
    private Timer getBatteryTimer;
    private static final int GET_BATTERY_INTERVAL = 8000;
    /**
     * The single receiver of callbacks. setUpgradeListener replaces it, so only the last
     * registered screen is told of events.
     */
    private MessageListener messageListener;
    /**
     * Time in milliseconds of the last upload progress message, or of the upgrade start. The
     * timeout timer measures idle time from here.
     */
    private long lastUpdateTime = 0;
    private Timer outTimeTimer = null;
    /**
     * True when leftVersion is at most 8192, and false above that. It is recomputed on each
     * message 17.
     */
    private boolean isOldVersion = false;
    /**
     * One popup shared by the connecting tip and the disconnected tip. Whichever show method runs
     * first inflates it, and both restyle the same views afterwards. Message 17 dismisses it.
     */
    private PopupWindow popupWindow;
    private RelativeLayout rlPopuMain;
    private TextView tvPopuTitle;
    private GifImageView gifConnecting;
    /**
     * Firmware file for the repository upgrade path. startConnectDeviceV3 stores it and
     * startUpdateV3 reads it, so it must be set before the upgrade starts.
     */
    private File v3File;
    /**
     * Profile proxies, null until profileListener receives them and again after the profile
     * service disconnects. Every method that uses mA2dp checks it first.
     */
    private BluetoothA2dp mA2dp;
    private BluetoothHeadset mHeadSet;

    /**
     * Result of the last version check in message 17.
     */
    public boolean isHasUpdate() {
        return hasUpdate;
    }

    /**
     * Last file handed to bleService.startUpgrade.
     */
    private File mFile;

    /**
     * Handles every action registered in onCreate. It is registered in onCreate and unregistered
     * in onDestroy, so callbacks reach messageListener only while the activity exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The intent filter only admits the listed actions, so each broadcast lands in one of
            // these cases.
            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    // The default of 0 equals STATE_DISCONNECTED, so an intent without the extra
                    // reports A2DP as not connected.
                    int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    if (messageListener != null) {
                        messageListener.onA2dpStateChanged(a2dpState == BluetoothProfile.STATE_CONNECTED);
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (messageListener != null) {
                        messageListener.onGetBroadcast();
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The default of -1 is not a bond state, so an intent without the extra never
                    // counts as bonded.
                    int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    Log.d(TAG, "action bond state changed:" + status);
                    if (device != null && status == BluetoothDevice.BOND_BONDED) {
                        if (messageListener != null) {
                            messageListener.onDeviceBonded(device);
                        }
                        // If the pairing dialog is showing, it is told the bonded address so it
                        // can react. Any other fragment is left alone.
                        Fragment pairing = getSupportFragmentManager().findFragmentByTag(DialogPairingFragment.TAG);
                        if (pairing instanceof DialogPairingFragment) ((DialogPairingFragment) pairing).onDeviceBonded(device.getAddress());
                    }
                    break;
                case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                    intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
                    break;
                case GPS_ENABLED_ACTION:
                    if (messageListener != null) {
                        messageListener.onGetBroadcast();
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    // Reached for a device connecting or disconnecting on any profile. Connects
                    // are reported as bonds, and disconnects of known earbuds lead to the
                    // lost-location record below.
                    BluetoothDevice device1 = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
                    if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
                        if (messageListener != null) {
                            messageListener.onDeviceBonded(device1);
                        }
                    }
                    // The same connection state is read again from the extras bundle to detect a
                    // disconnect.
                    if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE) == BluetoothAdapter.STATE_DISCONNECTED) {
                        // remember where a known earbud was lost
                        Log.d(TAG, "on device disconnected" + device1.getName());
                        // Provisional value only. Inside the "TE-" branch every path assigns
                        // product, and names without "TE-" store nothing.
                        int product = VTProduct.KB522_3040_GKO;
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.
                                getFusedLocationProviderClient(getApplicationContext());
                        // A nameless device ends onReceive here, so no location is recorded for
                        // it.
                        if (device1.getName() == null) return;
                        // The order of the checks matters because contains also matches longer
                        // names. "TE-D01m-ela" and "TE-D01m2" are tested before "TE-D01m",
                        // "-ltdpnk" before "-ltd", and "-gko" and "-na" before plain "TE-D01gv".
                        // For example, "TE-D01m2_L" fails the "-ela" test and maps to H19E, not
                        // H19.
                        if (device1.getName().contains("TE-")) {
                            if (device1.getName().contains("TE-D01g_L")
                                    || device1.getName().contains("TE-D01g_R")
                                    || device1.getName().contains("TE-D01gs_L")
                                    || device1.getName().contains("TE-D01gs_R")) {
                                // The left/right names of this family split on the "s" suffix. For
                                // example, "TE-D01gs_R" contains "TE-D01gs" and gives KB522_NEW,
                                // while "TE-D01g_R" gives KB522.
                                product = device1.getName().contains("TE-D01gs") ? VTProduct.KB522_NEW : VTProduct.KB522;
                            } else if (device1.getName().contains("TE-D01gv-gko")) {
                                product = VTProduct.KB522_3040_GKO;
                            } else if (device1.getName().contains("TE-D01gv-na")) {
                                product = VTProduct.KB522_3040_NA;
                            } else if (device1.getName().contains("TE-D01m-ela")) {
                                product = VTProduct.H19_B;
                            } else if (device1.getName().contains("TE-D01m2")) {
                                product = VTProduct.H19E;
                            } else if (device1.getName().contains("TE-D01m")) {
                                product = VTProduct.H19;
                            } else if (device1.getName().contains("TE-BD21j-pnk")) {
                                product = VTProduct.H16_PNK;
                            } else if (device1.getName().contains("TE-D01gv")) {
                                product = VTProduct.KB522_3040_COMMON;
                            } else if (device1.getName().contains("TE-D01i_L") || device1.getName().contains("TE-D01i_R")) {
                                product = VTProduct.H12;
                            } else if (device1.getName().contains("TE-D01d mk2_L")
                                    || device1.getName().contains("TE-D01d mk2_R")) {
                                product = VTProduct.MARK2;
                            } else if (device1.getName().contains("TE-D01d mk2-TQ_L") || device1.getName().contains("TE-D01d mk2-TQ_R")) {
                                product = VTProduct.KKC331_YELLOW;
                            } else if (device1.getName().contains("TE-BD21j-SKA")) {
                                product = VTProduct.H16_TSO;
                            } else if (device1.getName().contains("TE-BD21j-ltdpnk")) {
                                product = VTProduct.H16E_PNK;
                            } else if (device1.getName().contains("TE-BD21j-ltd")) {
                                product = VTProduct.H16E;
                            } else if (device1.getName().contains("TE-BD21j-hsn")) {
                                product = VTProduct.HSN;
                            } else if (device1.getName().contains("TE-BD21j")) {
                                product = VTProduct.H16;
                            } else if (device1.getName().contains("TE-D01p-00")) {
                                product = VTProduct.H26E;
                            } else {
                                // -1 marks an unrecognised "TE-" name, and the check below then
                                // skips the location lookup entirely.
                                product = -1;
                            }
                            Log.d(TAG, "product:" + product);
                            if (product != -1) {
                                // The anonymous listener can only capture an effectively final
                                // local, and product is reassigned above, so a copy is taken.
                                int finalProduct = product;
                                // The listener runs on a background executor, one at a time, as the
                                // reverse geocode below is a network call.
                                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // getLastLocation can complete with null when no fix is
                                        // cached. In that case nothing is written.
                                        if (location != null) {
                                            // The key and base URL come from the system properties
                                            // geocoding.apiKey and geocoding.url, with the literal
                                            // defaults used when they are unset. A new context is
                                            // built for each disconnect.
                                            GeoApiContext geoApiContext = new GeoApiContext.Builder()
                                                    .apiKey(System.getProperty("geocoding.apiKey", "YOUR_GEOCODING_API_KEY")).baseUrlOverride(System.getProperty("geocoding.url", "https://maps.googleapis.com"))
                                                    .build();
                                            String language = Locale.getDefault().getLanguage();
                                            // Japanese is kept and every other device language
                                            // becomes English. The same code sets both the region
                                            // bias and the result language.
                                            if (!language.equals("ja")) {
                                                language = "en";
                                            }
                                            try {
                                                // await blocks until the geocoding HTTP call returns
                                                // or throws.
                                                GeocodingResult[] results = GeocodingApi.reverseGeocode(geoApiContext, new LatLng(location.getLatitude(), location.getLongitude()))
                                                        .region(language)
                                                        .language(language)
                                                        .await();
                                                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                                                Log.d(TAG, gson.toJson(results));

                                                LossLocation lossLocation = new LossLocation();
                                                Date date = new Date();
                                                date.setTime(System.currentTimeMillis());
                                                // The time is formatted in the device's default time
                                                // zone with English digits, as "yyyy/MM/dd
                                                // HH:mm:ss".
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
                                                lossLocation.setTime(format.format(date));
                                                lossLocation.setProduct(finalProduct);
                                                lossLocation.setLatitude(location.getLatitude());
                                                lossLocation.setLongitude(location.getLongitude());
                                                // A place with no address, such as at sea, is
                                                // stored without one.
                                                lossLocation.setGeolocation(results.length > 0 ? results[0].formattedAddress : null);
                                                // Stored records are one JSON string holding a map
                                                // from MAC to LossLocation. An absent or empty
                                                // store, or one without a map, is replaced by a new
                                                // empty map before the put.
                                                String records = SharePreferenHelper.getLossRecords(getApplicationContext());
                                                JSON json = (JSON) JSON.parse(records);
                                                LocationRecords locationRecords = JSON.toJavaObject(json, LocationRecords.class);
                                                if (locationRecords == null || locationRecords.getRecords() == null) {
                                                    locationRecords = new LocationRecords();
                                                    locationRecords.setRecords(new HashMap<>());
                                                }
                                                // Keyed by the disconnected device's MAC, so each
                                                // earbud keeps only its most recent loss. A later
                                                // disconnect overwrites the earlier entry.
                                                locationRecords.getRecords().put(device1.getAddress(), lossLocation);
                                                // The whole map is written back as a single JSON
                                                // string. Concurrent writes are ordered because the
                                                // listener runs on the serial executor.
                                                SharePreferenHelper.saveLossRecords(getApplicationContext(), JSON.toJSONString(locationRecords));
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (ApiException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                            }


                        }
                    }
                    break;
            }
        }
    };

    /**
     * Writes each declared method name of BluetoothDevice to the log, then logs the result flag.
     * Any exception is printed.
     */
    public void connectA2dp(String mac) {
        try {
            boolean result = false;
            Method[] methods = BluetoothDevice.class.getDeclaredMethods();
            for (Method m : methods) {
                Log.d(TAG, m.getName());
            }
            Log.d(TAG, "开始连接" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a bound service the answer is false.
     */
    public boolean isBond() {
        if (bleService != null) {
            return bleService.isBonded();
        }
        return false;
    }

    /**
     * Looks up the bonded device with this address; if several match, the last one wins. It then
     * calls BluetoothDevice's hidden removeBond method through reflection, matched by name. If no
     * bonded device matches, the device is null, invoke throws, and the catch only prints the
     * error.
     */
    public void removeBond(String mac) {
        BluetoothDevice device = null;
        Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            if (bluetoothDevice.getAddress().equals(mac)) {
                device = bluetoothDevice;
            }
        }
        try {
            Boolean returnValue = false;
            Method[] methods = BluetoothDevice.class.getDeclaredMethods();
            for (Method m : methods) {
                Log.d(TAG, m.getName());
                if (m.getName().equals("removeBond")) {
                    returnValue = (Boolean) m.invoke(device);
                }
            }
            Log.d(TAG, "移除配对" + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective unpairing as removeBond(String), applied to the device that bleService
     * reports as connected.
     */
    public void removeBond() {
        BluetoothDevice device = bleService.getConnectedDevice();
        try {
            Boolean returnValue = false;
            Method[] methods = BluetoothDevice.class.getDeclaredMethods();
            for (Method m : methods) {
                Log.d(TAG, m.getName());
                if (m.getName().equals("removeBond")) {
                    returnValue = (Boolean) m.invoke(device);
                }
            }
            Log.d(TAG, "移除配对" + returnValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts pairing with the given address. Completion arrives later as
     * ACTION_BOND_STATE_CHANGED, which the receiver forwards to onDeviceBonded and to the pairing
     * dialog.
     */
    public void creatBond(String mac) {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);
        device.createBond();
    }


    /**
     * Receives the A2DP and headset proxies that onCreate requests, and clears each one when its
     * profile service goes away.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                mHeadSet = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                // Once the A2DP proxy exists, the listener is notified so screens can query A2DP
                // state, which returns false until then.
                mA2dp = (BluetoothA2dp) proxy;
                Log.d("DDD", "on a2dp service connected");
                if (profileListener != null) {
                    if (messageListener != null) {
                        messageListener.onA2dpServiceConnected();
                    }
                }
            } else if (profile == BluetoothProfile.HEADSET) {
                mHeadSet = (BluetoothHeadset) proxy;
            }
        }
    };

    /**
     * Finds a bonded device by address and disconnects both its A2DP and headset links through the
     * stored proxies. Nothing happens if the address is not bonded.
     */
    public void disconnectA2dp(String mac) {
        BluetoothDevice device = null;
        Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            if (bluetoothDevice.getAddress().equals(mac)) {
                device = bluetoothDevice;
                Log.d("DDDDD",device.getBluetoothClass().toString());
                break;
            }
        }
        if (device == null) {
            return;
        }
        Utils.disConnectA2dp(device, mA2dp);
        Utils.disConnectHeadset(device, mHeadSet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(GPS_ENABLED_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(receiver, intentFilter);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBtAdapter.getProfileProxy(getApplicationContext(), profileListener, BluetoothProfile.A2DP);
        mBtAdapter.getProfileProxy(getApplicationContext(), profileListener, BluetoothProfile.HEADSET);
        // The permission screen is shown on first launch and the home screen otherwise.
        goToFragment(SharePreferenHelper.isFirstTime(getApplicationContext()) ?
                FragmentUtil.PERMISSION_FRAGMENT : FragmentUtil.HOME_FRAGMENT, false);
        // Keeps the screen awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Log.d(TAG, "size" + displayMetrics.density + displayMetrics.widthPixels + displayMetrics.heightPixels);
        // Must run before getRequestManager and getPublisherManager, which the repository prepare
        // calls depend on.
        GaiaClientService.prepare(this);
        RequestManager requestManager = GaiaClientService.getRequestManager();
        PublisherManager publisherManager = GaiaClientService.getPublisherManager();
        ConnectionRepository.prepare(publisherManager, requestManager);
        UpgradeRepository.prepare(publisherManager, requestManager);
        DeviceInformationRepository.prepare(publisherManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running check uses the class name as a string, so it has to match MainService's real
        // name. Otherwise a second start is attempted on every resume.
        if (!ActivityUtil.isServiceWork(this, "caltavo.kissb.com.service.MainService")) {
            startService(new Intent(this, MainService.class));
        }
    }

    private boolean isSystemInUser = false;

    private boolean isDisconnected = true;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isUpdating() && isBleConnected()) {
            abortUpgrade();
        }
        unregisterReceiver(receiver);
        PublisherManager publisherManager = GaiaClientService.getPublisherManager();
        ConnectionRepository.release();
        UpgradeRepository.release(publisherManager);
        DeviceInformationRepository.release(publisherManager);
        GaiaClientService.release(this);
        stopGetBatteryTimer();
        stopTimeoutTimer();
        mBtAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
        mBtAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadSet);
        Log.d(TAG, "on destory");
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        // Dispatches on the service's message code. The type of msg.obj depends on the code: an
        // int for 0, 9 and 19, EqSetting for 13, BatteryBean for 8, BasicInfo for 17, Boolean for
        // 21, EncMode for 22 and ANCGain for 23. Codes not listed are ignored.
        switch (msg.what) {
            case 0:
                // BLE connection state
                int status = (int) msg.obj;
                // On connect, stale update state is dropped. It is computed again when message 17
                // arrives.
                if (status == BluetoothAdapter.STATE_CONNECTED) {
                    isDisconnected = false;
                    hasUpdate = false;
                } else if (status == BluetoothAdapter.STATE_DISCONNECTED) {
                    isDisconnected = true;
                    hasUpdate = false;
                    // After a disconnect requested by message 6, the link is restored 5 s later
                    // and screens are not told about the drop. Battery polling was already stopped
                    // in disconnectDevice.
                    if (isSystemInUser) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reconnectBleDevice();
                            }
                        }, 5000);
                        return;
                    }
                    if (messageListener != null) {
                        messageListener.onBleDeviceDisconnected();
                    }
                    // A real drop stops battery polling; message 16 restarts it on the next ready.
                    stopGetBatteryTimer();

                } else if (status == BluetoothAdapter.STATE_CONNECTING) {
                    isDisconnected = false;
                }

                break;
            case 13:
                // EQ setting received
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
                if (fragment instanceof SetEqFragment) {
                    ((SetEqFragment) fragment).onGetEq((EqSetting) msg.obj);
                }
                break;
            case 6:
                // Only arg1 11 with value 1 triggers a disconnect. isSystemInUser makes the
                // following disconnect message reconnect instead of reporting the drop.
                if (msg.arg1 == 11 && (int) msg.obj == 1) {
                    isSystemInUser = true;
                    disconnectDevice();
                }
                break;
            case 7:
                onReceiveUpgradeMessage(msg.arg1, msg.obj);
                break;
            case 8:
                BatteryBean batteryBean = (BatteryBean) msg.obj;
                if (messageListener != null) {
                    messageListener.onGetBattery(batteryBean.getLeftBattery(), batteryBean.getRightBattery());
                }
                leftBattery = batteryBean.getLeftBattery();
                rightBattery = batteryBean.getRightBattery();
                break;
            case 9:
                if (messageListener != null) {
                    messageListener.onGetVolume((int) msg.obj);
                }
                break;
            case 15:
                // Starts the upload of the current product's file from the external cache
                // directory after a 3 s delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(getExternalCacheDir().getAbsolutePath() + "/" + getUpgradeFileName());
                        Log.d(TAG, "start Upgrade:..." + file.getName());
                        startUpgrade(file);
                    }
                }, 3000);
                break;
            case 16:
                // BLE connection ready
                Log.d(TAG, "on kiss ready");
                isSystemInUser = false;
                // A ready message while a two-pass upgrade is waiting for the second earbud
                // restarts the upload on that earbud after 3 s. The UI is not told of a connection
                // in that case.
                if (isUpgrading && needSendDfu) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(getExternalCacheDir().getAbsolutePath() + "/" + getUpgradeFileName());
                            Log.d(TAG, "start Upgrade:..." + file.getName());
                            startUpgrade(file);
                        }
                    }, 3000);
                } else {
                    if (messageListener != null) {
                        messageListener.onBleDeviceConnected(bleService.getDevice().toString());
                    }
                }
                // Polling starts on every ready, including during an upgrade, and
                // startGetBatteryTimer ignores repeated calls.
                startGetBatteryTimer();
                break;
            case 17:
                // basic info of both earbuds
                BasicInfo info = (BasicInfo) msg.obj;
                // If the BLE device is the left earbud, the partner is the right one. Any other
                // address, including one that matches neither, takes the left MAC.
                if (bleService.getDevice().getAddress().equals(info.getLeftMac())) {
                    anotherEarbudsMac = info.getRightMac();
                } else {
                    anotherEarbudsMac = info.getLeftMac();
                }
                Log.d(TAG, anotherEarbudsMac);
                if (messageListener != null) {
                    messageListener.onGetBasicInfo(info);
                }
                leftVersion = info.getLeftVersion();
                rightVersion = info.getRightVersion();
                // 8192 is 0x2000, the same threshold that getVersionString uses to choose its
                // formula.
                if (leftVersion > 8192) {
                    isOldVersion = false;
                } else {
                    isOldVersion = true;
                }
                // Basic info means the link works, so any connecting or disconnected tip is
                // dismissed.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The starting value of 3 stays for KB522_3040_NA, HSN and H16E_PNK, whose case
                // sets nothing. Unknown products get 0, so no update is flagged unless a version
                // is negative.
                int minVersion = 3;
                switch (getConnectedDeviceType()) {
                    case VTProduct.KB522:
                        minVersion = 8193;
                        break;
                    case VTProduct.MARK2:
                        minVersion = 8197;
                        break;
                    case VTProduct.H12:
                    case VTProduct.KB522_NEW:
                        minVersion = 8195;
                        break;
                    case VTProduct.KB522_3040_COMMON:
                    case VTProduct.KB522_3040_GKO:
                        minVersion = 4;
                        break;
                    case VTProduct.KB522_3040_NA:
                    case VTProduct.HSN:
                    case VTProduct.H16E_PNK:
                        break;
                    case VTProduct.KKC331_YELLOW:
                        minVersion = 8199;
                        break;
                    case VTProduct.H16:
                    case VTProduct.H16_PNK:
                    case VTProduct.H19_B:
                        minVersion = 5;
                        break;
                    case VTProduct.H19:
                        minVersion = 8;
                        break;
                    case VTProduct.H26E:
                    case VTProduct.H16E:
                        minVersion = 2;
                        break;
                    default:
                        minVersion = 0;
                        break;
                }
                // Either earbud below the minimum flags an update. For example, with KB522 and
                // versions 8193 and 8192, 8192 < 8193 gives true.
                if (info.getLeftVersion() < minVersion || info.getRightVersion() < minVersion) {
                    hasUpdate = true;
                } else {
                    hasUpdate = false;
                }
                break;
            case 18:
                // A message 18 outside an upgrade is ignored. During one, it aborts the upload,
                // stops the timeout and reports failure.
                if (isUpdating()) {
                    abortUpgrade();
                    stopTimeoutTimer();
                    if (messageListener != null) {
                        messageListener.onUpgradeFailed();
                    }
                }
                break;
            case 19:
                if (messageListener != null) {
                    messageListener.onGetTouchStatus((int) msg.obj);
                }
                break;
            case 20:
                if (messageListener != null) {
                    messageListener.onKissNotSupported();
                }
                break;
            case 21:
                if (messageListener != null) {
                    messageListener.onSetKeyCallback((Boolean) msg.obj);
                }
                break;
            case 22:
                if (messageListener != null) {
                    messageListener.onGetEncMode((EncMode) msg.obj);
                }
                break;
            case 23:
                gain = (ANCGain) msg.obj;
                if (messageListener != null) {
                    messageListener.onGetAncGain(gain);
                }
                break;
        }
    }

    /**
     * Must be set before the version check, file lookup or version strings are used, since all of
     * them branch on this value.
     */
    public void setConnectedDeviceType(int connectedDeviceType) {
        this.connectedDeviceType = connectedDeviceType;
    }

    public int getConnectedDeviceType() {
        return connectedDeviceType;
    }

    /**
     * Connects on a new thread. If bleService is not bound yet, it waits 2 s once and tries again.
     * If it is still unbound after that, the request is dropped silently.
     */
    public void connectBleDevice(final String mac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bleService != null) {
                    bleService.connectToDevice(mac);
                } else {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bleService != null) {
                        bleService.connectToDevice(mac);
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the shared popup on first use. Tapping it, while GATT is not ready, switches to the
     * connecting state and asks for a reconnect. It is then styled as connecting with the
     * animation visible and shown at the top. A popup that is already visible is restyled in place
     * rather than shown again.
     */
    public void showConnectingPopuTips() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_tips, new LinearLayout(this));
            rlPopuMain = view.findViewById(R.id.rl_main);
            tvPopuTitle = view.findViewById(R.id.tv);
            gifConnecting = view.findViewById(R.id.giv_connect);
            popupWindow.setContentView(view);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置显示隐藏动画
            popupWindow.setAnimationStyle(R.style.PopupTopAnim);
            popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bleService.isGattReady()) {
                        // Calling this method again switches the popup to the connecting style
                        // before the reconnect request.
                        showConnectingPopuTips();
                        reconnectBleDevice();
                    }
                }
            });
        }
        gifConnecting.setVisibility(View.VISIBLE);
        rlPopuMain.setBackgroundColor(Color.WHITE);
        tvPopuTitle.setTextColor(getResources().getColor(R.color.blackAnc, null));
        tvPopuTitle.setText(R.string.connecting);
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(this.getWindow().
                    getDecorView(), Gravity.TOP, 0, 0);
        }
    }

    public void closePopu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shares the popup and click behaviour with showConnectingPopuTips. Whichever method runs
     * first builds the view, and this one styles it red with white text and the animation hidden.
     */
    public void showDisconnectedPopuTips() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_tips, new LinearLayout(this));
            popupWindow.setContentView(view);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置显示隐藏动画
            popupWindow.setAnimationStyle(R.style.PopupTopAnim);
            rlPopuMain = view.findViewById(R.id.rl_main);
            tvPopuTitle = view.findViewById(R.id.tv);
            gifConnecting = view.findViewById(R.id.giv_connect);

            popupWindow.setContentView(view);
            popupWindow.getContentView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bleService.isGattReady()) {
                        showConnectingPopuTips();
                        reconnectBleDevice();
                    }

                }
            });

        }

        // The style below overrides whatever the connecting tip set earlier on the same views.
        gifConnecting.setVisibility(View.GONE);
        rlPopuMain.setBackgroundColor(getResources().getColor(R.color.reconnect_red, null));
        tvPopuTitle.setTextColor(Color.WHITE);
        tvPopuTitle.setText(R.string.disconnected);
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(this.getWindow().
                    getDecorView(), Gravity.TOP, 0, 0);
        }

    }

    /**
     * Null until the A2DP proxy is connected, and again after the profile service disconnects.
     */
    public BluetoothA2dp getmA2dp() {
        return mA2dp;
    }


    @Override
    protected void onServiceConnected() {
        Log.d("MainActivity", "on service connected");
        bleService.enableDebugLogs(true);
        bleService.enableUpgrade(true);
    }

    @Override
    protected void onServiceDisconnected() {
        bleService.enableUpgrade(false);
    }

    /**
     * On API 23 and later, MainService is started only once the app may draw overlays. Without
     * that permission, it opens the overlay settings page with request code 0 and returns false,
     * and onActivityResult finishes the flow. Below API 23 it starts the service directly.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(this)) {
                // 已经授权了
                if (!ActivityUtil.isServiceWork(this, "caltavo.kissb.com.service.MainService")) {
                    startService(new Intent(this, MainService.class));
                }
                return true;
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                //根据请求码去判断是否授权成功
                startActivityForResult(intent, 0);
                return false;
            }
        }
        if (!ActivityUtil.isServiceWork(this, "caltavo.kissb.com.service.MainService")) {
            startService(new Intent(this, MainService.class));
        }
        return true;
    }

    /**
     * Safe to call repeatedly because a running timer is reused. The first poll runs at once and
     * then every 8 s on the timer's own thread. A poll is skipped while GATT is not ready.
     */
    private void startGetBatteryTimer() {
        if (getBatteryTimer == null) {
            getBatteryTimer = new Timer();
            getBatteryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (bleService != null) {
                        if (bleService.isGattReady()) {
                            bleService.getBatteryLevel();
                        }
                    }
                }
            }, 0, GET_BATTERY_INTERVAL);
        }
    }

    /**
     * Cancels and clears the timer, so a later start creates a new one.
     */
    private void stopGetBatteryTimer() {
        if (getBatteryTimer != null) {
            getBatteryTimer.cancel();
            getBatteryTimer = null;
        }
    }


    /**
     * Estimates the upgrade duration from the size of the product's firmware file in the external
     * cache. H12 and H16 keep the initial file name. A missing file has length 0, which is passed
     * on as 0 KiB.
     */
    public int getUpdateTime() {
        String fileName = "H16_AVIOT_Android_JAP_OTA_20210508.bin";
        switch (getConnectedDeviceType()) {
            case VTProduct.MARK2:
                fileName = "KC331_AVIOT_Earbud_Leakthrough_JP_WANGHONG_2005_20200429_v2.4.bin";
                break;
            case VTProduct.H12:
            case VTProduct.H16:
                break;
            case VTProduct.KB522_3040_COMMON:
                fileName = "AVIOT_KB522_3040_ADK107.1_20201202_APP_v1.0.bin";
                break;
            case VTProduct.KB522_3040_GKO:
                fileName = "AVIOT_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin";
                break;
            case VTProduct.KB522_3040_NA:
                fileName = "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin";
                break;
            case VTProduct.KKC331_YELLOW:
                fileName = "H13B_AVIOT_YELLOW_JP_WANGHONG_2007_20210115_v1.3.bin";
                break;
            case VTProduct.H19:
                fileName = "H19_AVIOT_3040_107.1_20210510_VGP_PET_Android_JAP_OTA.bin";
                break;
            case VTProduct.H16_PNK:
                fileName = "H16_AVIOT_3040_107.1_cooperation_202101135_OTA.bin";
                break;
            default:
                fileName = "KB522_20200427.bin";
                break;
        }
        File file = new File(getExternalCacheDir().getAbsolutePath() + "/" + fileName);
        // Integer division gives whole KiB. For example, 300,000 bytes becomes 292.
        return Utils.caculateUpgradeTime(file.length() / 1024);
    }


    /**
     * Versions above 0x2000 have 0x2000 removed first, then (v + 10) / 10 is shown. For example,
     * 0x2003 (8195) gives (3 + 10) / 10 = 1.3, and a plain 5 gives 1.5, so the result reads "L:1.3
     * R:1.5". Exactly 0x2000 takes the second formula and shows 820.2.
     */
    public String getVersionString() {
        float leftVer = 1.0f;
        float rightVer = 1.0f;
        if (leftVersion > 0x2000) {
            leftVer = (leftVersion - 0x2000 + 10) / 10f;
        } else {
            leftVer = (leftVersion + 10) / 10f;
        }
        if (rightVersion > 0x2000) {
            rightVer = (rightVersion - 0x2000 + 10) / 10f;
        } else {
            rightVer = (rightVersion + 10) / 10f;
        }


        return "L:" + leftVer + "  R:" + rightVer;
    }

    /**
     * Fixed display string of the firmware each product is upgraded to, in the same form as
     * getVersionString.
     */
    public String getUpgradeVersionString() {
        switch (getConnectedDeviceType()) {
            case VTProduct.KB522:
                return "1.1";
            case VTProduct.MARK2:
                return "1.5";
            case VTProduct.H12:
                return "1.3";
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_GKO:
            case VTProduct.KB522_3040_NA:
                return "1.4";
            case VTProduct.KKC331_YELLOW:
                return "1.7";
            case VTProduct.H16:
            case VTProduct.H16_PNK:
                return "1.5";
            case VTProduct.H19:
                return "1.8";
            case VTProduct.H19_B:
                return "1.5";
            case VTProduct.H26E:
                return "1.2";
            default:
                return "820.3";
        }
    }

    /**
     * Release-note text for the product. Products without their own string, including the default
     * case, show the KB522 text.
     */
    public String getUpgradeInfoString() {
        switch (getConnectedDeviceType()) {
            case VTProduct.KB522:
                return getResources().getString(R.string.update_info_kb522);
            case VTProduct.MARK2:
                return getResources().getString(R.string.update_info_kc331);
            case VTProduct.H12:
                return getResources().getString(R.string.update_info_h12);
            case VTProduct.KB522_3040_COMMON:
                return getResources().getString(R.string.update_info_kb522gv_normal);
            case VTProduct.KKC331_YELLOW:
                return getResources().getString(R.string.update_info_tq);
            case VTProduct.H16:
                return getResources().getString(R.string.update_info_h16);
            case VTProduct.H19:
                return getResources().getString(R.string.update_info_h19);
            case VTProduct.H16_PNK:
                return getResources().getString(R.string.update_info_h16_pnk);
            default:
                return getResources().getString(R.string.update_info_kb522);
        }
    }

    public int getLeftVersion() {
        return leftVersion;
    }

    public int getRightVersion() {
        return rightVersion;
    }

    /**
     * Reports false while no service is bound, even if the flag is still set.
     */
    public boolean isUpdating() {
        if (bleService == null) {
            return false;
        }
        return isUpgrading;
    }

    /**
     * Clears the flag before asking bleService to abort, so messages that arrive during the abort
     * see no upgrade in progress.
     */
    public void stopUpgrading() {
        isUpgrading = false;
        if (bleService != null) {
            bleService.abortUpgrade();
        }
    }

    /**
     * Replaces the single listener. Each screen calls this to receive every callback from this
     * activity.
     */
    public void setUpgradeListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public int getLeftBattery() {
        return leftBattery;
    }

    public int getRightBattery() {
        return rightBattery;
    }

    /**
     * Handles upgrade events forwarded from message code 7, where arg is the event kind and obj
     * its value.
     */
    private void onReceiveUpgradeMessage(int arg, Object obj) {
        switch (arg) {
            case 1:
                // confirmation requested
                askForConfirmation((int) obj);
                break;
            case 3:
                // upgrade failed
                isUpgrading = false;
                mainProgress = 0;
                stopTimeoutTimer();
                if (messageListener != null) {
                    messageListener.onUpgradeFailed();
                }
                break;
            case 2:
                // Only value 2 counts as data transferred. It also cancels any pending
                // second-earbud restart.
                if (((int) obj) == 2) {
                    needSendDfu = false;
                    if (messageListener != null) {
                        messageListener.onDataTransfored();
                    }

                }
                break;
            case 4:
                // upload progress
                double progress = (double) obj;
                if (messageListener != null) {
                    // The progress is scaled into this earbud's share and shifted by mainProgress.
                    // With divider 2 and raw progress 100, the first earbud shows 0 + 50 = 50.
                    messageListener.onUpgradeProgress(mainProgress + ((float) progress) / divider);
                }
                // Only progress refreshes the timestamp, so the timeout counts idle time since the
                // last progress.
                lastUpdateTime = System.currentTimeMillis();
                Log.d(TAG, "upload progress:" + progress);
                break;
            // Completion of one earbud's upload. If the BLE device is already anotherEarbudsMac,
            // this was the second pass and the whole upgrade ends. Otherwise, with divider 2,
            // progress is pinned at 50, the link is dropped, needSendDfu is set and the other
            // earbud is reconnected 3 s later; its ready message (16) then restarts the upload.
            // With divider 1 the upgrade ends here.
            case 0:
                // upgrade of the current earbud completed
                if (bleService.getDevice().getAddress().equals(anotherEarbudsMac)) {
                    // Resetting all three fields lets the next upgrade start with a clean state.
                    isUpgrading = false;
                    mainProgress = 0;
                    needSendDfu = false;
                    if (messageListener != null) {
                        messageListener.onUpgradeFinished();
                    }
                    // Requests basic info again, so message 17 refreshes the versions and
                    // hasUpdate after flashing.
                    getBasicInfo();
                } else {
                    if (divider == 2) {
                        mainProgress = 50;
                        // Drops the link directly here, not through disconnectDevice. The battery
                        // timer keeps running until the next disconnect message.
                        bleService.disconnectDevice();
                        needSendDfu = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectBleDevice(anotherEarbudsMac);
                            }
                        }, 3000);

                    } else {
                        isUpgrading = false;
                        needSendDfu = false;
                        mainProgress = 0;
                        if (messageListener != null) {
                            messageListener.onUpgradeFinished();
                        }
                        getBasicInfo();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * True only when some A2DP-connected device has the left or right MAC from the basic info that
     * bleService holds. It is false without a proxy, a BLE device or basic info.
     */
    public boolean isA2dpConnected() {
        if (mA2dp == null) {
            return false;
        }
        if (bleService.getDevice() == null) {
            return false;
        }
        BasicInfo basicInfo = bleService.fetchBasicInfo();
        if (basicInfo == null) {
            return false;
        }
        if (mA2dp == null) {
            return false;
        }
        if (bleService.getDevice() == null) {
            return false;
        }
        List<BluetoothDevice> devices = mA2dp.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            Log.d(TAG, "connected device:" + device.getAddress() + bleService.fetchBasicInfo().getLeftMac() + bleService.fetchBasicInfo().getRightMac());
            if (!device.getAddress().equals(bleService.fetchBasicInfo().getLeftMac())
                    && !device.getAddress().equals(bleService.fetchBasicInfo().getRightMac())) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the firmware file name for the connected product. Products without their own case,
     * such as MARK2, H16E, H26E, HSN and H16_TSO, get the default file.
     */
    public String getUpgradeFileName() {
        String fileName = "";
        switch (connectedDeviceType) {
            case VTProduct.KB522:
                fileName = "KB522_20200427.bin";
                break;
            case VTProduct.H12:
                fileName = "H12_0x2003_2020032801.bin";
                break;
            case VTProduct.KB522_3040_COMMON:
                fileName = "AVIOT_KB522_3040_ADK107.1_20210421_APP_japanese_v1.2.bin";
                break;
            case VTProduct.KB522_3040_GKO:
                fileName = "AVIOT_KB522_3040_ADK107.1_BP_FIX_20201107_APP_v1.0.bin";
                break;
            case VTProduct.KB522_3040_NA:
                fileName = "AVIOT_KB522_3040_ADK107.1_YH_FIX_20201106_APP_all_v1.0.bin";
                break;
            case VTProduct.KKC331_YELLOW:
                fileName = "H13B_AVIOT_YELLOW_JP_WANGHONG_2007_20210115_v1.3.bin";
                break;
            case VTProduct.H16:
                fileName = "H16_AVIOT_Android_JAP_OTA_20210508.bin";
                break;
            case VTProduct.H19:
                // For H19, a left-earbud version of exactly 7 gets one file and any other version
                // gets the other.
                if (leftVersion == 7){
                    fileName = "H19_AVIOT_3040_107.1_20211009_VGP_PET_Android_ANC_v08_OTA.bin";
                    break;
                }else {
                    fileName = "H19_AVIOT_3040_107.1_20211012_VGP_PET_Android_v07_OTA.bin";
                    break;
                }
            case VTProduct.H16_PNK:
                fileName = choosedFileName;
                break;
            case VTProduct.H19_B:
                fileName = "H19B_AVIOT_3046_107.1_20210512_Andriod_OTA.bin";
                break;
            case VTProduct.H19E:
                fileName = "H19E_20211109_v1.2.bin";
                break;
            case VTProduct.H16E_PNK:
                fileName = "H16E_AVIOT_3056_66.1_PNK_DOMINATOR_20211026_v1.3.bin";
                break;
            case VTProduct.KB522_NEW:
                fileName = "KB522_AVIOT_3020_6.4.0.43_20211020_OTA.bin";
                break;
            default:
                fileName = "KC331_AVIOT_Earbud_Leakthrough_JP_WANGHONG_2005_20200429_v2.4.bin";
                break;
        }
        return fileName;
    }

    /**
     * Returns null when there is no proxy or no connected A2DP device, rather than an empty list.
     * Otherwise it returns the addresses of connected devices whose names contain "TE-D01" or
     * "H19B", and that list may be empty.
     */
    public List<String> getConnectedA2dpDevice() {
        if (mA2dp == null) return null;
        if (mA2dp.getConnectedDevices().size() != 0) {
            List<String> strings = new ArrayList<>();
            for (BluetoothDevice bluetoothDevice : mA2dp.getConnectedDevices()) {
                Log.d("DDDDD", bluetoothDevice.getAddress() + ":" + bluetoothDevice.getName());
                if (bluetoothDevice.getName().contains("TE-D01") ||
                        bluetoothDevice.getName().contains("H19B")) {
                    Log.d(TAG, bluetoothDevice.getAddress());
                    strings.add(bluetoothDevice.getAddress());
                }
            }
            return strings;
        }
        return null;
    }

    /**
     * Decides whether a bond must be removed. Any brand without "samsung" in Build.BRAND,
     * case-sensitive, returns true, and so does API 30 or later. On older Samsung builds, H19 at
     * left version 5 or above returns false. Lower H19 versions fall through to the
     * KB522_3040_COMMON test, where version 3 returns true and version 4 returns false.
     */
    public boolean needRemoveBond() {
        if (!Build.BRAND.contains("samsung")) {
            return true;
        } else if (Build.VERSION.SDK_INT >= 30) {
            return true;
        } else {
            switch (getConnectedDeviceType()) {
                case VTProduct.H19:
                    if (getLeftVersion() >= 5) {
                        return false;
                    }
                    // falls through to the version 4 check
                case VTProduct.KB522_3040_COMMON:
                    return getLeftVersion() < 4;
                default:
                    return true;
            }

        }
    }

    /**
     * Looks only at the first connected A2DP device and returns it when its name contains "TE-" or
     * "H19B". Otherwise it returns null.
     */
    public BluetoothDevice getConnectedBluetoothA2dpDevice() {
        if (mA2dp == null) return null;
        if (mA2dp.getConnectedDevices().size() != 0) {
            for (BluetoothDevice bluetoothDevice : mA2dp.getConnectedDevices()) {
                Log.d("DDDDD", bluetoothDevice.getAddress() + ":" + bluetoothDevice.getName());
            }
            if (mA2dp.getConnectedDevices().get(0).getName().contains("TE-")
                    || mA2dp.getConnectedDevices().get(0).getName().contains("H19B")) {
                return mA2dp.getConnectedDevices().get(0);
            }
        }
        return null;
    }

    /**
     * Starts the repository upgrade path for the earbud connected over A2DP. It stores the file,
     * connects through ConnectionRepository and sends each connection result to updateData.
     * Without such a device it only logs and returns.
     */
    public void startConnectDeviceV3(File file) {
        v3File = file;
        BluetoothDevice a2dpDevice = getConnectedBluetoothA2dpDevice();
        if (a2dpDevice == null) {
            Log.d(TAG, "device null");
            return;
        }
        ConnectionRepository.getInstance().connect(getApplicationContext(),
                new Device(a2dpDevice.getName(), a2dpDevice.getAddress()))
                .observe(getCurrentOwner(), result -> {
                    updateData(result);
                });
    }

    /**
     * Same path, but for a given address, with an empty device name.
     */
    public void startConnectDeviceV3(File file, String mac) {
        v3File = file;
        ConnectionRepository.getInstance().connect(getApplicationContext(),
                new Device("", mac))
                .observe(getCurrentOwner(), result -> {
                    updateData(result);
                });
    }

    /**
     * The resource content is not read. The first API version result starts the upgrade, and the
     * guard keeps later emissions from starting it again.
     */
    private void updateApiVersion(Resource<ApiVersion, InfoReason> resource) {
        if (!isUpgrading) {
            isUpgrading = true;
            startUpdateV3();
        }
    }

    /**
     * Only a final connected state requests the API version, and only when no upgrade is running.
     * Any final state other than connected clears isUpgrading, while IN_PROGRESS results change
     * nothing.
     */
    private void updateData(Result<Device, BluetoothStatus> data) {
        ConnectionState connectionState = null;
        if (data.getData() != null) {
            connectionState = data.getData().getState();
        }
        BluetoothStatus reason = data.getReason();
        boolean isConnecting = (data.getStatus() == ResultStatus.IN_PROGRESS);
        boolean isConnected = (connectionState == ConnectionState.CONNECTED);
        Log.d(TAG, "callback" + isConnected + isConnecting);
        if (!isConnecting && isConnected) {
            if (!isUpgrading) {
                DeviceInformationRepository.getInstance().getApiVersion().observe(getCurrentOwner(), apiVersionResult -> {
                    updateApiVersion(apiVersionResult);
                });
            }
        } else if (!isConnecting) {
            isUpgrading = false;
        }
    }

    /**
     * Returns the view lifecycle of the fragment in frame_main, or null when that frame is empty.
     */
    LifecycleOwner getCurrentOwner() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_main);
        if (fragment != null) {
            return fragment.getViewLifecycleOwner();
        }
        return null;
    }

    /**
     * The upgrade data is observed before the upgrade starts, so the first status emission is not
     * missed. v3File must have been set by startConnectDeviceV3.
     */
    public void startUpdateV3() {
        UpgradeRepository.getInstance().getUpgradeData().observe(getCurrentOwner(),
                result -> {
                    onResult(result);
                });
        UpgradeRepository.getInstance().startUpgrade(getApplicationContext(),
                Uri.fromFile(v3File));
        Log.d(TAG, "update:" + v3File);
    }

    /**
     * Results that arrive when no upgrade is running are dropped. Success and failure both clear
     * the flag and disconnect the repository connection. Failure is reported to the listener only
     * when it carries a reason.
     */
    private void onResult(Result<UpgradeInfo, UpgradeFail> result) {
        ResultStatus status = result.getStatus();
        UpgradeInfo info = result.getData();
        UpgradeFail reason = result.getReason();
        if (!isUpgrading) {
            return;
        }
        switch (status) {
            case FAIL:
                isUpgrading = false;
                ConnectionRepository.getInstance().disconnect(getApplicationContext());
                if (reason != null) {
                    Log.d(TAG, "fail" + reason.getMessage());
                    if (messageListener != null) {
                        messageListener.onUpgradeFailed();
                    }
                }
                break;
            case SUCCESS:
                isUpgrading = false;
                ConnectionRepository.getInstance().disconnect(getApplicationContext());
                if (messageListener != null) {
                    Log.d(TAG, "success");
                    messageListener.onUpgradeFinished();
                }
                break;
            case IN_PROGRESS:
                if (info != null) {
                    Log.d(TAG, "info");
                    updateData(info);
                }
                break;
        }
    }

    /**
     * Progress goes straight to the listener without the two-pass offset, state changes are only
     * logged, and confirmation requests go to askConfirmation.
     */
    private void updateData(UpgradeInfo info) {
        switch (info.getType()) {
            case UPLOAD_PROGRESS:
                Log.d(TAG, "progress");
                if (messageListener != null) {
                    messageListener.onUpgradeProgress((float) info.getUploadProgress());
                }
                break;
            case STATE:
                Log.d(TAG, "state");
                break;
            case CONFIRMATION:
                Log.d(TAG, "confirmation");
                askConfirmation(info.getConfirmation());

                break;
        }
    }

    /**
     * Low battery reports failure and aborts. TRANSFER_COMPLETE reports the transfer, then
     * confirms 10 s later only if the upgrade is still running, so an abort during the wait
     * cancels it. Warnings about a different file, in-progress and commit requests are confirmed
     * at once. Any other confirmation is left unanswered.
     */
    private void askConfirmation(UpgradeConfirmation confirmation) {
        switch (confirmation) {
            case BATTERY_LOW_ON_DEVICE:
                if (messageListener != null) {
                    messageListener.onUpgradeFailed();
                }
                UpgradeRepository.getInstance().abortUpgrade(getApplicationContext());
                break;
            case TRANSFER_COMPLETE:
                if (messageListener != null) {
                    messageListener.onDataTransfored();
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isUpgrading) {
                            UpgradeRepository.getInstance().confirmUpgrade(getApplicationContext(), confirmation, true);
                        }
                    }
                }, 10000);

                break;
            case WARNING_FILE_IS_DIFFERENT:
                UpgradeRepository.getInstance().confirmUpgrade(getApplicationContext(), confirmation, true);
                break;
            case IN_PROGRESS:
                UpgradeRepository.getInstance().confirmUpgrade(getApplicationContext(), confirmation, true);
                break;
            case COMMIT:
                Log.d(TAG, "confirm");
                UpgradeRepository.getInstance().confirmUpgrade(getApplicationContext(), confirmation, true);
                break;
        }


    }

    /**
     * Checks playback on the first A2DP-connected device, whatever its address, and logs SCO state
     * without using it. It is false without a proxy, a BLE device or a connected A2DP device.
     */
    public boolean isA2dpPlaying() {
        if (mA2dp == null) {
            return false;
        }
        if (bleService.getDevice() == null) {
            return false;
        }
        BluetoothDevice bluetoothDevice = null;
        List<BluetoothDevice> devices = mA2dp.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            Log.d(TAG, "connected device:" + device.getAddress() + bleService.fetchBasicInfo().getLeftMac() + bleService.fetchBasicInfo().getRightMac());
            bluetoothDevice = device;
            break;
        }
        if (bluetoothDevice == null) {
            return false;
        }
        Log.d(TAG, "is a2dpPlaying:" + mA2dp.isA2dpPlaying(bluetoothDevice));
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "is :" + audioManager.isBluetoothScoOn());
        return mA2dp.isA2dpPlaying(bluetoothDevice);
    }

    /**
     * Any earlier timer is replaced. The first check runs after 30 s and then every 10 s. Once
     * more than 180 s have passed since lastUpdateTime, an active upgrade is aborted on the main
     * thread and failure is reported. The timer then cancels itself even if no upgrade was
     * running.
     */
    void startTimeoutTimer() {
        stopTimeoutTimer();
        //当180s内没有执行动作的时候，超时取消升级
        outTimeTimer = new Timer();
        outTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - lastUpdateTime;
                // Whole seconds, truncated. For example, 180,999 ms becomes 180, which is not over
                // the limit, and the next check 10 s later is.
                elapsed = elapsed / 1000;
                Log.d(TAG, "check" + elapsed);
                if (elapsed > 180) {
                    if (isUpgrading) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                abortUpgrade();
                                messageListener.onUpgradeFailed();
                            }
                        });
                    }
                    stopTimeoutTimer();
                }
            }
        }, 30000, 10000);
    }

    /**
     * Safe to call when no timer runs, and leaves the field null for the next start.
     */
    void stopTimeoutTimer() {
        if (outTimeTimer != null) {
            outTimeTimer.cancel();
            outTimeTimer = null;
        }
    }

    /**
     * Only device types 2 and 7, whose key dialog shows the touch row, are queried.
     */
    public void getTouchStatus() {
        if (bleService != null && (getConnectedDeviceType() == VTProduct.MARK2 || getConnectedDeviceType() == VTProduct.KKC331_YELLOW)) {
            bleService.getTouchStatus();
        }
    }

    /**
     * Returns 0 when no service is bound.
     */
    public int fetchTouchStatus() {
        if (bleService != null) {
            return bleService.fetchTouchStatus();
        }
        return 0;
    }

    public void getEncMode() {
        if (bleService != null) {
            bleService.getEncMode();
        }
    }

    /**
     * Returns null when no service is bound.
     */
    public EncMode fetchEncMode() {
        if (bleService != null) {
            return bleService.fetchEncMode();
        }
        return null;
    }

    public void setEncMode(EncMode encMode) {
        if (bleService != null) {
            bleService.setEncMode(encMode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    // 已经授权了
                    startService(new Intent(this, MainService.class));
                } else {
                    //授权失败
                    System.exit(0);
                }
            } else {
                startService(new Intent(this, MainService.class));
            }
        }
    }

    /**
     * Reported as disconnected when no service is bound.
     */
    public int getBleConnectedState() {
        if (bleService != null) {
            return bleService.getConnectionState();
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Needs a bound service with a current device, since neither is checked here.
     */
    public String getDeviceName() {
        return bleService.getDevice().getName();
    }

    public void getBattery() {
        if (bleService != null) {
            bleService.getBatteryLevel();
        }
    }

    public void getKeyConfig() {
        if (bleService != null) {
            bleService.getKeyConfig();
        }
    }

    public void getEqSetting() {
        if (bleService != null) {
            bleService.getEqConfig();
        }
    }

    /**
     * Returns null when no service is bound.
     */
    public KeyConfig fetchKeyConfig() {
        if (bleService == null) {
            return null;
        }
        return bleService.fetchKeyConfig();
    }

    public void setKeyConfig(KeyConfig keyConfig) {
        if (bleService != null) {
            bleService.setKeyConfig(keyConfig);
        }
    }

    /**
     * Passes the version value to bleService, and does nothing when unbound.
     */
    public void enterDfuMode(short version) {
        if (bleService != null) {
            bleService.enterDfuMode(version);
        }
    }

    /**
     * Service upgrade path. It always runs as a two-earbud upgrade (divider 2) starting at 0
     * progress. The upload itself starts 3 s later, while the timeout timer starts immediately.
     */
    public void startUpgrade() {
        BasicInfo basicInfo = bleService.fetchBasicInfo();
        mainProgress = 0;
        isUpgrading = true;
        needSendDfu = false;
        divider = 2;
        if (2 == 1) {
            if (basicInfo.isLeftEarbud(bleService.getDevice().getAddress())) {
                if (basicInfo.getLeftVersion() == 0x2002) {
                    disconnectDevice();
                    needSendDfu = true;
                    connectBleDevice(anotherEarbudsMac);
                    return;
                } else {
                    enterDfuMode((short) 0x2002);

                }
            } else {
                if (basicInfo.getRightVersion() == 0x2002) {
                    disconnectDevice();
                    needSendDfu = true;
                    //再次连接
                    connectBleDevice(anotherEarbudsMac);
                    return;
                } else {
                    enterDfuMode((short) 0x2002);
                }
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    File file = new File(getExternalCacheDir().getAbsolutePath() + "/" + getUpgradeFileName());
                    Log.d(TAG, "start Upgrade:..." + file.getName());
                    startUpgrade(file);
                }
            }, 3000);
        }
        // The idle baseline is reset to the start, so a stale timestamp from an earlier upgrade
        // cannot trigger the first timeout check.
        lastUpdateTime = System.currentTimeMillis();
        startTimeoutTimer();
    }

    /**
     * A null file is ignored. Otherwise the file is remembered and bleService starts the upload,
     * so bleService must be bound.
     */
    private void startUpgrade(File file) {
        if (file == null) return;
        mFile = file;
        bleService.startUpgrade(mFile);
    }

    /**
     * Answers the service's upgrade confirmation requests. Event 1 is confirmed, reported as
     * transferred and stops battery polling. Events 2 to 5 are confirmed without anything else.
     * Any other event gets no answer.
     */
    private void askForConfirmation(int event) {
        switch (event) {
            case 1:
                // transfer complete
                bleService.sendConfirmation(event, true);
                if (messageListener != null) {
                    messageListener.onDataTransfored();
                }
                stopGetBatteryTimer();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                bleService.sendConfirmation(event, true);
                break;
        }
    }


    /**
     * The disconnect is posted to run later on the main thread, but battery polling stops
     * immediately.
     */
    public void disconnectDevice() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bleService != null) {
                    bleService.disconnectDevice();
                }
            }
        });
        stopGetBatteryTimer();

    }

    /**
     * Sets the flag directly, without touching bleService or the timers.
     */
    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    /**
     * Changes a single EQ entry. The overload below sends a whole EqSetting.
     */
    public void setEqSetting(int index, byte value) {
        if (bleService != null) {
            bleService.setEqConfig(index, value);
        }
    }

    public void setEqSetting(EqSetting eqSetting) {
        if (bleService != null) {
            bleService.setEqConfig(eqSetting);
        }
    }

    public void resetEq() {
        if (bleService != null) {
            bleService.resetEq();
        }
    }

    /**
     * Connected here means the GATT link is ready, not just that a service is bound.
     */
    public boolean isBleConnected() {
        if (bleService == null) {
            return false;
        }
        return bleService.isGattReady();
    }

    /**
     * Clears the flag before the service abort, like stopUpgrading.
     */
    public void abortUpgrade() {
        isUpgrading = false;
        if (bleService != null) {
            bleService.abortUpgrade();
        }
    }

    /**
     * Abort for the repository path. The flag is cleared first, so onResult ignores the results
     * that follow.
     */
    public void abortUpgradeV3() {
        isUpgrading = false;
        UpgradeRepository.getInstance().abortUpgrade(getApplicationContext());
    }


    /**
     * Asks for a reconnect only when GATT is not ready, so calling it on a live link does nothing.
     */
    public void reconnectBleDevice() {
        if (bleService == null) {
            return;
        }
        if (!bleService.isGattReady()) {
            bleService.reconnectToDevice();
        }
    }

    public EqSetting fetchEq() {
        if (bleService == null) return null;
        return bleService.fetchEqSetting();
    }

    public void getVolume() {
        if (bleService != null) {
            bleService.getVolume();
        }
    }

    public void setVolume(int volume) {
        if (bleService != null) {
            bleService.setVolume(volume);
        }
    }

    public void getVoicePrompt() {
        if (bleService != null) {
            bleService.getVoicePromptLan();
        }
    }

    public void getAncGain() {
        if (bleService != null) {
            bleService.getAncGain();

        }
    }

    /**
     * Sends the gain last received in message 23 back to the earbuds. Callers change that object's
     * values before calling.
     */
    public void setAncGain() {
        if (bleService != null) {
            bleService.setAncGain(gain.getLeftGain(), gain.getRightGain());
            Log.d(TAG, "set anc gain:" + gain.getLeftGain() + ":" + gain.getRightGain());
        }
    }

    public void setVoicePromptLan(int index) {
        if (bleService != null) {
            bleService.setVoicePromptLan(index);
        }
    }

    /**
     * Returns -1 when no service is bound.
     */
    public int fetchVoicePrompt() {
        if (bleService == null) {
            return -1;
        }
        return bleService.fetchVoicePromptLan();
    }

    /**
     * Also called after a successful upgrade, so message 17 refreshes the version fields.
     */
    public void getBasicInfo() {
        if (bleService != null) {
            bleService.getBasicInfo();
        }
    }


}
