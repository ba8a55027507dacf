package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.common.internal.Preconditions;

public final class zzax extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzax> CREATOR = new zzay();
    final int zza;
    public final String zzb;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzay: 1 for the version, 2 for the name.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.zza);
        SafeParcelWriter.writeString(out, 2, this.zzb, false);
        SafeParcelWriter.finishObjectHeader(out, beginObjectHeader);
    }

    /**
     * The version argument is ignored and zza is always 1. A null name throws
     * NullPointerException.
     */
    zzax(int version, String name) {
        this.zza = 1;
        this.zzb = Preconditions.checkNotNull(name);
    }

    public zzax(String name) {
        this(1, name);
    }
}
