/*
 * Holds one GATT UUID, parsed once into a ParcelUuid, and matches it against a raw UUID, a service
 * or a characteristic; a null service or characteristic never matches. The equals methods are
 * overloads, not overrides of equals(Object), and hashCode is not overridden, so collections
 * compare instances by identity.
 */
package com.bralara.common.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * A GATT service or characteristic UUID, comparable with the platform's GATT objects.
 */
public class PbGattUuid {

    private final ParcelUuid mParcelUuid;

    public PbGattUuid(String uuid) {
        mParcelUuid = ParcelUuid.fromString(uuid);
    }

    public UUID getUuid() {
        return mParcelUuid.getUuid();
    }

    public ParcelUuid getParcelable() {
        return mParcelUuid;
    }

    public boolean equals(UUID uuid) {
        return getUuid().equals(uuid);
    }

    public boolean equals(BluetoothGattService service) {
        return (service != null) && equals(service.getUuid());
    }

    public boolean equals(BluetoothGattCharacteristic characteristic) {
        return (characteristic != null) && equals(characteristic.getUuid());
    }

    @Override
    public String toString() {
        return mParcelUuid.toString();
    }
}
