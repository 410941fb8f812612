/*
 * Holds a category id and name, with the count kept as a string.
 */
package com.ixlator.android.structure;

public class PostCategory {
    public int id;
    public String count;
    public String category;
}
