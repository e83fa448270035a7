// Stand-in for the Adyen Java API library (not served): per-request options; the terminal calls carry none.
package com.adyen.model;

public class RequestOptions {
}
