/*
 * Keeps one static slot for each kind of overlay and opens and closes the app's floating windows
 * through paired show and hide methods. Each show method first calls its own hide, then builds a
 * new window from the given activity or context and attaches it. A slot therefore never holds two
 * attached windows, and each show builds its view from current state. Each hide method detaches
 * the window and sets the slot to null. Several windows call back into these methods when they
 * close, and some reopen the logo window through mainActivity.
 */
package com.sydefen.sydefen.floatView;

import android.app.Activity;
import android.content.Context;

import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.entity.GameRecord;
import com.sydefen.sydefen.entity.VirtualKey;
import com.sydefen.sydefen.entity.VirtualKeyJoyStick;
import com.sydefen.sydefen.upointble.Logger;

public class FloatWindowManager {
    /**
     * A null slot means no window of that kind is attached. The slots are package-private, so
     * windows in this package can read them directly.
     */
    static BossLogoWindow logoWindow;
    static BossMenuWindow menuWindow;
    static AlphaConfigWindow alphaWindow;
    static BackKeyFloatView backKeyWindow;
    static FloatConfirmWindow confirmWindow;
    static GunFloatView gunWindow;
    static ConnectedStatusWindow statusWindow;
    static VirtualKeyFloatWindow gamepadWindow;
    static VirtualKeyFloatView keyboardWindow;
    static FloatSelectConfigView selectConfigWindow;
    static SaveConfigFloatView saveConfigWindow;
    /**
     * sensibilityWindow and settingWindow both hold a FloatSensibilityWindow but are separate
     * slots. Each is filled by its own show method and cleared by its own hide method.
     */
    static FloatSensibilityWindow sensibilityWindow;
    static FloatVirtualKeyWindow virtualKeyWindow;
    static BfjConfigWindow bfjWindow;
    static KeyTypeFloatView keyBindWindow;
    static ConfigDialogHelper confirmDialog;
    static FloatKeyConfigController previewConfigWindow;
    static FloatKeyConfig previewWindow;
    static FloatSensibilityWindow settingWindow;
    static JoystickRadiusFloatView joystickWindow;
    static KeyTypeSelectView keyEditWindow;
    static FloatShareQrWindow shareWindow;

    /**
     * Used as the fallback activity for reopening the logo window. It must be set before any
     * close path runs.
     */
    public static MainActivity mainActivity;

    /**
     * Hiding first ensures that repeated calls never leave two logo overlays attached.
     */
    public static void showLogoWindow(Activity activity) {
        hideLogoWindow();
        logoWindow = new BossLogoWindow(activity);
        logoWindow.show();
    }

    /**
     * Clearing the slot after hide makes a second call do nothing and gives showLogoWindow an
     * empty slot to start from.
     */
    public static void hideLogoWindow() {
        if (logoWindow != null) {
            logoWindow.hide();
            logoWindow = null;

        }
    }

    public static void showMenuWindow(Activity activity) {
        hideMenuWindow();
        menuWindow = new BossMenuWindow(activity);
        menuWindow.show();
    }

    public static void hideMenuWindow() {
        if (menuWindow != null) {
            menuWindow.hide();
            menuWindow = null;

        }
    }

    public static void showAlphaWindow(Activity activity) {
        hideAlphaWindow();
        alphaWindow = new AlphaConfigWindow(activity);
        alphaWindow.show();
    }

    public static void hideAlphaWindow() {
        if (alphaWindow != null) {
            alphaWindow.hide();
            alphaWindow = null;
        }
    }

    public static void hideBackKeyWindow() {
        if (backKeyWindow != null) {
            backKeyWindow.hide();
            backKeyWindow = null;

        }
    }

    public static void showGunWindow(Activity activity) {
        hideGunWindow();
        gunWindow = new GunFloatView(activity);
        gunWindow.show();
    }

    public static void showStatusWindow(Activity activity) {
        hideStatusWindow();
        statusWindow = new ConnectedStatusWindow(activity);
        statusWindow.show();
    }

    /**
     * This clears the FloatConfirmWindow field. The ConfigDialogHelper created by
     * showConfirmDialog is cleared only by hideConfirmDialog.
     */
    public static void hideConfirmWindow() {
        if (confirmWindow != null) {
            confirmWindow.hide();
            confirmWindow = null;
        }
    }

    public static void hideGunWindow() {
        if (gunWindow != null) {
            gunWindow.hide();
            gunWindow = null;
        }
    }

