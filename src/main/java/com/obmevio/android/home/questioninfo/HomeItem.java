package com.obmevio.android.home.questioninfo;

/**
 * One page of the widget menu: icon, title and the item id its click is handled by.
 */
public class HomeItem {
    /**
     * All three values are set once in the constructor; the class has no setters.
     */
    private int iconResId;
    private int titleResId;
    private int itemId;

    public HomeItem(int iconResId, int titleResId, int itemId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.itemId = itemId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getItemId() {
        return itemId;
    }
}
