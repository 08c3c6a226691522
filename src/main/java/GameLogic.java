import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's one full-screen canvas: the main menu, options, help and the map.
 */
public final class GameLogic extends Canvas {

    private static final int MENU = 0;
    private static final int OPTIONS = 1;
    private static final int HELP = 2;
    private static final int MAP = 3;
    /**
     * Cells are 14 by 10 pixels, odd rows shifted half a cell right; the unit panel sits below.
     */
    private static final int MAP_Y = 2;
    private static final int PANEL_Y = 150;
    private static final int[] TERRAIN_COLORS = {0x4c9a2a, 0x1e5a1e, 0x8a7550, 0x2a5ab0};
    private static final int[] UNIT_COLORS = {0x3050e0, 0xe03030};
    /**
     * Background and frame colours of the lists: the player's side, also the menus' and a cell's
     * with no unit, then the enemy's.
     */
    private static final int[] LIST_COLORS = {0x3b4487, 0x2a2f59, 0x873b3b, 0x592a2a};
    /**
     * Per unit type: its movement kind and its move points.
     */
    private static final byte[] UNIT_KINDS = {0, 1, 0};
    private static final byte[] MOVE_POINTS = {2, 4, 3};

    private static boolean busy;
    private static boolean suspended;
    private static boolean hidden;

    public int screenWidth;
    public int screenHeight;
    public byte[] glyphWidths;
    public byte[] extraGlyphWidths;
    public FrameSet frameSet;
    public Player player;
    /**
     * Move cost per movement kind and terrain (grass, forest, hills, water); negative is
     * impassable.
     */
    public byte[][] moveCostTable = {{1, 2, 2, -1}, {1, 3, -1, -1}};
    public byte[] terrainTypeData;
    public byte[] terrainFlagData;
    private boolean musicOn = true;
    /** Volume page, 0 (silent) to 3. */
    public int volume = 3;
    private int screen;
    public MenuList menu;
    private MenuList panel;
    public HexPathGrid grid;
    /** The player's unit whose reachable cells are marked, or -1. */
    public int selectedUnit = -1;
    private Font font;

    public GameLogic() {
        busy = true;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        StringTable.loadStrings("strings.dat");
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphWidths = new byte[96];
        extraGlyphWidths = new byte[128];
        for (int i = 0; i < 224; ++i) {
            byte width = (byte) font.charWidth((char) (i + 32));
            if (i < 96) {
                glyphWidths[i] = width;
            } else {
                extraGlyphWidths[i - 96] = width;
            }
        }

        // Frame 11 is the 3-pixel decimal point; 22 to 31 are 12-pixel icons; the rest (digits,
        // corners, signs) are 7 by 7.
        Image sheet = loadImage((byte) 0);
        frameSet = new FrameSet();
        frameSet.frames = new Image[42];
        frameSet.frameRects = new int[42];
        for (int i = 0; i < 42; ++i) {
            int height = i < 22 || i > 31 ? 7 : 12;
            int width = i == 11 ? 3 : height;
            frameSet.frames[i] = Image.createImage(sheet, 0, 0, width, height, 0);
            frameSet.frameRects[i] = width << 24 | height << 16;
        }

        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            MediaListener listener = new MediaListener();
            listener.game = this;
            player.addPlayerListener(listener);
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            // Without a player the game runs on silently.
        }
        playMusic();