    public static void showGamepadWindow(Activity activity) {
        hideGamepadWindow();
        gamepadWindow = new VirtualKeyFloatWindow(activity);
        gamepadWindow.show();
    }

    public static void hideStatusWindow() {
        if (statusWindow != null) {
            statusWindow.hide();
            statusWindow = null;
        }
    }

    public static void showKeyboardWindow(Activity activity) {
        hideKeyboardWindow();
        keyboardWindow = new VirtualKeyFloatView(activity);
        keyboardWindow.show();
    }

    /**
     * Called after a config change, for example from FloatConfirmWindow. FloatVirtualKeyWindow
     * reads the keys only when it is built, so replacing the instance is what makes the overlay
     * show the new config.
     */
    public static void showVirtualKeyWindow(Activity activity) {
        hideVirtualKeyWindow();
        Logger.logDebug("--FloatVirtualKey--", "---showFloatVirtualKey---");
        virtualKeyWindow = new FloatVirtualKeyWindow(activity);
        virtualKeyWindow.show();
    }

    /**
     * Logs on every call, even when no virtual key window is attached.
     */
    public static void hideVirtualKeyWindow() {
        Logger.logDebug("--FloatVirtualKey--", "---hideFloatVirtualKey---");
        if (virtualKeyWindow != null) {
            virtualKeyWindow.hide();
            virtualKeyWindow = null;
        }
    }

    public static void hideGamepadWindow() {
        if (gamepadWindow != null) {
            gamepadWindow.hide();
            gamepadWindow = null;
        }
    }

    public static void hideKeyboardWindow() {
        if (keyboardWindow != null) {
            keyboardWindow.hide();
            keyboardWindow = null;
        }
    }

    /**
     * The owner is passed to the new window unchanged; this class never inspects it.
     */
    public static void showSelectConfigWindow(Activity activity, Object owner) {
        hideSelectConfigWindow();
        selectConfigWindow = new FloatSelectConfigView(activity, owner);
        selectConfigWindow.show();
    }

    public static void hideSelectConfigWindow() {
        if (selectConfigWindow != null) {
            selectConfigWindow.hide();
            selectConfigWindow = null;
        }
    }

    public static void showSaveConfigWindow(Activity activity, Object owner) {
        hideSaveConfigWindow();
        saveConfigWindow = new SaveConfigFloatView(activity, owner);
        saveConfigWindow.show();
    }

    public static void hideSaveConfigWindow() {
        if (saveConfigWindow != null) {
            saveConfigWindow.hide();
            saveConfigWindow = null;
        }
    }

    /**
     * Both sensibility entry points share one slot, so opening either one replaces a sensibility
     * window opened by the other.
     */
    public static void showSensibilityWindowForOwner(Context context, Object owner) {
        hideSensibilityWindow();
        sensibilityWindow = new FloatSensibilityWindow(context, owner);
        sensibilityWindow.show();
    }

    public static void showSensibilityWindow(Context context) {
        hideSensibilityWindow();
        sensibilityWindow = new FloatSensibilityWindow(context);
        sensibilityWindow.show();
    }

    public static void hideSensibilityWindow() {
        if (sensibilityWindow != null) {
            sensibilityWindow.hide();
            sensibilityWindow = null;
        }
    }

    public static void showBfjWindow(Activity activity, VirtualKeyFloatView virtualKeyFloatView) {
        hideBfjWindow();
        bfjWindow = new BfjConfigWindow(activity, virtualKeyFloatView);
        bfjWindow.show();
    }

    public static void hideBfjWindow() {
        if (bfjWindow != null) {
            bfjWindow.hide();
            bfjWindow = null;
        }
    }

    public static void showKeyBindWindow(Activity activity, Object owner, VirtualKey virtualKey) {
        hideKeyBindWindow();
        keyBindWindow = new KeyTypeFloatView(activity, owner, virtualKey);
        keyBindWindow.show();
    }

    public static void hideKeyBindWindow() {
        if (keyBindWindow != null) {
            keyBindWindow.hide();
            keyBindWindow = null;
        }
    }

    /**
     * This stores into confirmDialog, so it must be paired with hideConfirmDialog, not with
     * hideConfirmWindow.
     */
    public static void showConfirmDialog(Activity activity, String title, ConfigDialogHelper.ConfirmCallback callback) {
        hideConfirmDialog();
        confirmDialog = new ConfigDialogHelper(activity, title, callback);
        confirmDialog.show();
    }

