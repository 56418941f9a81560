/*
 * Bundles an email address with its type and its rectangle.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

public class ContactEmail {
    public String email;
    public EmailType type;
    public Rect rect;

    public ContactEmail(String e, EmailType t, Rect r) {
        email = e;
        type = t;
        rect = r;
    }
}
