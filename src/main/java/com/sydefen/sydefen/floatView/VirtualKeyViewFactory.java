/*
 * Inflates the view for a single on-screen key from its key code, in full-size and small variants
 * for gamepad and keyboard layouts. A few codes select a dedicated layout. Every other code gets a
 * generic key layout whose tv_name text comes from KeyCodeNames: gamepad names in the virtual key
 * methods, keyboard names in the keyboard ones. Views are inflated from the application context
 * with no parent, so callers must set layout parameters themselves, as
 * FloatVirtualKeyWindow.addKeys does.
 */
package com.sydefen.sydefen.floatView;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.manager.KeyCodeNames;
import com.sydefen.sydefen.application.Application;

public class VirtualKeyViewFactory {
    public static View createVirtualKeyView(int keyCode) {

        LayoutInflater layoutInflater = LayoutInflater.from(Application.getApp());

        // Codes 1020 and 1029 get the left and right joystick layouts, which are returned without
        // any name text set.
        if (keyCode == 1020) {
            return layoutInflater.inflate(R.layout.view_item_virtual_joystick_left, null, false);
        }else if (keyCode == 1029) {
            return layoutInflater.inflate(R.layout.view_item_virtual_joystick_right, null, false);
        }
         else {
            View view = layoutInflater.inflate(R.layout.view_item_virtual_key, null, false);
            TextView textView = view.findViewById(R.id.tv_name);

            textView.setText(KeyCodeNames.getGamepadKeyName(keyCode));
            return view;
        }

    }

    public static View createKeyboardKeyView(int keyCode) {

        LayoutInflater layoutInflater = LayoutInflater.from(Application.getApp());

        // Special codes are checked before the generic case, so they never reach the keyboard name
        // lookup.
        if (keyCode == 1003) {
            return layoutInflater.inflate(R.layout.view_item_bfj, null, false);
        } else if (keyCode == 0xc1) {
            return layoutInflater.inflate(R.layout.view_item_mouse_left_key, null, false);
        } else if (keyCode == 0xc2) {
            return layoutInflater.inflate(R.layout.view_item_mouse_right_key, null, false);
        } else if (keyCode == 1001) {
            return layoutInflater.inflate(R.layout.view_item_mouse_none_key, null, false);
        } else if (keyCode == 1000) {
            return layoutInflater.inflate(R.layout.view_item_sight_position, null, false);
        } else {

            View view = layoutInflater.inflate(R.layout.view_item_keyboard_virtual_key, null, false);
            TextView textView = view.findViewById(R.id.tv_name);

            textView.setText(KeyCodeNames.getKeyboardKeyName(keyCode));
            return view;
        }

    }

    public static View createSmallVirtualKeyView(int keyCode) {

        LayoutInflater layoutInflater = LayoutInflater.from(Application.getApp());
        if (keyCode == 1020) {
            return layoutInflater.inflate(R.layout.view_item_virtual_joystick_left_small, null, false);
        }else if (keyCode == 1029) {
            return layoutInflater.inflate(R.layout.view_item_virtual_joystick_right_small, null, false);
        }
         else {
            View view = layoutInflater.inflate(R.layout.view_item_virtual_key_small, null, false);
            TextView textView = view.findViewById(R.id.tv_name);
            textView.setText(KeyCodeNames.getGamepadKeyName(keyCode));
            return view;
        }

    }

    public static View createSmallKeyboardKeyView(int keyCode) {
        LayoutInflater layoutInflater = LayoutInflater.from(Application.getApp());
        // Unlike createKeyboardKeyView, this method has no layout for code 1003 and returns null
        // for it.
        if (keyCode == 1003) {
            return null;
        } else if (keyCode == 0xc1) {
            return layoutInflater.inflate(R.layout.view_item_mouse_left_key_small, null, false);
        } else if (keyCode == 0xc2) {
            return layoutInflater.inflate(R.layout.view_item_mouse_right_key_small, null, false);
        } else if (keyCode == 1001) {
            return layoutInflater.inflate(R.layout.view_item_mouse_none_key_small, null, false);
        } else if (keyCode == 1000) {
            return layoutInflater.inflate(R.layout.view_item_sight_position_small, null, false);
        } else {
            View view = layoutInflater.inflate(R.layout.view_item_keyboard_virtual_key_small, null, false);
            TextView textView = view.findViewById(R.id.tv_name);
            textView.setText(KeyCodeNames.getKeyboardKeyName(keyCode));
            return view;
        }
    }
}
