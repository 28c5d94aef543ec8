/*
 * Wipes downloaded content. It removes asset rows through the content provider, then manifest root
 * records and every DRM key, then optionally the dend and dremoved tables, and finally the files
 * under the media directory. It uses the context and authority from init, so init must run before
 * execute.
 */
package app.task;

import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.backplane.store.DendColumns;
import app.backplane.store.DremovedColumns;
import app.backplane.store.ManifestContract;
import app.download.api.ClientSettings;

import java.io.File;

public class DeleteContentTask extends BaseTask
{
    /**
     * Picks the switch_delete provider path and, like removeSegments, also clears the dend and
     * dremoved tables.
     */
    public final boolean switchDelete;
    public final boolean removeSegments;
    public final ClientSettings state;

    public DeleteContentTask(boolean switchDelete, boolean removeSegments, ClientSettings state)
    {
        this.switchDelete = switchDelete;
        this.removeSegments = removeSegments;
        this.state = state;
    }

    /**
     * Depth-first: each subdirectory is emptied before it is deleted. The directory passed in is
     * kept. listFiles returns null for a non-directory or an I/O error, and the method then
     * returns without doing anything.
     */
    public final void deleteRecursively(File fileOrDirectory)
    {
        File[] files = fileOrDirectory.listFiles();
        if (files == null)
        {
            return;
        }
        for (int file = 0; file < files.length; file++)
        {
            String name = files[file].getPath();
            if (files[file].isDirectory())
            {
                deleteRecursively(files[file]);
            }
            // A failed delete is only logged; the loop carries on with the next entry.
            if (!files[file].delete())
            {
                CnCLogger.Log.warn("File deletion failed for: " + name);
            } else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            {
                CnCLogger.Log.info("File deletion succeeded for: " + name);
            }

        }
    }

    @Override
    public void execute()
    {

        Uri rootUri = Uri.parse("content://" + authority + (switchDelete ? "/assets/switch_delete" : "/assets/delete"));
        int count = context.getContentResolver().delete(rootUri, null, null);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("Removed assets from db: " + count);

        rootUri = ManifestContract.getContentUri(authority);
        count = context.getContentResolver().delete(rootUri, null, null);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("Removed root records from db: " + count);
        ILicenseManager lm = LicenseManager.getLicenseManager(context);
        // All keys are removed whatever the flags.
        lm.removeAllKeys(context);

        if (switchDelete || removeSegments)
        {
            context.getContentResolver().delete(DendColumns.dendUri(authority), null, null);
            context.getContentResolver().delete(DremovedColumns.dremovedUri(authority), null, null);
        }

        // An empty result skips file deletion entirely.
        String rootPath = CommonUtil.StoragePaths
                .getMediaPathIfExists(context, state.getDestinationPath(), state.isDestinationPathFixed());
        if (!TextUtils.isEmpty(rootPath))
        {
            File root = new File(rootPath);
            if (!root.exists())
            {
                CnCLogger.Log.warn("File deletion failed for: " + rootPath);
            } else if (!root.isDirectory())
            {
                CnCLogger.Log.warn("Not the root directory: " + rootPath);
            } else
            {
                // Removes only the contents; the media root directory itself remains.
                deleteRecursively(root);
            }
        }
    }
}
