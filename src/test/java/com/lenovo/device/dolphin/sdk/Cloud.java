package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.cloudstub.CloudServer;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.upload.UploadCache;
import com.lenovo.device.dolphin.sdk.model.InitResult;

import java.lang.reflect.Field;

/**
 * The replacement cloud server, started for a test on a loopback port. The licence check stays in force,
 * so a test that needs the cloud sets Dolphin's init state and the token itself.
 */
public final class Cloud {
    public static final String TOKEN = "test-token";
    private static CloudServer server;

    private Cloud() {
    }

    /** Points the SDK at the replacement server, with a token the server accepts. */
    public static CloudServer connect() throws Exception {
        // The server accepts only this exact authorization value.
        server = new CloudServer("Bearer " + TOKEN);
        // a new server holds none of the images that the SDK remembers having uploaded
        Field uploads = UploadCache.class.getDeclaredField("instance");
        uploads.setAccessible(true);
        // Nulls the static singleton, so the next use of UploadCache starts empty.
        uploads.set(null, null);
        InitState.set(InitResult.Completed);
        TokenManager.rootUrl = server.rootUrl();
        setToken("Bearer", TOKEN);
        return server;
    }

    /** Stops the server and puts the SDK back behind its licence check. */
    public static void disconnect() throws Exception {
        // Only after connect(); server is null until then.
        server.stop();
        InitState.set(InitResult.None);
    }

    /**
     * Writes TokenManager's static fields by reflection, so a test can also set a token the server
     * refuses.
     */
    public static void setToken(String type, String token) throws Exception {
        set("tokenType", type);
        set("accessToken", token);
    }

    private static void set(String name, String value) throws Exception {
        Field field = TokenManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
