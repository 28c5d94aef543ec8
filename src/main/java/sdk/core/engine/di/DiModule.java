package sdk.core.engine.di;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The roots of the SDK's object graph: the application context and the SDK authority that the
 * manifest names.
 */
public class DiModule {
    public final Context context;

    public DiModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context provideContext() {
        return context;
    }

    public String provideAuthority() {
        return CommonUtil.getClientPackage(context);
    }
}
