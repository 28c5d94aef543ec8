/*
 * Exposes an AccountAuthenticator to the system through a bound service: each onBind returns the
 * authenticator's binder. The authenticator is built lazily on the first bind and the same
 * instance is reused for the rest of the service's life.
 */
package com.melvato.horizon_platform_migration.session.mobile.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import f.p.session.store.account.AccountAuthenticator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class AccountAuthenticatorService extends Service {
    /**
     * Built from the application context rather than from the service itself.
     */
    public final Lazy authenticatorLazy = LazyKt.lazy(new Function0<AccountAuthenticator>() {
        @Override
        public AccountAuthenticator invoke() {
            return new AccountAuthenticator(AccountAuthenticatorService.this.getApplicationContext());
        }
    });

    public final AccountAuthenticator getAuthenticator() {
        return (AccountAuthenticator) this.authenticatorLazy.getValue();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return getAuthenticator().getIBinder();
    }
}
