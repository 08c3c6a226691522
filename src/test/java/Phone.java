import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as TheMain in MicroEmulator's Headless host, and presses its keys.
 */
final class Phone {

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int BACK = -7;

    static GameLogic start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TheMain"});
        settle();
        return (GameLogic) Display.getDisplay(TheMain.midlet).getCurrent();
    }

    /**
     * Each key goes through the host's display, as the phone's keypad sends it.
     */
    static void press(int... keys) {
        for (int i = 0; i < keys.length; ++i) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            settle();
        }
    }

    /**
     * Waits until the host's event queue has handled all that came before, or 5 seconds once the
     * game has ended and its queue stands still.
     */
    static void settle() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(TheMain.midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            try {
                if (!done[0]) {
                    done.wait(5000);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * What the game shows: its paint into an image of the screen's size, as RGB values.
     */
    static int[] screen(GameLogic game) {
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        game.paint(image.getGraphics());
        int[] rgb = new int[game.screenWidth * game.screenHeight];
        image.getRGB(rgb, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }
}
