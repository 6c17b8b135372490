/*
 * Robolectric tests of layout sync between ConfigManager and the server started from
 * ServerStandIn. They cover login, upload on save, deletion, the first-login upload of guest
 * layouts, the official layouts in the index reply, and refusal of a wrong code or unknown token.
 * The login helper replays the two requests of the login flow and applies the reply to UserSession
 * and ConfigManager. serverLayouts then asks the server what it holds, so each test can compare
 * local records with the server's copy.
 */
package com.sydefen.sydefen.manager;


import com.b.a.a.a_2;
import com.sydefen.sydefen.ServerStandIn;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.util.CryptoUtils;
import com.sydefen.sydefen.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest
{
    /**
     * Phone number used for every login; it is only ever sent encrypted with CryptoUtils.
     */
    private static final String PHONE = "13800138000";
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
        server = ServerStandIn.start();
        KeyConfigManager.windowWidth = 1080;
        KeyConfigManager.windowHeight = 2160;
        // Every layout in these tests belongs to this package unless a test switches it.
        ConfigManager.getInstance().setPackageName("com.game.one");
    }

    @After
    public void tearDown()
    {
        ServerStandIn.stop(server);
    }

    /** vcode then login, answered as LoginActivity does; returns the login's err. */
    private static String login(boolean rightCode) throws Exception
    {
        UserSession us = UserSession.getInstance();
        JSONObject sent = TestApp.post("vcode", "i", us.getDeviceId(), "m", CryptoUtils.encrypt(PHONE));
        // The code is read back from the "c" field of the vcode reply; appending "0" produces a
        // wrong code that is one digit longer.
        String code = CryptoUtils.decrypt(sent.getString("c")) + (rightCode ? "" : "0");
        JSONObject r = TestApp.post("login", "i", us.getDeviceId(), "d", us.getDeviceModel(), "v", us.getAppVersion(),
                "m", CryptoUtils.encrypt(PHONE), "vc", CryptoUtils.encrypt(code));
        String token = JsonUtils.getString(r, "t");
        // An empty token means the login was refused, and then nothing is stored.
        if (!token.isEmpty())
        {
            us.saveCredentials(token, PHONE);
            ConfigManager.getInstance().setLoginToken(token);
            ConfigManager.getInstance().setCombineMode(true);
            // Only a reply flagged "new" triggers the upload of the layouts saved before login.
            if (JsonUtils.getBoolean(r, "new"))
            {
                ConfigManager.getInstance().uploadLocalConfigs();
            }
            // settle runs after the upload has been started and before the caller checks the
            // server.
            TestApp.settle();
        }
        return JsonUtils.getString(r, "err");
    }

    private static JSONArray serverLayouts() throws Exception
    {
        // Lists the layouts the server holds for this token and device, taken from the reply's "l"
        // array.
        return TestApp.post("conflist", "t", UserSession.getInstance().getLoginToken(), "i", UserSession.getInstance().getDeviceId()).getJSONArray("l");
    }

    @Test
    public void layoutSavedAsLoggedInIsUploadedAndKeepsItsServerId() throws Exception
    {
        assertEquals("", login(true));
        KeyConfigManager.getInstance().saveConfig("mine");
        TestApp.settle();
        // getCombinedConfigs(1) lists newest first, so index 0 is the layout just saved.
        GameRecord saved = ConfigManager.getInstance().getCombinedConfigs(1).get(0);
        JSONArray onServer = serverLayouts();
        assertEquals(1, onServer.length());
        assertEquals("mine", onServer.getJSONObject(0).getString("n"));
        assertEquals(saved.getSerializedLayout(), onServer.getJSONObject(0).getString("cfg"));
        // The server's "ci" value has become the local record's server id.
        assertEquals(saved.getServerId(), onServer.getJSONObject(0).getLong("ci"));
    }

    @Test
    public void deletedLayoutIsDeletedOnTheServer() throws Exception
    {
        login(true);
        KeyConfigManager.getInstance().saveConfig("first");
        // The pause gives "second" a later time, which puts "first" at index 1.
        Thread.sleep(2);
        KeyConfigManager.getInstance().saveConfig("second");
        TestApp.settle();
        GameRecord first = ConfigManager.getInstance().getCombinedConfigs(1).get(1);
        assertEquals("first", first.getName());
        ConfigManager.getInstance().deleteConfigEntity(first);
        // settle runs before the server list is fetched.
        TestApp.settle();
        JSONArray onServer = serverLayouts();
        assertEquals(1, onServer.length());
        assertEquals("second", onServer.getJSONObject(0).getString("n"));
    }

    @Test
    public void firstLoginUploadsTheGuestLayouts() throws Exception
    {
        // Saved before any login, so this layout reaches the server only through the "new" branch
        // of login.
        KeyConfigManager.getInstance().saveConfig("guest");
        assertEquals("", login(true));
        JSONArray onServer = serverLayouts();
        assertEquals(1, onServer.length());
        assertEquals("guest", onServer.getJSONObject(0).getString("n"));
        assertEquals(onServer.getJSONObject(0).getLong("ci"), ConfigManager.getInstance().getCombinedConfigs(1).get(0).getServerId());
    }

    @Test
    public void officialLayoutsOfIndexReachTheConfigManager() throws Exception
    {
        login(true);
        UserSession us = UserSession.getInstance();
        // The index request is built with the a_2 builder and carries the same device fields as
        // login.
        JSONObject index = TestApp.call(a_2.d().a(TestApp.API + "index").a("i", us.getDeviceId()).a("t", us.getLoginToken())
                .a("d", us.getDeviceModel()).a("v", us.getAppVersion()));
        assertEquals(PHONE, index.getString("mobile"));
        // read as SplashActivity reads df
        List<GameRecord> official = new ArrayList<>();
        // Each "df" entry holds the mode in "ct", the layout in "cfg", the name in "n" and the
        // package in "p".
        JSONArray df = index.getJSONArray("df");
        for (int i = 0; i < df.length(); i++)
        {
            GameRecord r = new GameRecord();
            r.setMode(df.getJSONObject(i).getInt("ct"));
            r.setSerializedLayout(df.getJSONObject(i).getString("cfg"));
            r.setName(df.getJSONObject(i).getString("n"));
            r.setPackageName(df.getJSONObject(i).getString("p"));
            official.add(r);
        }
        ConfigManager cm = ConfigManager.getInstance();
        cm.addOfficialConfigs(official);
        // Switching to the game's package after the official list is loaded makes KeyConfigManager
        // pick a layout for that game.
        cm.setPackageName("com.example.shooter");
        assertEquals("官方手柄", cm.getOfficialConfigs(0).get(0).getName());
        // with no layout of its own the game gets the official keyboard layout: pad, WASD, space, mouse
        assertEquals(1, KeyConfigManager.getInstance().getConfigId());
        assertEquals(7, KeyConfigManager.getInstance().getKeys().size());
    }

    @Test
    public void wrongCodeOrUnknownTokenIsRefused() throws Exception
    {
        // A wrong code returns the server's error text and leaves combine mode at 0, since no
        // token was stored.
        assertEquals("验证码错误", login(false));
        assertEquals(0, ConfigManager.getInstance().getCombineMode());
        // A token the server does not know, set directly without logging in.
        ConfigManager.getInstance().setLoginToken("stale");
        ConfigManager.getInstance().setCombineMode(true);
        KeyConfigManager.getInstance().saveConfig("mine");
        TestApp.settle();
        // The upload is refused, so the saved record keeps server id 0; the direct post then shows
        // the server's "tokenerr" reply.
        assertEquals(0, ConfigManager.getInstance().getCombinedConfigs(1).get(0).getServerId());
        assertEquals("tokenerr", TestApp.post("addConfig", "t", "stale", "n", "mine").getString("err"));
    }
}
