/*
 * Robolectric tests for the settings menu and the screens it opens: login, about and help pages,
 * device test, connect device, app update and the layouts manager with its QR sharing and import.
 * Native graphics mode gives real pixel drawing, which the QR tests need to encode and decode
 * bitmaps. setUp resets TestApp and starts a server through ServerStandIn, and tearDown stops it.
 * The static helpers chain screens the way a user would: click clicks and idles, next builds
 * whatever activity a screen started, and login runs the whole LoginActivity flow with the code
 * the app expects, read through reflection. layout, confOne, decode and importLayout prepare
 * layouts and check what the server and the QR images hold.
 */
package com.sydefen.sydefen.activity.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.a.a_2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.ServerStandIn;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.activity.common.WebViewActivity;
import com.sydefen.sydefen.activity.home.ConnectDeviceActivity;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.activity.login.LoginActivity;
import com.sydefen.sydefen.cache.ConfigDao;
import com.sydefen.sydefen.cache.DbManager;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.upointble.AdapterStandIn;
import com.sydefen.sydefen.util.VirtualKeyPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest
{
    /**
     * login expects this number shown masked as "138****8000": the first three and the last four
     * digits.
     */
    static final String PHONE = "13800138000";
    static final String GAME = "com.example.shooter";
    /**
     * Prefix of the data address; the shared QR code is expected to hold API + "confOne&ci=1".
     */
    static final String API = "http://203.0.113.10:8080/DataMobileApi?fn=";
    private StandInServer server;

    @Before
    public void setUp() throws Exception
    {
        TestApp.reset();
        server = ServerStandIn.start();
    }

    @After
    public void tearDown()
    {
        ServerStandIn.stop(server);
    }

    static void click(Activity a, int id)
    {
        // The looper is idled after the click, so work the click posts has run before the test
        // asserts.
        a.findViewById(id).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int visibility(Activity a, int id)
    {
        return a.findViewById(id).getVisibility();
    }

    static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // Takes the next started intent off the queue, so each call needs its own start; the class
        // check fails fast if another screen opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with that intent, so it gets the extras the caller set.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> names(VirtualKeyManagerActivity manager)
    {
        List<String> names = new ArrayList<>();
        ViewGroup rows = manager.findViewById(R.id.ll_main);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            // Names come in display order, which is the order the manager lists layouts.
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_config_name)).getText().toString());
        }
        return names;
    }

    static View row(VirtualKeyManagerActivity manager, int index, int button)
    {
        return ((ViewGroup) manager.findViewById(R.id.ll_main)).getChildAt(index).findViewById(button);
    }

    /** A layout kept on the phone, last used at {@code useTime}. */
    static void layout(String name, long useTime)
    {
        // The layout is stored for GAME with the body "cfg-" + name, for example "cfg-old".
        ConfigManager.getInstance().addConfigFor(name, GAME, 0, "cfg-" + name);
        // The use time is then rewritten straight in the database, so tests can fake ages such as
        // 40 days ago.
        new ConfigDao(DbManager.getInstance(RuntimeEnvironment.getApplication())).updateUseTime(useTime, name, GAME, 0, 0);
    }

    static String confOne(long ci) throws Exception
    {
        // A one-element array lets the anonymous callback hand the response out, since it can
        // capture only effectively final locals.
        final JSONObject[] answer = {null};
        a_2.d().a(API + "confOne&ci=" + ci).a().b(new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject response, int id)
            {
                answer[0] = response;
            }

            @Override
            public void onError(Call call, Exception e, int id)
            {
            }
        });
        // The test expects the response to be stored once TestApp.settle returns.
        TestApp.settle();
        // optString gives "" for a missing key, so a found layout yields its name, for example
        // "recent", and a missing one yields the server's error text.
        return answer[0].optString("err") + answer[0].optString("n");
    }

    static String decode(Bitmap image) throws Exception
    {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // getPixels fills the array row by row with a stride of the width, the ARGB layout
        // RGBLuminanceSource reads.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the luminance into black and white for QRCodeReader, which throws
        // if it finds no code.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    static Object field(Object o, String name) throws Exception
    {
        // getDeclaredField searches only the object's own class, not its superclasses, so the
        // field must be declared there; setAccessible lets a private field be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Logs in from the settings screen through LoginActivity with the code the server sent, and hands the result back. */
    static void login(ConfigActivity config) throws Exception
    {
        click(config, R.id.tv_login_status);
        LoginActivity login = next(config, LoginActivity.class);
        // This waits in 1 s steps until the send button shows again; a countdown from an earlier
        // send keeps it hidden, so a second login waits that countdown out.
        while (visibility(login, R.id.tv_send_yzm) != View.VISIBLE)
        {
            shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ((TextView) login.findViewById(R.id.et_phone)).setText(PHONE);
        click(login, R.id.tv_send_yzm);
        TestApp.settle();
        ((TextView) login.findViewById(R.id.et_yzm)).setText((String) field(login, "expectedVerifyCode"));
        click(login, R.id.tv_btn_ok);
        TestApp.settle();
        assertTrue(login.isFinishing());
        // The result goes back to the settings screen under the intent LoginActivity was started
        // with, with no data, just as the screen would return it.
        shadowOf(config).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        TestApp.settle();
    }

    @Test
    public void settingsShowsLoginStateOpensItsScreensAndLogsOut() throws Exception
    {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("未登录", text(config, R.id.tv_login_status));
        assertEquals(View.GONE, visibility(config, R.id.tv_login_out));
        // Each row is paired by index with the screen it should open; next consumes each start in
        // turn. The iv_login row only opens LoginActivity here, and login below opens its own.
        int[] rows = {R.id.ll_device_test, R.id.ll_help, R.id.ll_virtualkey_manage, R.id.iv_login};
        Class<?>[] screens = {DeviceTestActivity.class, WebViewActivity.class, VirtualKeyManagerActivity.class, LoginActivity.class};
        for (int i = 0; i < rows.length; i++)
        {
            click(config, rows[i]);
            next(config, screens[i].asSubclass(Activity.class));
        }
        login(config);
        assertEquals("138****8000", text(config, R.id.tv_login_status));
        assertEquals(View.VISIBLE, visibility(config, R.id.tv_login_out));
        // Combine mode is 1 while logged in and falls back to 0 after logout.
        assertEquals(1, ConfigManager.getInstance().getCombineMode());
        click(config, R.id.tv_login_out);
        assertEquals("未登录", text(config, R.id.tv_login_status));
        assertEquals(0, ConfigManager.getInstance().getCombineMode());
    }

    @Test
    public void loginRefusesBadInputThenLogsInWithTheSentCodeUploadsAndSyncsLayouts() throws Exception
    {
        // A layout is stored before the login, so the login has a local layout to upload.
        ConfigManager.getInstance().addConfigFor("mine", GAME, 0, "cfg-mine");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each pair is the phone text and the toast it must give: empty number, a 10-digit number,
        // and a valid number with no code.
        String[][] refused = {{"", "请输入手机号码"}, {"1380013800", "请输入正确的手机号码"}, {PHONE, "请输入验证码"}};
        for (String[] r : refused)
        {
            ((TextView) login.findViewById(R.id.et_phone)).setText(r[0]);
            click(login, R.id.tv_btn_ok);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        click(login, R.id.tv_send_yzm);
        TestApp.settle();
        assertEquals(View.GONE, visibility(login, R.id.tv_send_yzm));
        // One second of looper time after the send brings the countdown to 59.
        shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59秒", text(login, R.id.tv_yzm_djs));
        String code = (String) field(login, "expectedVerifyCode");
        ((TextView) login.findViewById(R.id.et_yzm)).setText(code.equals("000000") ? "111111" : "000000");
        click(login, R.id.tv_btn_ok);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        login(config);
        // After a login from settings a token is stored, and the one local layout is in state 1
        // with a positive server id, so it was uploaded.
        assertTrue(VirtualKeyPrefs.getLoginToken().length() > 0);
        List<GameRecord> rows = ConfigManager.getInstance().getCombinedConfigsAll();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getState());
        long cid = rows.get(0).getServerId();
        assertTrue(cid > 0);

        // the same user on a new phone gets the layout back from the server
        RuntimeEnvironment.getApplication().deleteDatabase("assistant.db");
        RuntimeEnvironment.getApplication().getSharedPreferences("VirtualKey", 0).edit().clear().commit();
        TestApp.reset();
        config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        login(config);
        rows = ConfigManager.getInstance().getCombinedConfigsAll();
        // The second login brings back the layout's name, its body and the same server id.
        assertEquals("mine", rows.get(0).getName());
        assertEquals("cfg-mine", rows.get(0).getSerializedLayout());
        assertEquals(cid, rows.get(0).getServerId());
    }

    @Test
    public void aboutShowsVersionAndHelpOpensTheFaqPage() throws Exception
    {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(config, R.id.ll_aboutus);
        // The about screen shows the version as "版本号：1.0".
        assertEquals("版本号：1.0", text(next(config, AboutUsActivity.class), R.id.tv_version));
        click(config, R.id.ll_question);
        WebViewActivity web = next(config, WebViewActivity.class);
        assertEquals("常见问题", text(web, R.id.tv_title));
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The help page's address is expected to start with help_float.html?dktime=; only this
        // prefix is checked.
        assertTrue(url, url.startsWith("http://203.0.113.10:8080/help_float.html?dktime="));
    }

    /** The FAQ page, opened from the settings screen. */
    static ActivityController<WebViewActivity> faq()
    {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(config, R.id.ll_question);
        // The controller is returned rather than the activity, so a test can drive its lifecycle.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(config).getNextStartedActivity()).setup();
    }

    @Test
    public void faqPageFollowsItsOwnLinksInPlaceAndOpensOtherSitesInTheBrowser() throws Exception
    {
        WebViewActivity web = faq().get();
        WebView view = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String own = "http://203.0.113.10:8080/help_float.html#connect";
        // Both links return true, so the WebView never follows them on its own: the page's own
        // link is loaded into the WebView, and the other site goes out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, own));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/guide"));
        // Idling runs the posted load, after which the WebView's last loaded URL is the page's own
        // link.
        shadowOf(web.getMainLooper()).idle();
        assertEquals(own, shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/guide", browser.getDataString());
    }

    @Test
    public void closedWebScreenDestroysItsWebView() throws Exception
    {
        ActivityController<WebViewActivity> web = faq();
        WebView view = web.get().findViewById(R.id.webview);
        // A back press comes first, then the lifecycle ends with destroy; the WebView must have
        // been destroyed by then.
        TestApp.back(web.get());
        web.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void loginReopenedDuringTheCountdownTakesTheCodeSentBefore() throws Exception
    {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) first.get().findViewById(R.id.et_phone)).setText(PHONE);
        click(first.get(), R.id.tv_send_yzm);
        TestApp.settle();
        String code = (String) field(first.get(), "expectedVerifyCode");
        // The first login screen is destroyed while its countdown still runs.
        first.pause().stop().destroy();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new screen keeps the send button hidden and accepts the code sent before, ending
        // with RESULT_OK, so the sent code and countdown outlive one activity.
        assertEquals(View.GONE, visibility(login, R.id.tv_send_yzm));
        ((TextView) login.findViewById(R.id.et_phone)).setText(PHONE);
        ((TextView) login.findViewById(R.id.et_yzm)).setText(code);
        click(login, R.id.tv_btn_ok);
        TestApp.settle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void deviceTestLightsKeysAndMovesTheSticks() throws Exception
    {
        DeviceTestActivity test = Robolectric.buildActivity(DeviceTestActivity.class).setup().get();
        ViewGroup keys = test.findViewById(R.id.ll_test_main);
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        // A pressed key adds one view to the list, with the key code as its id, and its release
        // removes it.
        assertEquals(1, keys.getChildCount());
        assertEquals(KeyEvent.KEYCODE_Q, keys.getChildAt(0).getId());
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q));
        assertEquals(0, keys.getChildCount());

        // The gamepad button is found by a tag holding the key code's decimal value;
        // KEYCODE_BUTTON_A is 96.
        View a = test.findViewById(R.id.fl_gamepad).findViewWithTag("96");
        Drawable up = a.getBackground();
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Backgrounds are compared by constant state, since each getDrawable call returns a new
        // Drawable object.
        assertEquals(test.getDrawable(R.drawable.bg_cycle_virtual_key_down).getConstantState(), a.getBackground().getConstantState());
        test.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(up.getConstantState(), a.getBackground().getConstantState());

        FrameLayout.LayoutParams left = (FrameLayout.LayoutParams) test.findViewById(R.id.tv_left_joy).getLayoutParams();
        FrameLayout.LayoutParams right = (FrameLayout.LayoutParams) test.findViewById(R.id.tv_right_joy).getLayoutParams();
        int leftX = left.leftMargin, leftY = left.topMargin, rightX = right.leftMargin, rightY = right.topMargin;
        MotionEvent.PointerCoords sticks = new MotionEvent.PointerCoords();
        sticks.setAxisValue(MotionEvent.AXIS_X, 1f);
        sticks.setAxisValue(MotionEvent.AXIS_Y, -1f);
        sticks.setAxisValue(MotionEvent.AXIS_RZ, 1f);
        // One joystick move with X at 1, Y at -1 and RZ at 1.
        test.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{sticks}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        int range = (Integer) field(test, "joyMoveRange");
        // The left stick moves by range right and up; the right stick keeps its x and moves down
        // by range, so RZ drives the right stick's vertical.
        assertEquals(Arrays.asList(leftX + range, leftY - range, rightX, rightY + range), Arrays.asList(left.leftMargin, left.topMargin, right.leftMargin, right.topMargin));
    }

    /** The phone's adapter reports a link while a bonded device is connected (the shadow leaves that state out). */
    @Implements(BluetoothAdapter.class)
    public static class LinkedAdapter extends ShadowBluetoothAdapter
    {
        /**
         * Walks the bonded devices and returns STATE_CONNECTED at the first connected one; an
         * empty set, or one with none connected, gives STATE_DISCONNECTED.
         */
        @Implementation
        protected int getConnectionState()
        {
            for (BluetoothDevice device : getBondedDevices())
            {
                if (device.isConnected())
                {
                    return BluetoothAdapter.STATE_CONNECTED;
                }
            }
            return BluetoothAdapter.STATE_DISCONNECTED;
        }
    }

    @Test
    @Config(shadows = LinkedAdapter.class)
    public void connectDeviceListsBluetoothAndUsbInputsAndOpensTheDeviceTest() throws Exception
    {
        // One bonded, connected Bluetooth device named "BT Keyboard", given a device class.
        shadowOf(new AdapterStandIn().bondedConnected("BT Keyboard", "C0:FF:EE:00:00:01")).setBluetoothClass(new BluetoothClass(0x540));
        // One USB device named "USB Pad" with a single interface of class 3, added with access
        // granted by the final true argument.
        UsbConfiguration usbConfig = new UsbConfiguration(1, "hid", 0, 0);
        usbConfig.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "hid", 3, 1, 1)});
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/002",
                1, 2, 0, 0, 0, "Maker", "USB Pad", "1.0", new UsbConfiguration[]{usbConfig}, null, false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        ConnectDeviceActivity connect = Robolectric.buildActivity(ConnectDeviceActivity.class).setup().get();
        // The count covers both the Bluetooth and the USB device, listed with Bluetooth first.
        assertEquals("已连接上2个外接设备", text(connect, R.id.tv_have_connect));
        ViewGroup list = connect.findViewById(R.id.ll_connect_devies);
        assertEquals("BT Keyboard", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("USB Pad", ((TextView) list.getChildAt(1)).getText().toString());
        click(connect, R.id.tv_device_test);
        assertEquals("已连接上2个外接设备", text(next(connect, DeviceTestActivity.class), R.id.tv_have_connect));
    }

    @Test
    public void newerAppIsOfferedFromHomeAndSettingsDownloadedAndInstalledTheSameVersionIsNot() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        server.offerApp(2, 1);
        ShadowSettings.setCanDrawOverlays(true);
        // Write permission, mounted external storage and overlay drawing are all set before main
        // starts, so the update can run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.settle();
        // The home screen's update popup shows the description the server sent.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("修复已知问题", ((TextView) popup.findViewById(R.id.tv_desc)).getText().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/dkplat.apk");
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The app's own package gets a signature and is registered as the archive info for the
        // download path, so reading the downloaded file yields the installed app's package info.
        self.signatures = new Signature[]{new Signature("0a0b")};
        shadowOf(app.getPackageManager()).installPackage(self);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), self);
        popup.findViewById(R.id.tv_update).performClick();
        Intent install = null;
        // The download does not finish inside a looper idle, so this polls up to 250 rounds of 20
        // ms, about 5 s, until the install intent is started.
        for (int i = 0; i < 250 && install == null; i++)
        {
            Thread.sleep(20);
            shadowOf(app.getMainLooper()).idle();
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // The saved file must match the server's update file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/update/app.apk")), Files.readAllBytes(apk.toPath()));

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(config, R.id.ll_check_update);
        TestApp.settle();
        // Checking from settings opens a new popup, not the one from the home screen.
        assertNotSame(popup, shadowOf(app).getLatestPopupWindow().getContentView());
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        // With this offer the check reports that the app is already up to date.
        server.offerApp(1, 1);
        click(config, R.id.ll_check_update);
        TestApp.settle();
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the app update's download, if one is running. */
    static void awaitDownload() throws Exception
    {
        // Joins every thread whose class name ends with AppUpdater$DownloadThread; it returns at
        // once when none runs.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (t.getClass().getName().endsWith("AppUpdater$DownloadThread"))
            {
                t.join();
            }
        }
    }

    @Test
    public void forcedAppUpdateDownloadsOnceStorageIsAllowed() throws Exception
    {
        server.offerApp(2, 2);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class).setup();
        click(config.get(), R.id.ll_check_update);
        TestApp.settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_btn_update).performClick();
        awaitDownload();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/dkplat.apk");
        // Without write permission nothing is saved; the app asks for WRITE_EXTERNAL_STORAGE
        // instead.
        assertFalse(apk.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(config.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, window focus starts the download, which then saves the
        // same bytes.
        config.windowFocusChanged(true);
        awaitDownload();
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/update/app.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void settingsBackKeyWorksAgainOnceTheOptionalAppUpdateIsClosed() throws Exception
    {
        server.offerApp(2, 1);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        click(config, R.id.ll_check_update);
        TestApp.settle();
        // While the optional popup is open, back leaves settings open.
        TestApp.back(config);
        assertFalse(config.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_cancel).performClick();
        shadowOf(config.getMainLooper()).idle();
        TestApp.back(config);
        // Once the popup is cancelled, back finishes the screen.
        assertTrue(config.isFinishing());
    }

    @Test
    public void layoutsManagerListsNewestUsedFirstUploadsALocalOneAndDeletesItOnTheServerToo() throws Exception
    {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Logging in and then out again leaves the layouts below stored only on the phone.
        login(config);
        click(config, R.id.tv_login_out);
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // Ages of 40 days, now and 1 day give the use times that set the list order.
        layout("old", now - 40 * day);
        layout("new", now);
        layout("recent", now - day);
        login(config);
        click(config, R.id.ll_virtualkey_manage);
        VirtualKeyManagerActivity manager = next(config, VirtualKeyManagerActivity.class);
        // Most recently used first: "new", then "recent", then "old".
        assertEquals(Arrays.asList("new", "recent", "old"), names(manager));
        // A layout not yet uploaded has no share button; uploading it shows one.
        assertEquals(View.GONE, row(manager, 1, R.id.iv_btn_share).getVisibility());
        row(manager, 1, R.id.iv_btn_upload).performClick();
        TestApp.settle();
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(manager, 1, R.id.iv_btn_share).getVisibility());
        // The server now returns the uploaded layout under id 1.
        assertEquals("recent", confOne(1));
        row(manager, 1, R.id.iv_btn_del).performClick();
        TestApp.settle();
        assertEquals(Arrays.asList("new", "old"), names(manager));
        // After delete the row is gone and the server reports the layout missing.
        assertEquals("配置不存在", confOne(1));
    }

    @Test
    public void layoutsManagerSharesAnUploadedLayoutAsAQrCodeAndSavesIt() throws Exception
    {
        // The layout is stored before login, so login uploads it and its share button is there.
        layout("mine", System.currentTimeMillis());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        login(config);
        click(config, R.id.ll_virtualkey_manage);
        VirtualKeyManagerActivity manager = next(config, VirtualKeyManagerActivity.class);
        row(manager, 0, R.id.iv_btn_share).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Bitmap qr = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.iv_ewm)).getDrawable()).getBitmap();
        // The QR code holds the address that fetches this layout by its server id.
        assertEquals(API + "confOne&ci=1", decode(qr));
        popup.findViewById(R.id.tv_btn_save_ewm).performClick();
        String saved = new File(Environment.getExternalStorageDirectory(), "Picture/ydcfg_1.jpg").getPath();
        assertEquals("成功保存图片至 " + saved, ShadowToast.getTextOfLatestToast());
        // The saved file sits under Picture, named by the layout's id, and decodes to the same
        // address.
        assertEquals(API + "confOne&ci=1", decode(BitmapFactory.decodeFile(saved)));
    }

    /** Scans a QR code of {@code text} from a picked image file. */
    static void importLayout(VirtualKeyManagerActivity manager, String text) throws Exception
    {
        // A 300 by 300 QR matrix of the text.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 300 * 300; i++)
        {
            // Index i maps to x = i % 300 and y = i / 300; for example, i = 301 is pixel (1, 1).
            image.setPixel(i % 300, i / 300, matrix.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE);
        }
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect and the scanner reads exact
            // pixels.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(manager, R.id.ll_btn_ewm);
        EwmScanActivity scan = next(manager, EwmScanActivity.class);
        click(scan, R.id.tv_ablum);
        Intent pick = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The album pick returns the PNG's file URI, and the scan screen finishes with its result.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(scan.isFinishing());
        // The scan result goes back to the manager under the intent the scan screen was started
        // with.
        shadowOf(manager).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        TestApp.settle();
    }

    @Test
    public void layoutsManagerImportsALayoutFromAQrImageAndAsksBeforeOverwriting() throws Exception
    {
        layout("shared", System.currentTimeMillis());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        login(config);
        click(config, R.id.tv_login_out);
        click(config, R.id.ll_virtualkey_manage);
        VirtualKeyManagerActivity manager = next(config, VirtualKeyManagerActivity.class);
        // After logout the manager shows its empty view.
        assertEquals(View.VISIBLE, visibility(manager, R.id.ll_empty));
        importLayout(manager, API + "confOne&ci=1");
        assertEquals(Arrays.asList("shared"), names(manager));
        // The local copy is edited, so the second import finds a layout of the same name that
        // differs.
        ConfigManager.getInstance().saveConfigFor("shared", GAME, 0, "edited");
        importLayout(manager, API + "confOne&ci=1");
        // The second import asks in a popup before it overwrites; OK replaces the edited body with
        // the server's "cfg-shared" and keeps a single row.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_btn_ok).performClick();
        List<GameRecord> rows = ConfigManager.getInstance().getCombinedConfigsAll();
        assertEquals(1, rows.size());
        assertEquals("cfg-shared", rows.get(0).getSerializedLayout());
    }
}
