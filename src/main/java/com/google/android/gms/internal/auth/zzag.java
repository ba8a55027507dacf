package com.google.android.gms.internal.auth;

import android.accounts.Account;
import android.os.RemoteException;

import com.google.android.gms.auth.account.zze;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

final class zzag extends BaseImplementation.ApiMethodImpl {
    final Account zza;

    /**
     * auth is not stored. Only account is kept, for use in doExecute.
     */
    zzag(zzal auth, Api api, GoogleApiClient client, Account account) {
        super(api, client);
        this.zza = account;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return new zzak(status);
    }

    /**
     * Sends a zzaf wrapping this call, together with the stored account, to the client's service.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((zze) ((zzam) client).getService()).zze(new zzaf(this), this.zza);
    }

    @Override
    public final void setResult(Object result) {
        super.setResult((Result) result);
    }
}
