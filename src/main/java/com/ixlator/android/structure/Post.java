/*
 * PostsAdapter shows title, thumbnail and imageDownloaded from this type, and Gson serializes the
 * whole object for PostActivity.
 */
package com.ixlator.android.structure;

public class Post {
    public int id;
    public int imageDownloaded = 0;
    public boolean downloadCompleted = false;
    public String thumbnail;
    public String image;
    public String title;
    public String content;
    public String category_title;
}
