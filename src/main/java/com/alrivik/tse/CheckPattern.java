package com.alrivik.tse;

/**
 * Tells whether a mount path holds the TSE (see APHMgr.checkPattern).
 */
public interface CheckPattern {
    boolean check(String path);
}
