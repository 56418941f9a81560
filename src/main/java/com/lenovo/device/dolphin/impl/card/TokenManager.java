/*
 * Obtains an access token through NativeAuthen and keeps it, with the server root URL, in static
 * fields shared by the request code. initToken must succeed before getAuthHeaderValue or rootUrl
 * are used; ImageUploader builds its upload URL and Authorization header from them. Gson maps the
 * JSON reply onto TokenResponse.
 */
package com.lenovo.device.dolphin.impl.card;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lenovo.device.dolphin.authentication.NativeAuthen;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

public class TokenManager {

    private static String accessToken = "";
    private static String tokenType = "";
    public static String appId = "";
    public static String appSecret = "";
    public static String rootUrl = "";

    /**
     * Joins type and token with a space, so type Bearer and token abc give "Bearer abc". Before
     * any successful initToken, the result is a single space.
     */
    public static String getAuthHeaderValue() {
        return tokenType + " " + accessToken;
    }

    public static boolean initToken(String appId, String appSecret) {

        // The credentials are stored even if the token request then fails.
        TokenManager.appId = appId;
        TokenManager.appSecret = appSecret;
        String jsonStr = null;
        jsonStr = NativeAuthen.initToken(appId, appSecret);

        // A null or empty reply leaves the previous token and URL in place and reports failure.
        if(jsonStr == null || jsonStr.length() < 1){
            return false;
        }

        // The token response holds credentials, so only its size is logged.
        LoggerImpl.getInstance().info("TokenInit","jsonStr length is "+jsonStr.length());

        Gson gson = new Gson();
        // Fields missing from the JSON come back null and still replace the stored values.
        TokenResponse tokenResponse = gson.fromJson(jsonStr, TokenResponse.class);
        accessToken = tokenResponse.accessToken;
        tokenType = tokenResponse.tokenType;
        rootUrl = tokenResponse.rootUrl;
        LoggerImpl.getInstance().info("TokenInit","token_type is "+tokenResponse.tokenType + ", expires_in is"+tokenResponse.expiresIn
                +" , sRoot_Url is "+ rootUrl);

        return true;
    };

    /**
     * Gson fills this inner class by reflection, so it is never constructed directly. The
     * SerializedName values are the JSON keys.
     */
    private class TokenResponse {
        @SerializedName("access_token")
        public String accessToken;

        @SerializedName("token_type")
        public String tokenType;

        @SerializedName("expires_in")
        public String expiresIn;

        @SerializedName("root_url")
        public String rootUrl;
    }
}
