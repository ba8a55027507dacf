package com.google.android.gms.internal.auth;

import android.os.RemoteException;

import com.google.android.gms.auth.account.zze;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

final class zzae extends BaseImplementation.ApiMethodImpl {
    final String zza;

    /**
     * auth is not stored. Only token is kept, for use in doExecute.
     */
    zzae(zzal auth, Api api, GoogleApiClient client, String token) {
        super(api, client);
        this.zza = token;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return new zzai(status, null);
    }

    /**
     * Sends a zzad wrapping this call, together with the stored token, to the client's service.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zze) ((zzam) client).getService()).zzd(new zzad(this), this.zza);
    }

    @Override
    public final void setResult(Object result) {
        super.setResult((Result) result);
    }
}
