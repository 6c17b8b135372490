package com.sydefen.sydefen.entity;

import java.util.List;

/**
 * A numbered layout holding a list of keys; the list is stored by reference, not copied.
 */
public class KeyLayout {
    private boolean enabled;
    private int index;
    private List<VirtualKey> vks;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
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
