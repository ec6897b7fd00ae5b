/*
 * Holds one tab of the picker: its title and its categories, kept in a copy of the list passed in
 * so later changes to that list don't affect the page.
 */
package com.telrizo.tape.theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThemePageData implements Serializable {
    private final String title;
    private final List<TapeThemeCategory> categories;

    public ThemePageData(String title, List<TapeThemeCategory> categories) {
        this.title = title;
        this.categories = new ArrayList<>(categories);
    }

    public String getTitle() {
        return title;
    }

    public List<TapeThemeCategory> getCategories() {
        return categories;
    }
}
