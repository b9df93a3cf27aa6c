/*
 * Shows saved lost-device locations as markers on a Google map, with a list of the same records in
 * a rounded bottom panel. onCreate decodes the records from preferences into lostDatas. That list
 * feeds the list adapter and, once the map arrives in onMapReady, the markers, so list rows and
 * records share one order. A tap on a list row, a successful last-location lookup and the
 * my-location button each move the camera through map, which is set only in onMapReady. The back
 * button just finishes the screen.
 */
package caltavo.kissb.com.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import caltavo.kissb.com.R;
import caltavo.kissb.com.db.SharePreferenHelper;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.LocationRecords;
import caltavo.kissb.com.models.LossLocation;
import caltavo.kissb.com.ui.adapter.LostRecordAdapter;
import caltavo.kissb.com.ui.adapter.LostViewHolder;
import caltavo.kissb.com.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener,
        OnSuccessListener<Location>, LostRecordAdapter.OnItemClickListener  {
    private static final String TAG = "MapActivity";
    /**
     * Null until onMapReady assigns it; every marker and camera call in this class goes through
     * it.
     */
    private GoogleMap map;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * One list instance shared with the adapter, so a row position in the list is an index here;
     * it is filled only in onCreate.
     */
    private List<LossLocation> lostDatas = new ArrayList<>();
    private LinearLayout llRecord;
    private LinearLayout llData;
    private RecyclerView rvRecord;
    private LostRecordAdapter adapter;
    private TextView tvNoRecords;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Markers are drawn from lostDatas when this callback fires, so the list must be filled
        // before onMapReady runs.
        mapFragment.getMapAsync(this);
        llRecord = findViewById(R.id.ll_record);
        llData = findViewById(R.id.ll_data);
        tvNoRecords = findViewById(R.id.tv_no_record);
        // The radius passed is 10 dp in pixels: density 2.75 gives 27.5, cast down to 27.
        // HalfType.TOP is passed along with it.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.mipmap.pic_bottom)).getBitmap();
        BitmapDrawable background = new BitmapDrawable(Utils.getRoundCornerImage(bitmap,
                (int) (getResources().getDisplayMetrics().density * 10), Utils.HalfType.TOP));
        llRecord.setBackground(background);
        rvRecord = findViewById(R.id.rv_record);
        findViewById(R.id.iv_my_location).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        String recordJson = SharePreferenHelper.getLossRecords(getApplicationContext());
        // The stored text is parsed into a LocationRecords; a null result or an empty record map
        // shows the no-record text and hides the data panel instead of filling the list.
        LocationRecords records = JSON.toJavaObject((JSON) JSON.parse(recordJson), LocationRecords.class);
        if (records == null || records.getRecords().isEmpty()) {
            tvNoRecords.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
        } else {
            tvNoRecords.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
            // Records are copied in the record map's iteration order, which fixes both the list
            // order and the indexes onItemClicked reads.
            for (LossLocation location : records.getRecords().values()) {
                lostDatas.add(location);
            }
        }
        adapter = new LostRecordAdapter(getApplicationContext(), lostDatas);
        rvRecord.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvRecord.setAdapter(adapter);
        // Row taps come back to onItemClicked with the adapter position.
        adapter.setListener(this);
    }

    /**
     * Either fine or coarse access is enough. Only when both are missing does it ask, and it then
     * returns without a fix. The my-location layer and the camera follow only on a later call,
     * such as the my-location button.
     */
    void requestLocation() {
        // 检查位置权限是否授权
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // 未授权，请求位置权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO}, 1);
            return ;
        }

        // The my-location layer needs one of the two permissions, so it is turned on only here.
        map.setMyLocationEnabled(true);
        // 获取位置信息
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "on MAP ready");
        map = googleMap;
        // Runs before the markers are added; when it only raises a permission prompt it returns
        // normally, so the markers are still drawn.
        requestLocation();
        for (final LossLocation data : lostDatas) {
            // Starting value is the icon for any product not matched below, the default branch
            // included.
            int resId = R.mipmap.ic_location_kb522;
            switch (data.getProduct()){
                case VTProduct.MARK2:
                    resId = R.mipmap.ic_location_kc331;
                    break;
                case VTProduct.H12:
                    resId = R.mipmap.ic_location_h12;
                    break;
                case VTProduct.KB522_3040_GKO:
                    resId = R.mipmap.ic_location_gko;
                    break;
                case VTProduct.KB522_3040_NA:
                    resId = R.mipmap.ic_location_na;
                    break;
                case VTProduct.KKC331_YELLOW:
                    resId = R.mipmap.ic_location_mk2_tq;
                    break;
                case VTProduct.H16:
                    resId = R.mipmap.ic_h16_location;
                    break;
                case VTProduct.H19:
                    resId = R.mipmap.ic_h19_location;
                    break;
                case VTProduct.H16_PNK:
                    resId = R.mipmap.ic_location_h16_pnk;
                    break;
                case VTProduct.H16_TSO:
                    resId = R.mipmap.ic_location_tso;
                    break;
                case VTProduct.H19_B:
                    resId = R.mipmap.ic_location_h19b;
                    break;
                case VTProduct.H26E:
                    resId = R.mipmap.ic_h26e_location;
                    break;
                case VTProduct.H16E:
                    resId = R.mipmap.ic_location_h16e;
                    break;
                case VTProduct.H19E:
                    resId = R.mipmap.ic_location_m2;
                    break;
                case VTProduct.HSN:
                    resId = R.mipmap.ic_location_hsn;
                    break;
                case VTProduct.H16E_PNK:
                    resId = R.mipmap.ic_location_h16epnk;
                    break;

                case VTProduct.KB522_NEW:
                    resId = R.mipmap.ic_location_gs;
                    break;
                default:
                    break;
            }
            // One marker per record at its stored latitude and longitude; no click handling is
            // attached to markers here, so they are not linked back to list rows.
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(data.getLatitude(), data.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(resId)));
        }
    }

    @Override
    public void onClick(View v) {
        // The my-location button reruns requestLocation, which asks again for permission if
        // neither location permission is granted.
        switch (v.getId()) {
            case R.id.iv_my_location:
                requestLocation();
                break;
            case R.id.iv_back:
                finish();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(Location location) {
        // getLastLocation can deliver null, for example when the device has no cached fix, and the
        // camera then stays where it is. Otherwise only the centre moves and the zoom level is
        // kept.
        Log.d(TAG, "on Get location:" + location);
        // 处理成功获取的位置信息
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            LatLng latLng = new LatLng(lat, lng);
            map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    @Override
    public void onItemClicked(LostViewHolder holder, int position) {
        // position is an index into lostDatas, valid because the adapter was built on this same
        // list; the camera recentres on that record without changing zoom.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lostDatas.get(position).getLatitude(),
                lostDatas.get(position).getLongitude())));
    }
}
