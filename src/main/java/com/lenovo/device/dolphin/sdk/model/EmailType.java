/*
 * Lists the two kinds an email entry can be tagged with.
 */
package com.lenovo.device.dolphin.sdk.model;

public enum EmailType {
    HOME, WORK
}
