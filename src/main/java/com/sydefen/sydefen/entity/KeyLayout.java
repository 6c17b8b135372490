package com.sydefen.sydefen.entity;

import java.util.List;

/**
 * A layout holding a list of keys; the list is stored by reference, not copied.
 */
public class KeyLayout {
    private boolean enabled;
    private int cursorSpeed;
    private List<VirtualKey> vks;

    public int getCursorSpeed() {
        return cursorSpeed;
    }

    public void setCursorSpeed(int cursorSpeed) {
        this.cursorSpeed = cursorSpeed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null until setKeys is called.
     */
    public List<VirtualKey> getKeys() {
        return vks;
    }

    public void setKeys(List<VirtualKey> keys) {
        this.vks = keys;
    }
}