    public static void hideConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.hide();
            confirmDialog = null;
        }
    }

    public static void showPreviewConfigWindow(Activity activity, GameRecord record) {
        hidePreviewConfigWindow();
        Logger.logDebug("--FloatVirtualKey--", "---showFloatPreviewKeyboardConfig---");
        previewConfigWindow = new FloatKeyConfigController(activity, record);
        previewConfigWindow.show();
    }


    public static void hidePreviewConfigWindow() {
        Logger.logDebug("--FloatVirtualKey--", "---hideFloatPreviewKeyboardConfig---");
        if (previewConfigWindow != null) {
            previewConfigWindow.hide();
            previewConfigWindow = null;
        }
    }


    public static void showPreviewWindow(Activity activity, GameRecord record) {
        hidePreviewWindow();
        previewWindow = new FloatKeyConfig(activity, record);
        previewWindow.show();
    }


    public static void hidePreviewWindow() {
        if (previewWindow != null) {
            previewWindow.hide();
            previewWindow = null;
        }
    }

    /**
     * Builds the same kind of window as showSensibilityWindowForOwner, with the floating window as
     * owner, but stores it in settingWindow. That slot is cleared by hideSettingWindow and
     * hideAllFloatWindows.
     */
    public static void showSettingWindow(Activity activity, VirtualKeyFloatWindow floatWindow) {
        hideSettingWindow();
        settingWindow = new FloatSensibilityWindow(activity, floatWindow);
        settingWindow.show();
    }


    public static void hideSettingWindow() {
        if (settingWindow != null) {
            settingWindow.hide();
            settingWindow = null;
        }
    }

    /**
     * The joystick key goes to the new window as is; this class keeps only the window, not the
     * key.
     */
    public static void showJoystickWindow(Activity activity, Object owner, VirtualKeyJoyStick virtualKey) {
        hideJoystickWindow();
        joystickWindow = new JoystickRadiusFloatView(activity, owner, virtualKey);
        joystickWindow.show();
    }

    public static void hideJoystickWindow() {
        if (joystickWindow != null) {
            joystickWindow.hide();
            joystickWindow = null;
        }
    }

    public static void showKeyEditWindow(Activity activity, Object owner, VirtualKey virtualKey) {
        hideKeyEditWindow();
        keyEditWindow = new KeyTypeSelectView(activity, owner, virtualKey);
        keyEditWindow.show();
    }

    public static void hideKeyEditWindow() {
        if (keyEditWindow != null) {
            keyEditWindow.hide();
            keyEditWindow = null;
        }
    }

    /**
     * Each new FloatShareQrWindow generates its QR bitmap again, so reopening always shows the
     * record passed here.
     */
    public static void showShareWindow(Activity activity, GameRecord record) {
        hideShareWindow();
        shareWindow = new FloatShareQrWindow(activity, record);
        shareWindow.show();
    }

    public static void hideShareWindow() {
        if (shareWindow != null) {
            shareWindow.hide();
            shareWindow = null;
        }
    }

    /**
     * Only the virtual key and logo overlays react to transparency changes. Other windows keep
     * their own alpha.
     */
    public static void updateAlpha() {
        if (virtualKeyWindow != null) {
            virtualKeyWindow.updateAlpha();
        }
        if (logoWindow != null) {
            logoWindow.applyAlpha();
        }
    }

    /**
     * Detaches every overlay and clears every reference, then reopens only the logo window on
     * mainActivity.
     */
    public static void hideAllFloatWindows() {

        Logger.log("关闭悬浮窗","hideAllFloatWindows");


        // Every hide call clears its slot, so running this method twice in a row gives the same
        // result, with the logo window rebuilt each time.
        hideVirtualKeyWindow();
        hideShareWindow();
        hideGamepadWindow();
        hideSettingWindow();
        hideJoystickWindow();
        hideKeyEditWindow();

        hideSelectConfigWindow();
        hidePreviewWindow();
        hideKeyboardWindow();
        hidePreviewConfigWindow();
        hideKeyBindWindow();
        hideBfjWindow();
        hideSensibilityWindow();
        hideSaveConfigWindow();
        hideMenuWindow();
        hideLogoWindow();
        hideConfirmWindow();
        hideBackKeyWindow();
        hideAlphaWindow();
        hideConfirmDialog();
        hideStatusWindow();
        hideGunWindow();

        // This must come after hideLogoWindow above, otherwise it would be removed again
        // straight away.
        showLogoWindow(mainActivity);


    }


}
