package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

public final class zzbb extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzbb> CREATOR = new zzbc();
    final int zza;
    public final String zzb;
    public final PendingIntent zzc;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzbc: 1 for the version, 2 for the name, 3 for the
        // PendingIntent.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.zza);
        SafeParcelWriter.writeString(out, 2, this.zzb, false);
        // The PendingIntent is written with the caller's flags.
        SafeParcelWriter.writeParcelable(out, 3, this.zzc, flags, false);
        SafeParcelWriter.finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The version argument is ignored and zza is always 1. A null name or null pendingIntent
     * throws NullPointerException.
     */
    zzbb(int version, String name, PendingIntent pendingIntent) {
        this.zza = 1;
        this.zzb = Preconditions.checkNotNull(name);
        this.zzc = Preconditions.checkNotNull(pendingIntent);
    }

    public zzbb(String name, PendingIntent pendingIntent) {
        this(1, name, pendingIntent);
    }
}
