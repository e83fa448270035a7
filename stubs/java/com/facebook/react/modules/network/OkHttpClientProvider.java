// Stand-in for React Native (host runtime, not rebuilt): the client that JS fetch uses.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    private static OkHttpClientFactory factory;
    private static OkHttpClient client;

    public static synchronized void setOkHttpClientFactory(OkHttpClientFactory f) {
        factory = f;
        client = null;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) client = factory != null ? factory.createNewNetworkModuleClient() : new OkHttpClient();
        return client;
    }
}
