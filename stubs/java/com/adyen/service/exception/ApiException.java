// Stand-in for the Adyen Java API library (not served): a call the API answered with an error, with the HTTP status and the body.
package com.adyen.service.exception;

public class ApiException extends Exception {
    private final int statusCode;
    private String responseBody;

    public ApiException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
    public String getResponseBody() { return responseBody; }
    public void setResponseBody(String responseBody) { this.responseBody = responseBody; }
}
