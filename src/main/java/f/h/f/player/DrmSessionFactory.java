package f.h.f.player;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;

import player.drm.DrmInfoHolder;
import player.track.filter.error.ThirdPartyError;
import app.horizon.player.state.EventSinkHolder;
import app.horizon.player.state.TransformingSink;
import app.drm.license2.LicenseCallback;

import f.j.a.b.p2.g0;
import f.j.a.b.p2.i0;
import f.j.a.b.p2.k0;
import f.j.a.b.t0;
import f.j.a.b.z2.t;

import k.a.e.a.i_2;

import m.f_2;
import m.g_2;
import m.o_2;
import m.u.c.l_2;
import m.u.d.j_2;
import m.u.d.k_2;

import q.d.b.c;

/**
 * Builds a fresh DRM session manager per call, with license requests sent through the method
 * channel and license errors reported as ThirdPartyError events.
 */
public final class DrmSessionFactory implements c {
   public final f_2 drmInfoHolder$delegate;
   public final i_2 methodChannel;
   public final EventSinkHolder streamProvider;
   
   public DrmSessionFactory(i_2 methodChannel, EventSinkHolder streamProvider) {
      j_2.f(methodChannel, "methodChannel");
      j_2.f(streamProvider, "streamProvider");
      this.methodChannel = methodChannel;
      this.streamProvider = streamProvider;
      q.d.b.l.a scope = this.getKoin().b();
      // The scope is captured now, but DrmInfoHolder is resolved only when getDrmInfoHolder is
      // first called.
      this.drmInfoHolder$delegate = g_2.a(new DrmInfoHolderInjection(scope, null, null));
   }
   
   public static final EventSinkHolder getStreamProvider(DrmSessionFactory factory) {
      return factory.streamProvider;
   }
   
   public final DrmInfoHolder getDrmInfoHolder() {
      return (DrmInfoHolder) this.drmInfoHolder$delegate.getValue();
   }
   
   public final DefaultDrmSessionManager createDrmSessionManager() {
      g0.c provider;
      // The media DRM provider depends on the device's Widevine security level.
      if (j_2.a(this.getDrmInfoHolder().getCurrentWideVineDeviceSecurityLevel(), "L1")) {
         // Only the exact level "L1" selects i0.d; any other value falls back to k0.d.
         provider = i0.d;
      } else {
         provider = k0.d;
      }
      
      j_2.b(provider, "if (drmInfoHolder.curren\u2026EFAULT_PROVIDER\n        }");
      DefaultDrmSessionManager.b builder = new DefaultDrmSessionManager.b();
      builder.f(t0.d, provider);
      builder.c(false);
      builder.b(new t());
      // Each manager gets its own error handler and license callback, both tied to this factory's
      // channel and stream provider.
      l_2 errorHandler = new DrmSessionFactory.ErrorHandler();
      LicenseCallback licenseCallback = new LicenseCallback(this.methodChannel, errorHandler);
      DefaultDrmSessionManager manager = builder.a(licenseCallback);
      j_2.b(manager, "DefaultDrmSessionManager\u2026rorMessage)) }\n        ))");
      return manager;
   }
   
   @Override
   public q.d.b.a getKoin() {
      return c.a.a(this);
   }
   
   // Reports license errors to the stream provider's event mapper.
   final class ErrorHandler extends k_2 implements l_2 {
      
      ErrorHandler() {
         super(1);
      }
      
      @Override
      public Object b(Object p1) {
         // The argument is cast to String, so a non-String value throws ClassCastException.
         this.reportError((String) p1);
         return o_2.a;
      }
      
      public final void reportError(String errorMessage) {
         TransformingSink eventMapper = getStreamProvider(DrmSessionFactory.this).getEventMapper();
         // With no event mapper present, the error is dropped, not held for later.
         if (eventMapper != null) {
            eventMapper.emit(new ThirdPartyError(1, errorMessage));
         }
         
      }
   }
   
   // Resolves the DrmInfoHolder from the Koin scope on first access.
   public static final class DrmInfoHolderInjection extends k_2 implements m.u.c.a {
      public final q.d.b.l.a scope;
      public final q.d.b.j.a qualifier;
      public final m.u.c.a parameters;
      
      public DrmInfoHolderInjection(q.d.b.l.a scope, q.d.b.j.a qualifier, m.u.c.a parameters) {
         super(0);
         this.scope = scope;
         this.qualifier = qualifier;
         this.parameters = parameters;
      }
      
      @Override
      public final Object e() {
         return scope.d(m.u.d.t.b(DrmInfoHolder.class), qualifier, parameters);
      }
   }
}
