/*
 * Reads an optional Parcelable from a Parcel: an int flag comes first, then the object as read by
 * the given creator. It also checks that a Parcel has been fully read, and throws
 * BadParcelableException if any bytes remain.
 */
package com.google.android.gms.internal.base;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class zac {
    public static final int $r8$clinit = 0;

    static {
        Class<zac> clazz = zac.class;
        ClassLoader classLoader = clazz.getClassLoader();
    }

    public static Parcelable zaa(Parcel parcel, Parcelable.Creator creator) {
        // A zero flag means null was written in place of the object. Any other value makes the
        // creator read the object from the current position.
        if (parcel.readInt() == 0) {
            return null;
        }
        Parcelable toReturn = (Parcelable) creator.createFromParcel(parcel);
        return toReturn;
    }

    public static void zad(Parcel parcel) {
        int unreadBytes = parcel.dataAvail();

        if (unreadBytes > 0) {
            int unreadBytesStringSize = String.valueOf(unreadBytes).length();
            // The 45 is the exact length of the fixed prefix, including its trailing space, so the
            // capacity fits the prefix plus the digits of the count.
            StringBuilder message = new StringBuilder(unreadBytesStringSize + 45);
            message.append("Parcel data not fully consumed, unread size: ").append(unreadBytes);
            throw new BadParcelableException(message.toString());
        }
    }
}
