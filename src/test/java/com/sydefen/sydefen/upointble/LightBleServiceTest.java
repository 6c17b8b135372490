/*
 * Runs LightBleService under Robolectric against the simulated adapter, with a new adapter and a
 * newly bound, initialized service before each test. Each test connects, idles the main looper so
 * the posted connection, service discovery and device replies run, then checks what the service
 * reports and what the adapter received. The characteristic listener tells write completions (null
 * characteristic) from notifications, and ready counts connection-listener calls.
 */
package com.sydefen.sydefen.upointble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LightBleServiceTest
{
    private AdapterStandIn adapter;
    private LightBleService service;
    private final List<String> heard = new ArrayList<>();
    /**
     * Stays 0 after connecting to a normal adapter and reaches 1 after connecting to the upgrade
     * device.
     */
    private int ready;

    @Before
    public void bind()
    {
        adapter = new AdapterStandIn();
        // Gets the service the way a bound client would, from the binder returned by onBind.
        service = ((LightBleService.LightBleBinder) Robolectric.setupService(LightBleService.class).onBind(new Intent())).getService();
        assertTrue(service.initialize());
        service.setConnectionListener(() -> ready++);
    }

    @Test
    public void connectsWritesKeyMapPacketAndHearsAck()
    {
        adapter.bondedConnected("Adapter", "C0:FF:EE:00:00:01");
        service.setCharacteristicListener((value, ch) -> heard.add((ch == null ? "written " : "notified ") + Arrays.toString(value)));
        assertTrue(service.connect("C0:FF:EE:00:00:01"));
        assertTrue(service.getCharacteristics().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UpointUtils.adapterConnected);
        BluetoothGattCharacteristic write = service.getCharacteristics().get(0);
        assertEquals(BleUuids.writeCharacteristicUuid, write.getUuid().toString());
        // Confirms that notifications were switched on by writing ENABLE_NOTIFICATION_VALUE to the
        // notify descriptor during setup.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, write.getDescriptor(UUID.fromString(BleUuids.notifyDescriptorUuid)).getValue());
        // The hex string gives bytes 0x01 0x1d 0x34 0x02 0x3c 0x01, that is 1, 29, 52, 2, 60, 1;
        // with ackError 0 the adapter acks length 6 as [0, 6].
        assertTrue(service.writeString(write, "011d34023c01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("written [1, 29, 52, 2, 60, 1]", "notified [0, 6]"), heard);
        assertEquals(0, ready);

        adapter.dropLink();
        assertFalse(UpointUtils.adapterConnected);
        assertTrue(service.getCharacteristics().isEmpty());
    }

    @Test
    public void uploadsFirmwareChunkByChunk() throws Exception
    {
        byte[] firmware = new byte[50];
        for (int i = 0; i < firmware.length; i++)
        {
            // Multiples of 7 make neighbouring bytes differ, so a lost, repeated or reordered
            // chunk shows in the comparison.
            firmware[i] = (byte) (i * 7);
        }
        new File(UpointUtils.rootDir).mkdirs();
        FileOutputStream out = new FileOutputStream(UpointUtils.rootDir + "/upoint.bin");
        out.write(firmware);
        out.close();
        adapter.upgradeDevice();
        Handler handler = new Handler(Looper.getMainLooper());
        List<Integer> progress = new ArrayList<>();
        FirmwareUploader uploader = new FirmwareUploader(service);
        service.setConnectionListener(() -> {
            assertTrue(uploader.sendHead());
            uploader.sendFirmware();
        });
        service.setCharacteristicListener((value, ch) -> {
            if (ch != null)
            {
                uploader.onHeadReceived(value);
            } else
            {
                // Posted so the next chunk is written after the current write callback has
                // returned; -1 is recorded when sendNextChunk returns true.
                handler.post(() -> progress.add(uploader.sendNextChunk() ? -1 : uploader.getProgress()));
            }
        });
        service.connect(AdapterStandIn.UPGRADE_MAC);
        shadowOf(Looper.getMainLooper()).idle();

        // 40, 80 and 100 are 20, 40 and 50 of the file's 50 bytes, in percent.
        assertEquals(Arrays.asList(40, 80, 100, -1), progress);
        assertEquals(50, adapter.firmwareLength);
        assertArrayEquals(firmware, adapter.firmware.toByteArray());
    }

    @Test
    public void sendHeadFailsWithoutFirmwareFile()
    {
        // Removes any firmware file an earlier test left in rootDir, so sendHead finds none.
        new File(UpointUtils.rootDir + "/upoint.bin").delete();
        adapter.upgradeDevice();
        service.connect(AdapterStandIn.UPGRADE_MAC);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ready);
        assertFalse(new FirmwareUploader(service).sendHead());
        // Nothing reached the adapter, so sendHead failed before writing any header.
        assertTrue(adapter.written.isEmpty());
    }
}
