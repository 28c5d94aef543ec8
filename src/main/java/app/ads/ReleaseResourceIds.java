/*
 * Holds one fixed layout resource identifier as a compile-time constant.
 */
package app.ads;

public final class ReleaseResourceIds {
    public static final int layoutId = 2131427334;
}
