// Stand-in for the speech vendor's audio toolkit's shared audio route (not served): held while
// audio is in use and released when the last user is done.
package audio.player;

public class AudioRoute {
    public static AudioRoute instance;
    public boolean held = true;

    public static AudioRoute getInstance() {
        if (instance == null)
            instance = new AudioRoute();
        return instance;
    }

    public void release() {
        held = false;
    }
}
