/*
 * Parcelable value for a static front tap-to-pay kiosk animation that is defined entirely by its
 * NFC position. Equality, hashing and parceling all use only position.
 */
package com.adyen.ipp.common

import android.os.Parcel
import android.os.Parcelable
import com.adyen.ipp.api.ui.MerchantUiParameters.KioskModeUiParameters.TapToPayKioskAnimationType

class TapToPayStaticFrontAnimation(override val position: TapToPayKioskAnimationType.Front.NfcFrontPosition) : TapToPayKioskAnimationType.Front.Static {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TapToPayStaticFrontAnimation> = TapToPayStaticFrontAnimationCreator()
    }
    override fun hashCode(): Int {
        return position.hashCode()
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TapToPayStaticFrontAnimation)
            return false
        return (position == other.position)
    }
    override fun toString(): String {
        return ("TapToPayKioskStaticFrontAnimationType(" + "position=" + position) + ")"
    }
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the position's name is written, so the creator must rebuild the position from that
        // name.
        dest.writeString(position.name)
    }
}
