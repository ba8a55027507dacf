package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzaw implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(reader);
        int count = 0;
        String name = null;
        int version = 0;
        // Fields may arrive in any order. Unknown ids are skipped, and absent fields keep the
        // defaults 0 and null.
        while (reader.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(reader);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(reader, readHeader);
            } else if (fieldId == 2) {
                name = SafeParcelReader.createString(reader, readHeader);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(reader, readHeader);
            } else {
                count = SafeParcelReader.readInt(reader, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(reader, validateObjectHeader);
        // A parcel without field 2 leaves name null, which the constructor rejects. A missing
        // count becomes 0.
        return new zzav(version, name, count);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzav[size];
    }
}
