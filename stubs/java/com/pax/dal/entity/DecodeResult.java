// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.entity;

/** What the codec decoded in a frame. */
public class DecodeResult {
    private final String content;

    public DecodeResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
