package com.sydefen.sydefen.upointble;

/** Progress and status of the adapter's firmware work: 100 downloaded, 200 done, 300 started, 400 newest, 500 progress. */
public interface GunValueListener
{
    void onGunValue(float value, int code);
}
