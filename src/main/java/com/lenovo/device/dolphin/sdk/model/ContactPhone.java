/*
 * Bundles a phone number with its type and its rectangle.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

public class ContactPhone {
    public String phone;
    public PhoneType type;
    public Rect rect;

    public ContactPhone(String p, PhoneType t, Rect r) {
        phone = p;
        type = t;
        rect = r;
    }
}
