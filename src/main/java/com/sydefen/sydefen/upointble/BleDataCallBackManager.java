/*
 * Process-wide holder of one BleDataCallback, so senders can reach the current Bluetooth data
 * handler without a reference to it. getCallback returns null before setCallback and after reset.
 */
package com.sydefen.sydefen.upointble;

public class BleDataCallBackManager
{
    private static final BleDataCallBackManager instance = new BleDataCallBackManager();
    private BleDataCallback callback;

    public static BleDataCallBackManager getInstance()
    {
        return instance;
    }

    public BleDataCallback getCallback()
    {
        return callback;
    }

    public void setCallback(BleDataCallback callback)
    {
        this.callback = callback;
    }

    public void reset()
    {
        callback = null;
    }
}
