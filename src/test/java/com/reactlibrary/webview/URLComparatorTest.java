/*
 * Pins what URLComparator.areUrlsEqual treats as the same page. Scheme and host case, query order
 * and the timestamp parameter are ignored, while query values, extra parameters, host and path
 * count; URLs without a host, and one with a space, compare without throwing.
 */
package com.reactlibrary.webview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class URLComparatorTest {
    @Test
    public void queryOrderAndTimestampDoNotCountButValuesHostAndPathDo() {
        assertTrue(URLComparator.areUrlsEqual("http://localhost:8888/pos?cn=de&os=android&timestamp=1",
                "HTTP://LocalHost:8888/pos?timestamp=2&os=android&cn=de"));
        assertTrue(URLComparator.areUrlsEqual("http://h/p?a=1&timestamp=5", "http://h/p?a=1"));
        assertFalse(URLComparator.areUrlsEqual("http://h/p?a=1", "http://h/p?a=2"));
        // An extra parameter with an empty value still makes the URLs differ.
        assertFalse(URLComparator.areUrlsEqual("http://h/p?a=1", "http://h/p?a=1&b="));
        assertFalse(URLComparator.areUrlsEqual("http://h/p", "http://h/q"));
        assertFalse(URLComparator.areUrlsEqual("http://h/p", "http://g/p"));
    }

    @Test
    public void urlsWithoutHostCompareWithoutThrowing() {
        assertTrue(URLComparator.areUrlsEqual("about:blank", "about:blank"));
        assertFalse(URLComparator.areUrlsEqual("about:blank", "about:srcdoc"));
        assertFalse(URLComparator.areUrlsEqual("http://h/p", "about:blank"));
        assertTrue(URLComparator.areUrlsEqual("file:///sdcard/a.html?x=1", "file:///sdcard/a.html?x=1"));
        // A space is not allowed in a URI; the comparison answers false rather than throwing.
        assertFalse(URLComparator.areUrlsEqual("http://h/a b", "http://h/p"));
    }
}
