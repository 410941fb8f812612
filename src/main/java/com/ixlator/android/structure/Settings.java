/*
 * Holds contact details as strings. Only website starts with a preset value, and every other field
 * starts null.
 */
package com.ixlator.android.structure;

public class Settings {
    public String address_fa;
    public String address_en;
    public String phone;
    public String email;
    public String fax;
    public String website = "http://www.company.example";
    public String telegram;
    public String whatsapp;
}
