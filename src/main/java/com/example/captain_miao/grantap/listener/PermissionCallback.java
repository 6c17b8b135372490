/*
 * Callback interface with one method for a granted result and one for a denied result.
 */
package com.example.captain_miao.grantap.listener;

public interface PermissionCallback {

    void onGranted();

    void onDenied();
}
