/*
 * Produces Widevine DefaultDrmSessionManagers built with a LicenseCallback bound to the method
 * channel. License errors come back through ErrorHandler, which emits a ThirdPartyError on the
 * stream provider's event mapper when one is set. DrmInfoHolder comes from the Koin root scope on
 * first use via DrmInfoHolderInjection. The device security level is read again on every
 * createDrmSessionManager call to choose the media DRM provider.
 */
package f.h.f.player;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;

import player.drm.DrmInfoHolder;
import player.track.filter.error.ThirdPartyError;
import app.horizon.player.state.EventSinkHolder;
import app.horizon.player.state.TransformingSink;
import app.drm.license2.LicenseCallback;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.core.component.KoinComponent;

public final class DrmSessionFactory implements KoinComponent {
   /**
    * Kotlin Lazy wrapper: the Koin lookup runs on the first getDrmInfoHolder call and its result
    * is reused after that.
    */
   public final Lazy drmInfoHolder$delegate;
   public final MethodChannel methodChannel;
   public final EventSinkHolder streamProvider;
   
   public DrmSessionFactory(MethodChannel methodChannel, EventSinkHolder streamProvider) {
      Intrinsics.checkNotNullParameter(methodChannel, "methodChannel");
      Intrinsics.checkNotNullParameter(streamProvider, "streamProvider");
      this.methodChannel = methodChannel;
      this.streamProvider = streamProvider;
      // Koin must already be started when this runs, because the root scope is fetched eagerly
      // even though the holder itself is resolved later.
      org.koin.core.scope.Scope scope = this.getKoin().getScopeRegistry().getRootScope();
      this.drmInfoHolder$delegate = LazyKt.lazy(new DrmInfoHolderInjection(scope, null, null));
   }
   
   /**
    * Static accessor through which the inner ErrorHandler reaches the stream provider.
    */
   public static final EventSinkHolder getStreamProvider(DrmSessionFactory factory) {
      return factory.streamProvider;
   }
   
   public final DrmInfoHolder getDrmInfoHolder() {
      return (DrmInfoHolder) this.drmInfoHolder$delegate.getValue();
   }
   
   public final DefaultDrmSessionManager createDrmSessionManager() {
      ExoMediaDrm.Provider provider;
      // The media DRM provider depends on the device's Widevine security level.
      if (Intrinsics.areEqual(this.getDrmInfoHolder().getCurrentWideVineDeviceSecurityLevel(), "L1")) {
         // Only the exact string "L1" picks DEFAULT_PROVIDER; null, "L3" or any other level falls
         // to L3_PROVIDER.
         provider = FrameworkMediaDrm.DEFAULT_PROVIDER;
      } else {
         provider = FrameworkMediaDrm.L3_PROVIDER;
      }
      
      Intrinsics.checkNotNullExpressionValue(provider, "if (drmInfoHolder.curren\u2026EFAULT_PROVIDER\n        }");
      DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
      builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, provider);
      // Multi-session is off, so the manager may not hold several sessions at the same time.
      builder.setMultiSession(false);
      builder.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy());
      // Each manager gets its own ErrorHandler, which looks up the event mapper only when an error
      // arrives, so a mapper set later is still used.
      Function1 errorHandler = new DrmSessionFactory.ErrorHandler();
      LicenseCallback licenseCallback = new LicenseCallback(this.methodChannel, errorHandler);
      DefaultDrmSessionManager manager = builder.build(licenseCallback);
      Intrinsics.checkNotNullExpressionValue(manager, "DefaultDrmSessionManager\u2026rorMessage)) }\n        ))");
      return manager;
   }
   
   @Override
   public org.koin.core.Koin getKoin() {
      return KoinComponent.DefaultImpls.getKoin(this);
   }
   
   // Reports license errors to the stream provider's event mapper.
   final class ErrorHandler extends Lambda implements Function1 {
      
      ErrorHandler() {
         super(1);
      }
      
      @Override
      public Object invoke(Object p1) {
         // The callback's argument is cast to String, so LicenseCallback must pass the message
         // text.
         this.reportError((String) p1);
         return Unit.INSTANCE;
      }
      
      public final void reportError(String errorMessage) {
         TransformingSink eventMapper = getStreamProvider(DrmSessionFactory.this).getEventMapper();
         // With no event mapper the error is dropped without any report.
         if (eventMapper != null) {
            eventMapper.emit(new ThirdPartyError(1, errorMessage));
         }
         
      }
   }
   
   // Resolves the DrmInfoHolder from the Koin scope on first access.
   public static final class DrmInfoHolderInjection extends Lambda implements kotlin.jvm.functions.Function0 {
      public final org.koin.core.scope.Scope scope;
      public final org.koin.core.qualifier.Qualifier qualifier;
      public final kotlin.jvm.functions.Function0 parameters;
      
      public DrmInfoHolderInjection(org.koin.core.scope.Scope scope, org.koin.core.qualifier.Qualifier qualifier, kotlin.jvm.functions.Function0 parameters) {
         super(0);
         this.scope = scope;
         this.qualifier = qualifier;
         this.parameters = parameters;
      }
      
      @Override
      public final Object invoke() {
         // Looks up DrmInfoHolder by class with the qualifier and parameter supplier given at
         // construction, both null from DrmSessionFactory.
         return scope.get(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(DrmInfoHolder.class), qualifier, parameters);
      }
   }
}
