package com.sydefen.sydefen.upointble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.IBluetooth;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the key-mapping adapter, on Robolectric's Bluetooth shadows: a bonded, connected BLE device (or the same
 * device rebooted into upgrade mode) that answers the app's writes on the main looper: [00, length] for each packet,
 * CC DD version... to CC 01, a link drop to CC CC, AB 00 to a firmware header, and mouse reports on demand.
 */
public class AdapterStandIn
{
    public static final String UPGRADE_NAME = "DOWNLAOD-V1";
    public static final String UPGRADE_MAC = "C0:FF:EE:00:00:02";
    public final List<byte[]> written = new ArrayList<byte[]>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int version = 3;
    public int firmwareLength = -1;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean upgradeMode;

    public AdapterStandIn()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    public BluetoothDevice bondedConnected(String name, String mac)
    {
        show(name, mac, BleUuids.writeCharacteristicUuid);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PERIPHERAL_KEYBOARD));
        ReflectionHelpers.setField(adapter, "mService", Proxy.newProxyInstance(IBluetooth.class.getClassLoader(), new Class[]{IBluetooth.class}, new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                return "getAdapterConnectionState".equals(method.getName()) ? BluetoothAdapter.STATE_CONNECTED : null;
            }
        }));
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
        return device;
    }

    public BluetoothDevice upgradeDevice()
    {
        upgradeMode = true;
        return show(UPGRADE_NAME, UPGRADE_MAC, BleUuids.upgradeCharacteristicUuid);
    }

    private BluetoothDevice show(String name, final String mac, String uuid)
    {
        device = adapter.getRemoteDevice(mac);
        final ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setConnected(true);
        final BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUuids.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.notifyDescriptorUuid), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor()
        {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt)
            {
                gatt = newGatt;
                final ShadowBluetoothGatt link = shadowOf(gatt);
                link.addDiscoverableService(service);
                link.allowCharacteristicNotification(characteristic);
                app = link.getGattCallback();
                link.setGattCallback(new Link());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        link.notifyConnection(mac);
                    }
                });
            }
        });
        return device;
    }

    /** Hands the device to every running LE scan, as its advertising would. */
    public void advertise()
    {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
        {
            callback.onLeScan(device, -40, new byte[0]);
        }
    }

    public void sendMouse(int x, int y)
    {
        notifyApp(new byte[]{1, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)});
    }

    public void hideMouse()
    {
        notifyApp(new byte[]{0, 0, 0, 0, 0});
    }

    /** The adapter drops the link, as when it reboots. */
    public void dropLink()
    {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void notifyApp(final byte[] value)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    private void receive(byte[] value)
    {
        written.add(value);
        if (upgradeMode && firmwareLength < 0 && value.length == 5 && value[0] == (byte) 0xAB)
        {
            firmwareLength = (value[1] & 0xff) | (value[2] & 0xff) << 8 | (value[3] & 0xff) << 16 | (value[4] & 0xff) << 24;
            notifyApp(new byte[]{(byte) 0xAB, 0});
        } else if (upgradeMode)
        {
            firmware.write(value, 0, value.length);
        } else if (value.length == 2 && value[0] == (byte) 0xCC && value[1] == 1)
        {
            notifyApp(new byte[]{(byte) 0xCC, (byte) 0xDD, (byte) version, 0, 0, 0});
        } else if (value.length == 2 && value[0] == (byte) 0xCC && value[1] == (byte) 0xCC)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    dropLink();
                }
            });
        } else
        {
            notifyApp(new byte[]{0, (byte) value.length});
        }
    }

    /** The device's side of the link: sees each write, passes every event on to the app's callback. */
    private class Link extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
        {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            receive(value);
        }
    }
}
