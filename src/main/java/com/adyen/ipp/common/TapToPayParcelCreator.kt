/*
 * Recreates a ParcelableNfcPosition from a Parcel that holds one enum name; newArray returns the
 * null-filled array that the Parcelable API needs.
 */
package com.adyen.ipp.common

import android.os.Parcel
import android.os.Parcelable
import com.adyen.ipp.api.ui.MerchantUiParameters

internal class TapToPayParcelCreator : Parcelable.Creator<ParcelableNfcPosition> {
    /**
     * A null string throws NullPointerException, and a name that matches no constant throws
     * IllegalArgumentException.
     */
    override fun createFromParcel(parcel: Parcel): ParcelableNfcPosition =
        ParcelableNfcPosition(
            MerchantUiParameters.TapToPayUiParameters.TapToPayAnimationType.Directional.NfcDirectionalPosition
                .valueOf(parcel.readString()!!)
        )

    override fun newArray(size: Int): Array<ParcelableNfcPosition?> = arrayOfNulls(size)
}
