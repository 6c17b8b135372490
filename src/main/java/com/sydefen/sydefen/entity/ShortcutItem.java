/*
 * Plain mutable holder for a shortcut's name, address, position and icon number, with no
 * validation in any setter.
 */
package com.sydefen.sydefen.entity;

public class ShortcutItem {
    private String name;
    private String address;
    private int position;
    /**
     * position and iconRes both stay 0 until their setters are called.
     */
    private int iconRes;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
