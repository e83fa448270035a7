// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): what the
// SDK's payment screen shows of the merchant (its logo).
package com.adyen.ipp.api.ui

import androidx.annotation.DrawableRes

class MerchantUiParameters private constructor(@DrawableRes val merchantLogo: Int) {
    companion object {
        fun create(@DrawableRes merchantLogo: Int): MerchantUiParameters = MerchantUiParameters(merchantLogo)
    }
}
