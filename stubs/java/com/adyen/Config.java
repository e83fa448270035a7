// Stand-in for the Adyen Java API library (not served): where and how the terminal is reached.
package com.adyen;

import com.adyen.enums.Environment;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * Only the terminal-endpoint settings exist here; the library's Config also carries credentials
 * such as an API key, which this stub lacks.
 */
public class Config {
    private Environment environment;
    private String terminalApiLocalEndpoint;
    private SSLContext sslContext;
    private HostnameVerifier hostnameVerifier;
    private int connectionTimeoutMillis;
    private int readTimeoutMillis;

    public Environment getEnvironment() { return environment; }
    public void setEnvironment(Environment environment) { this.environment = environment; }
    public String getTerminalApiLocalEndpoint() { return terminalApiLocalEndpoint; }
    public void setTerminalApiLocalEndpoint(String endpoint) { this.terminalApiLocalEndpoint = endpoint; }
    public SSLContext getSSLContext() { return sslContext; }
    public void setSSLContext(SSLContext sslContext) { this.sslContext = sslContext; }
    public HostnameVerifier getHostnameVerifier() { return hostnameVerifier; }
    public void setHostnameVerifier(HostnameVerifier verifier) { this.hostnameVerifier = verifier; }
    public int getConnectionTimeoutMillis() { return connectionTimeoutMillis; }
    public void setConnectionTimeoutMillis(int millis) { this.connectionTimeoutMillis = millis; }
    public int getReadTimeoutMillis() { return readTimeoutMillis; }
    public void setReadTimeoutMillis(int millis) { this.readTimeoutMillis = millis; }
}
