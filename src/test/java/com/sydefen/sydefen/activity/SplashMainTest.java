/*
 * Robolectric tests that drive the app from SplashActivity into MainActivity and check the home
 * screen against the server that ServerStandIn starts. setUp resets TestApp and starts a server,
 * and tearDown hides the floating logo window and stops that server. launch grants the storage
 * permissions, lets the splash run through opened, and feeds the intent it started into a
 * MainActivity controller kept in main. restart destroys that controller, resets TestApp and
 * launches again, so a test can check what survives a new start. install and saved register
 * launchable packages and stored games, and texts flattens the visible texts of a view tree into
 * one string for assertions.
 */
package com.sydefen.sydefen.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.ServerStandIn;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.activity.home.ConnectDeviceActivity;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.activity.menu.ConfigActivity;
import com.sydefen.sydefen.activity.selectapp.SelectAppActivity;
import com.sydefen.sydefen.activity.splash.SplashActivity;
import com.sydefen.sydefen.cache.GameAppStore;
import com.sydefen.sydefen.entity.GameApp;
import com.sydefen.sydefen.floatView.FloatWindowManager;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.UserSession;
import com.sydefen.sydefen.upointble.AdapterStandIn;
import com.sydefen.sydefen.upointble.LightBleService;
import com.sydefen.sydefen.util.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashMainTest
{
    /**
     * The splash is expected to request exactly these three permissions in this order, since they
     * are compared as a list; launch grants them all beforehand so no prompt stands between splash
     * and main.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE};
    /**
     * The package used by install and saved; its launcher component is GAME + ".Game".
     */
    private static final String GAME = "com.example.shooter";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set by launch and used by restart, so restart must only be called after launch.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
        // Tests shape the server's answers through this field with offerApp, offerNotice or stop
        // before they launch.
        server = ServerStandIn.start();
        // as on a device: unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown()
    {
        // Hides any logo window a test put on screen through FloatWindowManager.
        FloatWindowManager.hideLogoWindow();
        ServerStandIn.stop(server);
    }

    /** Runs the looper past the splash's 1.5 s and returns the activity it opened. */
    private static Intent opened(Activity activity) throws Exception
    {
        // TestApp.settle runs first so that the 1.5 s of looper time starts after the splash's
        // earlier work.
        TestApp.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Returns null if the splash started nothing within that time.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app from its launcher screen, storage already allowed, and returns the main screen. */
    private MainActivity launch() throws Exception
    {
        // Permissions are granted before the splash is built, so it does not have to ask.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The MainActivity is built with the very intent the splash started, so it receives
        // whatever extras the splash put in.
        main = Robolectric.buildActivity(MainActivity.class, opened(Robolectric.buildActivity(SplashActivity.class).setup().get())).setup();
        TestApp.settle();
        return main.get();
    }

    private MainActivity restart() throws Exception
    {
        // The old main screen runs through pause, stop and destroy before TestApp.reset, so no two
        // main screens are live at once.
        main.pause().stop().destroy();
        TestApp.reset();
        return launch();
    }

    private void install(String pkg, String label, int flags)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the name the app lists show, for example "Shooter".
        info.applicationInfo.nonLocalizedLabel = label;
        // Passing ApplicationInfo.FLAG_SYSTEM marks a system package, which
        // addTileAddsAPickedAppThatStaysAfterRestart expects the picker to leave out.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The package gets an activity named pkg + ".Game" with a MAIN/LAUNCHER filter, so it
        // resolves as launchable; tappedGame... expects this exact component.
        ComponentName game = new ComponentName(pkg, pkg + ".Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
    }

    /** A game added on an earlier run. */
    private void saved(String pkg, String label, long addTime)
    {
        install(pkg, label, 0);
        GameApp game = new GameApp();
        game.setPackageName(pkg);
        game.setName(label);
        // The main screen lists higher addTime first: "Older" at 1 and "Shooter" at 2 show as
        // "Shooter|Older|".
        game.setAddTime(addTime);
        new GameAppStore(app).saveApp(game);
    }

    private AdapterStandIn adapterConnected()
    {
        AdapterStandIn adapter = new AdapterStandIn();
        // The adapter reports one bonded device that is connected, which the main screen names in
        // its status text.
        adapter.bondedConnected("Adapter", "C0:FF:EE:00:00:01");
        // Binding to LightBleService hands back the binder of a service built by Robolectric, so
        // the app's bind call gets a running service; the returned adapter lets tests read what
        // was written.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LightBleService.class),
                Robolectric.setupService(LightBleService.class).onBind(new Intent()));
        return adapter;
    }

    /** The texts a user sees under {@code view}. */
    private static String texts(View view)
    {
        // A hidden view hides its whole subtree, so it adds nothing.
        if (view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        if (view instanceof TextView)
        {
            // A TextView adds its text plus "|" and ends the walk there.
            return ((TextView) view).getText() + "|";
        }
        String all = "";
        // The instanceof check in the loop condition makes a view that is neither text nor group
        // add "". Example: a tile with a visible label "Shooter" and a hidden delete text yields
        // "Shooter|".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    private static View tile(Activity activity, int i)
    {
        // Index 0 is the first tile: the newest game, or the add tile when no game is saved.
        return ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(i);
    }

    /** A finger tap on the middle of {@code id}, handed to the screen as a touch. */
    private static Intent tap(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates, where the touch lands.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down and up go through the activity's dispatchTouchEvent rather than performClick, so a
        // window or popup that blocks touches can stop the tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // null means the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void closedOptionalAppUpdateLetsMainTakeTouchesAgainAForcedOneKeepsBlocking() throws Exception
    {
        server.offerApp(2, 1);
        MainActivity activity = launch();
        // With this offer the update popup is up, and the tap on the menu button starts nothing.
        assertNull(tap(activity, R.id.iv_btn_menu));
        // Cancelling the popup and idling the looper lets the same tap open ConfigActivity.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigActivity.class.getName(), tap(activity, R.id.iv_btn_menu).getComponent().getClassName());

        server.offerApp(2, 2);
        // After a restart with the second offer the popup shows again and cannot be cancelled
        // away; the tap stays blocked.
        activity = restart();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNull(tap(activity, R.id.iv_btn_menu));
    }

    @Test
    public void splashAsksPermissionsLoadsIndexAndOpensMain() throws Exception
    {
        // The phone number and the code are sent encrypted with CryptoUtils; the code comes back
        // encrypted in field "c" and the login answer holds the token in "t".
        String code = CryptoUtils.decrypt(TestApp.post("vcode", "m", CryptoUtils.encrypt("13800138000")).getString("c"));
        String token = TestApp.post("login", "m", CryptoUtils.encrypt("13800138000"), "vc", CryptoUtils.encrypt(code)).getString("t");
        // The saved token makes the splash start as a logged-in user.
        UserSession.getInstance().saveCredentials(token, "");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Window focus is given only after the grant, so the splash finds the permissions allowed
        // when it checks again.
        splash.windowFocusChanged(true);

        assertEquals(MainActivity.class.getName(), opened(splash.get()).getComponent().getClassName());
        // These show the splash loaded its data: two official layouts for -1, the session's phone
        // number, and combine mode 1 for a logged-in user.
        assertEquals(2, ConfigManager.getInstance().getOfficialConfigs(-1).size());
        assertEquals("13800138000", UserSession.getInstance().getPhoneNumber());
        assertEquals(1, ConfigManager.getInstance().getCombineMode());
    }

    @Test
    public void splashGoesOnToMainOnceBackFromSettingsAfterPermissionsWereDenied() throws Exception
    {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // No permissions were granted, so focus sends the user to the app's details page in system
        // settings.
        splash.windowFocusChanged(true);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash.get()).getNextStartedActivity().getAction());
        // Coming back through restart and resume, with permissions still denied, still leads on to
        // main.
        splash.pause().stop().restart().resume();
        assertEquals(new ComponentName(app, MainActivity.class), opened(splash.get()).getComponent());
    }

    @Test
    public void splashOpensMainWithTheServerDown() throws Exception
    {
        // The server is stopped before the splash starts; main still opens and the toast reports
        // the failed connection.
        server.stop();
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), opened(splash).getComponent().getClassName());
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainShowsSavedGamesAndTheConnectedDevice() throws Exception
    {
        saved("com.example.older", "Older", 1);
        saved(GAME, "Shooter", 2);
        adapterConnected();
        MainActivity activity = launch();
        assertEquals("Shooter|Older|添加游戏|", texts(activity.findViewById(R.id.recyclerView)));
        assertEquals("已连接1个外设：Adapter", ((TextView) activity.findViewById(R.id.tv_connect_status)).getText().toString());
    }

    @Test
    public void addTileAddsAPickedAppThatStaysAfterRestart() throws Exception
    {
        install(GAME, "Shooter", 0);
        install("com.example.settings", "System", ApplicationInfo.FLAG_SYSTEM);
        MainActivity activity = launch();
        // No game is saved, so tile 0 is the add tile, and its icon starts SelectAppActivity for a
        // result.
        tile(activity, 0).findViewById(R.id.iv_icon).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectAppActivity.class.getName(), add.intent.getComponent().getClassName());
        SelectAppActivity select = Robolectric.buildActivity(SelectAppActivity.class, add.intent).setup().get();
        ViewGroup list = select.findViewById(R.id.recyclerView);
        // setup alone does not fill the list, so this polls up to 250 rounds of 20 ms, about 5 s:
        // sleep gives other threads time and idle runs what they posted.
        for (int i = 0; i < 250 && list.getChildCount() == 0; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only Shooter is listed; the system package is left out.
        assertEquals("Shooter|添加|", texts(list));
        list.getChildAt(0).findViewById(R.id.tv_add).performClick();
        assertTrue(select.isFinishing());
        // The picker's result is handed back by hand under the intent it was started with.
        shadowOf(activity).receiveResult(add.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        assertEquals("Shooter|添加游戏|", texts(activity.findViewById(R.id.recyclerView)));
        assertEquals("Shooter|添加游戏|", texts(restart().findViewById(R.id.recyclerView)));
    }

    @Test
    public void longPressAndDeleteRemovesAGameForGood() throws Exception
    {
        saved(GAME, "Shooter", 1);
        MainActivity activity = launch();
        tile(activity, 0).findViewById(R.id.iv_icon).performLongClick();
        // A long press puts a visible delete label on the tile, ahead of its name.
        assertEquals("删除|Shooter|添加游戏|", texts(activity.findViewById(R.id.recyclerView)));
        tile(activity, 0).findViewById(R.id.v_btn_del).performClick();
        assertEquals("添加游戏|", texts(activity.findViewById(R.id.recyclerView)));
        // After a restart the game is still gone, so the delete was stored.
        assertEquals("添加游戏|", texts(restart().findViewById(R.id.recyclerView)));
    }

    @Test
    public void tappedGameStartsWithItsDefaultLayoutAndTheFloatingLogo() throws Exception
    {
        saved(GAME, "Shooter", 1);
        AdapterStandIn adapter = adapterConnected();
        // Overlay drawing must be allowed for the floating logo window.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        tile(activity, 0).findViewById(R.id.iv_icon).performClick();
        // One second of looper time lets the delayed game start and the layout writes happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(new ComponentName(GAME, GAME + ".Game"), shadowOf(activity).getNextStartedActivity().getComponent());
        // the official keyboard layout: 7 keys and 4 pad points, as a header and 4 packets
        assertEquals(5, adapter.written.size());
        assertArrayEquals(new byte[]{(byte) 0xAA, 11}, adapter.written.get(0));
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The last window added to the window manager is the logo: an application overlay whose
        // first child is an ImageView.
        View logo = windows.get(windows.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) logo.getLayoutParams()).type);
        assertTrue(((ViewGroup) logo).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void tappedGameWithoutTheAdapterOpensConnectDevice() throws Exception
    {
        saved(GAME, "Shooter", 1);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        tile(activity, 0).findViewById(R.id.iv_icon).performClick();
        // Without a connected adapter, tapping the game opens ConnectDeviceActivity instead of the
        // game.
        assertEquals(ConnectDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noticeShowsOnce() throws Exception
    {
        server.offerNotice("今晚维护", "2024-1");
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        // The notice popup shows on the first launch, and its OK button closes it.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("公告|今晚维护|确定|", texts(shadowOf(app).getLatestPopupWindow().getContentView()));
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_btn_ok).performClick();
        restart();
        // After a restart no popup is showing, so an acknowledged notice is not offered again.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backTwiceExits() throws Exception
    {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        TestApp.back(activity);
        // The first back press only shows a toast and leaves the screen open.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        TestApp.back(activity);
        assertTrue(activity.isFinishing());
        // The second back press finishes the screen and also kills the app's process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
