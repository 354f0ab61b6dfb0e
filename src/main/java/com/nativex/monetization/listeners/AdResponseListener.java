package com.nativex.monetization.listeners;

import com.nativex.monetization.models.CacheConfig;

/** This is a listener for Ad Response */
public interface AdResponseListener {

    /**
     * onAdResponse Listener.
     * @param config
     *            CacheConfig config.
     */
    public void onAdResponse(CacheConfig config);
}
