/*
 * Static helpers for Bluetooth peripherals and per-game settings. collectConnectedDevices fills
 * the shared connectedDevices list asynchronously from GATT callbacks, so entries appear after it
 * returns. saveConfig and loadConfig keep a GameRecord in the "upoint" preferences as a
 * URL-encoded, Java-serialized string keyed by package name, and each reverses the other's
 * encoding. saveNameIfChanged and saveLastName share the "lastName" entry of the "GameName"
 * preferences.
 */
package com.sydefen.sydefen.upointble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpointUtils
{
    public static boolean adapterConnected;
    public static boolean ready;
    /**
     * Set once at class load to the external storage root path, followed by a separator and
     * upoint.
     */
    public final static String rootDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "upoint";
    /**
     * GATT callback threads add to this list while other code may iterate it, and copy-on-write
     * lets readers walk a snapshot without locking.
     */
    public static List<ShortcutItem> connectedDevices = new CopyOnWriteArrayList<ShortcutItem>();

    /**
     * Opens this app's system details screen. NEW_TASK lets a non-Activity context start it, and
     * between them the two version checks cover every SDK level.
     */
    public static void openAppSettings(Context context)
    {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            mIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            mIntent.setAction(Intent.ACTION_VIEW);
            mIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            mIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        context.startActivity(mIntent);
    }

    /**
     * Clears connectedDevices, then looks for devices only if the adapter reports a connected
     * profile. Entries arrive later, one per bonded device whose GATT connection succeeds, so the
     * list may still be empty when this returns. Any exception, such as a failed reflective
     * lookup, is swallowed and leaves the list empty.
     */
    public static void collectConnectedDevices()
    {
        connectedDevices.clear();
        try
        {
            BluetoothManager bluetoothManager = (BluetoothManager) Application.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // hidden API, reached through reflection
            final Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
            method.setAccessible(true);
            // The boxed result is unboxed here, and a wrong result type lands in the catch below.
            int state = (int) method.invoke(mBluetoothAdapter, (Object[]) null);
            if (state == BluetoothAdapter.STATE_CONNECTED)
            {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();

                for (final BluetoothDevice device : devices)
                {
                    // autoConnect is false, so each device gets one direct attempt. Only
                    // STATE_CONNECTED adds an entry, and the client is closed whatever the state.
                    device.connectGatt(Application.getApp(), false, new BluetoothGattCallback()
                    {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                        {

                            if (newState == BluetoothProfile.STATE_CONNECTED)
                            {
                                Logger.logDebug("----connectGatt---", "----STATE_CONNECTED----" + device.getName());
                                BluetoothClass bluetoothClass = device.getBluetoothClass();
                                ShortcutItem connectedDevice = new ShortcutItem();
                                connectedDevice.setName(device.getName());
                                // Every device found here gets position 1.
                                connectedDevice.setPosition(1);
                                connectedDevice.setAddress(device.getAddress());

                                int major = bluetoothClass.getMajorDeviceClass();
                                // Keyboard and keyboard-with-pointer classes get the keyboard
                                // icon, pointing devices get the mouse icon, and every other class
                                // gets the generic icon.
                                if (major == BluetoothClass.Device.Major.PERIPHERAL)
                                {
                                    int deviceClass = bluetoothClass.getDeviceClass();
                                    switch (deviceClass)
                                    {
                                        case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                                            connectedDevice.setIconRes(R.drawable.icon_hid_keybord);
                                            break;
                                        case BluetoothClass.Device.PERIPHERAL_POINTING:
                                            connectedDevice.setIconRes(R.drawable.icon_hid_mouse);
                                            break;
                                        case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
                                            connectedDevice.setIconRes(R.drawable.icon_hid_keybord);
                                            break;
                                        default:
                                            connectedDevice.setIconRes(R.drawable.icon_hid_other);
                                            break;
                                    }

                                } else
                                {
                                    connectedDevice.setIconRes(R.drawable.icon_hid_other);
                                }
                                // Skips a device that reports connected twice; the check relies on
                                // how ShortcutItem defines equality.
                                if (!connectedDevices.contains(connectedDevice))
                                    connectedDevices.add(connectedDevice);
                            }
                            // The entry keeps only the name and address, so this probe client is done.
                            gatt.close();
                        }
                    });
                }

            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * A null record is only logged. Otherwise the record is Java-serialized and its bytes are
     * mapped one to one onto chars through ISO-8859-1, so none is lost. The string is then
     * URL-encoded and committed synchronously under the record's package name, replacing any
     * earlier entry. Failures are logged and store nothing.
     */
    public static void saveConfig(GameRecord record)
    {
        if (record == null)
        {

            Logger.logDebug("----", record + "-----serialize---1--");
            return;
        }
        SharedPreferences preferences = null;
        ByteArrayOutputStream baos = null;
        String serialized = null;
        ObjectOutputStream oos = null;
        try
        {
            // 序列化
            preferences = Application.getApp().getSharedPreferences("upoint", Context.MODE_PRIVATE);
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(record);
            serialized = baos.toString("ISO-8859-1");
            serialized = URLEncoder.encode(serialized, "UTF-8");
            oos.close();
            baos.close();
            preferences.edit().putString(record.getPackageName(), serialized).commit();
        } catch (Exception e)
        {

            Logger.logDebug("----", record.getPackageName() + "-----serialize---2--" + e.toString());
        }
    }

    /**
     * Reverses saveConfig: it URL-decodes, gets back the same bytes through ISO-8859-1, then
     * deserializes. Returns null when the package has no entry, or when decoding, reading or the
     * cast throws.
     */
    public static GameRecord loadConfig(String packageName)
    {
        SharedPreferences preferences = null;
        String serialized = null;
        ByteArrayInputStream bais = null;
        GameRecord record = null;
        ObjectInputStream ois = null;
        try
        {
            // 反序列化
            preferences = Application.getApp().getSharedPreferences("upoint", Context.MODE_PRIVATE);
            // This is the same preferences file saveConfig writes, so the keys are package names.
            serialized = preferences.getString(packageName, null);
            if (serialized == null)
            {
                Logger.logDebug("----", packageName + "----deSerialization----1--");
                return null;
            }
            serialized = URLDecoder.decode(serialized, "UTF-8");
            bais = new ByteArrayInputStream(serialized.getBytes("ISO-8859-1"));
            ois = new ObjectInputStream(bais);
            // 然后通过readObject可以将流中的数据还原成一个GameRecord
            record = (GameRecord) ois.readObject();
            ois.close();
            bais.close();
        } catch (Exception e)
        {
        }
        Logger.logDebug("----", packageName + "-----deSerialization---2--" + (record == null));
        return record;
    }
    /**
     * When name equals the stored last name, shows a toast, leaves storage alone and returns true.
     * Otherwise stores name and returns false. A null name stores nothing and returns false.
     */
    public static boolean saveNameIfChanged(String name)
    {
        if( name != null)
        {
            SharedPreferences preferences = Application.getApp().getSharedPreferences("GameName", Context.MODE_PRIVATE);
            if(name.equals(preferences.getString("lastName", "")))
            {
                ToastUtils.showToast(Application.getApp(), "与最后一次写入配置相同，需要修改请重新指定！");
                return true;
            }
            preferences.edit().putString("lastName", name).commit();
        }
        return false;
    }

    /**
     * Writes the same entry as saveNameIfChanged but skips the duplicate check; a null name is
     * ignored.
     */
    public static void saveLastName(String name)
    {
        if( name != null)
        {
            SharedPreferences preferences = Application.getApp().getSharedPreferences("GameName", Context.MODE_PRIVATE);
            preferences.edit().putString("lastName", name).commit();
        }
    }

    /**
     * True when the app carries the debuggable flag; any exception yields false.
     */
    public static boolean isDebuggable()
    {
        try
        {
            return (Application.getApp().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Reads two hex digits per byte in either case, so "0aFF" gives {0x0A, (byte) 0xFF}, that is
     * {10, -1}. The length is halved with truncation, so "ABC" drops its last digit and gives one
     * byte, 0xAB. A non-hex character throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString)
    {
        byte[] byteArray = new byte[hexString.length() / 2];
        for(int i=0; i<byteArray.length; i++)
        {
            if(i*2+1 < hexString.length())
                byteArray[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
            else
                byteArray[i] = Integer.valueOf(String.valueOf(hexString.charAt(2*i)), 16).byteValue();
        }
        return byteArray;
    }

}
