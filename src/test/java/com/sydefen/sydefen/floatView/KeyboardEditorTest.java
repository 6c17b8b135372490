/*
 * Drives the keyboard key editor, which the config button opens when no gamepad layout is stored.
 * Keys are added by pressing them or by picking them from the key panel, then moved, or dropped on
 * the delete area to remove them. Their type and the radius slider are edited through a
 * zero-distance drag. Leaving with unsaved changes must prompt to save, and saving stores the
 * layout under a name and writes it to the adapter as the active key map.
 */
package com.sydefen.sydefen.floatView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class KeyboardEditorTest extends OverlayTest
{
    private VirtualKeyFloatView openEditor()
    {
        openMenu();
        click(R.id.tv_btn_config_key);
        return FloatWindowManager.keyboardWindow;
    }

    private static View viewOf(VirtualKeyFloatView editor, VirtualKey k)
    {
        // Each key's view is tagged with its row as a string, so the row locates the view.
        return editor.keyContainer.findViewWithTag("" + k.getRow());
    }

    @Test
    public void pressedAndPickedKeysArePlacedDraggedAndDeleted()
    {
        VirtualKeyFloatView editor = openEditor();
        press(KeyEvent.KEYCODE_Q);
        click(R.id.tv_btn_keys);
        click(R.id.tv_keys_e);
        VirtualKey q = key(editor.keys, KeyEvent.KEYCODE_Q), e = key(editor.keys, KeyEvent.KEYCODE_E);
        // New keys start at the screen centre; getWidthPx and getHeightPx hold x and y.
        assertEquals(editor.screenCenter.x, q.getWidthPx(), 0);
        assertEquals(editor.screenCenter.y, e.getHeightPx(), 0);
        // A key already on the layout shows dimmed, at alpha 0.6, in the panel.
        assertEquals(0.6f, view(R.id.tv_keys_e).getAlpha(), 0);

        // Dragging by -50,100 from the centre moves Q to centre x minus 50 and centre y plus 100.
        drag(viewOf(editor, q), -50, 100);
        assertEquals(editor.screenCenter.x - 50, q.getWidthPx(), 0);
        assertEquals(editor.screenCenter.y + 100, q.getHeightPx(), 0);

        View eView = viewOf(editor, e);
        dropOn(eView, view(R.id.fl_del_area));
        assertNull(key(editor.keys, KeyEvent.KEYCODE_E));
        assertNull(eView.getParent());
        // Deleting E frees its panel entry, which returns to full alpha.
        assertEquals(1f, view(R.id.tv_keys_e).getAlpha(), 0);
    }

    @Test
    public void directionPadRadiusAndKeyTypeChange()
    {
        VirtualKeyFloatView editor = openEditor();
        drag(viewOf(editor, key(editor.keys, 1003)), 0, 0);
        // Key 1003's settings put a radius on pb_alpha; 300 there becomes the manager's radius and
        // marks the layout as changed.
        slide(R.id.pb_alpha, 300);
        assertEquals(300, KeyConfigManager.getInstance().getRadius());
        assertTrue(editor.keysChanged);
        click(R.id.iv_btn_close);

        press(KeyEvent.KEYCODE_Q);
        drag(viewOf(editor, key(editor.keys, KeyEvent.KEYCODE_Q)), 0, 0);
        view(R.id.ll_key_types).findViewWithTag("1").performClick();
        click(R.id.tv_btn_ok);
        VirtualKey q = key(editor.keys, KeyEvent.KEYCODE_Q);
        assertEquals(1, q.getType());
        assertEquals(View.VISIBLE, viewOf(editor, q).findViewById(R.id.tv_click_continue).getVisibility());
        // Confirming closes the type panel.
        assertNull(view(R.id.ll_key_types));
    }

    @Test
    public void leavingAfterAKeyTypeChangeAsksToSave()
    {
        VirtualKeyFloatView editor = openEditor();
        drag(viewOf(editor, key(editor.keys, KeyEvent.KEYCODE_SPACE)), 0, 0);
        view(R.id.ll_key_types).findViewWithTag("1").performClick();
        click(R.id.tv_btn_ok);
        click(R.id.fl_del_area);
        assertAsksToSave();
        assertNotNull(FloatWindowManager.keyboardWindow);
    }

    @Test
    public void leavingAfterADirectionRebindAsksToSave()
    {
        openEditor();
        click(R.id.tv_up);
        press(KeyEvent.KEYCODE_E);
        assertEquals("E", ((TextView) view(R.id.tv_up)).getText().toString());
        // Binding E to the up direction also counts as using it, so E dims in the panel.
        assertEquals(0.6f, view(R.id.tv_keys_e).getAlpha(), 0);
        click(R.id.fl_del_area);
        assertAsksToSave();
        assertNotNull(FloatWindowManager.keyboardWindow);
    }

    @Test
    public void saveAsksANameStoresTheLayoutAndSendsItAsTheKeyMap() throws Exception
    {
        openEditor();
        press(KeyEvent.KEYCODE_Q);
        click(R.id.tv_btn_save);
        EditText name = view(R.id.et_config_name);
        assertEquals("Shooter", name.getText().toString());
        name.setText("My keys");
        // Cleared just before OK, so the six writes counted come from the save alone.
        adapter.written.clear();
        click(R.id.tv_btn_ok);

        // In these tests index 1 holds keyboard-editor saves and index 0 holds the gamepad ones.
        GameRecord saved = ConfigManager.getInstance().getCombinedConfigs(1).get(0);
        assertEquals("My keys", saved.getName());
        List<VirtualKey> keys = KeyConfigManager.parseConfig(saved.getSerializedLayout().getBytes("ISO-8859-1")).getKeys();
        assertNotNull(key(keys, KeyEvent.KEYCODE_Q));
        assertEquals(6, adapter.written.size());
        assertEquals("aa0e", hex(adapter.written.get(0)));
        assertTrue(hex(adapter.written.get(4)).startsWith("0014df021e01"));
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        assertNull(FloatWindowManager.keyboardWindow);
    }
}
