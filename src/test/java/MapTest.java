import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The map on the shipped level: cursor, unit panel, the player's move and the enemy's turn.
 */
public class MapTest {

    private static GameLogic newGame() {
        GameLogic game = Phone.start();
        Phone.press(Phone.FIRE);
        return game;
    }

    private static int pixel(GameLogic game, int[] screen, int x, int y) {
        return screen[y * game.screenWidth + x];
    }

    /**
     * The mark drawn in the middle of a cell of the map.
     */
    private static boolean marked(GameLogic game, int[] screen, int x, int y) {
        return pixel(game, screen, x * 14 + (y & 1) * 7 + 6, 2 + y * 10 + 4) == 0xffffff;
    }

    /**
     * Steps between two cells, odd rows shifted right.
     */
    private static int hexDistance(short[] units, int unit, int other) {
        int y0 = units[unit * 4 + 1];
        int y1 = units[other * 4 + 1];
        int dq = units[other * 4] - (y1 - (y1 & 1)) / 2 - units[unit * 4] + (y0 - (y0 & 1)) / 2;
        int dr = y1 - y0;
        return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
    }

    @Test
    public void cursorMovesWithItsKeysAndStaysOnTheMap() {
        HexPathGrid grid = newGame().grid;
        assertEquals(5 + 6 * 12, grid.cursorIndex);
        Phone.press('3');
        assertEquals(5 + 5 * 12, grid.cursorIndex);
        Phone.press('9');
        assertEquals(6 + 6 * 12, grid.cursorIndex);
        Phone.press('7', '4');
        assertEquals(4 + 7 * 12, grid.cursorIndex);
        Phone.press('1', '6');
        assertEquals(5 + 6 * 12, grid.cursorIndex);
        for (int i = 0; i < 8; ++i) {
            Phone.press(Phone.UP);
        }
        assertEquals(5, grid.cursorIndex);
        for (int i = 0; i < 8; ++i) {
            Phone.press(Phone.LEFT);
        }
        Phone.press('1', '7');
        assertEquals(0, grid.cursorX);
        assertEquals(0, grid.cursorY);
        assertEquals(0, grid.cursorIndex);
        for (int i = 0; i < 15; ++i) {
            Phone.press(Phone.DOWN, Phone.RIGHT);
        }
        assertEquals(11 + 11 * 12, grid.cursorIndex);
    }

    @Test
    public void unitPanelShowsTheUnitInItsSidesColours() {
        GameLogic game = newGame();
        // Grass: neither side's colours, and no icons.
        int[] screen = Phone.screen(game);
        assertEquals(0x3b4487, pixel(game, screen, 10, 161));
        assertFalse(pixel(game, screen, 45, 190) == 0xc0c0c0);
        Phone.press('6', '6', '6', '6');
        screen = Phone.screen(game);
        assertEquals(0x873b3b, pixel(game, screen, 10, 161));
        assertEquals(0xc0c0c0, pixel(game, screen, 45, 190));
    }

    @Test
    public void selectingAUnitMarksTheFreePassableCellsWithinItsMovePoints() {
        GameLogic game = newGame();
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(1, game.selectedUnit);
        int[] screen = Phone.screen(game);
        assertTrue(marked(game, screen, 4, 6));
        assertTrue(marked(game, screen, 6, 6));
        // Beyond its 4 move points.
        assertFalse(marked(game, screen, 7, 6));
        // Water, and hills that cavalry cannot cross, though within reach.
        assertFalse(marked(game, screen, 3, 5));
        assertFalse(marked(game, screen, 5, 7));
        // FIRE on the water drops the selection and moves nothing.
        Phone.press('3', '6', Phone.FIRE);
        assertEquals(-1, game.selectedUnit);
        assertFalse(marked(game, Phone.screen(game), 4, 6));
        assertEquals(2, game.grid.unitPositions[4]);
        assertEquals(6, game.grid.unitPositions[5]);
    }

    @Test
    public void aMoveLandsOnTheMarkedCellAndTurnsTheUnit() {
        GameLogic game = newGame();
        HexPathGrid grid = game.grid;
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, '1', '1', '1');
        int facing = grid.chooseMoveDirection(grid.cursorIndex, grid.cursorIndex, 1, 1, 4);
        assertTrue(facing >= 0 && facing != 1);
        Phone.press(Phone.FIRE);
        assertEquals(0, grid.unitPositions[4]);
        assertEquals(3, grid.unitPositions[5]);
        assertEquals(facing, grid.unitPositions[7]);
        assertEquals(-1, game.selectedUnit);
        // No way in through a cell whose distance is unknown.
        for (int i = 0; i < grid.cellCount; ++i) {
            grid.distance[i] = -1;
        }
        assertEquals(-1, grid.chooseMoveDirection(grid.cursorIndex, grid.cursorIndex, 1, 1, 4));
    }

    @Test
    public void enemiesCloseInOnAUnitInSightAndOthersGoByMarkReachable() {
        GameLogic game = newGame();
        HexPathGrid grid = game.grid;
        short[] units = grid.unitPositions;
        // The infantry on the hills at (8,2) sees none of the player's units.
        for (int unit = 0; unit < 3; ++unit) {
            assertFalse(grid.hasLineOfSight(8, 2, units[unit * 4], units[unit * 4 + 1]));
        }
        game.buildField(8 + 2 * 12, 0);
        int expected = grid.markReachable(6, 2, 2, 8 + 2 * 12, 3);
        assertTrue(expected != 8 + 2 * 12);
        // The enemy's cavalry closing in on (4,6) keeps the cost of the cell it picks.
        game.buildField(4 + 6 * 12, 1);
        assertEquals(grid.tempCost[grid.findClosestReachable(9 + 6 * 12, 4, false)], grid.cursorCost);

        // The player's cavalry moves to (4,6), in sight of the enemy's cavalry at (9,6).
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, '6', '6', Phone.FIRE);
        assertTrue(grid.hasLineOfSight(9, 6, 4, 6));
        assertEquals(expected, units[12] + units[13] * 12);
        assertTrue(hexDistance(units, 4, 1) < 5);
    }

    @Test
    public void hillsBlockTheLineOfSight() {
        HexPathGrid grid = newGame().grid;
        assertTrue(grid.hasLineOfSight(0, 0, 11, 0));
        assertFalse(grid.hasLineOfSight(6, 3, 10, 3));
        assertFalse(grid.hasLineOfSight(10, 3, 6, 3));
        // A unit on the hills sees nothing, not even its neighbour.
        assertFalse(grid.hasLineOfSight(8, 2, 9, 2));
    }
}
