@file:JvmName("NFCDetectionHandlerKt")

package com.adyen.ipp.ui.nfc

import ipp_pm.Loader

// Tech lists passed to enableForegroundDispatch; not assigned in Kotlin code.
@JvmField
var techLists: Array<Array<String>>? = null

private external fun `$ipp_pm$COI`()

private val nativeInit = run {
    Loader.l(-344193605)
    `$ipp_pm$COI`()
}
