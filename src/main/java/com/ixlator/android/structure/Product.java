package com.ixlator.android.structure;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each extra map is read by the keys "label_fa" and "value". imageDownloaded holds a 0-100
 * percentage, and downloadCompleted is set at 100.
 */
public class Product {
    public int id;
    public int imageDownloaded = 0;
    public boolean downloadCompleted = false;
    public String image;
    public String thumbnail;
    public String code;
    public String category_title;
    public JSONObject details;
    public String h_plan;
    public String c_plan;
    public ArrayList<ProductOptions> options;
    public ArrayList<Map<String,String>> extra;
    public ArrayList<ProductImages> images;
    public ArrayList<Product> relatedProducts;
    public ArrayList<Product> storeProducts;
}
