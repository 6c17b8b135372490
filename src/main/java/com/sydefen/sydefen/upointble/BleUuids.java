/*
 * String forms of the adapter's GATT UUIDs, in lower case so they match UUID.toString output.
 */
package com.sydefen.sydefen.upointble;

/** GATT UUIDs of the adapter, compared with characteristic.getUuid().toString(). */
public final class BleUuids
{
    public static final String serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * LightBleService treats the write characteristic as a normal adapter and the upgrade
     * characteristic as upgrade mode.
     */
    public static final String writeCharacteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String upgradeCharacteristicUuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
    /**
     * 2902 is the standard Client Characteristic Configuration descriptor, which is written to
     * turn notifications on.
     */
    public static final String notifyDescriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
}
