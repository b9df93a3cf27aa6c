/*
 * Records where a supported earbud was when it disconnected. The service registers a receiver for
 * Bluetooth connection-state changes in onCreate and removes it in onDestroy. When a device
 * disconnects and its name belongs to a known family, the name is mapped to a VTProduct code. The
 * phone's last known location is then reverse-geocoded on a background executor, and the result is
 * stored as a LossLocation, keyed by the device's Bluetooth address, inside a JSON map in shared
 * preferences. onCreate also starts InnerService, which shows a foreground notification and, one
 * second later, removes it and stops itself.
 */
package caltavo.kissb.com.service;

import android.animation.ObjectAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import caltavo.kissb.com.R;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import caltavo.kissb.com.ui.widget.BatteryView;
import caltavo.kissb.com.ui.widget.ConnectButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import pl.droidsonroids.gif.GifImageView;

public class MainService extends Service {
    private static final String TAG = "MainService";
    public static final int NOTIFICATION_ID =17;

    private int lastOpen = 0;
    private int  lastClose = 8;
    private boolean isScan = false;
    private UUID[] scanFilter;
    private BluetoothAdapter mBluetoothAdapter;
    private WindowManager windowManager;
    private View floatView;
    private WindowManager.LayoutParams layoutParams;
    private BatteryView bvCase;
    private BatteryView bvEar;

    private ConnectButton connectButton;
    private ObjectAnimator closeAnimator;
    private ObjectAnimator showAnimator;

    private LinearLayout llConnected;
    private RelativeLayout rlWindow;
    private RelativeLayout rlMain;
    private TextView tvCaseBattery;
    private TextView tvEarBattery;
    private TextView tvConnect;
    private GifImageView ivOpen;

    private  String currentMac;

    /**
     * Shows a minimal foreground notification, then about one second later takes it down, deletes
     * its channel and stops itself. Nothing binds to it, so onBind returns null.
     */
    public static class InnerService extends Service{

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("DDD","inner service oncreat");
            Notification.Builder builder = new Notification.Builder(this);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // From API 26 a notification needs a channel. This one uses minimum importance, no
            // badge and secret lock-screen visibility, so the notification stays as unobtrusive as
            // the platform allows.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){

                NotificationChannel notificationChannel = new NotificationChannel("com.kiss.tech",
                        "Channel One", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(false);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                builder.setChannelId("com.kiss.tech");
            }
            Notification notification=builder.build();// 获取构建好的Notification

            // The service must already be in the foreground when the delayed runnable below calls
            // stopForeground and cancels this same ID.
            startForeground(NOTIFICATION_ID, notification);
            // Remove the foreground notification again shortly after it was shown
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Passing true also removes the notification. The explicit cancel and the
                    // channel deletion that follow clear anything left behind.
                    stopForeground(true);
                    Log.d("DDDDD","stop notification");
                    NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(NOTIFICATION_ID);
                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
                        manager.deleteNotificationChannel("com.kiss.tech");
                    }

