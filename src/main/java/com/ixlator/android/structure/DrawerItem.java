/*
 * Pairs an integer icon value with a title string for one drawer entry.
 */
package com.ixlator.android.structure;

public class DrawerItem {
    public int icon;
    public String title;
}
