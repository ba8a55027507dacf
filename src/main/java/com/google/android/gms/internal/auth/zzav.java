package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import b6.a_2;
import b6.c_2;

import com.google.android.gms.common.internal.Preconditions;

public final class zzav extends a_2 {
    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    public final int zzc;
    final int zza;
    public final String zzb;

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Field ids must match those read in zzaw: 1 for the version, 2 for the name, 3 for the
        // count.
        int beginObjectHeader = c_2.a(out);
        c_2.u(out, 1, this.zza);
        c_2.E(out, 2, this.zzb, false);
        c_2.u(out, 3, this.zzc);
        c_2.b(out, beginObjectHeader);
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
