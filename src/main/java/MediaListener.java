/*
 * Forwards player events to the game and reacts only when the audio device becomes unavailable;
 * game must be assigned before any event arrives.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaListener implements PlayerListener {

    public GameLogic game;

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            game.onDeviceUnavailable();
        }
    }
}
