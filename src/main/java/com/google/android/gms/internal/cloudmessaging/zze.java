/*
 * Wraps a Binder handle as an IInterface, and asBinder returns the same handle it was constructed
 * with.
 */
package com.google.android.gms.internal.cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

public final class zze implements IInterface {

    public final IBinder zza;

    public zze(IBinder binder) {
        this.zza = binder;
    }

    @Override
    public final IBinder asBinder() {
        return zza;
    }
}
