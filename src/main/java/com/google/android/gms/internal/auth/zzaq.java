package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

public final class zzaq extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    final int zza;
    public final String zzb;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzar: 1 for the version, 2 for the string.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.zza);
        SafeParcelWriter.writeString(out, 2, this.zzb, false);
        SafeParcelWriter.finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The version argument is ignored and zza is always 1. A null value throws
     * NullPointerException.
     */
    zzaq(int version, String value) {
        this.zza = 1;
        this.zzb = Preconditions.checkNotNull(value);
    }

    public zzaq(String value) {
        this(1, value);
    }
}
