package com.veldavex.sdk;

/**
 * Holds the settings the app starts the SDK with: app id, secret key and user id. The request URLs
 * are built from them.
 */
public class e_2 {
    private static e_2 instance;
    private String appId;
    private String secretKey;
    private String userId;

    public static synchronized e_2 a() {
        if (instance == null) {
            instance = new e_2();
        }
        return instance;
    }

    public void a(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getUserId() {
        return userId;
    }
}
