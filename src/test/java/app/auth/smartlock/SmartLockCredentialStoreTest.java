package app.auth.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.auth.api.credentials.CredentialRequestResult;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartLockCredentialStoreTest {

    @Test
    public void savedCredentialIsHandedToTheNextRequestAndEmptyPasswordIsSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmartLockCredentialStore store = new SmartLockCredentialStore(activity);
        store.setActivity(activity);
        List<Boolean> saved = new ArrayList<>();

        store.save(1, "bob", "secret", ok -> { saved.add(ok); return Unit.INSTANCE; });
        store.save(1, "ann", "", ok -> { saved.add(ok); return Unit.INSTANCE; });
        List<CredentialRequestResult> results = new ArrayList<>();
        store.requestHint(result -> { results.add(result); return Unit.INSTANCE; });

        assertEquals(List.of(true), saved);
        assertTrue(results.get(0).getStatus().isSuccess());
        assertEquals("bob", results.get(0).getCredential().getId());
        assertEquals("secret", results.get(0).getCredential().getPassword());
    }
}
