/*
 * Resolves one device identifier per process and keeps it in a static field. It also persists the
 * identifier, encrypted with CryptoUtils, in the hidden file .uuid under a youdian folder on
 * external storage. getImei tries, in order, the cached value, the file, the telephony device id,
 * ANDROID_ID and finally a pseudo id derived from Build fields. Any value taken from the last
 * three sources is written back to the file, so later processes read it from there instead of
 * recomputing it.
 */
package com.sydefen.sydefen.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

/**
 * 获得设备Id
 * 
 */
public class DeviceId {
    /**
     * Empty means not resolved yet; getImei tests it with isEmpty, so once a non-empty id is
     * stored every later call returns it directly.
     */
    private static String imei = "";

    /**
     * Returns null when the file is missing or empty, otherwise the decrypted text; getImei treats
     * null and empty alike and falls back to the live sources.
     */
    private static String readImeiFile(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(),
                "/youdian/.uuid");
        if (file.exists()) {
            String encrypted = FileUtils.readString(file);
            if (StringUtils.isNotEmpty(encrypted)) {
                String deviceId = CryptoUtils.decrypt(encrypted);
                if (deviceId == null) {
                    // An undecryptable file is removed and null returned, so getImei builds a new
                    // id and writes a fresh file in its place.
                    file.delete();
                }
                return deviceId;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Creates the directory if needed and replaces any existing file; returns false on any
     * exception, a result getImei does not check.
     */
    private static boolean writeImeiFile(Context context, String deviceId) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    "/youdian");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, ".uuid");
            // 检查文件是否存在
            if (file.exists()) {
                file.delete();
            }
            return FileUtils.writeString(file, CryptoUtils.encrypt(deviceId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception, such as a missing phone permission, yields an empty string, which getImei
     * treats as no telephony id.
     */
    private static String readTelephonyDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取手机IMEI号 可能为空 --》ANDROID_ID --》由设备信息生成UUID，写文件缓存
     * 
     * @param context
     *            上下文对象
     * @return 手机设备id
     */
    public static synchronized String getImei(Context context) {
        if (StringUtils.isEmpty(imei)) {
            FloatLogger.logWithLabel("imei", "内存中IMEI为空");
            String deviceId = readImeiFile(context);
            if (StringUtils.isEmpty(deviceId)) {
                FloatLogger.logWithLabel("imei", "文件中IMEI为空");
                // 获取手机IMEI号

                deviceId = readTelephonyDeviceId(context);
                if (StringUtils.isNotEmpty(deviceId)) {
                    FloatLogger.logWithLabel("imei", "获得手机IMEI不为空");
                    // getImei itself is synchronized on the class, so only one thread fills the
                    // cache and writes the file.
                    synchronized (imei) {
                        imei = deviceId;
                        writeImeiFile(context, imei);
                    }
                    FloatLogger.logWithLabel("imei", "写文件");
                } else {
                    deviceId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (StringUtils.isNotEmpty(deviceId)) {
                        synchronized (imei) {
                            imei = deviceId;
                            writeImeiFile(context, imei);
                        }
                    } else {
                        deviceId = generatePseudoId();
                        synchronized (imei) {
                            imei = deviceId;
                            writeImeiFile(context, imei);
                            FloatLogger.logWithLabel("imei", "uniquePsuedoID 写文件");
                        }
                    }
                }
            } else {
                FloatLogger.logWithLabel("imei", "文件中IMEI不为空");
                synchronized (imei) {
                    // A value read from the file is cached but not rewritten.
                    imei = deviceId;
                }
            }
        }
        return imei;
    }

    /**
     * 生成唯一设备识别id
     * 
     * @return
     */
    public static String generatePseudoId() {
        // Builds "35" followed by seven digits, each the length of a Build string modulo 10; a
        // BOARD value of length 12 contributes the digit 2.
        String buildDigits = "35" + (Build.BOARD.length() % 10)
                + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = null;
        try {

            // SERIAL is read reflectively; if that throws, the literal "serial" is hashed instead,
            // so an id is still produced.
            serial = android.os.Build.class.getField("SERIAL").get(null)
                    .toString();
            // The two hashCodes become the UUID's high and low 64-bit halves, so identical Build
            // values give the same id on every call.
            return new UUID(buildDigits.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(buildDigits.hashCode(), serial.hashCode()).toString();
    }
}
