package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

public final class zzaz extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzaz> CREATOR = new zzba();
    public final byte[] zzc;
    final int zza;
    public final String zzb;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzba: 1 for the version, 2 for the name, 3 for the
        // byte array.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.zza);
        SafeParcelWriter.writeString(out, 2, this.zzb, false);
        SafeParcelWriter.writeByteArray(out, 3, this.zzc, false);
        SafeParcelWriter.finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The version argument is ignored and zza is always 1. A null name or null data throws
     * NullPointerException.
     */
    zzaz(int version, String name, byte[] data) {
        this.zza = 1;
        this.zzb = Preconditions.checkNotNull(name);
        this.zzc = Preconditions.checkNotNull(data);
    }

    public zzaz(String name, byte[] data) {
        this(1, name, data);
    }
}
