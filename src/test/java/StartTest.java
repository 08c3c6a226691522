import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, strings, text, frames, the main menu and exit.
 */
public class StartTest {

    @Test
    public void startShowsTheFramedMainMenuWithItsStrings() {
        GameLogic game = Phone.start();
        assertTrue(StringTable.strings[0].startsWith("-$"));
        // The title line is skipped: the cursor starts on New game.
        assertEquals(1, game.menu.getCursor());
        int[] screen = Phone.screen(game);
        boolean text = false;
        for (int y = 85; y < 95; ++y) {
            for (int x = 40; x < 134; ++x) {
                text |= screen[y * game.screenWidth + x] == 0xffffff;
            }
        }
        assertTrue(text);
        // The frame's bottom-left corner, cut from the blank sheet and drawn through DirectGraphics.
        assertEquals(0xc0c0c0, screen[139 * game.screenWidth + 33]);
    }

    @Test
    public void downSkipsToEachChoiceAndExitEndsTheGame() {
        GameLogic game = Phone.start();
        Phone.press(Phone.UP);
        assertEquals(1, game.menu.getCursor());
        Phone.press(Phone.DOWN);
        assertEquals(2, game.menu.getCursor());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, game.menu.getCursor());
        Phone.press(Phone.FIRE);
        assertNull(game.frameSet.frameRects);
        assertEquals(Player.CLOSED, game.player.getState());
        assertNotSame(TheMain.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void textWidthAgreesWithTheWrapping() {
        GameLogic game = Phone.start();
        // A code from 128 up is measured through mapChar, each glyph as the device font has it.
        String text = "Hex \u00c6gir";
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += 1 + font.charWidth(text.charAt(i));
        }
        assertEquals(width, game.textWidth(text));
        MenuList list = new MenuList(game, width + 20, 200);
        assertEquals(1, list.addSubItem(text, 0, -1, (byte) 0));
        assertEquals(2, list.addSubItem(text + "s", 0, -1, (byte) 0));
    }
}
