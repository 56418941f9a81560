package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.cloudstub.CloudServer;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.model.InitResult;

import java.lang.reflect.Field;

/**
 * The replacement cloud server, started once on a loopback port. The licence check stays in force,
 * so a test that needs the cloud sets Dolphin's init state and the token itself.
 */
public final class Cloud {
    public static final String TOKEN = "test-token";
    private static CloudServer server;

    private Cloud() {
    }

    /** Points the SDK at the replacement server, with a token the server accepts. */
    public static CloudServer connect() throws Exception {
        if (server == null) {
            server = new CloudServer("Bearer " + TOKEN);
        }
        InitState.set(InitResult.Completed);
        TokenManager.rootUrl = server.rootUrl();
        setToken("Bearer", TOKEN);
        return server;
    }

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
