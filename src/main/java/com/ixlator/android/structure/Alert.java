/*
 * Holds an alert's title, content, and image and thumbnail strings, with download progress
 * starting at 0.
 */
package com.ixlator.android.structure;

public class Alert {
    public int id;
    public int imageDownloaded = 0;
    public boolean downloadCompleted = false;
    public String image;
    public String thumbnail;
    public String title;
    public String content;
}
