package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzay implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(reader);
        int version = 0;
        String name = null;
        // Reads fields until the end position. Unknown ids are skipped, so absent fields keep the
        // defaults 0 and null.
        while (reader.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(reader);
            int fieldId = SafeParcelReader.getFieldId(readHeader);
            if (fieldId == 1) {
                version = SafeParcelReader.readInt(reader, readHeader);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(reader, readHeader);
            } else {
                name = SafeParcelReader.createString(reader, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(reader, validateObjectHeader);
        // A parcel without field 2 leaves name null, which the constructor rejects.
        return new zzax(version, name);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzax[size];
    }
}
