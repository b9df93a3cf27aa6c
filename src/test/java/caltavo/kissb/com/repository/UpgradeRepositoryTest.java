/*
 * Runs the V3 upgrade against an EarbudsV3 test double through GaiaClientService and the
 * connection, upgrade and device-information repositories, with no activity involved. prepare()
 * sets up the service and repositories before each test, and release() tears them down after it. A
 * test connects with connect(), starts the upgrade with start() and watches the LiveData values
 * collected by observe(). It answers each CONFIRMATION with confirmUpgrade or abortUpgrade. The
 * local await() idles the main looper, where the values are delivered, until a condition holds or
 * 20 s of wall time pass.
 */
package caltavo.kissb.com.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.BluetoothStatus;
import com.qualcomm.qti.gaiaclient.core.bluetooth.data.ConnectionState;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeInfo;
import com.qualcomm.qti.gaiaclient.core.subscribers.PublisherManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import caltavo.kissb.com.repository.connection.ConnectionRepository;
import caltavo.kissb.com.repository.connection.Device;
import caltavo.kissb.com.repository.deviceinfo.DeviceInformationRepository;
import caltavo.kissb.com.repository.upgrade.UpgradeRepository;
import earbuds.EarbudsV3;

/** The V3 upgrade path, driven through the repositories as MainActivity drives them. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRepositoryTest {
    /**
     * The address the EarbudsV3 double answers on; the last test connects to a different address
     * and finds no device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private EarbudsV3 earbuds;

    @Before
    public void prepare() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service is prepared first because the repositories are handed its publisher and
        // request managers.
        GaiaClientService.prepare(context);
        PublisherManager publisherManager = GaiaClientService.getPublisherManager();
        ConnectionRepository.prepare(publisherManager, GaiaClientService.getRequestManager());
        UpgradeRepository.prepare(publisherManager, GaiaClientService.getRequestManager());
        DeviceInformationRepository.prepare(publisherManager);
        earbuds = new EarbudsV3(ADDRESS);
    }

    @After
    public void release() {
        // Releases the repositories before the service, so each test starts from freshly prepared
        // ones.
        PublisherManager publisherManager = GaiaClientService.getPublisherManager();
        ConnectionRepository.release();
        UpgradeRepository.release(publisherManager);
        DeviceInformationRepository.release(publisherManager);
        GaiaClientService.release(context);
    }

    @Test
    public void upgradeUploadsTheFileAndSucceedsOnceTransferAndCommitAreConfirmed() throws Exception {
        connect();
        byte[] image = new byte[3000];
        new Random(4).nextBytes(image);
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), image);
        List<Result<UpgradeInfo, UpgradeFail>> results = start(file);

        // The first question after the upload is TRANSFER_COMPLETE, and every value before it must
        // be upload progress.
        UpgradeInfo asked = awaitConfirmation(results);
        assertEquals(UpgradeConfirmation.TRANSFER_COMPLETE, asked.getConfirmation());
        double last = 0;
        // Progress must rise on every value and end at exactly 100.
        for (Result<UpgradeInfo, UpgradeFail> result : results.subList(0, results.size() - 1)) {
            assertEquals(UpgradeInfo.Type.UPLOAD_PROGRESS, result.getData().getType());
            assertTrue(result.getData().getUploadProgress() > last);
            last = result.getData().getUploadProgress();
        }
        assertEquals(100, last, 0);
        // More than three values means at least three progress steps came before the confirmation.
        assertTrue(results.size() > 3);

        // Confirming the transfer brings a COMMIT question, and confirming that ends in SUCCESS
        // with the whole file stored on the double.
        UpgradeRepository.getInstance().confirmUpgrade(context, asked.getConfirmation(), true);
        asked = awaitConfirmation(results);
        assertEquals(UpgradeConfirmation.COMMIT, asked.getConfirmation());
        UpgradeRepository.getInstance().confirmUpgrade(context, asked.getConfirmation(), true);
        await(() -> last(results).getStatus() == ResultStatus.SUCCESS);
        assertArrayEquals(image, earbuds.getUpload());
    }

    @Test
    public void lowBatteryIsAskedFirstAndAnAbortEndsTheUpgrade() throws Exception {
        // Set before connect, so the upgrade's first question is BATTERY_LOW_ON_DEVICE.
        earbuds.setBatteryLow(true);
        connect();
        File file = File.createTempFile("image", ".bin");
        Files.write(file.toPath(), new byte[1000]);
        List<Result<UpgradeInfo, UpgradeFail>> results = start(file);

        assertEquals(UpgradeConfirmation.BATTERY_LOW_ON_DEVICE,
                awaitConfirmation(results).getConfirmation());
        UpgradeRepository.getInstance().abortUpgrade(context);
        // The abort ends the results with FAIL at once, before any looper idle.
        assertEquals(ResultStatus.FAIL, last(results).getStatus());
        // A late answer to the aborted upgrade's question uploads nothing.
        UpgradeRepository.getInstance().confirmUpgrade(context,
                UpgradeConfirmation.BATTERY_LOW_ON_DEVICE, true);
        // Gives the late confirmation 200 ms of real time and one looper idle before checking that
        // nothing was uploaded.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, earbuds.getUpload().length);
    }

    @Test
    public void connectingToAnAbsentDeviceFailsWithItsStatus() {
        // An address the double does not answer on.
        List<Result<Device, BluetoothStatus>> states = observe(ConnectionRepository.getInstance()
                .connect(context, new Device("", "00:11:22:33:44:66")));
        assertEquals(ResultStatus.FAIL, last(states).getStatus());
        assertEquals(BluetoothStatus.DEVICE_NOT_FOUND, last(states).getReason());
    }

    /** Connects as startConnectDeviceV3 does, and waits for the API version, as updateData does. */
    private void connect() {
        List<Result<Device, BluetoothStatus>> states = observe(ConnectionRepository.getInstance()
                .connect(context, new Device("H19B", ADDRESS)));
        // Waits for the first status other than IN_PROGRESS; that status must be SUCCESS with the
        // device CONNECTED.
        await(() -> last(states).getStatus() != ResultStatus.IN_PROGRESS);
        assertEquals(ResultStatus.IN_PROGRESS, states.get(0).getStatus());
        assertEquals(ResultStatus.SUCCESS, last(states).getStatus());
        assertEquals(ConnectionState.CONNECTED, last(states).getData().getState());
        // The wait ends on the first API-version value, whose major must equal
        // EarbudsV3.API_MAJOR.
        List<Resource<?, ?>> versions = observe(DeviceInformationRepository.getInstance().getApiVersion());
        await(() -> !versions.isEmpty());
        assertEquals(EarbudsV3.API_MAJOR, DeviceInformationRepository.getInstance()
                .getApiVersion().getValue().getData().getMajor());
    }

    /** Starts the upgrade as startUpdateV3 does. */
    private List<Result<UpgradeInfo, UpgradeFail>> start(File file) {
        // Observes before starting so no value published after startUpgrade is missed.
        List<Result<UpgradeInfo, UpgradeFail>> results =
                observe(UpgradeRepository.getInstance().getUpgradeData());
        UpgradeRepository.getInstance().startUpgrade(context, Uri.fromFile(file));
        return results;
    }

    private static UpgradeInfo awaitConfirmation(List<Result<UpgradeInfo, UpgradeFail>> results) {
        // Only values added after the current count can match, so a CONFIRMATION already in the
        // list is not returned again.
        int seen = results.size();
        await(() -> results.size() > seen && last(results).getData() != null
                && last(results).getData().getType() == UpgradeInfo.Type.CONFIRMATION);
        return last(results).getData();
    }

    private static <T> List<T> observe(LiveData<? extends T> data) {
        List<T> values = new ArrayList<>();
        // observeForever has no lifecycle owner, so every delivered value is appended in order for
        // the rest of the test.
        data.observeForever(values::add);
        return values;
    }

    private static <T> T last(List<T> values) {
        // Returns null for an empty list instead of throwing.
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private static void await(BooleanSupplier condition) {
        // 20 s wall-clock deadline; the condition is checked after each idle, so it is tried at
        // least once.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Lets the service's other threads run between idles.
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        // Reached only when the condition stayed false until the deadline.
        throw new AssertionError("timed out");
    }
}
