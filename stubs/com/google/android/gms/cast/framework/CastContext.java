// Stand-in for the Play services cast framework's CastContext (play-services-cast-framework is not
// served; a cast receiver on the network is not rebuilt). As on a device, the options come from the
// OptionsProvider that the manifest names, a discovered cast device is a media route of the receiver
// app, and selecting that route starts a session on the device.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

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
            CastContext castContext = new CastContext(loadOptions(context.getApplicationContext()));
            MediaRouter.getInstance(context).addCallback(new MediaRouteSelector.Builder()
                    .addControlCategory(castContext.routeCategory()).build(), new MediaRouter.Callback() {
                @Override
                public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                    CastDevice device = CastDevice.getFromBundle(route.getExtras());
                    if (device != null) {
                        castContext.sessionManager.startSession(device);
                    }
                }
            }, 0);
            instance = castContext;
        }
        return instance;
    }

    /** Stands for discovery finding a cast device on the network, which offers the receiver app. */
    public MediaRouter.RouteInfo addDiscoveredDevice(Context context, CastDevice device) {
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        return MediaRouter.getInstance(context).addProviderRoute(device.getDeviceId(), device.getFriendlyName(),
                routeCategory(), extras);
    }

    private String routeCategory() {
        return CastMediaControlIntent.categoryForCast(castOptions.receiverApplicationId);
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
