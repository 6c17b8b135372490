/*
 * Keeps one shared record of the signed-in user and this device. The constructor loads the stored
 * token and phone number, then reads the device id, model, channel and app version.
 * saveCredentials and logout update the two credential fields and write both back through
 * VirtualKeyPrefs. logout also sends the ACTION_LOGIN_OUT broadcast.
 */
package com.sydefen.sydefen.manager;

import android.content.Intent;

import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.util.ChannelUtils;
import com.sydefen.sydefen.util.DeviceId;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录登录信息的文件
 */
public class UserSession {

    /**
     * Created on the first getInstance call, which needs Application.getApp() to be available.
     */
    static UserSession instance;

    public String getAppKey() {
        return appKey;
    }

    String appKey = "YOUR_APP_KEY";
    String deviceId;//设备id
    String deviceModel;//机型
    String channel;//渠道
    String appVersion;//版本号
    private String phoneNumber;//手机号
    private String loginToken;//令牌
    private Set<String> tags = new HashSet<>();
    private boolean enabled = false;

    public UserSession() {
        loadCredentials();//登录凭证
        deviceId = DeviceId.getImei(Application.getApp());//获取设备id
        try {
            // On failure the model stays null and the constructor continues.
            deviceModel = android.os.Build.MODEL + "/" + android.os.Build.MANUFACTURER;//获取机型
        } catch (Exception e) {
            e.printStackTrace();
        }

        channel = ChannelUtils.getChannel(Application.getApp());//获取渠道号

        try {
            // If the package lookup throws, appVersion stays null.
            appVersion = Application.getApp().getPackageManager().getPackageInfo(Application.getApp().getPackageName(), 0).versionName;//获取版本号
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceId() { return deviceId; }

    public String getDeviceModel() { return deviceModel; }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getLoginToken() { return loginToken; }

    public static UserSession getInstance() {
        if(instance == null)
            instance = new UserSession();
        return instance;
    }

    /**
     * Reads back what saveCredentials writes: loginToken through the LoginToken key and
     * phoneNumber through the LoginMobile key. The two must stay paired the same way.
     */
    private void loadCredentials() {
        loginToken = VirtualKeyPrefs.getLoginToken();
        phoneNumber = VirtualKeyPrefs.getLoginMobile();
    }

    /**
     * Returns the live set, so callers change the session's tags directly.
     */
    public Set<String> getTags() {
        return tags;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    //存储令牌和手机号
    public void saveCredentials(String loginToken, String phoneNumber){
        this.loginToken = loginToken;
        this.phoneNumber = phoneNumber;
        VirtualKeyPrefs.setLoginToken(this.loginToken);
        VirtualKeyPrefs.setLoginMobile(this.phoneNumber);
    }

    //退出登录
    public void logout(){
        // Logout stores empty strings rather than null, so getLoginToken and getPhoneNumber return
        // "" afterwards.
        loginToken = "";
        phoneNumber = "";
        VirtualKeyPrefs.setLoginToken(this.loginToken);
        VirtualKeyPrefs.setLoginMobile(this.phoneNumber);
        // The broadcast goes out after the stored values are cleared, so receivers that read
        // VirtualKeyPrefs see the logged-out state.
        Application.getApp().sendBroadcast(new Intent("ACTION_LOGIN_OUT"));
    }

}
