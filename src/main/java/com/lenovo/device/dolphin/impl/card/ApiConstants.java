/*
 * Holds shared string constants: REST path pieces that are appended to a server root URL, the
 * authorization header name, and a model name.
 */
package com.lenovo.device.dolphin.impl.card;

public class ApiConstants {
    public static String apiImagesPath = "apis/smartcamera/v1.0/images/";

    public static String borderInfoSuffix = "/enhancement/border/info";

    public static String borderContentSuffix = "/enhancement/border/content";

    public static String pageDewarpSuffix = "/pagedewarp";

    public static String authorizationHeader = "Authorization";

    public static String ctpnModelName = "ctpn";
}
