package release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseInfoTest {

    @Test
    public void versionComesFromTheResourcesFoundByName() {
        Context context = RuntimeEnvironment.getApplication();
        ReleaseInfo.loadReleaseInfo(context);
        assertTrue(ReleaseInfo.loaded);
        assertEquals(context.getString(context.getResources().getIdentifier("release_version", "string", context.getPackageName())), ReleaseInfo.releaseVersion);
    }
}
