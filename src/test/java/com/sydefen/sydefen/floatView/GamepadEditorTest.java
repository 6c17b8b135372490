/*
 * Drives the gamepad key editor through the overlay helpers. A gamepad layout is stored first, so
 * the config button opens FloatWindowManager.gamepadWindow. Keys are placed by pressing buttons,
 * edited through a zero-distance drag that opens their settings, and saved under a name. Saved
 * layouts are read back from ConfigManager and decoded with KeyConfigManager to check that the
 * edits survived.
 */
package com.sydefen.sydefen.floatView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyJoyStick;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class GamepadEditorTest extends OverlayTest
{
    private VirtualKeyFloatWindow openEditor()
    {
        // Storing this layout for GAME is what makes the config button open the gamepad editor
        // rather than the keyboard one.
        ConfigManager.getInstance().addConfigFor("Pad", GAME, 0, officialLayout(0).getSerializedLayout());
        openMenu();
        click(R.id.tv_btn_config_key);
        return FloatWindowManager.gamepadWindow;
    }

    @Test
    public void buttonPlacesAKeyWhoseTypeAndStickRadiusChangeAndSaveStoresIt() throws Exception
    {
        ConfigManager.getInstance().addConfigFor("Pad", GAME, 0, officialLayout(0).getSerializedLayout());
        openMenu();
        click(R.id.tv_btn_config_key);
        VirtualKeyFloatWindow editor = FloatWindowManager.gamepadWindow;
        View root = top();
        press(KeyEvent.KEYCODE_BUTTON_X);
        VirtualKey x = key(editor.virtualKeys, KeyEvent.KEYCODE_BUTTON_X);
        // A newly pressed button lands at the editor's centre; getWidthPx holds the key's x
        // position.
        assertEquals(editor.centerPoint.x, x.getWidthPx(), 0);

        // Key views carry their row as a string tag; a drag of 0,0 does not move the key but opens
        // its settings menu.
        drag(editor.keyContainer.findViewWithTag("" + x.getRow()), 0, 0);
        click(R.id.tv_menu_type_1);
        click(R.id.tv_btn_ok);
        x = key(editor.virtualKeys, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(1, x.getType());
        assertEquals(View.VISIBLE, editor.keyContainer.findViewWithTag("" + x.getRow()).findViewById(R.id.tv_click_continue).getVisibility());

        // Key 1020 is already in the official layout; its settings offer the pb_radius slider.
        drag(editor.keyContainer.findViewWithTag("" + key(editor.virtualKeys, 1020).getRow()), 0, 0);
        slide(R.id.pb_radius, 70);
        click(R.id.tv_btn_ok);
        assertEquals(70, ((VirtualKeyJoyStick) key(editor.virtualKeys, 1020)).getStickRadius());

        click(R.id.tv_btn_save);
        EditText name = view(R.id.et_config_name);
        assertEquals("Pad", name.getText().toString());
        name.setText("My pad");
        click(R.id.tv_btn_ok);
        GameRecord saved = ConfigManager.getInstance().getCombinedConfigs(0).get(0);
        assertEquals("My pad", saved.getName());
        // ISO-8859-1 maps each char below 256 to the byte of the same value, giving parseConfig
        // the layout's raw bytes.
        List<VirtualKey> keys = KeyConfigManager.parseConfig(saved.getSerializedLayout().getBytes("ISO-8859-1")).getKeys();
        assertEquals(1, key(keys, KeyEvent.KEYCODE_BUTTON_X).getType());
        assertEquals(70, ((VirtualKeyJoyStick) key(keys, 1020)).getStickRadius());
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        // The editor's window is detached once the save completes.
        assertNull(root.getParent());
    }

    @Test
    public void keyAddedToANewLayoutGetsARowOfItsOwn()
    {
        VirtualKeyFloatWindow editor = openEditor();
        click(R.id.tv_btn_new);
        press(KeyEvent.KEYCODE_BUTTON_X);
        // Rows double as view tags, so X must not reuse key 1020's row, or findViewWithTag could
        // return the other key's view for it.
        assertNotEquals(key(editor.virtualKeys, 1020).getRow(), key(editor.virtualKeys, KeyEvent.KEYCODE_BUTTON_X).getRow());
    }

    @Test
    public void leavingAfterAKeyTypeChangeAsksToSave()
    {
        VirtualKeyFloatWindow editor = openEditor();
        drag(editor.keyContainer.findViewWithTag("" + key(editor.virtualKeys, KeyEvent.KEYCODE_BUTTON_A).getRow()), 0, 0);
        click(R.id.tv_menu_type_1);
        click(R.id.tv_btn_ok);
        // Tapping the leave area with an unsaved type change shows the save prompt and keeps the
        // editor open.
        click(R.id.fl_del_area);
        assertAsksToSave();
        assertNotNull(FloatWindowManager.gamepadWindow);
    }
}
