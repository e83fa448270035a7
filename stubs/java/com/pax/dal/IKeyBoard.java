// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

/** The keypad. */
public interface IKeyBoard {
    void clear();

    boolean isHit();

    int getKey();
}
