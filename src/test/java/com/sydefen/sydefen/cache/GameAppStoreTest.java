/*
 * Checks a store of games kept by package name. Saving returns 0 for a new package and 1 for one
 * already stored, and a second store over the same application context lists what the first one
 * saved. Removing every package leaves getAllApps returning null rather than an empty list.
 */
package com.sydefen.sydefen.cache;

import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.application.Application;
import com.sydefen.sydefen.entity.GameApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GameAppStoreTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs before each test; the counts below assume the store holds none of these packages at
        // the start.
        TestApp.reset();
    }

    private static GameApp game(String pkg, String label, long time)
    {
        GameApp app = new GameApp();
        app.setPackageName(pkg);
        app.setName(label);
        app.setAddTime(time);
        return app;
    }

    @Test
    public void addsListsAndRemovesAGame()
    {
        GameAppStore store = new GameAppStore(Application.getApp());
        assertEquals(0, store.saveApp(game("com.game.one", "Game", 1)));
        assertEquals(0, store.saveApp(game("com.game.two", "Game", 2)));
        assertEquals(1, store.saveApp(game("com.game.one", "Game", 3)));

        List<GameApp> apps = new GameAppStore(Application.getApp()).getAllApps();
        assertEquals(2, apps.size());
        assertEquals("com.game.two", apps.get(0).getPackageName());
        assertEquals("Game", apps.get(0).getName());

        store.removeApp("com.game.two");
        store.removeApp("com.game.one");
        assertNull(store.getAllApps());
    }
}
