// Stand-in for the Adyen Java API library (not served): the HTTP methods a request names.
package com.adyen.constants;

public final class ApiConstants {
    private ApiConstants() {}

    public enum HttpMethod {
        POST
    }
}
