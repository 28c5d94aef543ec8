/*
 * Constant resource ids for the player and ad overlay layouts.
 */
package app.resources;

public final class LayoutIds {
    public static final int playerLayoutId = R.layout.fragment_player;
    public static final int adOverlayLayoutId = R.layout.fragment_ad_overlay;
}
