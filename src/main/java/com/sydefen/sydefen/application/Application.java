/*
 * Keeps a static reference to the running Application so code without a Context can reach it, and
 * turns every input device event into one broadcast. getApp returns null until onCreate has run.
 * The broadcast carries no device id.
 */
package com.sydefen.sydefen.application;

import android.content.Intent;
import android.hardware.input.InputManager;

public class Application extends android.app.Application implements InputManager.InputDeviceListener
{
    private static Application app;

    public static Application getApp()
    {
        return app;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        app = this;
        ((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(this, null);
    }

    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        sendBroadcast(new Intent("INPUT_DEVICE_STATUS_CHANGE"));
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        // Removal and change reuse the add handler, so receivers get the same action for all three
        // events and must look up the devices again themselves.
        onInputDeviceAdded(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
        onInputDeviceAdded(deviceId);
    }
}
