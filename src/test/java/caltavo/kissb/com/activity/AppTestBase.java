package caltavo.kissb.com.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ble.BleScannerManager;
import caltavo.kissb.com.ble.NewBleScannerManager;
import caltavo.kissb.com.db.SharePreferenHelper;
import earbuds.Earbuds;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A phone with Bluetooth and GPS on and location granted, on which MainActivity starts as the
 * launcher starts it. The scanners are process-wide singletons: each test starts a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String LEFT = "11:22:33:AA:BB:0C";
    protected static final String RIGHT = "11:22:33:AA:BB:0D";
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Class<?> singleton : new Class<?>[]{BleScannerManager.class, NewBleScannerManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The activity releases the GAIA client and its repositories, which outlive a test. */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A returning user whose earbuds come in range: the app opens their product screen. */
    protected MainActivity startWith(Earbuds earbuds) {
        SharePreferenHelper.saveFirstTime(app, false);
        MainActivity activity = start();
        earbuds.setInRange(true);
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's next tasks one at a time: idle() would run every animation to its end. */
    protected static void step(int tasks) {
        for (int i = 0; i < tasks; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Waits for what the app has queued on AsyncTask's serial executor, such as a loss record. */
    public static void awaitSerialExecutor() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

        protected static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
    }
}
