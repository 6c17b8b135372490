/*
 * Bound Android service that owns the single BluetoothGatt connection to the adapter. After
 * connect, the GATT callback discovers services, stores every characteristic and enables
 * notifications one at a time, because each descriptor write has to finish before the next can
 * start. Once the queue is empty, it sets UpointUtils.adapterConnected when the write
 * characteristic is present and calls the ready listener when the upgrade characteristic is.
 * Notifications and write completions both go to the single CharacteristicChangeListener.
 * initialize must succeed before connect.
 */
package com.sydefen.sydefen.upointble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** GATT link to the adapter: keeps its characteristics, enables their notifications and passes on what it sends. */
public class LightBleService extends Service
{
    private final IBinder binder = new LightBleBinder();
    /**
     * getCharacteristics hands out this live list. Copy-on-write lets callers iterate a snapshot
     * while the GATT callbacks clear and refill it.
     */
    private final List<BluetoothGattCharacteristic> characteristics = new CopyOnWriteArrayList<BluetoothGattCharacteristic>();
    /**
     * Notifying characteristics still waiting for their descriptor write. The list is used only
     * from the GATT callback.
     */
    private final LinkedList<BluetoothGattCharacteristic> pendingNotify = new LinkedList<BluetoothGattCharacteristic>();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * The address of the current gatt, which lets connect reconnect instead of reopening.
     */
    private String address;
    private CharacteristicChangeListener characteristicListener;
    private ServiceReadyListener connectionListener;

    public class LightBleBinder extends Binder
    {
        public LightBleService getService()
        {
            return LightBleService.this;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Logger.logDebug("LightBleService", "state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Services are discovered on every connection, and their discovery starts the
                // notification chain.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // On disconnect the stale characteristics are dropped and the adapter is marked
                // disconnected. The gatt stays open so connect can reuse it.
                characteristics.clear();
                UpointUtils.adapterConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Both lists are rebuilt from scratch, so a repeated discovery does not duplicate
            // entries.
            characteristics.clear();
            pendingNotify.clear();
            for (BluetoothGattService service : gatt.getServices())
            {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                {
                    characteristics.add(characteristic);
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    {
                        pendingNotify.add(characteristic);
                    }
                }
            }
            enableNextNotification(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Runs for each finished descriptor write, whatever its status, to enable the next
            // notification.
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (characteristicListener != null)
            {
                characteristicListener.onCharacteristicChanged(characteristic.getValue(), characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (characteristicListener != null)
            {
                // A completed write is reported with a null characteristic and the written value,
                // which lets listeners tell it apart from a notification.
                characteristicListener.onCharacteristicChanged(characteristic.getValue(), null);
            }
        }
    };

    /** Turns on one notification per descriptor write; once all are on, the link is ready. */
    private void enableNextNotification(BluetoothGatt gatt)
    {
        // Characteristics without the 2902 descriptor, or whose write is refused, are skipped.
        // Returning after a started write leaves the rest of the queue to onDescriptorWrite.
        while (!pendingNotify.isEmpty())
        {
            BluetoothGattCharacteristic characteristic = pendingNotify.removeFirst();
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.notifyDescriptorUuid));
            if (descriptor != null)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor))
                {
                    return;
                }
            }
        }
        // With the queue empty, the set of characteristics decides the mode.
        boolean upgradeMode = false;
        for (BluetoothGattCharacteristic characteristic : characteristics)
        {
            String uuid = characteristic.getUuid().toString();
            if (BleUuids.writeCharacteristicUuid.equals(uuid))
            {
                UpointUtils.adapterConnected = true;
            } else if (BleUuids.upgradeCharacteristicUuid.equals(uuid))
            {
                upgradeMode = true;
            }
        }
        // onServiceReady fires only in upgrade mode. A normal adapter only sets the connected
        // flag.
        if (upgradeMode && connectionListener != null)
        {
            connectionListener.onServiceReady();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    public boolean initialize()
    {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth manager or adapter, initialize returns false and connect refuses.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address)
    {
        if (bluetoothAdapter == null || address == null)
        {
            return false;
        }
        // The same address with a live gatt reconnects the existing object.
        if (bluetoothGatt != null && address.equals(this.address))
        {
            return bluetoothGatt.connect();
        }
        // For a different address the old gatt is closed first, so only one connection is held.
        close();
        // autoConnect false requests a direct connection now.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        this.address = address;
        return bluetoothGatt != null;
    }

    public void disconnect()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.disconnect();
        }
        // disconnect keeps the gatt for reuse by connect, whereas close releases it.
        characteristics.clear();
    }

    public void close()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        characteristics.clear();
        UpointUtils.adapterConnected = false;
    }

    public void setCharacteristicListener(CharacteristicChangeListener listener)
    {
        characteristicListener = listener;
    }

    public void setConnectionListener(ServiceReadyListener listener)
    {
        connectionListener = listener;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics()
    {
        return characteristics;
    }

    public boolean writeString(BluetoothGattCharacteristic characteristic, String hex)
    {
        if (bluetoothGatt == null)
        {
            return false;
        }
        // The hex text is turned into bytes and the write is queued. false means the stack refused
        // it, for example while another GATT operation is pending.
        characteristic.setValue(UpointUtils.hexToBytes(hex));
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
