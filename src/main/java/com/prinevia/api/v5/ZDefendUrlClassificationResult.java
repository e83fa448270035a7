/*
 * Holds one URL classification: the URL, the threat (null when none) and an inspection mode fixed
 * when the object is built. Category and phishing checks return "" or false when there is no
 * threat.
 */
package com.prinevia.api.v5;

import androidx.ExplicitUqs.D;
import androidx.ExplicitUqs.J_2;
import androidx.ExplicitUqs.i0;

public class ZDefendUrlClassificationResult {
    private final String url;
    private final ZDefendThreat threat;
    private final ZContentInspectionMode contentInspectionMode;

    public ZDefendUrlClassificationResult(String url, i0 threat) {
        this.url = url;
        this.threat = threat;
        // A true Boolean for the content_filter.enabled key selects CONTENT_FILTERING, otherwise
        // PHISHING; it is not read again later.
        this.contentInspectionMode = (((Boolean) D.a("com.prinevia.zdetection.content_filter.enabled", false)).booleanValue() ? ZContentInspectionMode.CONTENT_FILTERING : ZContentInspectionMode.PHISHING);
    }

    public String getContentCategory() {
        return this.threat != null ? (String) J_2.a(((i0) this.threat).b, "localized_category_name", "") : "";
    }

    public ZContentInspectionMode getContentInspectionMode() {
        return this.contentInspectionMode;
    }

    public ZDefendThreat getThreat() {
        return this.threat;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isPhishing() {
        // Phishing means the threat's internalName starts with "zphish_".
        return this.threat != null && ((String) J_2.a(((i0) this.threat).a, "internalName", "")).startsWith("zphish_");
    }

    public boolean isSafe() {
        return this.threat == null;
    }

    @Override
    public String toString() {
        if (isSafe()) {
            return this.url + " - SAFE";
        }
        return this.url + "\n" + this.threat;
    }
}
