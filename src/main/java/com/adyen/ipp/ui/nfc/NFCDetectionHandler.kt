/*
 * Routes NFC tag discoveries to a broadcast receiver while the payment activity is in the
 * foreground, as a lifecycle observer on that activity. onResume turns on foreground dispatch,
 * filtered to tech-discovered actions and the shared techLists, and onPause turns it off and logs
 * how long that took by the injected clock. When the adapter lookup throws or returns null, both
 * callbacks do nothing.
 */
package com.adyen.ipp.ui.nfc

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.i
import com.adyen.ipp.pos.NfcTagReceiver
import com.adyen.ipp.ui.PaymentActivity
import com.adyen.ipp.ui.SystemTime

class NFCDetectionHandler(
    private val activity: PaymentActivity,
    private val systemTime: SystemTime,
    private val logger: Logger
) : DefaultLifecycleObserver {

    /**
     * Mutable, so that the system can add the tag extras to this intent when it sends the
     * broadcast to NfcTagReceiver.
     */
    private val tagDiscoveryIntent = PendingIntent.getBroadcast(
        activity,
        0,
        Intent(activity, NfcTagReceiver::class.java),
        PendingIntent.FLAG_MUTABLE
    )

    private var nfcAdapter = try {
        NfcAdapter.getDefaultAdapter(activity)
    } catch (_: Exception) {
        null
    }

    override fun onPause(owner: LifecycleOwner) {
        val nfcStart = systemTime.currentTimeMillis()
        nfcAdapter?.disableForegroundDispatch(activity)
        val nfcEnd = systemTime.currentTimeMillis()
        logger.i("NFCDetectionHandler", "disableForegroundDispatch complete in ${nfcEnd -nfcStart} ms")
    }
    override fun onResume(owner: LifecycleOwner) {
        nfcAdapter?.enableForegroundDispatch(
            activity,
            tagDiscoveryIntent,
            arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)),
            techLists
        )
    }
}
