// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the unit's error codes.
package com.dravozo.wormapi;

public enum WormError {
    WORM_ERROR_UNKNOWN,
    WORM_ERROR_CLIENT_NOT_REGISTERED,
    WORM_ERROR_WRONG_STATE_NEEDS_SELF_TEST,
    WORM_ERROR_NO_TIME_SET,
    WORM_ERROR_AUTHENTICATION_FAILED,
    WORM_ERROR_NOT_AUTHORIZED,
    WORM_ERROR_TRANSACTION_NOT_STARTED
}