                    stopSelf();
                }
            },1000);
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "on create");
        scanFilter = new UUID[]{UUID.fromString("0000ae86-0000-1000-8000-00805f9b34fb")};
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the connection-state action is subscribed, so that is the only action the
        // receiver's switch handles.
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        startService(new Intent(this, InnerService.class));

    }

    private static final String GPS_ENABLED_ACTION = "android.location.PROVIDERS_CHANGED";

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        Log.d(TAG,"on destory");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, it does not recreate this service until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles one broadcast through a fixed chain: disconnect check, name filter, product mapping,
     * last location, reverse geocode, then a read-modify-write of the stored records map.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    //record loss record
                    BluetoothDevice device= (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
                    // Only the disconnected state leads to a record. Connecting, connected and
                    // disconnecting broadcasts fall through to the break.
                    if(intent.getExtras().getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE)== BluetoothAdapter.STATE_DISCONNECTED){
                        Log.d(TAG,"on device disconnected");
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                        // A null name is rejected here, before any contains call could dereference
                        // it.
                        if(device.getName()!=null&&(device.getName().contains("TE-D01")||device.getName().contains("TE-BD21j"))){
                            int product =-1;
                            // The order of these checks matters because a name can contain more
                            // than one pattern. For example, "TE-D01gv-gko" also contains
                            // "TE-D01gv", but the gko branch comes first, so it maps to
                            // KB522_3040_GKO and not KB522_3040_COMMON. The generic "TE-D01gv"
                            // check sits after both more specific gv variants for this reason.
                            if(device.getName().contains("TE-D01g_L")||device.getName().contains("TE-D01g_R")){
                                product =VTProduct.KB522;
                            }else  if(device.getName().contains("TE-D01gv-gko")){
                                product =VTProduct.KB522_3040_GKO;
                            }else  if(device.getName().contains("TE-D01gv-na")){
                                product =VTProduct.KB522_3040_NA;
                            }else  if(device.getName().contains("TE-D01m")){
                                product =VTProduct.H19;
                            }
                             else  if(device.getName().contains("TE-BD21j")){
                                product =VTProduct.H16;
                            }else  if(device.getName().contains("TE-D01gv")){
                                product =VTProduct.KB522_3040_COMMON;
                            }else  if(device.getName().contains("TE-D01i_L")||device.getName().contains("TE-D01i_R")){
                                product =VTProduct.H12;
                            }else  if(device.getName().contains("TE-D01d mk2_L")||device.getName().contains("TE-D01d mk2_R")){
                                product =VTProduct.MARK2;
                            }
                            else if(device.getName().contains("TE-D01d mk2-TQ_L")||device.getName().contains("TE-D01d mk2-TQ_R")){
                                product =VTProduct.KKC331_YELLOW;
                            }

                            Log.d(TAG,"product:"+product);
                            // The anonymous listener can only capture an effectively final copy of
                            // product.
                            int finalProduct = product;
                            // Names containing "TE-D01" or "TE-BD21j" that match no listed variant
                            // keep -1, and no record is made for them.
                            if(product!=-1){
                                // The listener runs on a background executor, one at a time, as the
                                // reverse geocode below is a network call.
                                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // The last known location can be null, for example when no
                                        // fix is cached. In that case nothing is recorded.
                                        if(location!=null){
                                            // A GeoApiContext is built on every disconnect. The
                                            // key and base URL are read from system properties,
                                            // and each has a default.
                                            GeoApiContext geoApiContext=  new GeoApiContext.Builder().apiKey(System.getProperty("geocoding.apiKey", "YOUR_GEO_API_KEY")).baseUrlOverride(System.getProperty("geocoding.url", "https://maps.googleapis.com")).build();
                                            try {
                                                // await() blocks until the network reply arrives,
                                                // which is why this listener runs on a background
                                                // executor rather than the main thread.
                                                GeocodingResult[] results = GeocodingApi.reverseGeocode(geoApiContext,new LatLng(location.getLatitude(),location.getLongitude())).await();
                                                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                                                Log.d(TAG,gson.toJson(results));
                                                LossLocation lossLocation = new LossLocation();
                                                Date date = new Date();
                                                date.setTime(System.currentTimeMillis());
                                                // Produces a 24-hour "yyyy/MM/dd HH:mm:ss" string.
                                                // Locale.ENGLISH keeps the digits Western regardless
                                                // of the device locale.
                                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.ENGLISH);
                                                lossLocation.setTime(simpleDateFormat.format(date));
                                                lossLocation.setProduct(finalProduct);
                                                lossLocation.setLatitude(location.getLatitude());
                                                lossLocation.setLongitude(location.getLongitude());
                                                // A place with no address, such as at sea, is
                                                // stored without one.
                                                lossLocation.setGeolocation(results.length > 0 ? results[0].formattedAddress : null);
                                                // Loads the whole stored map, adds to it and writes
                                                // it back as one string, so earlier devices' records
                                                // survive this update.
                                                JSON object = (JSON) JSON.parse(SharePreferenHelper.getLossRecords(getApplicationContext()));
                                                LocationRecords records = JSON.toJavaObject(object,LocationRecords.class);
                                                // Covers both a missing or unparsable stored value
                                                // and stored JSON that lacks the records map. Either
                                                // way the code starts from an empty map.
                                                if(records==null||records.getRecords()==null){
                                                    records = new LocationRecords();
                                                    records.setRecords(new HashMap<String, LossLocation>());
                                                }
                                                // The map is keyed by Bluetooth address, so a second
                                                // disconnect of the same device replaces its earlier
                                                // record. Only the latest loss per device is kept.
                                                records.getRecords().put(device.getAddress(),lossLocation);
                                                SharePreferenHelper.saveLossRecords(getApplicationContext(),JSON.toJSONString(records));
                                            } catch (ApiException e) {
                                                e.printStackTrace();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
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

}
