package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import b6.b_2;

public final class zzbc implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = b_2.M(reader);
        String name = null;
        int version = 0;
        PendingIntent pendingIntent = null;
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
                // Field 3 is rebuilt through PendingIntent.CREATOR.
                pendingIntent = b_2.o(reader, readHeader, PendingIntent.CREATOR);
            }
        }
        b_2.u(reader, validateObjectHeader);
        // A parcel missing field 2 or field 3 leaves null, which the constructor rejects.
        return new zzbb(version, name, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzbb[size];
    }
}
