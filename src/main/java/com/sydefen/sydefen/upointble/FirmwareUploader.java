/*
 * Loads the firmware file once, at construction, and streams it to the adapter's upgrade
 * characteristic. sendHead finds that characteristic and writes a five-byte header, sendFirmware
 * arms the transfer, and each sendNextChunk call writes up to 20 bytes. onHeadReceived can stop
 * the transfer, and getProgress reports the percentage sent. sendHead must run before sendFirmware
 * because it is what finds the characteristic. A missing or unreadable file leaves firmware null,
 * so neither method sends anything.
 */
package com.sydefen.sydefen.upointble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Sends UpointUtils.rootDir/upoint.bin to an adapter in upgrade mode, one chunk per completed write. */
public class FirmwareUploader
{
    /**
     * 20 bytes is the default BLE payload: a 23-byte MTU minus 3 bytes of header.
     */
    private static final int CHUNK_SIZE = 20;
    private final LightBleService service;
    private byte[] firmware;
    private BluetoothGattCharacteristic characteristic;
    private int offset;
    private boolean running;

    public FirmwareUploader(LightBleService service)
    {
        this.service = service;
        File file = new File(UpointUtils.rootDir + "/upoint.bin");
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // If the file turns out shorter than its reported length, readFully throws an
            // IOException, which also leaves firmware null.
            firmware = new byte[(int) file.length()];
            in.readFully(firmware);
            in.close();
        } catch (IOException e)
        {
            firmware = null;
        }
    }

    /** Header: AB, then the firmware length as 4 bytes little-endian. */
    public boolean sendHead()
    {
        // The last matching characteristic wins. If none matches, characteristic keeps its
        // previous value, which is null on first use.
        for (BluetoothGattCharacteristic c : service.getCharacteristics())
        {
            if (BleUuids.upgradeCharacteristicUuid.equals(c.getUuid().toString()))
            {
                characteristic = c;
            }
        }
        if (firmware == null || characteristic == null)
        {
            return false;
        }
        int n = firmware.length;
        // The length bytes go low byte first. A 1000-byte file (0x3E8) gives AB E8 03 00 00, sent
        // as "abe8030000".
        return service.writeString(characteristic, toHex(new byte[]{(byte) 0xAB, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)}, 0, 5));
    }

    public void sendFirmware()
    {
        offset = 0;
        // The transfer arms only when both firmware and characteristic are present. Otherwise
        // sendNextChunk returns false without writing.
        running = firmware != null && characteristic != null;
    }

    /** Writes the next chunk; true once the last one has been written. */
    public boolean sendNextChunk()
    {
        if (!running)
        {
            return false;
        }
        // Completion is reported one call after the last chunk. For a 45-byte file the calls send
        // 20, 20 and 5 bytes, and the fourth call returns true.
        if (offset >= firmware.length)
        {
            running = false;
            return true;
        }
        int n = Math.min(CHUNK_SIZE, firmware.length - offset);
        // offset advances only when the write is accepted, so a refused write is retried with the
        // same chunk on the next call.
        if (service.writeString(characteristic, toHex(firmware, offset, n)))
        {
            offset += n;
        }
        return false;
    }

    public int getProgress()
    {
        // Long arithmetic keeps offset*100 from overflowing. For example, 45 of 100 bytes gives
        // 45.
        return firmware == null || firmware.length == 0 ? 0 : (int) (offset * 100L / firmware.length);
    }

    /** The adapter answers the header with AB 00; any other answer stops the transfer. */
    public void onHeadReceived(byte[] value)
    {
        // A missing, short or non-AB 00 answer clears running. Later sendNextChunk calls then send
        // nothing until sendFirmware re-arms the transfer.
        if (value == null || value.length < 2 || value[0] != (byte) 0xAB || value[1] != 0)
        {
            running = false;
        }
    }

    private static String toHex(byte[] bytes, int from, int count)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < from + count; i++)
        {
            // & 0xff maps the signed byte to 0..255, so -1 prints as ff.
            builder.append(String.format("%02x", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
