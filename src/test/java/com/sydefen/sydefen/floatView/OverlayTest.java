/*
 * Base class for Robolectric overlay tests. Before each test, a listed game is installed, the
 * server from ServerStandIn is started, an AdapterStandIn is reported connected, and MainActivity
 * is reached through SplashActivity; the server is stopped after each test. Subclasses call
 * startGame or openMenu before they touch overlay windows, because those windows appear only after
 * the game is launched. The static helpers read the window manager's list of attached views and
 * treat its last entry as the topmost. After each input they idle the main looper for a fixed
 * time, so posted work runs before the next check.
 */
package com.sydefen.sydefen.floatView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.ServerStandIn;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.activity.splash.SplashActivity;
import com.sydefen.sydefen.cache.GameAppStore;
import com.sydefen.sydefen.entity.GameApp;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.upointble.AdapterStandIn;
import com.sydefen.sydefen.upointble.LightBleService;
import com.sydefen.sydefen.upointble.UpointUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import server.StandInServer;

/** Opens the app with the adapter stand-in connected and the server stand-in up; helpers drive the overlay windows. */
@RunWith(RobolectricTestRunner.class)
public abstract class OverlayTest
{
    /**
     * Package name shared by the installed PackageInfo, its launcher activity and the saved
     * GameApp, so all three refer to the same game.
     */
    static final String GAME = "com.example.shooter";
    final Application app = RuntimeEnvironment.getApplication();
    StandInServer server;
    AdapterStandIn adapter;
    MainActivity main;

    /**
     * Order matters here. The permissions, the installed game and the saved GameApp must exist
     * before SplashActivity starts, and the service binding must be registered before MainActivity
     * binds to LightBleService.
     */
    @Before
    public void openApp() throws Exception
    {
        TestApp.reset();
        server = ServerStandIn.start();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE);
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Shooter";
        shadowOf(app.getPackageManager()).installPackage(game);
        // A MAIN/LAUNCHER filter on this activity makes the installed game resolve as a launchable
        // app, not only as a package.
        ComponentName launcher = new ComponentName(GAME, GAME + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        GameApp listed = new GameApp();
        listed.setPackageName(GAME);
        listed.setName("Shooter");
        new GameAppStore(app).saveApp(listed);
        adapter = new AdapterStandIn();
        adapter.bondedConnected("Adapter", "C0:FF:EE:00:00:01");
        // A bind to LightBleService is answered with the binder of a LightBleService set up here,
        // so the activities reach that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LightBleService.class),
                Robolectric.setupService(LightBleService.class).onBind(new Intent()));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device; else MainActivity loops
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.settle();
        // Two seconds of idling let the splash screen's posted work run, so its next started
        // activity is there to be read below.
        idle(2000);
        // MainActivity is built from the intent the splash screen started, so it keeps whatever
        // extras that intent carries.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestApp.settle();
        // Checked in every subclass's setup, so a failed connection shows up here rather than
        // later in an overlay check.
        assertTrue(UpointUtils.adapterConnected);
    }

    @After
    public void stopServer()
    {
        ServerStandIn.stop(server);
    }

    /** The adapter's last received packet, in hex. */
    String lastSent()
    {
        // Throws IndexOutOfBoundsException when nothing has been written yet.
        return hex(adapter.written.get(adapter.written.size() - 1));
    }

    static String hex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
        {
            // For a Byte, %x formats the value as unsigned, so (byte) 0xE8 gives "e8" with no
            // sign, and %02 pads 0x05 to "05".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The server's official layout of this mode for the game. */
    static GameRecord officialLayout(int mode)
    {
        // Returns the first official record whose mode matches, or null when none does; the
        // argument -1 is passed as it is.
        for (GameRecord r : ConfigManager.getInstance().getOfficialConfigs(-1))
        {
            if (r.getMode() == mode)
            {
                return r;
            }
        }
        return null;
    }

    /**
     * Returns the first key whose column equals the code, or null when no key matches.
     */
    static VirtualKey key(List<VirtualKey> keys, int code)
    {
        for (VirtualKey k : keys)
        {
            if (k.getColumn() == code)
            {
                return k;
            }
        }
        return null;
    }

    /** Starts the game and taps the floating logo, which opens the round menu over the key overlay. */
    void openMenu()
    {
        startGame();
        // After startGame the newest window is taken to be the floating logo; the 500 ms idle lets
        // the menu open.
        top().performClick();
        idle(500);
    }

    static void idle(long ms)
    {
        // Runs the main-looper tasks due within this time by advancing the Robolectric clock; work
        // on other threads is not waited for.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the game's icon on the main screen; the game comes up in landscape under the floating logo. */
    void startGame()
    {
        ((ViewGroup) main.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.iv_icon).performClick();
        // The shadow display is turned to 90 degrees, so code that reads the display rotation sees
        // landscape.
        shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle(100);
    }

    static List<View> windows()
    {
        // Views are listed in the order they were added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The view with this id in the topmost overlay that has one. */
    static <T extends View> T view(int id)
    {
        List<View> all = windows();
        // Searching from the last-added window down means an id present in several overlays
        // resolves to the newest one; the result is null if no overlay has it.
        for (int i = all.size() - 1; i >= 0; i--)
        {
            View v = all.get(i).findViewById(id);
            if (v != null)
            {
                return (T) v;
            }
        }
        return null;
    }

    /** The editor asks whether to save its changes before it goes. */
    static void assertAsksToSave()
    {
        assertEquals("按键设置有改动，是否保存？", ((TextView) view(R.id.tv_text)).getText().toString());
    }

    static View top()
    {
        // Throws when no window is attached.
        List<View> all = windows();
        return all.get(all.size() - 1);
    }

    static void click(int id)
    {
        // Throws NullPointerException if no overlay has this id.
        view(id).performClick();
        idle(500);
    }

    static void press(int keyCode)
    {
        View root = top();
        // The root takes focus first so that the key events reach the overlay's key handling.
        root.requestFocus();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(100);
    }

    /** Touches the view at its centre, moves by (dx, dy) and lifts. */
    static void drag(View v, int dx, int dy)
    {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Centre in screen coordinates; for example, a 50 by 40 view at (100, 200) gives (125,
        // 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, a single move and up all share one timestamp, so the gesture has no duration and
        // only one step of movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(100);
    }

    static void dropOn(View v, View target)
    {
        int[] from = new int[2], to = new int[2];
        v.getLocationOnScreen(from);
        target.getLocationOnScreen(to);
        // Offset from centre to centre. A 50x50 view at (100, 200) and a 100x100 target at (400,
        // 300) give dx = 400 + 50 - 100 - 25 = 325 and dy = 300 + 50 - 200 - 25 = 125, with
        // integer halves.
        drag(v, to[0] + target.getWidth() / 2 - from[0] - v.getWidth() / 2, to[1] + target.getHeight() / 2 - from[1] - v.getHeight() / 2);
    }

    /** Taps a seek bar where it shows this value. */
    static void slide(int id, int value)
    {
        ConfigProgressBar bar = view(id);
        float r = bar.getHeight() / 2f;
        // The track is taken to run from r to width - r. For example, width 600, height 40, min 0,
        // max 100 and value 50 give r = 20 and x = 20 + 560 * 50 / 100 = 300, computed in float.
        float x = r + (bar.getWidth() - 2 * r) * (value - bar.min) / (bar.max - bar.min);
        // Only a down event is dispatched; no move or up follows it.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, r, 0));
        idle(100);
    }
}
