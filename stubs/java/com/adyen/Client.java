// Stand-in for the Adyen Java API library (not served): a Config and the HTTP client that sends with it.
package com.adyen;

import com.adyen.httpclient.AdyenHttpClient;

public class Client {
    private final Config config;
    private AdyenHttpClient httpClient = new AdyenHttpClient();

    public Client(Config config) {
        this.config = config;
    }

    public Config getConfig() { return config; }
    public AdyenHttpClient getHttpClient() { return httpClient; }
    public void setHttpClient(AdyenHttpClient httpClient) { this.httpClient = httpClient; }
}
