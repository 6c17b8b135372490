/*
 * Three ways to send hex-encoded data to the adapter. One variant reports back through a
 * GunValueListener.
 */
package com.sydefen.sydefen.upointble;

public interface BleDataCallback
{
    void sendBleGunData(String hex, int type);

    void sendBleGunData(String hex, GunValueListener listener);

    void sendBleData(String hex, int count);
}
