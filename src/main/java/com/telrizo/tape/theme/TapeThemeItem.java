/*
 * Holds one theme entry: a display name, a cover drawable and a selection flag. The flag is the
 * only mutable field, and adapters toggle it. toString shows the name and flag but not the cover.
 */
package com.telrizo.tape.theme;

import java.io.Serializable;

public class TapeThemeItem implements Serializable {
    private final String name;
    private final int coverRes;
    private boolean selected;

    public TapeThemeItem(String name, int coverRes, boolean selected) {
        this.name = name;
        this.coverRes = coverRes;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getCoverRes() {
        return coverRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "TapeThemeItem{" +
                "name='" + name + '\'' +
                ", selected=" + selected +
                '}';
    }
}
