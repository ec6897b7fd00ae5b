/*
 * Holds a named group of theme items plus the ThemeType number it came from. The list is copied on
 * construction, but getItems returns that copy itself, so adapters change the selection flags on
 * it directly.
 */
package com.telrizo.tape.theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TapeThemeCategory implements Serializable {
    private final String name;
    private final List<TapeThemeItem> items;
    private final int type;

    public TapeThemeCategory(String name, List<TapeThemeItem> items, int type) {
        this.name = name;
        this.items = new ArrayList<>(items);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public List<TapeThemeItem> getItems() {
        return items;
    }

    public int getType() {
        return type;
    }
}
