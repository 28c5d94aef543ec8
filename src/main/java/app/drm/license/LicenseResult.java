/*
 * Common return type of the license loader's lookup methods; LicenseInfo extends it.
 */
package app.drm.license;

public abstract class LicenseResult {
}
