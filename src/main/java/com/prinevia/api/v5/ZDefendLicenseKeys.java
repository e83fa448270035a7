/*
 * Forwards the chosen license key name unchanged to f0.b.
 */
package com.prinevia.api.v5;

import androidx.ExplicitUqs.f0;

public class ZDefendLicenseKeys {

    public static void selectLicenseKey(ZDefendLicenseKeyNames licenseKeyName) {
        f0.b(licenseKeyName);
    }
}
