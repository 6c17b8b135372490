package com.sydefen.sydefen.floatView;

import android.view.View;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;
import org.junit.Test;

public class ExploreTest extends OverlayTest
{
    @Test
    public void explore() throws Exception
    {
        startGame();
        for (GameRecord r : ConfigManager.getInstance().getOfficialConfigs(-1)) {
            System.out.println("OFFICIAL " + r.getName() + " mode " + r.getProgress());
            for (VirtualKey k : KeyConfigManager.parseConfig(r.getVersion().getBytes("ISO-8859-1")).getKeys())
                System.out.println("   " + k.getRow() + " col " + k.getColumn() + " type " + k.getType() + " at " + k.getWidthDp() + "," + k.getHeightDp());
        }
        System.out.println("configId " + KeyConfigManager.getInstance().getConfigId() + " keys " + KeyConfigManager.getInstance().getKeys().size());
        System.out.println("windows " + windows());
        windows().get(windows().size() - 1).performClick();
        idle(500);
        System.out.println("windows " + windows());
        System.out.println("status " + ((android.widget.TextView) view(R.id.tv_status)).getText());
        click(R.id.tv_btn_config_key);
        System.out.println("windows " + windows());
        View root = top();
        System.out.println("root size " + root.getWidth() + "x" + root.getHeight() + " focus " + root.hasFocus());
        press(android.view.KeyEvent.KEYCODE_Q);
        System.out.println("keys " + FloatWindowManager.helpWindow.keys.size() + " container " + FloatWindowManager.helpWindow.keyContainer.getChildCount());
        View del = view(R.id.fl_del_area);
        int[] at = new int[2]; del.getLocationOnScreen(at);
        System.out.println("del " + at[0] + "," + at[1] + " " + del.getWidth() + "x" + del.getHeight());
        View last = FloatWindowManager.helpWindow.keyContainer.getChildAt(FloatWindowManager.helpWindow.keyContainer.getChildCount()-1);
        System.out.println("last " + last.getTag() + " " + last.getLeft() + "," + last.getTop() + " " + last.getWidth());
    }
}
