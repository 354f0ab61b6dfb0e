package com.veldavex.sdk;

/**
 * Holds the settings the app starts the SDK with: app id, secret key and user id. The request URLs
 * are built from them.
 */
public class SdkSettings {
    private static SdkSettings instance;
    private String appId;
    private String secretKey;
    private String userId;

    public static synchronized SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        return instance;
    }

    public void init(String appId, String secretKey, String userId) {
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
