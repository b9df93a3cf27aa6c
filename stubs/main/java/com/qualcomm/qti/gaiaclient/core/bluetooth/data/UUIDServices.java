/* Stand-in for the GAIA client library, which no registry serves: written from its callers. */
package com.qualcomm.qti.gaiaclient.core.bluetooth.data;

import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The services, known by their UUIDs, that a device can offer. */
public enum UUIDServices {
    /** GAIA over RFCOMM (Bluetooth classic). */
    GAIA(UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5"));

    private final UUID mUuid;

    UUIDServices(UUID uuid) {
        mUuid = uuid;
    }

    public UUID getUuid() {
        return mUuid;
    }

    /** The known services among the UUIDs (ParcelUuid items) a device reports. */
    public static List<UUIDServices> of(Parcelable[] uuids) {
        List<UUIDServices> services = new ArrayList<>();
        for (Parcelable uuid : uuids) {
            for (UUIDServices service : values()) {
                if (service.mUuid.equals(((ParcelUuid) uuid).getUuid())) {
                    services.add(service);
                }
            }
        }
        return services;
    }
}
