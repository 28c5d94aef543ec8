/*
 * Callback receiving a text message as a single string.
 */
package app.cast.player;

public interface MessageListener {
    public void onText(String str);
}
