package com.sydefen.sydefen;

import com.sydefen.sydefen.upointble.BleDataCallBackManager;
import com.sydefen.sydefen.upointble.UpointUtils;

import java.lang.reflect.Field;

/** Clears the app's process-wide singletons, which outlive Robolectric's per-test Application. */
public final class TestApp
{
    private static final String[][] SINGLETONS = {
            {"com.sydefen.sydefen.cache.DbManager", "instance"},
            {"com.sydefen.sydefen.manager.ConfigManager", "instance"},
            {"com.sydefen.sydefen.manager.KeyConfigManager", "instance"},
            {"com.sydefen.sydefen.manager.UserSession", "instance"},
            {"com.sydefen.sydefen.util.VirtualKeyPrefs", "prefs"},
    };

    public static void reset() throws Exception
    {
        for (String[] s : SINGLETONS)
        {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        BleDataCallBackManager.getInstance().reset();
        UpointUtils.scanning = false;
    }
}
