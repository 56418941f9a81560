/*
 * Lists the four kinds a phone entry can be tagged with; Contact labels each.
 */
package com.lenovo.device.dolphin.sdk.model;

public enum PhoneType {
    MOBILE, HOME, WORK, FAX
}
