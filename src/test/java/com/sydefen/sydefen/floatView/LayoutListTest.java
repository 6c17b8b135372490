/*
 * Tests the layout list opened from the key editor's select button. It has a user tab with
 * deletable layouts and an official tab that lists only the current mode's official layout. From
 * the list, previews open a layout in an editor window and use it, and rows also offer direct
 * apply, marking a default, deleting and sharing. Most tests first save a keyboard layout with
 * saveMine or store a gamepad one with gamepadLayout, since the stored layouts decide which editor
 * and which official layout appear. Rows are found by their shown name, and each tap on a row
 * button is followed by a 500 ms idle.
 */
package com.sydefen.sydefen.floatView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sydefen.sydefen.R;
import com.sydefen.sydefen.TestApp;
import com.sydefen.sydefen.activity.login.LoginActivity;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.manager.ConfigManager;
import com.sydefen.sydefen.manager.KeyConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LayoutListTest extends OverlayTest
{
    /** Places Q in the keyboard editor and saves the layout as "Mine". */
    private void saveMine()
    {
        openMenu();
        click(R.id.tv_btn_config_key);
        press(KeyEvent.KEYCODE_Q);
        click(R.id.tv_btn_save);
        ((EditText) view(R.id.et_config_name)).setText("Mine");
        click(R.id.tv_btn_ok);
        click(R.id.iv_btn_close);
    }

    /** The player's last layout is a gamepad one, so the game starts in gamepad mode. */
    private void gamepadLayout()
    {
        ConfigManager.getInstance().addConfigFor("Pad", GAME, 0, officialLayout(0).getSerializedLayout());
    }

    private void openList()
    {
        openMenu();
        click(R.id.tv_btn_config_key);
        click(R.id.tv_btn_select);
    }

    /** Opens the preview of the official keyboard layout, with a layout of the user's beside it. */
    private void previewOfficialKeyboard()
    {
        saveMine();
        openList();
        click(R.id.tv_tab_offical_config);
        tap("官方键鼠", R.id.tv_btn_preview);
    }

    private static View row(String name)
    {
        // Only rows the list currently has as children are searched; null means no shown row has
        // that name, which tests use to assert that a layout is absent from the current tab.
        ViewGroup rows = view(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++)
        {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_file_name)).getText().toString()))
            {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(String layout, int button)
    {
        row(layout).findViewById(button).performClick();
        idle(500);
    }

    @Test
    public void listShowsMineAndOfficialTabs()
    {
        saveMine();
        openList();
        assertEquals(View.VISIBLE, row("Mine").findViewById(R.id.iv_btn_del).getVisibility());
        // The user tab lists only user layouts; the official keyboard layout appears only after
        // switching tabs.
        assertNull(row("官方键鼠"));
        click(R.id.tv_tab_offical_config);
        assertEquals(View.GONE, row("官方键鼠").findViewById(R.id.iv_btn_del).getVisibility());
        assertNull(row("Mine"));
        // In keyboard mode the official gamepad layout is not listed, and official rows hide the
        // delete button.
        assertNull(row("官方手柄"));
    }

    @Test
    public void keyboardLayoutIsPreviewedAndUsed()
    {
        previewOfficialKeyboard();
        // The preview holds the official keyboard layout's seven keys, and the keyboard editor is
        // closed while it is shown.
        assertEquals(7, FloatWindowManager.previewConfigWindow.keys.size());
        assertNull(FloatWindowManager.keyboardWindow);
        // Cleared so that the first write checked is the one sent by use.
        adapter.written.clear();
        click(R.id.tv_btn_use);

        assertEquals("aa0b", hex(adapter.written.get(0)));
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        // Using the preview makes its seven keys the active set and closes the preview.
        assertEquals(7, KeyConfigManager.getInstance().getKeys().size());
        assertNull(FloatWindowManager.previewConfigWindow);
    }

    @Test
    public void gamepadLayoutIsPreviewedAndUsed()
    {
        gamepadLayout();
        openList();
        click(R.id.tv_tab_offical_config);
        tap("官方手柄", R.id.tv_btn_preview);
        // The official gamepad layout previews with four keys.
        assertEquals(4, FloatWindowManager.previewWindow.keys.size());
        assertNull(FloatWindowManager.gamepadWindow);
        adapter.written.clear();
        click(R.id.tv_btn_use);

        assertEquals("aa08", hex(adapter.written.get(0)));
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        assertNull(FloatWindowManager.previewWindow);
    }

    @Test
    public void usingAPreviewAfterADirectionRebindAsksToSave()
    {
        previewOfficialKeyboard();
        // Rebinding the up direction in the preview is an unsaved change, so use prompts to save
        // and the preview stays open.
        click(R.id.tv_up);
        press(KeyEvent.KEYCODE_E);
        click(R.id.tv_btn_use);
        assertAsksToSave();
        assertNotNull(FloatWindowManager.previewConfigWindow);
    }

    @Test
    public void usingAPreviewAfterAKeyTypeChangeAsksToSave()
    {
        previewOfficialKeyboard();
        FloatKeyConfigController preview = FloatWindowManager.previewConfigWindow;
        // Preview key views are tagged by row like the editor's, and the zero drag opens the key's
        // type panel.
        drag(preview.keyLayer.findViewWithTag("" + key(preview.keys, KeyEvent.KEYCODE_SPACE).getRow()), 0, 0);
        view(R.id.ll_key_types).findViewWithTag("1").performClick();
        click(R.id.tv_btn_ok);
        click(R.id.tv_btn_use);
        assertAsksToSave();
        assertNotNull(FloatWindowManager.previewConfigWindow);
    }

    @Test
    public void keyAddedInAPreviewOfAStickOnlyLayoutGetsARowOfItsOwn()
    {
        gamepadLayout();
        openMenu();
        click(R.id.tv_btn_config_key);
        // tv_btn_new starts a fresh layout in the gamepad editor, saved here as Stick.
        click(R.id.tv_btn_new);
        click(R.id.tv_btn_save);
        ((EditText) view(R.id.et_config_name)).setText("Stick");
        click(R.id.tv_btn_ok);
        openList();
        tap("Stick", R.id.tv_btn_preview);
        press(KeyEvent.KEYCODE_BUTTON_X);
        FloatKeyConfig preview = FloatWindowManager.previewWindow;
        // As in the editor, the added button must get a row different from key 1020's so the two
        // views keep distinct tags.
        assertNotEquals(key(preview.keys, 1020).getRow(), key(preview.keys, KeyEvent.KEYCODE_BUTTON_X).getRow());
    }

    @Test
    public void applySendsTheLayoutAndLeavesTheEditor()
    {
        gamepadLayout();
        openList();
        click(R.id.tv_tab_offical_config);
        adapter.written.clear();
        // Apply sends the layout straight from the list without a preview, and closes both the
        // list and the gamepad editor.
        tap("官方手柄", R.id.tv_btn_apply);

        assertEquals("aa08", hex(adapter.written.get(0)));
        assertEquals("数据配置成功", ShadowToast.getTextOfLatestToast());
        assertNull(FloatWindowManager.selectConfigWindow);
        assertNull(FloatWindowManager.gamepadWindow);
    }

    @Test
    public void defaultLayoutIsLoadedAtTheGamesNextStart()
    {
        saveMine();
        openList();
        click(R.id.tv_tab_offical_config);
        TextView makeDefault = row("官方键鼠").findViewById(R.id.tv_btn_defsave);
        // The button shows one label until the layout is the default and another afterwards,
        // checked again below after a restart.
        assertEquals("设置默认", makeDefault.getText().toString());
        makeDefault.performClick();
        idle(500);
        // Confirming the default dialog also closes the list.
        click(R.id.tv_btn_ok);
        assertNull(FloatWindowManager.selectConfigWindow);

        startGame();
        // The restarted game loads the default official layout's seven keys rather than the Mine
        // layout saved last, so Q is absent.
        assertEquals(7, KeyConfigManager.getInstance().getKeys().size());
        assertNull(key(KeyConfigManager.getInstance().getKeys(), KeyEvent.KEYCODE_Q));
        openList();
        click(R.id.tv_tab_offical_config);
        assertEquals("已是默认", ((TextView) row("官方键鼠").findViewById(R.id.tv_btn_defsave)).getText().toString());
    }

    @Test
    public void deleteRemovesMyLayout()
    {
        saveMine();
        openList();
        tap("Mine", R.id.iv_btn_del);
        assertEquals(View.VISIBLE, view(R.id.tv_no_datas).getVisibility());
        // With the last user layout gone, the list shows its empty view and the stored list reads
        // back as null.
        assertNull(ConfigManager.getInstance().getCombinedConfigs(1));
    }

    @Test
    public void myUploadedLayoutIsSharedAsAQrCode() throws Exception
    {
        // Logs in first, reading the code the activity expects from its expectedVerifyCode field;
        // settle lets each asynchronous step finish.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800138000");
        login.findViewById(R.id.tv_send_yzm).performClick();
        TestApp.settle();
        ((EditText) login.findViewById(R.id.et_yzm)).setText((String) ReflectionHelpers.getField(login, "expectedVerifyCode"));
        login.findViewById(R.id.tv_btn_ok).performClick();
        TestApp.settle();
        saveMine();
        // After login the saved layout gets a server id, which the shared link carries.
        TestApp.settle();
        openList();
        tap("Mine", R.id.iv_btn_share);

        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.iv_ewm)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decodes the shared image with ZXing's QR reader to get the link text.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        GameRecord mine = ConfigManager.getInstance().getCombinedConfigs(1).get(0);
        assertTrue(mine.getServerId() > 0);
        assertEquals("http://203.0.113.10:8080/DataMobileApi?fn=confOne&ci=" + mine.getServerId(), link);
    }
}
