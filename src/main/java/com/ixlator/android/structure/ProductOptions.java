/*
 * Holds a product option's id, name and price as an integer.
 */
package com.ixlator.android.structure;

public class ProductOptions {
    public int id;
    public String name;
    public int price;
}
