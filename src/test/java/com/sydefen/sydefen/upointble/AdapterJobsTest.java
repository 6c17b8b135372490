/*
 * Robolectric tests of MainActivity's work with a bonded adapter modelled by AdapterStandIn:
 * connecting, closing the probe GATT, sending acked layouts, mouse cursor reports and firmware
 * update. setUp registers the bonded device, answers binds to LightBleService with a service built
 * here, and allows overlays. Each test then builds MainActivity through startMain, which clears
 * the adapter's written packets so assertions see only what the test caused. Time moves only
 * through main-looper idling, except where the firmware test polls in real time for work on other
 * threads.
 */
package com.sydefen.sydefen.upointble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.ServerStandIn;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.activity.menu.ConfigActivity;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.manager.KeyConfigManager;

import org.junit.After;
import android.text.Editable;
import android.text.TextWatcher;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/**
 * The fixed 540 by 1080 dp screen gives the cursor and layout checks known sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h1080dp")
public class AdapterJobsTest
{
    private StandInServer server;
    private AdapterStandIn adapter;
    private MainActivity main;

    @Before
    public void start() throws Exception
    {
        TestApp.reset();
        server = ServerStandIn.start();
        adapter = new AdapterStandIn();
        adapter.bondedConnected("Adapter", "C0:FF:EE:00:00:01");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LightBleService.class), Robolectric.setupService(LightBleService.class).onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stop()
    {
        ServerStandIn.stop(server);
    }

    private void startMain() throws Exception
    {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.settle();
        // Packets written while connecting are dropped here.
        adapter.written.clear();
    }

    private static void idle(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void mainConnectsToBondedAdapter() throws Exception
    {
        startMain();
        assertTrue(UpointUtils.adapterConnected);
        assertEquals("已连接1个外设：Adapter", ((TextView) main.findViewById(R.id.tv_connect_status)).getText().toString());
    }

    @Test
    public void probingBondedDevicesLeavesOnlyTheServiceGattOpen() throws Exception
    {
        startMain();
        // The first bonded device, which is the one registered in setUp.
        BluetoothDevice device = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBondedDevices().iterator().next();
        List<Boolean> closed = new ArrayList<Boolean>();
        // One entry for each GATT opened on the device, in the order they were opened.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts())
        {
            closed.add(shadowOf(gatt).isClosed());
        }
        // the probe that found the adapter is closed; the service's own link stays open
        assertEquals(Arrays.asList(true, false), closed);
        assertEquals("Adapter", UpointUtils.connectedDevices.get(0).getName());
    }

    /**
     * Builds two mode-1 keys, space and one with column 193, applies them under the given name,
     * then idles one second so the acked packets can go out.
     */
    private void apply(String name)
    {
        VirtualKey space = new VirtualKey(1);
        space.setColumn(62);
        space.setWidthPx(100);
        space.setHeightPx(40);
        VirtualKey fire = new VirtualKey(1);
        fire.setRow(1);
        fire.setColumn(193);
        fire.setWidthPx(900);
        fire.setHeightPx(500);
        adapter.written.clear();
        KeyConfigManager.getInstance().applyKeys(name, Arrays.asList(space, fire));
        idle(1000);
    }

    @Test
    public void appliedLayoutGoesOutPacketByPacketAcked() throws Exception
    {
        startMain();
        apply("one");
        // One leading packet, then two packets of 18 bytes, each holding three 6-byte entries.
        assertEquals(3, adapter.written.size());
        assertArrayEquals(new byte[]{(byte) 0xAA, 6}, adapter.written.get(0));
        assertArrayEquals(new byte[]{1, 44, (byte) 200, 0, (byte) 0xE8, 3}, Arrays.copyOf(adapter.written.get(1), 6));
        assertEquals(18, adapter.written.get(1).length);
        assertEquals(18, adapter.written.get(2).length);
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());

        // When the first packet is acked with an error, sending stops after it and the failure
        // toast is shown.
        adapter.ackError = 1;
        apply("two");
        assertEquals(1, adapter.written.size());
        assertEquals("发送数据失败,请重新配置", ShadowToast.getTextOfLatestToast());

        adapter.ackError = 0;
        // With no acks at all, the failure toast can only come from waiting. The toast is reset
        // first, so the one checked appeared during the 3 s idle.
        adapter.silent = true;
        apply("three");
        ShadowToast.reset();
        idle(3000);
        assertEquals("发送数据失败,请重新配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mouseReportsMoveAndHideCursor() throws Exception
    {
        startMain();
        // The landscape qualifier is added before the report, so the cursor is placed on a
        // landscape screen.
        RuntimeEnvironment.setQualifiers("+land");
        adapter.sendMouse(1000, 200);
        idle(0);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        // The cursor is looked up in the newest attached window.
        View cursor = views.get(views.size() - 1).findViewById(R.id.show_mouse_img);
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        assertEquals(500, at.leftMargin);
        assertEquals(440, at.topMargin);
        adapter.hideMouse();
        idle(0);
        // After hideMouse the cursor's window is detached, so its root has no parent.
        assertEquals(null, cursor.getRootView().getParent());
    }

    @Test
    public void hardwareCheckDownloadsAndUploadsNewerFirmware() throws Exception
    {
        // Server and adapter are both at version 4, so the check ends with the already-latest
        // toast after the version query.
        server.offerFirmware(4);
        adapter.version = 4;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startMain();
        Application app = RuntimeEnvironment.getApplication();
        View check = Robolectric.buildActivity(ConfigActivity.class).setup().get().findViewById(R.id.hard_check_update);
        check.performClick();
        idle(0);
        assertArrayEquals(new byte[]{(byte) 0xCC, 1}, adapter.written.get(0));
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());

        // At version 3 the server's firmware is newer. The check runs partly on other threads, so
        // the loop waits up to 250 * 20 ms = 5 s for the popup, idling the looper each turn.
        adapter.version = 3;
        check.performClick();
        for (int i = 0; i < 250 && shadowOf(app).getLatestPopupWindow() == null; i++)
        {
            Thread.sleep(20);
            idle(0);
        }
        View ask = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("硬件版本有更新，是否升级？", ((TextView) ask.findViewById(R.id.tv_desc)).getText().toString());
        // Accepting opens the progress popup; a watcher is added to its text to record every value
        // it shows.
        ask.findViewById(R.id.tv_btn_update).performClick();
        TextView progress = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.hard_update_tx);
        final List<String> steps = new ArrayList<>();
        progress.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { steps.add(s.toString()); }

            public void afterTextChanged(Editable s) { }
        });
        idle(0);
        assertArrayEquals(new byte[]{(byte) 0xCC, (byte) 0xCC}, adapter.written.get(2));

        // The adapter switches to upgrade mode, and the loop waits up to 5 s of real time for an
        // LE scan to start before the adapter advertises.
        adapter.upgradeDevice();
        BluetoothAdapter bt = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        for (int i = 0; i < 250 && shadowOf(bt).getLeScanCallbacks().isEmpty(); i++)
        {
            Thread.sleep(20);
        }
        adapter.advertise();
        idle(1000);
        // The firmware must arrive whole and in order, matching the file the server serves, byte
        // for byte and in length.
        byte[] bin = Files.readAllBytes(Paths.get("stubs/server/www/update/upoint.bin"));
        assertEquals(bin.length, adapter.firmwareLength);
        assertArrayEquals(bin, adapter.firmware.toByteArray());
        assertEquals(Arrays.asList("31.0", "62.0", "93.0", "100.0"), steps);
        assertEquals("硬件升级成功", ShadowToast.getTextOfLatestToast());
    }
}
