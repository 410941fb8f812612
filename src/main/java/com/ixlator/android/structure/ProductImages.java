/*
 * Pairs an image string with its thumbnail string for one product.
 */
package com.ixlator.android.structure;

public class ProductImages {
    public String image;
    public String thumbnail;
}
