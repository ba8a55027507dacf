/*
 * Round-trips the zz request parcelables through a Parcel. Each value writes itself, the parcel is
 * rewound, and the type's CREATOR reads it back so the fields can be compared. A hand-built
 * safe-parcel puts an extra field numbered 9 ahead of the known ones, which checks that a creator
 * skips fields it does not know.
 */
package com.google.android.gms.internal.auth

import android.app.PendingIntent
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthParcelsTest {
    /**
     * Runs the given writer and rewinds to position 0 so the creator reads from the first written
     * byte; without the rewind it would start past the data. The parcel is recycled only after the
     * object is built.
     */
    private fun <T> read(creator: Parcelable.Creator<T>, write: (Parcel) -> Unit): T {
        val parcel = Parcel.obtain()
        write(parcel)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>) =
        read(creator) { value.writeToParcel(it, 0) }

    @Test
    fun requestsReadBackThroughCreatorWithSameFields() {
        assertEquals("token", roundTrip(zzaq("token"), zzaq.CREATOR).zzb)
        val av = roundTrip(zzav("name", 7), zzav.CREATOR)
        assertEquals("name" to 7, av.zzb to av.zzc)
        assertEquals("acct", roundTrip(zzax("acct"), zzax.CREATOR).zzb)
        val az = roundTrip(zzaz("key", byteArrayOf(1, 2, 3)), zzaz.CREATOR)
        assertEquals("key", az.zzb)
        assertArrayEquals(byteArrayOf(1, 2, 3), az.zzc)
        val intent = PendingIntent.getActivity(
            RuntimeEnvironment.getApplication(), 0, Intent("x"), PendingIntent.FLAG_IMMUTABLE)
        val bb = roundTrip(zzbb("pi", intent), zzbb.CREATOR)
        assertEquals("pi" to intent, bb.zzb to bb.zzc)
        // unknown fields are skipped
        val skipped = read(zzav.CREATOR) {
            val header = SafeParcelWriter.beginObjectHeader(it)
            SafeParcelWriter.writeString(it, 9, "junk", false)
            SafeParcelWriter.writeString(it, 2, "name", false)
            // Fields 2 and 3 carry zzb and zzc, so the read must still give name to 5 even though
            // field 9 comes first.
            SafeParcelWriter.writeInt(it, 3, 5)
            SafeParcelWriter.finishObjectHeader(it, header)
        }
        assertEquals("name" to 5, skipped.zzb to skipped.zzc)
    }
}
