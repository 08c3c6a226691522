/**
 * One column of a MenuList; a plain record that MenuList reads and writes.
 */
public final class MenuItem {

    public String text;
    public int[] itemIds;
    public int[] lineStarts;
    public int[] columnOffsets;
    public int itemCount;
    public int lineCount;
    public int visibleCount;
    public int firstVisible;
    public int selected;
    public int scroll;
    public int pageCount;
    public int xOffset;
    public int yOffset;
    public int columnWidth;
    public int normalColor;
    public int highlightColor;
    public boolean scrollable;
}
