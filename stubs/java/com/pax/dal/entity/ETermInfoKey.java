// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.entity;

/** Keys of the terminal information. */
public enum ETermInfoKey { MODEL }
