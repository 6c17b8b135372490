/*
 * Tests the floating menu reached from the logo. startGame launches the game and shows the logo,
 * and a click on the logo opens the key overlay and the menu. Menu buttons open panels whose
 * sliders and buttons change alpha, cursor speed and gun speeds, or show the connected input
 * devices. Values sent to the adapter are checked as hex packets through lastSent, and kept
 * settings are checked again after another startGame.
 */
package com.sydefen.sydefen.floatView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyConfigManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MenuWindowsTest extends OverlayTest
{
    @Test
    public void logoShowsKeyOverlayAndOpensMenuWithAdapterState()
    {
        startGame();
        assertEquals(GAME, shadowOf(main).getNextStartedActivity().getPackage());
        View logo = top();
        logo.performClick();
        idle(500);

        assertNull(logo.getParent());
        // The key overlay is the window just below the menu, which is on top.
        ViewGroup overlay = (ViewGroup) windows().get(windows().size() - 2);
        assertEquals("3 placeholders + the official layout's space and mouse keys", 3 + 2, overlay.getChildCount());
        assertEquals("已连接", ((TextView) view(R.id.tv_status)).getText().toString());
        // Clicking the menu's top view closes the menu and brings back the logo.
        top().performClick();
        idle(500);
        assertNull(view(R.id.tv_status));
        assertNotNull(FloatWindowManager.logoWindow);
    }

    @Test
    public void transparencyChangesOverlayAlphaAndIsKeptForNextStart()
    {
        openMenu();
        ViewGroup overlay = (ViewGroup) windows().get(windows().size() - 2);
        click(R.id.tv_btn_alpha);
        slide(R.id.pb_alpha, 80);
        // A slider value of 80 gives alpha 0.2 on the overlay's child at index 3, the first one
        // after the three placeholders, and on the menu's first child.
        assertEquals(0.2f, overlay.getChildAt(3).getAlpha(), 0.001f);
        assertEquals(0.2f, ((ViewGroup) top()).getChildAt(0).getAlpha(), 0.001f);
        click(R.id.iv_btn_close);

        // The alpha is kept: after a restart, first the logo and then the overlay show 0.2 again.
        startGame();
        assertEquals(0.2f, ((ViewGroup) top()).getChildAt(0).getAlpha(), 0.001f);
        top().performClick();
        idle(500);
        overlay = (ViewGroup) windows().get(windows().size() - 2);
        assertEquals(0.2f, overlay.getChildAt(3).getAlpha(), 0.001f);
    }

    @Test
    public void sensitivityIsSentToTheAdapter()
    {
        openMenu();
        click(R.id.tv_btn_question);
        slide(R.id.pb_cursor_speed, 15);
        click(R.id.tv_btn_ok);

        assertEquals("bc0a05", lastSent());
        assertEquals(15, KeyConfigManager.getInstance().getCursorSpeed());
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        // OK sends the speed, stores 15 in the manager and closes the panel.
        assertNull(view(R.id.pb_cursor_speed));
    }

    @Test
    public void gunSpeedsAreSentAndClearRestoresTheDefaults()
    {
        openMenu();
        click(R.id.tv_btn_switch_model);
        slide(R.id.pb_gun1_speed, 10);
        click(R.id.tvgun_btn_ok);
        assertEquals("bb000a030405090d", lastSent());
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());

        top().performClick();
        idle(500);
        click(R.id.tv_btn_switch_model);
        // Reopening the gun panel shows the saved value 10.
        assertEquals(10, ((ConfigProgressBar) view(R.id.pb_gun1_speed)).value);
        click(R.id.tvgun_btn_clear);
        // Clear sends again, and this packet differs from the previous one only in its third byte.
        assertEquals("bb0002030405090d", lastSent());
    }

    @Test
    public void connectionStatusListsTheConnectedInputDevices()
    {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Builds a connected Bluetooth device with a pointing-device class and the name Mouse.
        BluetoothDevice mouse = bluetooth.getRemoteDevice("C0:FF:EE:00:00:09");
        shadowOf(mouse).setName("Mouse");
        shadowOf(mouse).setConnected(true);
        shadowOf(mouse).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PERIPHERAL_POINTING));
        // Adds Mouse to the existing bonded set rather than replacing it; the list below expects
        // Mouse beside a device named Adapter.
        Set<BluetoothDevice> bonded = new HashSet<>(bluetooth.getBondedDevices());
        bonded.add(mouse);
        shadowOf(bluetooth).setBondedDevices(bonded);
        openMenu();
        click(R.id.ll_connect_status);

        assertEquals("已连接上2个外接设备", ((TextView) view(R.id.tv_have_connect)).getText().toString());
        ViewGroup rows = view(R.id.ll_connect_devies);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            names.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Adapter", "Mouse")), names);
        click(R.id.tv_btn_go_connect);
        // The connect button opens the system Bluetooth settings and closes the status panel.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(view(R.id.tv_have_connect));
    }
}
