/*
 * Fixed PlaybackState that always reports playing, with progress 0.
 */
package app.cast.player;

public final class DefaultCastConfig implements PlaybackState {

  @Override
  public boolean isPlaying() {
    return true;
  }

  @Override
  public int getProgress() {
    return 0;
  }
}