        menu = new MenuList(this, screenWidth, screenHeight);
        panel = new MenuList(this, screenWidth, screenHeight - PANEL_Y);
        showMenu();
        busy = false;
    }

    public static final boolean isBusy() {
        return busy;
    }

    public static final boolean isSuspended() {
        return suspended;
    }

    public static final boolean isHidden() {
        return hidden;
    }

    /**
     * Codes from 128 up, less 32 as MenuList passes them, to their index in extraGlyphWidths; codes
     * above 255 take the width of 255.
     */
    public static final int mapChar(int index) {
        return index < 224 ? index - 96 : 127;
    }

    /**
     * 1 plus the glyph width per character, as MenuList.wrapText counts.
     */
    public final int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += 1 + glyphWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws each character with the device font, in white, at the advance that textWidth counts.
     */
    public final void drawText(Graphics g, String text, int x, int y) {
        g.setColor(0xffffff);
        g.setFont(font);
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // Glyphs stand on a baseline 8 pixels down, so that descenders fit a 12-pixel line.
            g.drawChar(c, x, y + 8, Graphics.BASELINE | Graphics.LEFT);
            x += 1 + glyphWidth(c);
        }
    }

    private int glyphWidth(int c) {
        // Control characters take the width of the space.
        c -= 32;
        if (c < 0) {
            return glyphWidths[0];
        }
        return c < 96 ? glyphWidths[c] : extraGlyphWidths[mapChar(c)];
    }

    /**
     * The image resource named by its id, or null.
     */
    public final Image loadImage(byte id) {
        try {
            return Image.createImage("/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The move points of a unit type.
     */
    public final byte movePoints(int unit, int type, boolean flag) {
        return MOVE_POINTS[type];
    }

    /**
     * Stops the music and suspends the game until resume.
     */
    public final void onDeviceUnavailable() {
        suspended = true;
        playMusic();
    }

    public final void resume() {
        suspended = false;
        playMusic();
        repaint();
    }

    private void playMusic() {
        try {
            if (musicOn && !suspended) {
                player.start();
            } else {
                player.stop();
            }
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 100 / 3);
        } catch (Exception e) {
            // Without an audio device the game runs on silently.
        }
    }

    protected final void hideNotify() {
        hidden = true;
    }

    protected final void showNotify() {
        hidden = false;
    }

    private void openScreen(int next) {
        screen = next;
        menu.clear();
        menu.setColors(LIST_COLORS[0], LIST_COLORS[1]);
    }

    private void showMenu() {
        openScreen(MENU);
        menu.addItem(StringTable.strings[0], 0, 5, 100, 1, false);
        // The title line is skipped.
        menu.setCursor(1);
    }

    protected final void keyPressed(int keyCode) {
        if (suspended) {
            resume();
            return;
        }
        int action = getGameAction(keyCode);
        int step = action == UP ? 0 : action == DOWN ? 1 : -1;
        if (keyCode == -7 && screen != MENU) {
            // The right soft key goes back.
            showMenu();
        } else if (screen == MENU) {
            if (step >= 0) {
                menu.moveSelection(step);
            } else if (action == FIRE) {
                switch (menu.getCursor()) {
                    case 1:
                        newGame();
                        break;
                    case 2:
                        openScreen(OPTIONS);
                        menu.addItem(StringTable.strings[1], 0, 2, 100, 1, false);
                        menu.insertItem(StringTable.strings[2], 3, 1, 48, 1, true, false, 4);
                        menu.setSubIndex(0, musicOn ? 0 : 1);
                        menu.setSubIndex(1, volume);
                        menu.setCursor(musicOn ? 0 : 1);
                        break;
                    case 3:
                        openScreen(HELP);
                        menu.addPlainItem(StringTable.strings[3], screenWidth);
                        menu.setPicture((byte) 1);
                        menu.addSubItem(StringTable.strings[4], 4, -1, (byte) 0);
                        break;
                    default:
                        TheMain.midlet.destroyApp(true);
                        TheMain.midlet.notifyDestroyed();
                        return;
                }
            }
        } else if (screen == OPTIONS) {
            if (step >= 0) {
                menu.moveSelection(step);
            } else if (action == FIRE) {
                menu.resetSubIndex();
                musicOn = menu.getSubIndex(0) == 0;
                playMusic();
            } else if ((action == LEFT || action == RIGHT) && menu.moveSubIndex(action) >= 0) {
                volume = menu.getSubIndex(1);
                playMusic();
            }
        } else if (screen == HELP) {
            if (step >= 0) {
                menu.scrollSubItem(step);
            }
        } else {
            mapKey(keyCode, action);
        }
        repaint();
    }

    private void newGame() {
        busy = true;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level.dat"));
            int width = in.readByte();
            int height = in.readByte();
            LevelData level = new LevelData();
            level.tileIds = new byte[width * height];
            level.tileFlags = new byte[width * height];
            in.readFully(level.tileIds);
            in.readFully(level.tileFlags);
            level.originX = in.readByte();
            level.originY = in.readByte();
            terrainTypeData = level.tileIds;
            terrainFlagData = level.tileFlags;
            short[] cellTerrain = new short[width * height];
            for (int i = 0; i < cellTerrain.length; ++i) {
                cellTerrain[i] = level.tileIds[i];
            }
            SpriteSheet sheet = new SpriteSheet();
            sheet.unitKinds = UNIT_KINDS;
            grid = new HexPathGrid(this, width, height, cellTerrain, sheet, sheet);

            // Each unit: x, y, type, side, facing. The player's units (side 0) come first, so that
            // they are the first moveLimit entries, the blockers of the enemy's search.
            grid.unitCount = in.readByte();
            grid.unitPositions = new short[grid.unitCount << 2];
            grid.blockers = grid.unitPositions;
            for (int word = 0; word < grid.unitPositions.length; word += 4) {
                grid.unitPositions[word] = in.readByte();
                grid.unitPositions[word + 1] = in.readByte();
                int type = in.readByte();
                int side = in.readByte();
                grid.unitPositions[word + 2] = (short) (type | side << 13);
                grid.unitPositions[word + 3] = in.readByte();
                if (side == 0) {
                    ++grid.moveLimit;
                }
            }
            in.close();
            grid.cursorX = level.originX;
            grid.cursorY = level.originY;
            grid.cursorIndex = grid.cursorX + grid.cursorY * width;
            selectedUnit = -1;
            screen = MAP;
            showPanel();
        } catch (Exception e) {
            // Without its level the game stays in the menu.
        }
        busy = false;
    }

    private void mapKey(int keyCode, int action) {
        // Keys 3, 6, 9, 7, 4, 1 are directions 0 to 5; up and down keep the column.
        int dir = "369741".indexOf(keyCode);
        int odd = grid.cursorY & 1;
        if (dir < 0) {
            dir = action == LEFT ? 4 : action == RIGHT ? 1 : action == UP ? odd * 5 : action == DOWN ? 2 + odd : -1;
        }
        if (dir >= 0) {
            grid.advanceCursor(dir);
            if (grid.cursorIndex < 0) {
                // Off the map: the opposite step takes it back.
                grid.advanceCursor((dir + 3) % 6);
            }
        } else if (action == FIRE) {
            fire();
        }
        showPanel();
    }

    private void fire() {
        int cell = grid.cursorIndex;
        int unit = unitAt(cell);
        if (selectedUnit >= 0 && isMarked(cell)) {
            moveUnit(selectedUnit, cell);
            selectedUnit = -1;
            enemyTurn();
        } else if (unit >= 0 && side(unit) == 0) {
            selectedUnit = unit;
            buildField(cell, kind(unit));
        } else {
            selectedUnit = -1;
        }
    }

    /**
     * Each enemy unit goes toward the player's unit in sight that needs the fewest turns, else
     * toward where the other units are.
     */
    private void enemyTurn() {
        short[] units = grid.unitPositions;
        for (int unit = 0; unit < grid.unitCount; ++unit) {
            int word = unit << 2;
            if (side(unit) != 1) {
                continue;
            }
            int kind = kind(unit);
            int steps = movePoints(unit, type(unit), false);
            int cell = cellOf(unit);
            int target = -1;
            int fewestTurns = 4;
            for (int other = 0; other < grid.unitCount; ++other) {
                int otherWord = other << 2;
                if (side(other) == 0
                        && grid.hasLineOfSight(units[word], units[word + 1], units[otherWord], units[otherWord + 1])) {
                    buildField(cellOf(other), kind);
                    // bestDirection holds the step from the next cell back to this one.
                    int turns = HexPathGrid.turnCount(units[word + 3], (grid.bestDirection[cell] + 3) % 6);
                    if (grid.distance[cell] >= 0 && turns < fewestTurns) {
                        fewestTurns = turns;
                        target = cellOf(other);
                    }
                }
            }
            int dest = -1;
            if (target >= 0) {
                buildField(target, kind);
                dest = grid.findClosestReachable(cell, unit, false);
            }
            if (dest < 0) {
                buildField(cell, kind);
                dest = grid.markReachable(6, steps, steps, cell, unit);
                if (!grid.isPassable(dest, kind) || grid.distance[dest] > steps) {
                    dest = cell;
                }
            }
            if (dest != cell) {
                moveUnit(unit, dest);
            }
        }
    }

    /**
     * Distance -1 everywhere but 0 at the seed, then relaxes every cell until a pass improves none.
     */
    final void buildField(int seed, int kind) {
        for (int i = 0; i < grid.cellCount; ++i) {
            grid.distance[i] = -1;
        }
        grid.distance[seed] = 0;
        boolean improved = true;
        while (improved) {
            improved = false;
            for (int i = 0; i < grid.cellCount; ++i) {
                if (grid.relaxDistance(i, kind) >= 0) {
                    improved = true;
                }
            }
        }
    }

    /**
     * Moves the unit and turns it as chooseMoveDirection says; it keeps its facing on -1.
     */
    private void moveUnit(int unit, int dest) {
        int word = unit << 2;
        int facing = grid.chooseMoveDirection(dest, dest, grid.unitPositions[word + 3], kind(unit),
                movePoints(unit, type(unit), false));
        if (facing >= 0) {
            grid.unitPositions[word + 3] = (short) facing;
        }
        grid.unitPositions[word] = (short) (dest % grid.width);
        grid.unitPositions[word + 1] = (short) (dest / grid.width);
    }

    /**
     * A free passable cell within the selected unit's move points.
     */
    private boolean isMarked(int cell) {
        return grid.distance[cell] >= 0 && grid.distance[cell] <= movePoints(selectedUnit, type(selectedUnit), false)
                && grid.isPassable(cell, kind(selectedUnit))
                && grid.isUnoccupied(cell, grid.unitCount, grid.unitPositions);
    }

    /**
     * A unit's type, the low 13 bits of its third short.
     */
    private int type(int unit) {
        return grid.unitPositions[(unit << 2) + 2] & 8191;
    }

    /**
     * A unit's movement kind, its row of moveCostTable.
     */
    private int kind(int unit) {
        return grid.pathStateB.unitKinds[type(unit)];
    }

    /**
     * A unit's side: 0 the player's, 1 the enemy's.
     */
    private int side(int unit) {
        return grid.unitPositions[(unit << 2) + 2] >> 13;
    }

    private int cellOf(int unit) {
        return grid.unitPositions[unit << 2] + grid.unitPositions[(unit << 2) + 1] * grid.width;
    }

    private int unitAt(int cell) {
        for (int unit = 0; unit < grid.unitCount; ++unit) {
            if (cellOf(unit) == cell) {
                return unit;
            }
        }
        return -1;
    }

    /**
     * The panel under the map: the terrain under the cursor and, for a unit, its type, move points
     * and the cost of its terrain (in tenths, as MenuList draws them), in its side's colours.
     * Strings 5 to 8 name the terrains, 9 to 11 the unit types.
     */
    private void showPanel() {
        int cell = grid.cursorIndex;
        int unit = unitAt(cell);
        String text = StringTable.strings[5 + grid.cellTerrain[cell]];
        int side = 0;
        int type = 0;
        if (unit >= 0) {
            type = type(unit);
            side = side(unit);
            text += "\n" + StringTable.strings[9 + type];
        }
        panel.clear();
        panel.setColors(LIST_COLORS[side * 2], LIST_COLORS[side * 2 + 1]);
        panel.addPlainItem(text, screenWidth);
        if (unit >= 0) {
            panel.setIcons(22, movePoints(unit, type, false) * 10,
                    23, moveCostTable[kind(unit)][grid.cellTerrain[cell]] * 10,
                    -1, 0, -1, 0, -1, 0, -1, 0, false);
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (screen != MAP) {
            menu.paint(g, 0, screen == HELP ? 0 : 60);
            return;
        }
        for (int cell = 0; cell < grid.cellCount; ++cell) {
            int x = cellX(cell % grid.width, cell / grid.width);
            int y = MAP_Y + cell / grid.width * 10;
            g.setColor(TERRAIN_COLORS[grid.cellTerrain[cell]]);
            g.fillRect(x, y, 13, 9);
            g.setColor(0xffffff);
            if (selectedUnit >= 0 && isMarked(cell)) {
                g.fillRect(x + 5, y + 3, 3, 3);
            }
            if (cell == grid.cursorIndex) {
                g.setColor(0xffff00);
                g.drawRect(x, y, 12, 8);
            }
        }
        for (int unit = 0; unit < grid.unitCount; ++unit) {
            int ux = grid.unitPositions[unit << 2];
            int uy = grid.unitPositions[(unit << 2) + 1];
            int facing = grid.unitPositions[(unit << 2) + 3];
            int x = cellX(ux, uy) + 7;
            int y = MAP_Y + uy * 10 + 4;
            g.setColor(UNIT_COLORS[side(unit)]);
            g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
            // The facing mark points halfway to the neighbour in that direction.
            int nx = ux + ((uy & 1) != 0 ? HexPathGrid.oddRowDx[facing] : HexPathGrid.evenRowDx[facing]);
            int ny = uy + HexPathGrid.rowDy[facing];
            g.setColor(0xffffff);
            g.drawLine(x, y, x + (cellX(nx, ny) - cellX(ux, uy)) / 2, y + (ny - uy) * 5);
        }
        panel.paint(g, 0, PANEL_Y);
    }

    private static int cellX(int x, int y) {
        return x * 14 + (y & 1) * 7;
    }
}
