package release;

import android.content.Context;
import android.content.res.Resources;

import com.melvato.horizonx.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Release metadata parser
 */
public final class ReleaseInfo {

  public static boolean loaded;

  public static String releaseVersion;

  public static String releaseFullVersion;

  /**
   * Loads release and build information from resources.
   * @param appCtx Application context
   */
  public static void loadReleaseInfo(final Context appCtx) {
    // Later calls return at once, so the fields keep the values read with the first context passed
    // in. The flag is set only after every lookup, so a lookup that throws leaves it false and the
    // next call tries again.
    if (loaded) {
      return;
    }

    int resId;
    Resources resources = appCtx.getResources();

    // Start of version information
    // ----------------------------

        /* Release version. */
    resId =
        resources.getIdentifier("release_version", "string", appCtx.getPackageName());
    // getIdentifier returns 0 when the package has no resource of that name and type, so any
    // non-positive id falls back to the bundled default.
    releaseVersion = resources.getString(resId <= 0 ? R.string.release_version : resId);

        /* Release code. */
    resId =
        resources.getIdentifier("release_version_code", "integer", appCtx.getPackageName());
    resources.getInteger(resId <= 0 ? R.integer.release_version_code : resId);

        /* Full version information. */
    resId =
        resources.getIdentifier("release_full_version", "string", appCtx.getPackageName());
    releaseFullVersion = resources.getString(resId <= 0 ? R.string.release_full_version : resId);

    // End of version information

    // Start of build information
    // --------------------------

        /* Build version/number. */
    resId =
        resources.getIdentifier("release_build_version", "string", appCtx.getPackageName());
    resources.getString(resId <= 0 ? R.string.release_build_version : resId);

        /* Build date. */
    resId =
        resources.getIdentifier("release_build_date", "string", appCtx.getPackageName());
    if (resId > 0) {
      resources.getString(resId);
    } else {
      SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((System.currentTimeMillis())));
    }

        /* Build comment. */
    resId =
        resources.getIdentifier("release_comment", "string", appCtx.getPackageName());
    resources.getString(resId <= 0 ? R.string.release_comment : resId);

    // End of build information

        /* Once loaded, the information is not loaded again. */
    loaded = true;
  }
}
