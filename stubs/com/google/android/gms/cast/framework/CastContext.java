// Stand-in for the Play services cast framework's CastContext (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt). As on a device, the options come from the
// OptionsProvider that the manifest names.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    public final CastOptions castOptions;
    private final SessionManager sessionManager;

    CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(castOptions);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext(loadOptions(context.getApplicationContext()));
        }
        return instance;
    }

    private static CastOptions loadOptions(Context context) {
        String providerName = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                providerName = info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            if (providerName == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).getDeclaredConstructor().newInstance();
            return provider.getCastOptions(context);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to load " + providerName, e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    // The stand-in ends sessions only with status 0, for which no reason is known.
    public int getCastReasonCodeForCastStatusCode(int statusCode) {
        return 0;
    }
}
