/*
 * Holds a user's identity, token and organisation, with products_filter_guide starting at 0.
 */
package com.ixlator.android.structure;

public class User {
    public int id;
    public String name;
    public String token;
    public String mobile;
    public String organisation;
    public int products_filter_guide = 0;
}
