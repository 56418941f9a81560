/*
 * Mutable holder for a single string value kept in the public field payload.
 */
package com.lenovo.device.dolphin.impl.model;

public class Payload {
  public String payload;
}
