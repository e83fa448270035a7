// Stand-in for the Adyen Java API library (not served): an HTTP answer outside 2xx, with its status and body.
package com.adyen.httpclient;

public class HTTPClientException extends Exception {
    private final int code;
    private final String responseBody;

    public HTTPClientException(String message, int code, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() { return code; }
    public String getResponseBody() { return responseBody; }
}
