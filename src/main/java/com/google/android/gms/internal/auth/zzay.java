package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import b6.b_2;

public final class zzay implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = b_2.M(reader);
        int version = 0;
        String name = null;
        // Reads fields until the end position. Unknown ids are skipped, so absent fields keep the
        // defaults 0 and null.
        while (reader.dataPosition() < validateObjectHeader) {
            int readHeader = b_2.D(reader);
            int fieldId = b_2.v(readHeader);
            if (fieldId == 1) {
                version = b_2.F(reader, readHeader);
            } else if (fieldId != 2) {
                b_2.L(reader, readHeader);
            } else {
                name = b_2.p(reader, readHeader);
            }
        }
        b_2.u(reader, validateObjectHeader);
        // A parcel without field 2 leaves name null, which the constructor rejects.
        return new zzax(version, name);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzax[size];
    }
}
