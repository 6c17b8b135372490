/*
 * Collects the input devices currently attached to the phone as ShortcutItem entries, Bluetooth
 * first and then USB. The Bluetooth part reaches the hidden methods
 * BluetoothAdapter.getConnectionState and BluetoothDevice.isConnected by reflection and picks an
 * icon from the device class. UpointUtils.connectedDevices is used in place of that result when
 * the Bluetooth part finds nothing. Each part has its own try block, so a failure in the Bluetooth
 * scan still lets USB devices be listed.
 */
package com.sydefen.sydefen.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.ShortcutItem;
import com.sydefen.sydefen.upointble.UpointUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeviceScanner {
	Context context;
	/**
	 * Replaced from BluetoothManager at the start of every listConnectedDevices call.
	 */
	BluetoothAdapter adapter;

	public DeviceScanner(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Bluetooth devices come from bonded devices that report isConnected, using position 1. USB
	 * devices whose first interface has the HID class use position 2.
	 */
	public List<ShortcutItem> listConnectedDevices() {

		List<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();

		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();
		try {
			Method connectionStateMethod = BluetoothAdapter.class
					.getDeclaredMethod("getConnectionState", (Class[]) null);
			connectionStateMethod.setAccessible(true);

			if (adapter != null) {
				// 蓝牙适配器是否有效
				Object state = connectionStateMethod
						.invoke(adapter, (Object[]) null);
				// The state compared with STATE_CONNECTED comes from the hidden getConnectionState method; any
				// reflection failure leaves the Bluetooth list empty.
				int connectionState = (Integer) state;
				// Bonded devices are only examined while the adapter as a whole reports a
				// connected state.
				if (connectionState == BluetoothAdapter.STATE_CONNECTED) {
					// 当connectionState==STATE_CONNECTED时，说明蓝牙已连接
					// 首先，拿到配对匹配的设备集合
					Set<BluetoothDevice> bondedDevices = adapter
							.getBondedDevices();
					for (BluetoothDevice blueDevice : bondedDevices) {
						// An exception for one device ends the loop, but devices already added
						// stay in the list.
						Method isConnectedMethod = BluetoothDevice.class
								.getDeclaredMethod("isConnected",
										(Class[]) null);
						connectionStateMethod.setAccessible(true);
						boolean connected = (Boolean) isConnectedMethod.invoke(
								blueDevice, (Object[]) null);

						if (connected) { // 该配对设备已连接
							BluetoothClass bluetoothClass = blueDevice
									.getBluetoothClass();
							ShortcutItem shortcut = new ShortcutItem();
							shortcut.setName(blueDevice.getName());
							shortcut.setPosition(1);
							shortcut.setAddress(blueDevice.getAddress());
							// PERIPHERAL_POINTING gets the mouse icon, and every other class
							// gets the keyboard or other icon.
							if (bluetoothClass
									.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) { // 为人机交互鼠标、键盘
								// Keyboards and combined keyboard-pointing devices share the
								// keyboard icon.
								switch (bluetoothClass.getDeviceClass()) {
								case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
									shortcut
											.setIconRes(R.drawable.icon_hid_keybord);
									break;
								case BluetoothClass.Device.PERIPHERAL_POINTING:
									shortcut.setIconRes(R.drawable.icon_hid_mouse);
									break;
								case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
									shortcut
											.setIconRes(R.drawable.icon_hid_keybord);
									break;
								default:
									shortcut.setIconRes(R.drawable.icon_hid_other);
									break;
								}
							} else {
								shortcut.setIconRes(R.drawable.icon_hid_other);
							}
							shortcuts.add(shortcut);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Added only when the reflective scan found nothing; USB devices are appended afterwards
		// in either case.
		if (shortcuts.size() == 0 && UpointUtils.connectedDevices.size() > 0) {
			shortcuts.addAll(UpointUtils.connectedDevices);
		}
		// USB
		try {
			UsbManager manager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			for (UsbDevice device : deviceList.values()) {
				ShortcutItem shortcut = new ShortcutItem();
				shortcut.setPosition(2);
				// The device path set here is replaced on API 21 and above by the product name,
				// with an address made of manufacturer name, underscore and product id, e.g.
				// "Maker_1234".
				shortcut.setName(device.getDeviceName());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					shortcut.setName(device.getProductName());
					shortcut.setAddress(device.getManufacturerName() + "_"
							+ device.getProductId());
				} else {
					// Below API 21 no address is set.
					shortcut.setName("" + device.getDeviceName());
				}
				shortcut.setIconRes(R.drawable.icon_hid_other);
				// Only interface 0 decides: the item is built for every device but kept only when
				// that interface's class is HID.
				if (UsbConstants.USB_CLASS_HID == device.getInterface(0).getInterfaceClass()) {
					shortcuts.add(shortcut);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return shortcuts;
	}
}
