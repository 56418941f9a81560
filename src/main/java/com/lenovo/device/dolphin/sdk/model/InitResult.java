/*
 * Lists the three results that InitCallback.onSuccess can deliver.
 */
package com.lenovo.device.dolphin.sdk.model;

public enum InitResult {
    Completed,
    LocalOnly,
    None
}
