/*
 * Rebuilds a TapToPayParcelable from a parcel by reading one string and matching it to an
 * NfcFrontPosition constant name.
 */
package com.adyen.ipp.common

import android.os.Parcel
import android.os.Parcelable

import com.adyen.ipp.api.ui.MerchantUiParameters

internal class NfcPositionParcelCreator : Parcelable.Creator<TapToPayParcelable> {
    /**
     * A null string throws at !!, and a name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    override fun createFromParcel(parcel: Parcel) = TapToPayParcelable(MerchantUiParameters.TapToPayUiParameters.TapToPayAnimationType.Front.NfcFrontPosition.valueOf(parcel.readString()!!))
    override fun newArray(size: Int) = arrayOfNulls<TapToPayParcelable>(size)
}
