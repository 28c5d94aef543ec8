/*
 * Provides one shared function object that reads the "securityLevel" property string from a
 * FrameworkMediaDrm; DrmInfoHolder passes INSTANCE to queryDrmSession, which releases the instance
 * after the read.
 */
package player.drm;

import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SecurityLevelReader extends Lambda<String> implements Function1<FrameworkMediaDrm, String> {
    public static final SecurityLevelReader INSTANCE = new SecurityLevelReader();

    public SecurityLevelReader() {
        super(1);
    }

    @Override
    public final String invoke(FrameworkMediaDrm it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getPropertyString("securityLevel");
    }
}
