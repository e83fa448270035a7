// Stand-in for the Adyen Java API library (not served): the environment a terminal belongs to.
package com.adyen.enums;

public enum Environment {
    TEST,
    LIVE
}
