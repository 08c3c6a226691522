import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TheMain extends MIDlet {

    public static TheMain midlet;
    private GameLogic game;

    /**
     * The first call creates the game; a later one resumes it.
     */
    protected final void startApp() {
        if (game == null) {
            midlet = this;
            game = new GameLogic();
        } else {
            game.resume();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected final void pauseApp() {
        game.onDeviceUnavailable();
    }

    protected final void destroyApp(boolean unconditional) {
        game.frameSet.release();
        try {
            game.player.close();
        } catch (Exception e) {
            // No player was made.
        }
    }
}
