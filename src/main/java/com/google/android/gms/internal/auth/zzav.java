package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

public final class zzav extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    public final int zzc;
    final int zza;
    public final String zzb;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzaw: 1 for the version, 2 for the name, 3 for the
        // count.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.zza);
        SafeParcelWriter.writeString(out, 2, this.zzb, false);
        SafeParcelWriter.writeInt(out, 3, this.zzc);
        SafeParcelWriter.finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The version argument is ignored and zza is always 1. A null name throws
     * NullPointerException.
     */
    zzav(int version, String name, int count) {
        this.zza = 1;
        this.zzb = Preconditions.checkNotNull(name);
        this.zzc = count;
    }

    public zzav(String name, int count) {
        this(1, name, count);
    }
}
