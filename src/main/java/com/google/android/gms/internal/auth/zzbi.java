package com.google.android.gms.internal.auth;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import com.google.android.gms.auth.api.AuthProxy;

/**
 * Subclasses supply only zza. doExecute passes it the client's context and service, and failures
 * become zzbu results.
 */
abstract class zzbi extends BaseImplementation.ApiMethodImpl {
    protected abstract void zza(Context context, zzbh service);

    public zzbi(GoogleApiClient googleApiClient) {
        super(AuthProxy.API, googleApiClient);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return new zzbu(status);
    }

    @Override
    public final void setResult(Object obj) {
        // Narrows the untyped argument to Result. A non-Result value throws ClassCastException.
        super.setResult((Result) obj);
    }

    @Override
    protected final void doExecute(Api.AnyClient anyClient) throws RemoteException {
        // Assumes the client is a zzbe. Any other client throws ClassCastException.
        zzbe authClient = (zzbe) anyClient;
        zza(authClient.getContext(), (zzbh) authClient.getService());
    }
}
