// Stand-in for the TSE SDK com.dravozo.wormapi (a device SDK, not served): the users that log in.
package com.dravozo.wormapi;

public enum WormUserId {
    WORM_USER_ADMIN
}
