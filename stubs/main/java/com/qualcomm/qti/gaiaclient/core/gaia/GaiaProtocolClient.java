/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.gaia;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.qualcomm.qti.gaiaclient.core.bluetooth.TransportManager;
import com.qualcomm.qti.gaiaclient.core.gaia.clients.common.UpgradeClient;
import com.qualcomm.qti.gaiaclient.core.gaia.data.ApiVersion;
import com.qualcomm.qti.gaiaclient.core.subscribers.DeviceInformationSubscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GAIA protocol over the main connection, and the plugins of the connected device's features.
 * <p>
 * The framing, both ways, is this stand-in's own: each packet is
 * {@code [length: 2 bytes, big-endian][command: 1 byte][payload: length - 1 bytes]}.
 * <ul>
 * <li>{@link #API_VERSION}: phone asks, no payload; the device answers
 * {@code [status, 0 = ok][major][minor][Feature ordinal of each feature it has...]}.</li>
 * <li>{@link #UPGRADE_START}: phone, {@code [file size: 4 bytes, big-endian]}.</li>
 * <li>{@link #UPGRADE_READY}: device, no payload: send the file.</li>
 * <li>{@link #UPGRADE_DATA}: phone, the next bytes of the file.</li>
 * <li>{@link #UPGRADE_CONFIRM}: device asks {@code [UpgradeConfirmation ordinal]}; phone answers
 * {@code [UpgradeConfirmation ordinal][1 = confirmed, 0 = declined]}.</li>
 * <li>{@link #UPGRADE_END}: device, {@code [0 = committed, else failed]}.</li>
 * <li>{@link #UPGRADE_ABORT}: phone, no payload.</li>
 * </ul>
 */
public final class GaiaProtocolClient {
    public static final int API_VERSION = 0x01;
    public static final int UPGRADE_START = 0x10;
    public static final int UPGRADE_READY = 0x11;
    public static final int UPGRADE_DATA = 0x12;
    public static final int UPGRADE_CONFIRM = 0x13;
    public static final int UPGRADE_END = 0x14;
    public static final int UPGRADE_ABORT = 0x15;

    private static final Map<Feature, Object> sPlugins = new ConcurrentHashMap<>();

    private GaiaProtocolClient() {
    }

    /** The plugin serving the feature, or null when the connected device has not got it. */
    public static Object getPlugin(Feature feature) {
        return sPlugins.get(feature);
    }

    /** The link is up: asks the device its API version and features. */
    public static void onConnected() {
        TransportManager.getInstance().send(API_VERSION);
    }

    /** A packet from the device, on the reader thread. */
    public static void onPacket(int command, byte[] payload) {
        if (command != API_VERSION) {
            UpgradeClient upgradeClient = (UpgradeClient) sPlugins.get(Feature.DFU);
            if (upgradeClient != null) {
                upgradeClient.onPacket(command, payload);
            }
        } else if (payload.length < 3 || payload[0] != 0) {
            GaiaClientService.getPublisherManager().publish(DeviceInformationSubscriber.class,
                    DeviceInformationSubscriber::onApiVersionError);
        } else {
            for (int i = 3; i < payload.length; i++) {
                if (payload[i] == Feature.DFU.ordinal()) {
                    sPlugins.put(Feature.DFU, new UpgradeClient());
                }
            }
            ApiVersion version = new ApiVersion(payload[1], payload[2]);
            GaiaClientService.getPublisherManager().publish(DeviceInformationSubscriber.class,
                    s -> s.onApiVersion(version));
        }
    }

    /** The link is down: the plugins go, and a running upgrade fails. */
    public static void onDisconnected() {
        UpgradeClient upgradeClient = (UpgradeClient) sPlugins.get(Feature.DFU);
        sPlugins.clear();
        if (upgradeClient != null) {
            upgradeClient.onDisconnected();
        }
    }
}
