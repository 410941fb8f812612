/*
 * Data holder for a category: its own, parent and root ids, two title fields, type, image and pdf
 * strings, plus download progress.
 */
package com.ixlator.android.structure;

public class Category {
    public int id;
    public int parent_id;
    public int root_parent;
    public int imageDownloaded = 0;
    public boolean downloadCompleted = false;
    public String image;
    public String title;
    public String title_en;
    public String type;
    public String pdf;
}
