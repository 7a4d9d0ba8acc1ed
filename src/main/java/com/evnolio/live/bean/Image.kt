/*
 * Carries a picked picture's path between screens as a Parcelable holding just that one string.
 */
package com.evnolio.live.bean

import android.os.Parcel
import android.os.Parcelable

/** A picture picked on the device: its local file path. */
class Image(var path: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Image> {
            // Reads the one string writeToParcel wrote, so the two must change together.
            override fun createFromParcel(source: Parcel) = Image(source.readString())
            override fun newArray(size: Int) = arrayOfNulls<Image>(size)
        }
    }
}
