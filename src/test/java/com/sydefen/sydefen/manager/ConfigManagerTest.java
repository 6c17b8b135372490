/*
 * Robolectric tests of ConfigManager's layout list, kept per game and per mode, and of
 * KeyConfigManager sending a layout to the adapter and parsing it back. Each test resets the app
 * and fixes the window at 1080 by 2160. It also replaces the BLE callback with one that records
 * every sendBleData call as "hex/count", so assertions can read the packets in order.
 */
package com.sydefen.sydefen.manager;

import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.KeyLayout;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.BleDataCallback;
import com.sydefen.sydefen.upointble.GunValueListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest
{
    /**
     * Filled by the callback below; it starts empty in each test because JUnit creates a new
     * instance per test.
     */
    private final List<String> packets = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
        // uploads of a logged-in user go to a closed local port, never to the fixed address
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        // Static sizes that KeyConfigManager scales pixel values against; a test that changes them
        // relies on setUp restoring them.
        KeyConfigManager.windowWidth = 1080;
        KeyConfigManager.windowHeight = 2160;
        BleDataCallBackManager.getInstance().setCallback(new BleDataCallback()
        {
            public void sendBleGunData(String hex, int type) { }

            public void sendBleGunData(String hex, GunValueListener listener) { }

            // Only sendBleData is recorded; the two gun-data calls are ignored.
            public void sendBleData(String hex, int count) { packets.add(hex + "/" + count); }
        });
    }

    @After
    public void tearDown()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static List<String> names(List<GameRecord> records)
    {
        List<String> names = new ArrayList<>();
        for (GameRecord r : records)
        {
            names.add(r.getName() + ":" + r.getState());
        }
        return names;
    }

    @Test
    public void savesListsMarksUsedAndDeletesLayoutsPerGameAndMode() throws Exception
    {
        ConfigManager cm = ConfigManager.getInstance();
        cm.setPackageName("com.game.one");
        cm.addConfig("first", 1, "cfg1");
        // The 2 ms pause gives "second" a later time than "first", which fixes the newest-first
        // order checked below.
        Thread.sleep(2);
        cm.addConfig("second", 1, "cfg2");
        cm.addConfig("pad", 0, "cfg3");
        // Names are looked up per mode: "first" exists only in mode 1.
        assertFalse(cm.configExists("first", 0));
        assertTrue(cm.configExists("first", 1));
        assertEquals(Arrays.asList("second:0", "first:0"), names(cm.getCombinedConfigs(1)));

        Thread.sleep(2);
        // Refreshing the use time of "first" moves it ahead of "second".
        cm.updateConfigTime("first", "com.game.one", 1);
        assertEquals(Arrays.asList("first:0", "second:0"), names(cm.getCombinedConfigs(1)));

        // Deletes the newest entry, which after the refresh above is "first".
        cm.deleteConfigEntity(cm.getCombinedConfigs(1).get(0));
        assertEquals(Arrays.asList("second:0"), names(cm.getCombinedConfigs(1)));

        // With combine mode on, a new layout gets state 1 and sorts first, and
        // getCombinedConfigsAll returns this game's three layouts across modes. With combine mode
        // off, "cloud" no longer appears in the list.
        cm.setCombineMode(true);
        cm.addConfig("cloud", 1, "cfg4");
        assertEquals(Arrays.asList("cloud:1", "second:0"), names(cm.getCombinedConfigs(1)));
        assertEquals(3, cm.getCombinedConfigsAll().size());
        cm.setCombineMode(false);
        assertEquals(Arrays.asList("pad:0", "second:0"), names(cm.getCombinedConfigsAll()));
    }

    @Test
    public void layoutIsSentToTheAdapterAndParsedBackOnAnotherScreen() throws Exception
    {
        ConfigManager.getInstance().setPackageName("com.game.one");
        KeyConfigManager km = KeyConfigManager.getInstance();
        VirtualKey space = new VirtualKey(0);
        space.setRow(1);
        space.setColumn(62);
        space.setWidthPx(1000);
        space.setHeightPx(300);
        List<VirtualKey> layout = new ArrayList<>(Arrays.asList(space));

        km.applyKeys("mine", layout);
        // clear, then packets of three 6-byte entries: space and the pad's four direction points
        assertEquals(3, packets.size());
        assertEquals("null/-1", packets.get(0));
        assertTrue(packets.get(1), packets.get(1).startsWith("002ce8030c03") && packets.get(1).endsWith("/5"));
        // the point at 135 degrees lies left of the screen's edge: sent at X 0
        assertEquals("0cfc0000", packets.get(1).substring(24, 32));
        // Each 6-byte entry takes 12 hex characters. The second packet holds the remaining two of
        // the five entries (24 characters) plus "/" and a one-digit count, 26 in all.
        assertEquals(2 * 12 + 2, packets.get(2).length());

        packets.clear();
        // Sending is keyed by the layout's name, not its contents, so a repeat of the same name
        // sends nothing.
        km.applyKeys("mine", layout);
        assertTrue("the same layout name is not sent again", packets.isEmpty());

        km.saveConfig("mine");
        GameRecord saved = ConfigManager.getInstance().getCombinedConfigs(1).get(0);
        // The saved layout is parsed after the window shrinks to 720 by 1440, so sizes scale by
        // two thirds: 1000 * 720 / 1080 ≈ 667 and 300 * 1440 / 2160 = 200, each checked within 1.
        KeyConfigManager.windowWidth = 720;
        KeyConfigManager.windowHeight = 1440;
        // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the stored string turns
        // back into its bytes unchanged.
        KeyLayout parsed = KeyConfigManager.parseConfig(saved.getSerializedLayout().getBytes("ISO-8859-1"));
        VirtualKey back = parsed.getKeys().get(0);
        assertEquals(62, back.getColumn());
        assertEquals(667, back.getWidthPx(), 1);
        assertEquals(200, back.getHeightPx(), 1);
    }

    @Test
    public void storedLayoutWithNoKeysOrNoDataIsSelectedWithoutACrash()
    {
        ConfigManager.getInstance().setPackageName("com.game.one");
        KeyConfigManager km = KeyConfigManager.getInstance();
        // No keys are applied in this test before the save.
        km.saveConfig("empty");
        km.selectConfig(1);
        // clear, then the pad's four direction points
        assertEquals(3, packets.size());
        assertEquals("null/-1", packets.get(0));

        packets.clear();
        // A mode-2 record with null data: selecting it still sets the config id to 2 but sends no
        // packet.
        ConfigManager.getInstance().addConfig("blank", 2, null);
        km.selectConfig(2);
        assertEquals(2, km.getConfigId());
        assertTrue(packets.isEmpty());
    }

    @Test
    public void aNullOfficialListClearsTheOfficialLayouts()
    {
        ConfigManager cm = ConfigManager.getInstance();
        GameRecord pad = new GameRecord();
        pad.setPackageName("com.game.one");
        cm.addOfficialConfigs(new ArrayList<>(Arrays.asList(pad)));
        // Passing null replaces the earlier official layouts with an empty list rather than
        // keeping them.
        cm.addOfficialConfigs(null);
        assertTrue(cm.getOfficialConfigs(-1).isEmpty());
    }
}
