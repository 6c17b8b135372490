/*
 * Called by LightBleService once notifications are set up and the adapter offers its upgrade
 * characteristic.
 */
package com.sydefen.sydefen.upointble;

public interface ServiceReadyListener
{
    void onServiceReady();
}
