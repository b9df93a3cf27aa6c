/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia.clients.common;

import android.content.Context;
import android.net.Uri;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeConfirmation;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeFail;
import com.qualcomm.qti.gaiaclient.core.data.upgrade.UpgradeInfo;
import com.qualcomm.qti.gaiaclient.core.gaia.GaiaProtocolClient;
import com.qualcomm.qti.gaiaclient.core.subscribers.UpgradeSubscriber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The DFU plugin: uploads a file to the device in chunks, publishing the progress, relays the
 * confirmations the device asks for and their answers, and publishes how the upgrade ended.
 */
public final class UpgradeClient {
    private static final int CHUNK = 256;

    /** The file being upgraded to; null when no upgrade runs. */
    private volatile byte[] mFile;

    public void startUpgrade(Context context, Uri uri) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                file.write(buffer, 0, n);
            }
        } catch (IOException e) {
            publish(s -> s.onUpgradeError(new UpgradeFail("cannot read " + uri + ": " + e)));
            return;
        }
        mFile = file.toByteArray();
        int size = file.size();
        TransportManager.getInstance().send(GaiaProtocolClient.UPGRADE_START,
                (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size);
    }

    public void confirm(UpgradeConfirmation confirmation, boolean confirmed) {
        if (mFile != null) {
            TransportManager.getInstance().send(GaiaProtocolClient.UPGRADE_CONFIRM,
                    (byte) confirmation.ordinal(), (byte) (confirmed ? 1 : 0));
        }
    }

    public void abort() {
        if (mFile != null) {
            mFile = null;
            TransportManager.getInstance().send(GaiaProtocolClient.UPGRADE_ABORT);
        }
    }

    /** An upgrade packet from the device, on the reader thread. */
    public void onPacket(int command, byte[] payload) {
        byte[] file = mFile;
        if (file == null) {
            return;
        }
        if (command == GaiaProtocolClient.UPGRADE_READY) {
            TransportManager.getInstance().execute(() -> upload(file));
        } else if (command == GaiaProtocolClient.UPGRADE_CONFIRM) {
            UpgradeInfo info = new UpgradeInfo(UpgradeConfirmation.values()[payload[0]]);
            publish(s -> s.onUpgradeInfo(info));
        } else if (command == GaiaProtocolClient.UPGRADE_END) {
            mFile = null;
            if (payload[0] == 0) {
                publish(UpgradeSubscriber::onUpgradeComplete);
            } else {
                publish(s -> s.onUpgradeError(new UpgradeFail("the device ended the upgrade")));
            }
        }
    }

    public void onDisconnected() {
        if (mFile != null) {
            mFile = null;
            publish(s -> s.onUpgradeError(new UpgradeFail("the link to the device was lost")));
        }
    }

    /** Sends the file's chunks on the link thread while the upgrade is not aborted. */
    private void upload(byte[] file) {
        for (int sent = 0; sent < file.length && mFile == file; ) {
            int end = Math.min(sent + CHUNK, file.length);
            // Published before the chunk goes out, so that it comes before the device's answer.
            UpgradeInfo info = new UpgradeInfo(end * 100.0 / file.length);
            publish(s -> s.onUpgradeInfo(info));
            if (!TransportManager.getInstance().write(GaiaProtocolClient.UPGRADE_DATA,
                    Arrays.copyOfRange(file, sent, end))) {
                return;
            }
            sent = end;
        }
    }

    private static void publish(Consumer<UpgradeSubscriber> event) {
        GaiaClientService.getPublisherManager().publish(UpgradeSubscriber.class, event);
    }
}
