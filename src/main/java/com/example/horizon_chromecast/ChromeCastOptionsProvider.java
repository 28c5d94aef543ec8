package com.example.horizon_chromecast;

import android.content.Context;
import android.net.Uri;

import channel.bridge.ActionSpec;

import f.j.a.c.d.h_2;
import f.j.a.c.d.l_2;
import f.j.a.c.d.u.e_2;
import f.j.a.c.d.u.q_2;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.koin.core.component.KoinComponent;

public final class ChromeCastOptionsProvider implements e_2, KoinComponent {

    public final Lazy castManager;

    public ChromeCastOptionsProvider() {
        this.castManager = LazyKt.lazy(new CastInstanceResolver(getKoin().getScopeRegistry().getRootScope(), null, null));
    }

    public final ActionSpec getCastManager() {
        return (ActionSpec) this.castManager.getValue();
    }

    @Override
    public List<q_2> getAdditionalSessionProviders(Context context) {
        return null;
    }

    @Override
    public f.j.a.c.d.u.b getCastOptions(Context context) {
        f.j.a.c.d.u.r.g_2.a controlsBuilder = new f.j.a.c.d.u.r.g_2.a();
        controlsBuilder.d(getCastManager().getTitle());
        controlsBuilder.c(getCastManager().getRequestCode());
        controlsBuilder.b(CollectionsKt.listOf(new String[]{
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.DISCONNECT"
        }), new int[]{0, 1});
        f.j.a.c.d.u.r.g_2 controls = controlsBuilder.a();

        f.j.a.c.d.u.r.a.a_2 mediaBuilder = new f.j.a.c.d.u.r.a.a_2();
        mediaBuilder.b(new CastImagePicker());
        mediaBuilder.c(controls);
        f.j.a.c.d.u.r.a mediaOptions = mediaBuilder.a();

        f.j.a.c.d.u.b.a castOptionsBuilder = new f.j.a.c.d.u.b.a();
        castOptionsBuilder.d(getCastManager().getDescription());
        h_2.a subOptionsBuilder = new h_2.a();
        subOptionsBuilder.b(true);
        h_2 launchOptions = subOptionsBuilder.a();
        castOptionsBuilder.c(launchOptions);
        castOptionsBuilder.e(true);
        castOptionsBuilder.b(mediaOptions);
        f.j.a.c.d.u.b options = castOptionsBuilder.a();

        return options;
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    public static final class CastImagePicker extends f.j.a.c.d.u.r.c {
        @Override // f.j.a.c.d.u.r.c
        public f.j.a.c.f.m.a b(l_2 mediaMetadata, f.j.a.c.d.u.r.b imageHints) {
            Intrinsics.checkNotNullParameter(imageHints, "imageHints");
            if (mediaMetadata != null && mediaMetadata.V2()) {
                List images = mediaMetadata.R2();
                // With several images, a non-zero hint type selects the second one
                return images.size() != 1 ? (f.j.a.c.f.m.a) (imageHints.b() != 0 ? images.get(1) : images.get(0)) : (f.j.a.c.f.m.a) images.get(0);
            } else {
                return new f.j.a.c.f.m.a(Uri.EMPTY);
            }
        }
    }
}
