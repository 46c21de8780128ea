/*
 * Plain mutable holder for a row's index, title and drawable resource id.
 */
package com.torneto.scaryfaceswap.adapter;

public final class AppListItem {
    public int index;
    public String title;
    public int imageRes;

    public AppListItem(int index, String title, int imageRes) {
        this.index = index;
        this.title = title;
        this.imageRes = imageRes;
    }

}
