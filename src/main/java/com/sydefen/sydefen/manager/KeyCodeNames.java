/*
 * Holds two lookup tables from integer key codes to short display labels, one for gamepad buttons
 * and one for keyboard keys. Both are filled once in the static initializer and read through the
 * two getters. Most keys are Android KeyEvent constants, but the keyboard table also holds the raw
 * numbers 900–904 and, under the mouse heading, 193, 194 and 196. A code missing from a table
 * yields null. The same code can appear in both tables, as the four D-pad directions do, and the
 * same label can name different codes, such as A.
 */
package com.sydefen.sydefen.manager;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class KeyCodeNames {

    /**
     * Package-private and mutable; the static block below is the only shown code that writes to
     * it.
     */
    static Map<Integer, String> gamepadKeyNames = new HashMap<Integer, String>();
    /**
     * Within the static block, a later put with an existing key replaces the earlier label, so
     * entry order matters if two entries share a code.
     */
    static Map<Integer, String> keyboardKeyNames = new HashMap<Integer, String>();
    static {

        //手柄键位
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_X, "X");
        // Face buttons get single-letter labels, which the keyboard table reuses for the letter
        // keys A, B, X and Y.
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_Y, "Y");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_A, "A");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_B, "B");

        // L3 and R3 name the thumb buttons, kept separate from the shoulder pairs below.
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_THUMBL, "L3");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_THUMBR, "R3");

        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_L1, "L1");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_L2, "L2");

        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_R1, "R1");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_R2, "R2");

        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_START, "Start");
        gamepadKeyNames.put(KeyEvent.KEYCODE_BUTTON_SELECT, "Select");

        // D-pad directions use filled triangle glyphs; the keyboard table repeats these four
        // entries with the same glyphs.
        gamepadKeyNames.put(KeyEvent.KEYCODE_DPAD_UP, "▲");
        gamepadKeyNames.put(KeyEvent.KEYCODE_DPAD_DOWN, "▼");
        gamepadKeyNames.put(KeyEvent.KEYCODE_DPAD_LEFT, "◀");
        gamepadKeyNames.put(KeyEvent.KEYCODE_DPAD_RIGHT, "▶");

        //键盘键位
        keyboardKeyNames.put(KeyEvent.KEYCODE_0, "0");
        keyboardKeyNames.put(KeyEvent.KEYCODE_1, "1");
        keyboardKeyNames.put(KeyEvent.KEYCODE_2, "2");
        keyboardKeyNames.put(KeyEvent.KEYCODE_3, "3");
        keyboardKeyNames.put(KeyEvent.KEYCODE_4, "4");
        keyboardKeyNames.put(KeyEvent.KEYCODE_5, "5");
        keyboardKeyNames.put(KeyEvent.KEYCODE_6, "6");
        keyboardKeyNames.put(KeyEvent.KEYCODE_7, "7");
        keyboardKeyNames.put(KeyEvent.KEYCODE_8, "8");
        keyboardKeyNames.put(KeyEvent.KEYCODE_9, "9");

        // Same codes and labels as in the gamepad table, so either lookup names the D-pad the same
        // way.
        keyboardKeyNames.put(KeyEvent.KEYCODE_DPAD_UP, "▲");
        keyboardKeyNames.put(KeyEvent.KEYCODE_DPAD_DOWN, "▼");
        keyboardKeyNames.put(KeyEvent.KEYCODE_DPAD_LEFT, "◀");
        keyboardKeyNames.put(KeyEvent.KEYCODE_DPAD_RIGHT, "▶");

        keyboardKeyNames.put(KeyEvent.KEYCODE_A, "A");
        keyboardKeyNames.put(KeyEvent.KEYCODE_B, "B");
        keyboardKeyNames.put(KeyEvent.KEYCODE_C, "C");
        keyboardKeyNames.put(KeyEvent.KEYCODE_D, "D");
        keyboardKeyNames.put(KeyEvent.KEYCODE_E, "E");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F, "F");
        keyboardKeyNames.put(KeyEvent.KEYCODE_G, "G");
        keyboardKeyNames.put(KeyEvent.KEYCODE_H, "H");
        keyboardKeyNames.put(KeyEvent.KEYCODE_I, "I");
        keyboardKeyNames.put(KeyEvent.KEYCODE_J, "J");
        keyboardKeyNames.put(KeyEvent.KEYCODE_K, "K");
        keyboardKeyNames.put(KeyEvent.KEYCODE_L, "L");
        keyboardKeyNames.put(KeyEvent.KEYCODE_M, "M");
        keyboardKeyNames.put(KeyEvent.KEYCODE_N, "N");
        keyboardKeyNames.put(KeyEvent.KEYCODE_O, "O");
        keyboardKeyNames.put(KeyEvent.KEYCODE_P, "P");
        keyboardKeyNames.put(KeyEvent.KEYCODE_Q, "Q");
        keyboardKeyNames.put(KeyEvent.KEYCODE_R, "R");
        keyboardKeyNames.put(KeyEvent.KEYCODE_S, "S");
        keyboardKeyNames.put(KeyEvent.KEYCODE_T, "T");
        keyboardKeyNames.put(KeyEvent.KEYCODE_U, "U");
        keyboardKeyNames.put(KeyEvent.KEYCODE_V, "V");
        keyboardKeyNames.put(KeyEvent.KEYCODE_W, "W");
        keyboardKeyNames.put(KeyEvent.KEYCODE_X, "X");
        keyboardKeyNames.put(KeyEvent.KEYCODE_Y, "Y");
        keyboardKeyNames.put(KeyEvent.KEYCODE_Z, "Z");

        keyboardKeyNames.put(KeyEvent.KEYCODE_COMMA, ",");
        keyboardKeyNames.put(KeyEvent.KEYCODE_PERIOD, ".");
        // Left and right modifier variants differ only by underscore position: a leading
        // underscore marks the left key and a trailing one marks the right.
        keyboardKeyNames.put(KeyEvent.KEYCODE_ALT_LEFT, "_Alt");
        keyboardKeyNames.put(KeyEvent.KEYCODE_ALT_RIGHT, "Alt_");

        keyboardKeyNames.put(KeyEvent.KEYCODE_SHIFT_LEFT, "_Shift");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SHIFT_RIGHT, "Shift_");


        keyboardKeyNames.put(KeyEvent.KEYCODE_TAB, "Tab");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SPACE, "Space");
        keyboardKeyNames.put(KeyEvent.KEYCODE_ENTER, "Enter");
        // KEYCODE_DEL is labelled Back, while KEYCODE_FORWARD_DEL below gets Del, so the two
        // delete keys stay distinguishable.
        keyboardKeyNames.put(KeyEvent.KEYCODE_DEL, "Back");


        keyboardKeyNames.put(KeyEvent.KEYCODE_GRAVE, "`");
        keyboardKeyNames.put(KeyEvent.KEYCODE_MINUS, "-");
        keyboardKeyNames.put(KeyEvent.KEYCODE_EQUALS, "=");
        keyboardKeyNames.put(KeyEvent.KEYCODE_LEFT_BRACKET, "[");
        keyboardKeyNames.put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]");
        keyboardKeyNames.put(KeyEvent.KEYCODE_BACKSLASH, "\\");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SEMICOLON, ";");
        keyboardKeyNames.put(KeyEvent.KEYCODE_APOSTROPHE, "'");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SLASH, "/");

        keyboardKeyNames.put(KeyEvent.KEYCODE_SEARCH, "Search");
        keyboardKeyNames.put(KeyEvent.KEYCODE_PAGE_UP, "PgUp");
        keyboardKeyNames.put(KeyEvent.KEYCODE_PAGE_DOWN, "PgDn");

        keyboardKeyNames.put(KeyEvent.KEYCODE_ESCAPE, "ESC");
        keyboardKeyNames.put(KeyEvent.KEYCODE_FORWARD_DEL, "Del");
        keyboardKeyNames.put(KeyEvent.KEYCODE_CTRL_LEFT, "_Ctrl");
        keyboardKeyNames.put(KeyEvent.KEYCODE_CTRL_RIGHT, "Ctrl_");
        keyboardKeyNames.put(KeyEvent.KEYCODE_CAPS_LOCK, "Caps");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SCROLL_LOCK, "S_Lock");
        // The underscore placement follows the Alt, Shift and Ctrl pairs above.
        keyboardKeyNames.put(KeyEvent.KEYCODE_META_LEFT, "_Win");
        keyboardKeyNames.put(KeyEvent.KEYCODE_META_RIGHT, "Win_");
        keyboardKeyNames.put(KeyEvent.KEYCODE_SYSRQ, "Print");
        keyboardKeyNames.put(KeyEvent.KEYCODE_BREAK, "Break");
        keyboardKeyNames.put(KeyEvent.KEYCODE_MOVE_HOME, "Home");
        keyboardKeyNames.put(KeyEvent.KEYCODE_MOVE_END, "End");
        keyboardKeyNames.put(KeyEvent.KEYCODE_INSERT, "Ins");


        keyboardKeyNames.put(KeyEvent.KEYCODE_F1, "F1");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F2, "F2");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F3, "F3");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F4, "F4");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F5, "F5");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F6, "F6");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F7, "F7");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F8, "F8");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F9, "F9");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F10, "F10");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F11, "F11");
        keyboardKeyNames.put(KeyEvent.KEYCODE_F12, "F12");


        keyboardKeyNames.put(KeyEvent.KEYCODE_NUM_LOCK, "Num");
        // Numeric keypad labels carry a leading underscore so they differ from the top-row digits
        // 0–9 above; the keypad Enter follows the same pattern.
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_0, "_0");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_1, "_1");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_2, "_2");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_3, "_3");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_4, "_4");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_5, "_5");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_6, "_6");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_7, "_7");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_8, "_8");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_9, "_9");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, "_/");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "_*");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "_-");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_ADD, "_+");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_DOT, "_.");
        keyboardKeyNames.put(KeyEvent.KEYCODE_NUMPAD_ENTER, "_Enter");

        keyboardKeyNames.put(KeyEvent.KEYCODE_APP_SWITCH, "App");

        // Raw numbers share this table with KeyEvent constants, and because put replaces, a raw
        // number equal to an existing constant would overwrite that label. KeyConfigManager's
        // encoder gives 900–904 their own branches as well.
        keyboardKeyNames.put(900, "~");

        // These arrow labels use different glyphs from the D-pad triangles above, so the two sets
        // of directions read differently.
        keyboardKeyNames.put(901, "↑");
        keyboardKeyNames.put(902, "↓");
        keyboardKeyNames.put(903, "←");
        keyboardKeyNames.put(904, "→");

        //鼠标
        keyboardKeyNames.put(193, "ML");
        // The mouse entries are plain integers too and are looked up the same way through
        // getKeyboardKeyName.
        keyboardKeyNames.put(196, "MM");
        keyboardKeyNames.put(194, "MR");


    }

    /**
     * Autoboxes keycode to Integer for the HashMap lookup and returns null when the code has no
     * gamepad label.
     */
    public static String getGamepadKeyName(int keycode){
        return gamepadKeyNames.get(keycode);
    }

    /**
     * Returns null for unmapped codes, including gamepad-only buttons such as
     * KEYCODE_BUTTON_START.
     */
    public static String getKeyboardKeyName(int keycode){
        return keyboardKeyNames.get(keycode);
    }


}
