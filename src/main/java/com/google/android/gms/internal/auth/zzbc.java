package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzbc implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel reader) {
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(reader);
        String name = null;
        int version = 0;
        PendingIntent pendingIntent = null;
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
                // Field 3 is rebuilt through PendingIntent.CREATOR.
                pendingIntent = SafeParcelReader.createParcelable(reader, readHeader, PendingIntent.CREATOR);
            }
        }
        SafeParcelReader.ensureAtEnd(reader, validateObjectHeader);
        // A parcel missing field 2 or field 3 leaves null, which the constructor rejects.
        return new zzbb(version, name, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzbb[size];
    }
}
