import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Options, music and its interruptions, and help.
 */
public class OptionsTest {

    @Test
    public void volumePagesMoveAndStopAtTheirEnds() {
        GameLogic game = Phone.start();
        // Options, then down past Music off to the Volume column.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(3, game.volume);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(0, game.volume);
        Phone.press(Phone.RIGHT);
        assertEquals(1, game.volume);
        // Up from the Volume column comes back to the line above it, Music off.
        Phone.press(Phone.UP);
        assertEquals(1, game.menu.getCursor());
        // The page stays when the screen is opened again.
        Phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        assertEquals(1, game.menu.getSubIndex(1));
        // Up from the column below one whose line wraps lands on that line.
        MenuList menu = new MenuList(game, game.screenWidth, game.screenHeight);
        menu.addItem("Music on and music off", 0, 3, 40, 1, false);
        menu.addItem(StringTable.strings[2], 3, 1, 48, 1, false);
        menu.moveSelection(1);
        menu.moveSelection(0);
        assertEquals(0, menu.getCursor());
    }

    @Test
    public void musicChoiceStopsAndStartsThePlayer() {
        GameLogic game = Phone.start();
        assertEquals(Player.STARTED, game.player.getState());
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(game.player.getState() != Player.STARTED);
        // Opened again, the tick and the cursor stand on Music off.
        Phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        assertEquals(1, game.menu.getSubIndex(0));
        assertEquals(1, game.menu.getCursor());
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(0, game.menu.getSubIndex(0));
        assertEquals(Player.STARTED, game.player.getState());
    }

    @Test
    public void deviceUnavailableSuspendsTheGameUntilAKey() throws Exception {
        GameLogic game = Phone.start();
        Field listeners = game.player.getClass().getDeclaredField("vListeners");
        listeners.setAccessible(true);
        PlayerListener listener = (PlayerListener) ((Vector) listeners.get(game.player)).elementAt(0);
        listener.playerUpdate(game.player, PlayerListener.DEVICE_UNAVAILABLE, null);
        assertTrue(GameLogic.isSuspended());
        assertTrue(game.player.getState() != Player.STARTED);
        // The key resumes the game and the music, and does nothing else.
        Phone.press(Phone.DOWN);
        assertFalse(GameLogic.isSuspended());
        assertEquals(Player.STARTED, game.player.getState());
        assertEquals(1, game.menu.getCursor());
    }

    @Test
    public void pauseResumeHideAndShowSetTheFlags() throws Exception {
        GameLogic game = Phone.start();
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue(GameLogic.isSuspended());
        host.startApp();
        Phone.settle();
        assertFalse(GameLogic.isSuspended());
        Display display = Display.getDisplay(TheMain.midlet);
        assertSame(game, display.getCurrent());
        display.setCurrent(new Form(""));
        Phone.settle();
        assertTrue(GameLogic.isHidden());
        display.setCurrent(game);
        Phone.settle();
        assertFalse(GameLogic.isHidden());
    }

    @Test
    public void helpTextScrollsDownAndBackAndStopsAtItsEnds() {
        GameLogic game = Phone.start();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int[] top = Phone.screen(game);
        Phone.press(Phone.UP);
        assertArrayEquals(top, Phone.screen(game));
        // Down until a key changes nothing: the end of the text.
        int[] shown = top;
        int steps = 0;
        Phone.press(Phone.DOWN);
        for (int[] next = Phone.screen(game); !Arrays.equals(shown, next); next = Phone.screen(game)) {
            shown = next;
            ++steps;
            Phone.press(Phone.DOWN);
        }
        assertTrue(steps > 2);
        for (int i = 0; i < steps; ++i) {
            Phone.press(Phone.UP);
        }
        assertArrayEquals(top, Phone.screen(game));
        Phone.press(Phone.BACK);
        assertEquals(1, game.menu.getCursor());
        // A text of more than 50 lines keeps its first 50; it scrolls and paints down to the last.
        String text = "";
        for (int i = 0; i < 60; ++i) {
            text += i + "\n";
        }
        MenuList menu = new MenuList(game, game.screenWidth, game.screenHeight);
        menu.addSubItem(text, 0, -1, (byte) 0);
        for (steps = 0; menu.scrollSubItem(1); ++steps) {
        }
        assertTrue(steps > 0);
        menu.paint(Image.createImage(game.screenWidth, game.screenHeight).getGraphics(), 0, 0);
    }
}
