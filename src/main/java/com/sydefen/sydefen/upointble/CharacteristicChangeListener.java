package com.sydefen.sydefen.upointble;

import android.bluetooth.BluetoothGattCharacteristic;

/** A notification from the adapter; characteristic is null when a write has completed. */
public interface CharacteristicChangeListener
{
    /**
     * Also used as the write-completed signal, with a null characteristic.
     */
    void onCharacteristicChanged(byte[] value, BluetoothGattCharacteristic characteristic);
}
