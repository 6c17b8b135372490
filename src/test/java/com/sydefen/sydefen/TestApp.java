/*
 * Helpers shared by the Robolectric tests. reset clears the app's static singletons and
 * float-window state by reflection so each test starts fresh. settle runs the main looper until
 * the HTTP helper's OkHttp dispatcher has no running calls. call and post send requests through
 * the app's own HTTP helper and wait for the answer. post builds on call and call on settle, so
 * each request has finished when they return.
 */
package com.sydefen.sydefen;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.b.a.a.a_2;
import com.sydefen.sydefen.callback.ResponseCallback;
import com.sydefen.sydefen.floatView.FloatWindowManager;
import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.UpointUtils;

import org.json.JSONObject;

import java.lang.reflect.Field;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Clears the app's process-wide singletons, which outlive Robolectric's per-test Application. */
public final class TestApp
{
    /**
     * The host is reached through the http proxy properties that ServerStandIn sets.
     */
    public static final String API = "http://203.0.113.10:8080/DataMobileApi?fn=";

    /**
     * Pairs of class name and static field name. A renamed class or field makes reset throw.
     */
    private static final String[][] SINGLETONS = {
            {"com.sydefen.sydefen.cache.DbManager", "instance"},
            {"com.sydefen.sydefen.manager.ConfigManager", "instance"},
            {"com.sydefen.sydefen.manager.KeyConfigManager", "instance"},
            {"com.sydefen.sydefen.manager.UserSession", "instance"},
            {"com.sydefen.sydefen.util.VirtualKeyPrefs", "prefs"},
            {"com.sydefen.sydefen.util.ToastUtils", "toast"},
    };

    public static void reset() throws Exception
    {
        for (String[] s : SINGLETONS)
        {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // ButterKnife clears this flag on each click and a posted runnable sets it again. Forcing
        // it to true lets the next test's first click through even if that runnable never ran.
        Field debounce = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        BleDataCallBackManager.getInstance().reset();
        UpointUtils.adapterConnected = false;
        // Every static field is set to null, so FloatWindowManager must hold only non-final
        // reference fields. A primitive or final field would make set throw.
        for (Field f : FloatWindowManager.class.getDeclaredFields())
        {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until no call of the HTTP helper is left running. */
    public static void settle() throws Exception
    {
        Field client = a_2.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(null)).dispatcher();
        // Up to 250 rounds of about 20 ms each, roughly five seconds, before failing.
        for (int i = 0; i < 250; i++)
        {
            // Counting both before and after idling catches calls that looper tasks start. The
            // loop ends only when no call was running on either side of an idle.
            boolean done = dispatcher.runningCallsCount() == 0;
            shadowOf(Looper.getMainLooper()).idle();
            if (done && dispatcher.runningCallsCount() == 0)
            {
                return;
            }
            Thread.sleep(20);
        }
        fail("server calls still running");
    }

    /** Presses and releases the phone's Back key on {@code activity}. */
    public static void back(Activity activity)
    {
        // Both down and up are sent, so handlers acting on either see a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Sends a request through the app's HTTP helper and returns the server's answer (null on error). */
    public static JSONObject call(a_2 request) throws Exception
    {
        // A one-element array lets the anonymous callback store the answer. An error leaves it
        // null.
        final JSONObject[] answer = {null};
        request.a().b(new ResponseCallback()
        {
            @Override
            public void onSuccess(JSONObject response, int id) { answer[0] = response; }

            @Override
            public void onError(Call call, Exception e, int id) { }
        });
        // settle idles the main looper after the dispatcher empties, so a callback delivered on
        // the main thread has run before answer is read.
        settle();
        return answer[0];
    }

    /** Posts fn with the given key/value pairs. */
    public static JSONObject post(String fn, String... kv) throws Exception
    {
        // kv alternates keys and values, so post("x", "a", "1", "b", "2") adds two pairs. An odd
        // count throws on the last key.
        a_2 request = a_2.e().a(API + fn);
        for (int i = 0; i < kv.length; i += 2)
        {
            request.a(kv[i], kv[i + 1]);
        }
        return call(request);
    }
}
