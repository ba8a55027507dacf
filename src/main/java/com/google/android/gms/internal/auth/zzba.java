package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import b6.b_2;

public final class zzba implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = b_2.M(reader);
        String name = null;
        byte[] data = null;
        int version = 0;
        // Fields may arrive in any order. Unknown ids are skipped, and absent fields keep the
        // defaults 0 and null.
        while (reader.dataPosition() < validateObjectHeader) {
            int readHeader = b_2.D(reader);
            int fieldId = b_2.v(readHeader);
            if (fieldId == 1) {
                version = b_2.F(reader, readHeader);
            } else if (fieldId == 2) {
                name = b_2.p(reader, readHeader);
            } else if (fieldId != 3) {
                b_2.L(reader, readHeader);
            } else {
                data = b_2.g(reader, readHeader);
            }
        }
        b_2.u(reader, validateObjectHeader);
        // A parcel missing field 2 or field 3 leaves null, which the constructor rejects.
        return new zzaz(version, name, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaz[size];
    }
}
