package com.sydefen.sydefen;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydefen.sydefen.activity.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher icon does, with the server stand-in, and shows the main screen: prints its texts and
 * writes target/main-screen.png. Not one of the tests (surefire's default includes skip it): mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        // Started before the app runs, so its first requests already go through the proxy
        // properties.
        StandInServer server = ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<? extends Activity> screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Only the launcher activity's last permission request is answered.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        if (asked != null)
        {
            // the user allows what the launcher screen asks for
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // Refocusing the activity stands in for the permission dialog closing.
            screen.windowFocusChanged(true);
        }
        // Each pass settles HTTP calls and then runs 100 ms of main-looper time. After 100 passes
        // without MainActivity the run fails.
        for (int i = 0; !(screen.get() instanceof MainActivity); i++)
        {
            if (i == 100)
            {
                throw new AssertionError("no main screen after " + screen.get());
            }
            TestApp.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity consumes the intent, so each started screen is built only
            // once.
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null)
            {
                screen = start(next);
            }
        }
        TestApp.settle();
        View decor = screen.get().getWindow().getDecorView();
        System.out.println("Main screen:");
        print(decor);
        // The xhdpi qualifier makes 1 dp equal 2 px, so a full-screen decor is 720x1280.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
        {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
        ServerStandIn.stop(server);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception
    {
        // Loads the activity class named in the intent's component and takes it through setup's
        // lifecycle up to visible.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    private static void print(View view)
    {
        // Invisible or gone subtrees are skipped entirely. Texts print depth first, in child
        // order.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
