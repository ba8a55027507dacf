package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzba implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(reader);
        String name = null;
        byte[] data = null;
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
                data = SafeParcelReader.createByteArray(reader, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(reader, validateObjectHeader);
        // A parcel missing field 2 or field 3 leaves null, which the constructor rejects.
        return new zzaz(version, name, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaz[size];
    }
}
