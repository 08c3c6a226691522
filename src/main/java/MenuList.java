/*
 * Lays out and paints a boxed menu panel on a J2ME Graphics canvas. The panel holds up to six
 * columns of selectable, pixel-wrapped text lines, up to five freely scrolling text blocks, an
 * optional row of icons with numeric values and an optional picture. insertItem, addItem and
 * addSubItem wrap text with wrapText, record newline positions with indexOfLine and set dirty, and
 * paint draws only while dirty is true. moveSelection, setCursor, moveSubIndex and scrollSubItem
 * change the cursor, page and scroll state that the next paint reads. clear resets the content so
 * column and block slots are filled from index zero again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
  /**
   * Supplies glyph width tables, text measuring and drawing, the frame sprite set and image
   * loading.
   */
  private GameLogic owner;
  public int width;
  public int height;
  public int lineHeight;
  private int backgroundColor;
  private int frameColor;
  /**
   * Text rows that fit in the panel: each row is lineHeight + 1 pixels and 14 pixels are reserved,
   * so a height of 150 gives 136 / 13 = 10.
   */
  public int visibleRows;
  /**
   * paint draws nothing while this is false; the insert methods clear it while building and set it
   * once text exists, and clear leaves it false.
   */
  private boolean dirty;
  /**
   * Column that has focus, or -1 when there are no columns.
   */
  public int selectedIndex;
  private int itemCount;
  /**
   * Six column slots; each MenuItem keeps wrapped text, newline positions, a per-wrapped-line map
   * (itemIds) back to the source line index, and cursor state.
   */
  private MenuItem[] rows;
  /**
   * Copied from the selectable flag of the most recently inserted column, and it gates the
   * selection highlight for every column.
   */
  private boolean highlightEnabled;
  /**
   * Set when a column's row + visibleCount exceeds maxScroll; scrollable columns then shift up
   * with scrollOffset.
   */
  private boolean overflow;
  /**
   * Set by addSubItem when a block has more lines than maxScroll; only clear resets it.
   */
  public boolean truncated;
  /**
   * Rows the text blocks are scrolled by, kept within 0..maxScroll by scrollSubItem.
   */
  private int scrollOffset;
  /**
   * Largest allowed scrollOffset, computed by updateMaxScroll from the block rows and line counts.
   */
  private int maxScroll;
  private byte subItemCount;
  private short[] itemRows;
  /**
   * Per block, the row at which drawing of its lines stops; a negative value means no limit and a
   * visibleRows window.
   */
  private byte[] subItemLimit;
  private byte[] lineCounts;
  private String[] itemTexts;
  /**
   * Per block, entry 0 is -1 and entry n is the index of the newline ending line n, so line n is
   * substring(breaks[n] + 1, breaks[n + 1]).
   */
  private short[][] lineBreaks;
  /**
   * Per block and line, the x indent in pixels, non-zero only for centred blocks.
   */
  private short[][] itemIndents;
  private byte[] glyphWidths;
  private byte[] extraGlyphWidths;
  /**
   * Numbers shown under icons 0..4; for icon 5 the value is itself a frame index.
   */
  private int[] iconValues;
  private int iconCount;
  private int iconLabelHeight;
  private int iconHeight;
  private int[] iconIds;
  private boolean hasIcons;
  /**
   * When true, the first two drawn icon values get a sign frame.
   */
  private boolean signedValues;
  private Image pictureImage;

  public MenuList(GameLogic owner, int width, int height)
  {
    this.owner = owner;
    glyphWidths = this.owner.glyphWidths;
    extraGlyphWidths = this.owner.extraGlyphWidths;
    lineHeight = 12;
    this.width = width;
    this.height = height;
    itemTexts = new String[5];
    itemRows = new short[5];
    lineCounts = new byte[5];
    subItemLimit = new byte[5];
    lineBreaks = new short[5][51];
    itemIndents = new short[5][50];
    subItemCount = 0;
    iconIds = new int[6];
    iconValues = new int[6];
    backgroundColor = 3884167;
    frameColor = 2764633;
    // Each slot gets a 50-entry line map, matching the 50-line limit used by insertItem and
    // currentRowText; selected -1 means no cursor.
    rows = new MenuItem[6];
    for (int i = 0; i < 6; ++i)
    {
      rows[i] = new MenuItem();
      rows[i].itemIds = new int[50];
      rows[i].itemCount = 0;
      rows[i].firstVisible = 0;
      rows[i].selected = -1;
      rows[i].normalColor = frameColor;
      rows[i].highlightColor = frameColor;
      rows[i].scrollable = false;
    }
    visibleRows = (this.height - 14) / (lineHeight + 1);
    selectedIndex = -1;
    itemCount = 0;
    scrollOffset = 0;
    dirty = true;
    signedValues = false;
  }

  /**
   * Has no effect while GameLogic reports suspension. Both highlight colours of every column
   * become the frame colour, overriding the background colour that insertItem gives selectable
   * columns.
   */
  public final void setColors(int background, int frame)
  {
    if (GameLogic.isSuspended())
      return;
    backgroundColor = background;
    frameColor = frame;
    for (int i = 0; i < 6; ++i)
    {
      rows[i].normalColor = frameColor;
      rows[i].highlightColor = frameColor;
    }
  }

  /**
   * Moves the cursor in the focused column to a source line index only if it is below lineCount,
   * the number of source lines; an out-of-range index leaves the cursor as it is. Returns the
   * resulting cursor, or -1 with no focused column.
   */
  public final int setCursor(int index)
  {
    int cursor;
    if (selectedIndex > -1)
    {
      if (index >= 0 && index < rows[selectedIndex].lineCount)
        rows[selectedIndex].selected = index;
      cursor = rows[selectedIndex].selected;
    }
    else
      cursor = -1;
    return cursor;
  }

  /**
   * Sets a column's scroll value, which is the page of a paged column or the marked visible line
   * of other columns; a paged column accepts any non-negative index, others must stay below the
   * wrapped line count.
   */
  public final void setSubIndex(int row, int index)
  {
    if (row > -1 && row < itemCount && index >= 0 && (index < rows[row].itemCount || rows[row].pageCount > 0))
      rows[row].scroll = index;
  }

  /**
   * Only the focused column is touched: if it is not paged and its mark is in use (not -1), the
   * mark moves to the cursor.
   */
  public final void resetSubIndex()
  {
    for (int i = 0; i < itemCount; ++i)
      if (i == selectedIndex)
        if (rows[i].pageCount <= 0)
          if (rows[i].scroll != -1)
            rows[i].scroll = rows[i].selected;
  }

  public final int getSubIndex(int row)
  {
    int index;
    if (row > -1 && row < itemCount)
      index = rows[row].scroll;
    else
      index = -1;
    return index;
  }

  public final int getCursor()
  {
    int cursor;
    if (selectedIndex > -1 && selectedIndex < itemCount)
      cursor = rows[selectedIndex].selected;
    else
      cursor = -1;
    return cursor;
  }

  /**
   * Paints a border box whose left strip starts at x and right strip at x + w - 7. Each strip is
   * seven 1- or 2-pixel columns of fixed colours running from y - 1 over h + 1 rows, with frameSet
   * corner pieces, and there are two three-line bars at the top (y, y + 3) and bottom (y + h - 6,
   * y + h - 3) spanning the inner w - 14 pixels.
   */
  private void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    if (GameLogic.isSuspended())
      return;
    // The clip is widened to the whole screen because the corner pieces reach 25 pixels above y
    // and 7 to the left of x.
    g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
    int right = x + (w - 7);
    int top = y - 1;
    int sideHeight = h + 1;
    g.setColor(11977162);
    g.fillRect(x, top, 1, sideHeight);
    g.fillRect(right, top, 1, sideHeight);
    g.setColor(15397620);
    g.fillRect(x + 1, top, 1, sideHeight);
    g.fillRect(right + 1, top, 1, sideHeight);
    g.setColor(16777215);
    g.fillRect(x + 2, top, 2, sideHeight);
    g.fillRect(right + 2, top, 2, sideHeight);
    g.setColor(11977162);
    g.fillRect(x + 4, top, 2, sideHeight);
    g.fillRect(right + 4, top, 2, sideHeight);
    g.fillRect(x + 1, top, 5, 3);
    g.fillRect(right + 1, top, 5, 3);
    g.setColor(10069939);
    g.fillRect(x + 6, top, 1, sideHeight);
    g.fillRect(right + 6, top, 1, sideHeight);
    owner.frameSet.draw(g, x, y + h - 4, 35);
    owner.frameSet.draw(g, right, y + h - 4, 32);
    owner.frameSet.draw(g, x - 7, y - 25, 33);
    owner.frameSet.draw(g, right - 6, y - 25, 34);
    g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
    int barX = x + 7;
    int barWidth = w - 14;
    int bottom = y + h - 6;
    // i takes only the values 0 and 3, giving two stacked bars at each edge.
    for (int i = 0; i < 4; i += 3)
    {
      g.setColor(13027272);
      g.fillRect(barX, y + i, barWidth, 1);
      g.fillRect(barX, bottom + i, barWidth, 1);
      g.setColor(16645629);
      g.fillRect(barX, y + i + 1, barWidth, 1);
      g.fillRect(barX, bottom + i + 1, barWidth, 1);
      g.setColor(6255237);
      g.fillRect(barX, y + i + 2, barWidth, 1);
      g.fillRect(barX, bottom + i + 2, barWidth, 1);
    }
  }

  public final void paint(Graphics g, int x, int y)
  {
    // Skips drawing while content is being built or after clear; see dirty.
    if (!dirty)
      return;
    int left = x;
    int top = y;
    int scrollBarWidth = 0;
    boolean showScrollBar = false;
    // Text blocks: each is drawn from its start row minus scrollOffset, 9 pixels below the panel
    // top plus 13 pixels per row.
    if (subItemCount > 0)
    {
      g.setClip(left, top, width, height);
      g.setColor(backgroundColor);
      g.fillRect(left + 1, top + 1, width - 2, height - 2);
      for (int n = 0; n < subItemCount; ++n)
      {
        int row = itemRows[n] - scrollOffset;
        int lineY = top + 6 + 3 + row * (lineHeight + 1);
        // A block whose first line would reach the reserved 14-pixel bottom band is skipped whole.
        if (lineY + lineHeight < top + height - 14)
        {
          byte lines = lineCounts[n];
          String text = itemTexts[n];
          short[] breaks = lineBreaks[n];
          int limit = subItemLimit[n];
          if (limit < 0)
            limit = row + lines;
          for (int line = 0; line < lines && row + line < limit; ++line)
          {
            int lineX = left + 7 + 1 + itemIndents[n][line];
            // Lines scrolled above the top or past the bottom still advance lineY but are not
            // drawn.
            if (lineY - top > 0 && lineY + lineHeight < top + height)
              owner.drawText(g, text.substring(breaks[line] + 1, breaks[line + 1]), lineX, lineY);
            lineY += lineHeight + 1;
          }
        }
      }
    }
    int columnX = 0;
    int rowBottom = 0;
    // Columns are laid out inside the 7-pixel side borders and the 6-pixel top bar; text starts 4
    // pixels lower, or 1 pixel lower when blocks share the panel.
    left += 7;
    top += 6;
    int startOffset = 4;
    if (subItemCount > 0)
      startOffset = 1;
    for (int r = 0; r < itemCount; ++r)
    {
      MenuItem item = rows[r];
      // Once a column with more wrapped lines than it shows sets showScrollBar, it stays set for
      // the later columns too.
      if (item.visibleCount < item.itemCount)
      {
        scrollBarWidth = 4;
        showScrollBar = true;
      }
      // first line of this column that is not a separator
      int firstSelectable = -1;
      if (item.itemCount > 0)
      {
        columnX = left + item.xOffset;
        int rowY = top + startOffset + item.yOffset;
        // Scrollable columns move with the block scroll when overflow is set.
        if (item.scrollable && overflow)
          rowY -= scrollOffset * (lineHeight + 1);
        int bottomLimit = top + height - 14;
        // Stops at the visible count, the last wrapped line or the bottom band, whichever comes
        // first; lines above top are stepped over but not drawn.
        for (int line = 0; line < item.visibleCount && item.firstVisible + line < item.itemCount && rowY + lineHeight < bottomLimit; rowY += lineHeight + 1, ++line)
        {
          int textX = columnX + item.columnOffsets[item.firstVisible + line];
          if (rowY >= top)
          {
            g.setColor(backgroundColor);
            g.setClip(columnX, rowY - 1, item.columnWidth, lineHeight + 1);
            g.fillRect(columnX, rowY - 1, item.columnWidth, lineHeight + 1);
            rowBottom = rowY + lineHeight;
            // The highlight covers every wrapped line mapped to the selected source line; the
            // focused column uses normalColor and other columns highlightColor, and the bar stops
            // short of the scroll bar width.
            if (item.selected == item.itemIds[item.firstVisible + line] && highlightEnabled)
            {
              if (selectedIndex == r)
                g.setColor(item.normalColor);
              else
                g.setColor(item.highlightColor);
              g.fillRect(columnX + 1, rowY - 1, item.columnWidth - 2 - scrollBarWidth, lineHeight + 1);
            }
            // Paged columns show a three-step level: at scroll 1 only the lowest bar is solid, at
            // 2 the two lower bars, at 3 all three, because the inner fills hollow out the higher
            // bars. The left arrow appears when scroll > 0 and the right arrow while scroll < 3.
            if (item.pageCount > 1)
            {
              g.setColor(16777215);
              if (item.scroll > 0)
              {
                g.setClip(left, top, width, height);
                g.fillRect(columnX + 16, rowY + 7, 6, 3);
                g.fillRect(columnX + 24, rowY + 4, 6, 6);
                g.fillRect(columnX + 32, rowY + 1, 6, 9);
                if (selectedIndex == r)
                  g.setColor(item.normalColor);
                else
                  g.setColor(item.highlightColor);
                if (item.scroll < 3)
                  g.fillRect(columnX + 33, rowY + 2, 4, 7);
                if (item.scroll < 2)
                  g.fillRect(columnX + 25, rowY + 5, 4, 4);
                g.setColor(16777215);
                g.fillRect(columnX + 2, rowY + 6, 1, 1);
                g.fillRect(columnX + 3, rowY + 5, 1, 3);
                g.fillRect(columnX + 4, rowY + 4, 1, 5);
              }
              if (item.scroll < 3)
              {
                g.fillRect(columnX + 43, rowY + 4, 1, 5);
                g.fillRect(columnX + 44, rowY + 5, 1, 3);
                g.fillRect(columnX + 45, rowY + 6, 1, 1);
              }
            }
            else if (item.scroll == line)
            {
              g.setColor(16777215);
              g.setClip(left, top, width, height);
              g.drawLine(textX - 9, rowY + 3, textX - 5, rowY + 7);
              g.drawLine(textX - 9, rowY + 4, textX - 6, rowY + 7);
              g.fillRect(textX - 5, rowY + 5, 2, 2);
              g.fillRect(textX - 4, rowY + 4, 2, 2);
            }
            // Text is hidden on paged columns once they leave page 0.
            if (item.scroll == 0 || item.pageCount == 0)
            {
              String label = item.text.substring(item.lineStarts[item.firstVisible + line] + 1, item.lineStarts[item.firstVisible + line + 1]);
              // A leading '-' marks a line the cursor skips; the first visible line without it is
              // remembered for the scroll bar.
              if (label.charAt(0) == '-')
                label = label.substring(1);
              else if (firstSelectable < 0)
                firstSelectable = line;
              // A leading '$' gives the line cell a light top edge and a grey bottom edge.
              if (label.charAt(0) == '$')
              {
                g.setClip(columnX + 1, rowY - 1, item.columnWidth - 2, lineHeight + 3);
                g.setColor(16777215);
                g.fillRect(columnX + 1, rowY, item.columnWidth - 2 - scrollBarWidth, 1);
                g.setColor(10066329);
                g.fillRect(columnX + 1, rowY + lineHeight - 1, item.columnWidth - 2 - scrollBarWidth, 1);
                label = label.substring(1);
              }
              owner.drawText(g, label, textX, rowY + 2);
            }
          }
        }
      }
      // The bar's x and top come from column 0 and its bottom from column 0's visible count. The
      // span is divided by the wrapped line count and the leftover pixels shift the drawing down.
      // Example: top 10, bottom 80 and 4 lines give thumb 17, remainder 2 and end 78; cursor 1
      // then puts the thumb at 27, drawn at 29.
      if (showScrollBar)
      {
        g.setColor(16777215);
        int barX = left + rows[0].xOffset + rows[0].columnWidth - (scrollBarWidth >> 1);
        int barTop = top + rows[0].yOffset + (lineHeight >> 1) + 1;
        int barBottom = top + item.yOffset + rows[0].visibleCount * (lineHeight + 1) - (lineHeight >> 1);
        int thumbHeight = (barBottom - barTop) / item.itemCount;
        int remainder = (barBottom - barTop) % item.itemCount;
        int barEnd = barBottom - remainder;
        int thumbY;
        // A cursor on the last source line pins the thumb to the end and a cursor equal to the
        // first unmarked visible line pins it to the top; otherwise the thumb moves thumbHeight
        // per source line and is clamped to the end.
        if (item.selected == item.lineCount - 1)
          thumbY = barEnd - thumbHeight + 1;
        else if (item.selected == firstSelectable)
          thumbY = barTop;
        else if ((thumbY = barTop + thumbHeight * item.selected) + thumbHeight > barEnd)
          thumbY = barEnd - thumbHeight + 1;
        g.drawLine(barX, barTop + remainder, barX, barEnd + remainder);
        g.fillRect(barX - 1, thumbY + remainder, 3, thumbHeight);
      }
    }
    // The icon strip is drawn under the last painted text row, and only if some column had lines
    // (columnX stays 0 otherwise); the width of the last column is split evenly among the icons
    // with non-negative ids.
    if (hasIcons && columnX != 0)
    {
      MenuItem last = rows[itemCount - 1];
      g.setColor(backgroundColor);
      g.setClip(columnX, rowBottom, last.columnWidth, iconLabelHeight + iconHeight);
      g.fillRect(columnX, rowBottom, last.columnWidth, iconLabelHeight + iconHeight);
      int cellWidth = last.columnWidth / iconCount;
      int cell = 0;
      for (int n = 0; n < 6; ++n)
      {
        int icon = iconIds[n];
        if (icon >= 0)
        {
          // Subtraction binds before the shift, so this is (cellWidth - frame width) / 2, which
          // centres the icon in its cell.
          int iconX = cellWidth - owner.frameSet.frameWidth(icon) >> 1;
          int labelY = rowBottom + 1 + owner.frameSet.frameHeight(iconIds[n]);
          int cellX = left + 2 + cellWidth * cell;
          owner.frameSet.draw(g, cellX + iconX, rowBottom + 1, icon);
          int value = iconValues[n];
          // Slot 5's value is a frame index, drawn centred below its icon.
          if (n == 5)
          {
            int valueX = cellWidth - owner.frameSet.frameWidth(value) >> 1;
            owner.frameSet.draw(g, cellX + valueX, labelY, value);
          }
          else
          {
            // value drawn as up to two digit frames, optionally with a sign frame
            boolean signed = signedValues && cell < 2;
            int number = value;
            int numberWidth = 0;
            int signFrame = 40;
            if (signed)
            {
              numberWidth += 7;
              if (number < 0)
              {
                number = -number;
                signFrame = 41;
              }
            }
            // Digits use frames 12 + digit, and tens above 9 are drawn as 9. A non-zero units
            // digit adds frame 11 (3 pixels wide) and a second digit. Example: signed -25 gives
            // sign frame 41, then frames 14, 11 and 17, with a total width of 7 + 7 + 10 = 24.
            int tens = number / 10;
            int units = number % 10;
            if (tens > 9)
              tens = 9;
            numberWidth += 7;
            if (units != 0)
              numberWidth += 10;
            int numberY = labelY + (iconHeight - 7 >> 1);
            int numberX = cellX + (cellWidth - numberWidth >> 1);
            // Only an unsigned negative value gets here, because the signed path negates it; it is
            // drawn as frame 41 alone.
            if (number < 0)
              owner.frameSet.draw(g, numberX, numberY, 41);
            else
            {
              if (signed)
              {
                owner.frameSet.draw(g, numberX, numberY, signFrame);
                numberX += 7;
              }
              owner.frameSet.draw(g, numberX, numberY, 12 + tens);
              numberX += 7;
              if (units != 0)
              {
                owner.frameSet.draw(g, numberX, numberY, 11);
                numberX += 3;
                owner.frameSet.draw(g, numberX, numberY, 12 + units);
              }
            }
          }
          // cell counts only drawn icons, so slots with negative ids leave no gap.
          ++cell;
        }
      }
    }
    // The block scroll bar sits at the right edge. Its height covers the rows shown, taken from
    // the first block's limit or visibleRows, counted from the first block's row when a picture is
    // present. Example: 8 rows give 104 pixels; maxScroll 3 gives a 26-pixel thumb, placed at +52
    // for offset 2 and bottom-aligned at offset 3.
    if (subItemCount > 0 && maxScroll > 0)
    {
      int barY = y + 6 + 1 + itemRows[0] * (lineHeight + 1);
      int barX = x + width - 14 + 3;
      int barHeight;
      int thumbHeight;
      if (pictureImage != null)
      {
        int rowsShown;
        if ((rowsShown = subItemLimit[0] - itemRows[0]) < 0)
          rowsShown = visibleRows - itemRows[0];
        barHeight = rowsShown * (lineHeight + 1);
        thumbHeight = barHeight / (maxScroll + 1);
      }
      else
      {
        int rowsShown;
        if ((rowsShown = subItemLimit[0]) < 0)
          rowsShown = visibleRows;
        barHeight = rowsShown * (lineHeight + 1);
        thumbHeight = barHeight / (maxScroll + 1);
      }
      g.setClip(barX, barY, 3, barHeight);
      g.setColor(16777215);
      g.fillRect(barX + 1, barY, 1, barHeight);
      // thumbHeight is rounded down, so thumbHeight * maxScroll can stop short of the end; the
      // last offset pins the thumb to the bottom.
      if (scrollOffset == maxScroll)
        g.fillRect(barX, barY + barHeight - thumbHeight, 3, thumbHeight);
      else
        g.fillRect(barX, barY + thumbHeight * scrollOffset, 3, thumbHeight);
    }
    // The picture goes at a fixed screen position, not relative to x and y.
    if (pictureImage != null)
    {
      g.setClip(4, 24, pictureImage.getWidth(), pictureImage.getHeight());
      g.drawImage(pictureImage, 4, 24, Graphics.TOP | Graphics.LEFT);
    }
    // A lone column without blocks gets a frame fitted around its shown lines (at most
    // visibleCount) plus 12 pixels and the icon strip. Otherwise only a panel with blocks gets a
    // frame, sized to the whole panel.
    if (itemCount == 1 && subItemCount <= 0)
    {
      // left already includes the 7-pixel border, so the frame starts at x + xOffset.
      int frameX = left + rows[0].xOffset - 7;
      int frameY = top + rows[0].yOffset - 6 + 3;
      int frameWidth = rows[0].columnWidth + 14;
      int shown;
      if ((shown = rows[0].itemCount) > rows[0].visibleCount)
        shown = rows[0].visibleCount;
      int frameHeight = shown * (lineHeight + 1) + 12;
      if (hasIcons)
        frameHeight += iconLabelHeight + iconHeight;
      drawFrame(g, frameX, frameY, frameWidth, frameHeight);
      return;
    }
    if (subItemCount > 0)
      drawFrame(g, left - 7, top - 6, width, height);
  }

  /**
   * Pages a column that has more than one page: direction 2 goes back and any other value goes
   * forward, within 0..pageCount-1. Returns the new page, or -1 when nothing moved or the focused
   * column is not paged.
   */
  public final int moveSubIndex(int direction)
  {
    int result = -1;
    MenuItem item;
    if (selectedIndex > -1 && (item = rows[selectedIndex]).pageCount > 1)
      if (direction == 2)
      {
        if (item.scroll > 0)
          result = --item.scroll;
      }
      else
      {
        if (item.scroll < item.pageCount - 1)
          result = ++item.scroll;
      }
    return result;
  }

  /**
   * Direction 0 moves the cursor up and 1 moves it down through source lines, skipping lines that
   * start with '-'. If the skip runs into the first or last line and that line is marked, the
   * cursor steps back to the nearest unmarked line. At a column edge, focus passes to the
   * neighbouring column and lands on its last or first source line.
   */
  public final boolean moveSelection(int direction)
  {
    boolean moved = false;
    if (selectedIndex > -1)
    {
      int previous = rows[selectedIndex].selected;
      MenuItem item = rows[selectedIndex];
      String label;
      if (direction == 0)
      {
        if (item.selected > 0)
        {
          --item.selected;
          label = currentRowText(item);
          while (item.selected > 0 && label.charAt(0) == '-')
          {
            --item.selected;
            label = currentRowText(item);
          }
          while (label.charAt(0) == '-')
          {
            ++item.selected;
            label = currentRowText(item);
          }
        }
        else if (selectedIndex > 0)
        {
          --selectedIndex;
          rows[selectedIndex].selected = rows[selectedIndex].lineCount - 1;
        }
      }
      else if (direction == 1)
      {
        if (item.selected < item.lineCount - 1)
        {
          ++item.selected;
          label = currentRowText(item);
          while (item.selected < item.lineCount - 1 && label.charAt(0) == '-')
          {
            ++item.selected;
            label = currentRowText(item);
          }
          while (label.charAt(0) == '-')
          {
            --item.selected;
            label = currentRowText(item);
          }
        }
        else if (selectedIndex < itemCount - 1)
        {
          ++selectedIndex;
          rows[selectedIndex].selected = 0;
        }
      }
      int first = -1;
      for (int n = 0; n < item.itemCount; ++n)
      {
        if (item.itemIds[n] == item.selected)
        {
          first = n - (item.visibleCount >> 1);
          break;
        }
      }
      if (first + item.visibleCount > item.itemCount)
        first = item.itemCount - item.visibleCount;
      if (first < 0)
        first = 0;
      item.firstVisible = first;
      // Compares only within the column that had focus, so a move of focus to another column
      // returns false.
      return previous != item.selected;
    }
    return moved;
  }

  /**
   * Returns the text of every wrapped line mapped to the cursor's source line, including the
   * newlines between them, by finding the first and last matching itemIds entries. Without a
   * match, the cursor value itself is used as a wrapped line index.
   */
  private static String currentRowText(MenuItem item)
  {
    int firstLine;
    int lastLine = firstLine = item.selected;
    int i = 0;
    while (i < 50)
    {
      if (item.selected != item.itemIds[i])
      {
        ++i;
        continue;
      }
      firstLine = i++;
      // Matching entries are contiguous because mapLineStarts tags wrapped lines in order.
      for (; i < 50 && item.selected == item.itemIds[i]; ++i);
      lastLine = i - 1;
      break;
    }
    int start = item.lineStarts[firstLine] + 1;
    int end = item.lineStarts[lastLine + 1];
    if (start > end)
      end = start;
    return item.text.substring(start, end);
  }

  /**
   * Scrolls the text blocks one row, direction 0 up and 1 down, within 0..maxScroll, and returns
   * whether the offset changed.
   */
  public final boolean scrollSubItem(int direction)
  {
    if (subItemCount > 0)
      if (direction == 0)
      {
        if (scrollOffset > 0)
        {
          --scrollOffset;
          return true;
        }
      }
      else if (direction == 1 && scrollOffset < maxScroll)
      {
        ++scrollOffset;
        return true;
      }
    return false;
  }

  /**
   * Adds a selectable, unpaged column.
   */
  public final void addItem(String text, int row, int visibleCount, int columnWidth, int align, boolean scrollable)
  {
    insertItem(text, row, visibleCount, columnWidth, align, true, scrollable, 0);
  }

  /**
   * Adds a non-selectable centred column at row 0 that shows two lines.
   */
  public final void addPlainItem(String text, int columnWidth)
  {
    insertItem(text, 0, 2, columnWidth, 1, false, false, 0);
  }

  public final void insertItem(String text, int row, int visibleCount, int columnWidth, int align, boolean selectable, boolean scrollable, int pageCount)
  {
    // Ignored once six columns exist.
    if (itemCount < 6)
    {
      // paint is turned off during the build and turned on again only if the text produced lines.
      dirty = false;
      String wrapped = "";
      int start = 0;
      int end;
      if ((end = text.indexOf('\n')) < 0)
        end = text.length();
      for (int n = 0; n < 50; ++n)
        rows[itemCount].itemIds[n] = -1;
      // A full-width column is narrowed by the two 8-pixel margins.
      if (columnWidth == width)
        columnWidth = columnWidth - 8 - 8;
      rows[itemCount].itemCount = 0;
      // Each source line, split at '\n' and trimmed, is wrapped and given a trailing newline;
      // mapLineStarts then tags the new wrapped lines with this source line's index. At most 50
      // source lines are taken.
      for (; end > 0 && rows[itemCount].itemCount < 50; end = text.indexOf('\n', start))
      {
        String line = text.substring(start, end).trim();
        wrapped += wrapText(line, columnWidth) + "\n";
        mapLineStarts(wrapped, rows[itemCount].itemCount++, rows[itemCount]);
        start = end + 1;
      }
      // Text after the last newline becomes the final source line; with no newline at all, the
      // loop has already taken the whole text and start is past its end.
      if (start < text.length())
      {
        wrapped += wrapText(text.substring(start).trim(), columnWidth) + "\n";
        mapLineStarts(wrapped, rows[itemCount].itemCount++, rows[itemCount]);
      }
      rows[itemCount].firstVisible = 0;
      rows[itemCount].columnWidth = columnWidth;
      rows[itemCount].visibleCount = visibleCount;
      // From here on, lineCount is the number of source lines (the cursor range) and itemCount the
      // number of wrapped lines.
      rows[itemCount].lineCount = rows[itemCount].itemCount;
      rows[itemCount].itemCount = countLines(wrapped, '\n');
      rows[itemCount].scrollable = scrollable;
      rows[itemCount].pageCount = pageCount;
      // Align 1 centres, 2 right-aligns within the width less both margins, and 0 indents by 8.
      // Example: width 176 and column 100 give 30 when centred or 60 when right-aligned.
      if (align == 1)
        rows[itemCount].xOffset = (width - 8 - 8 - columnWidth) >> 1;
      else if (align == 2)
        rows[itemCount].xOffset = width - 8 - 8 - columnWidth;
      else if (align == 0)
        rows[itemCount].xOffset = 8;
      rows[itemCount].yOffset = row * (lineHeight + 1);
      if (rows[itemCount].itemCount > 0)
      {
        // lineStarts has one extra entry: [0] is -1 and [n] is the newline ending wrapped line n -
        // 1.
        rows[itemCount].lineStarts = new int[rows[itemCount].itemCount + 1];
        rows[itemCount].columnOffsets = new int[rows[itemCount].itemCount];
        rows[itemCount].text = wrapped;
        rows[itemCount].lineStarts[0] = -1;
        for (int n = 1; n <= rows[itemCount].itemCount; ++n)
          rows[itemCount].lineStarts[n] = indexOfLine(rows[itemCount].text, n);
        for (int n = 0; n < rows[itemCount].itemCount; ++n)
        {
          String line = rows[itemCount].text.substring(rows[itemCount].lineStarts[n] + 1, rows[itemCount].lineStarts[n + 1]);
          if (line.charAt(0) == '-')
            line = line.substring(1);
          if (line.charAt(0) == '$')
            line = line.substring(1);
          // Each wrapped line is centred in the column after its '-' and '$' markers are removed,
          // matching how paint draws it.
          rows[itemCount].columnOffsets[n] = columnWidth - owner.textWidth(line) >> 1;
        }
        if (selectable)
        {
          rows[itemCount].selected = 0;
          // An unfocused column's highlight is painted in the background colour until setColors
          // changes it.
          rows[itemCount].highlightColor = backgroundColor;
        }
        dirty = true;
      }
      // Paged columns start on page 0; -1 means no mark for unpaged columns.
      if (pageCount > 0)
        rows[itemCount].scroll = 0;
      else
        rows[itemCount].scroll = -1;
      ++itemCount;
      highlightEnabled = selectable;
      if (itemCount == 1)
        selectedIndex = 0;
      // maxScroll is 0 unless text blocks were added first, so without blocks any column with row
      // + visibleCount > 0 sets overflow.
      if (row + visibleCount > maxScroll)
        overflow = true;
    }
  }

  /**
   * A negative id leaves a slot empty; iconCount counts the other slots and sets the cell width in
   * paint. The label height is frame 23's height plus 3 pixels, and the value row height comes
   * from frame 29 when slot 5 is used, else from frame 12.
   */
  public final void setIcons(int icon0, int value0, int icon1, int value1, int icon2, int value2, int icon3, int value3, int icon4, int value4, int icon5, int value5, boolean signedValues)
  {
    hasIcons = true;
    this.signedValues = signedValues;
    iconIds[0] = icon0;
    iconIds[1] = icon1;
    iconIds[2] = icon2;
    iconIds[3] = icon3;
    iconIds[4] = icon4;
    iconIds[5] = icon5;
    iconValues[0] = value0;
    iconValues[1] = value1;
    iconValues[2] = value2;
    iconValues[3] = value3;
    iconValues[4] = value4;
    iconValues[5] = value5;
    iconCount = 0;
    for (int n = 0; n < 6; ++n)
      if (iconIds[n] >= 0)
        ++iconCount;
    iconLabelHeight = 1 + owner.frameSet.frameHeight(23) + 2;
    if (icon5 < 0)
      iconHeight = owner.frameSet.frameHeight(12);
    else
      iconHeight = owner.frameSet.frameHeight(29);
  }

  // assigns every still unassigned line of the text to the given item
  private void mapLineStarts(String text, int itemId, MenuItem item)
  {
    short lineEnd = 0;
    for (int line = 0; line < 50 && lineEnd >= 0; ++line)
    {
      lineEnd = indexOfLine(text, line + 1);
      if (lineEnd >= 0)
      {
        if (item.itemIds[line] < 0)
          item.itemIds[line] = itemId;
      }
    }
  }

  /**
   * The background colour becomes 0, so blocks and columns draw on that colour instead of the
   * panel colour; paint places the picture at a fixed position.
   */
  public final void setPicture(byte id)
  {
    pictureImage = owner.loadImage(id);
    backgroundColor = 0;
  }

  /**
   * Does nothing while GameLogic reports the menu hidden. Drops the column text arrays and leaves
   * dirty false, so paint draws nothing until content is inserted; it then requests garbage
   * collection and sleeps 40 ms on the calling thread.
   */
  public final void clear()
  {
    if (GameLogic.isHidden())
      return;
    subItemCount = 0;
    selectedIndex = -1;
    itemCount = 0;
    scrollOffset = 0;
    maxScroll = 0;
    highlightEnabled = true;
    truncated = false;
    overflow = false;
    hasIcons = false;
    pictureImage = null;
    for (int i = 0; i < 6; ++i)
    {
      rows[i].itemCount = 0;
      rows[i].columnOffsets = null;
      rows[i].lineStarts = null;
      rows[i].text = null;
    }
    dirty = false;
    signedValues = false;
    System.gc();
    try
    {
      Thread.sleep(40);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Adds a text block that starts at the given panel row and stops drawing at row limit (negative
   * for none); the text is wrapped to the width less both margins and a 4-pixel scroll bar, and
   * align 1 centres each line. Returns the line count, or, when that exceeds a non-zero maxScroll,
   * the count less maxScroll, and sets truncated. Example: 14 lines at row 0 with limit 10 give
   * maxScroll 4 and return 10. Returns 0 once five blocks exist.
   */
  public final int addSubItem(String text, int row, int limit, byte align)
  {
    if (subItemCount < 5)
    {
      dirty = false;
      int maxWidth = width - 8 - 8 - 4;
      String wrapped = "";
      int start = 0;
      int end;
      if ((end = text.indexOf('\n')) < 0)
        end = text.length();
      for (; end > 0; end = text.indexOf('\n', start))
      {
        String line = text.substring(start, end).trim();
        wrapped += wrapText(line, maxWidth) + "\n";
        start = end + 1;
      }
      if (start < text.length())
      {
        wrapped += wrapText(text.substring(start).trim(), maxWidth) + "\n";
      }
      itemTexts[subItemCount] = wrapped;
      byte lines = countLines(itemTexts[subItemCount], '\n');
      lineCounts[subItemCount] = lines;
      // The line count is capped at 50, the size of the per-item indent table; the break table
      // holds one more entry, the end of the last line.
      if (lines > 50)
        lines = 50;
      lineCounts[subItemCount] = lines;
      if (lines > 0)
      {
        lineBreaks[subItemCount][0] = -1;
        for (int n = 1; n <= lines; ++n)
          lineBreaks[subItemCount][n] = indexOfLine(itemTexts[subItemCount], n);
        for (int n = 0; n < lines; ++n)
        {
          // Centring uses the width less both margins, not the narrower wrap width.
          if (align == 1)
            itemIndents[subItemCount][n] = (short) (width - 8 - 8 - owner.textWidth(itemTexts[subItemCount].substring(lineBreaks[subItemCount][n] + 1, lineBreaks[subItemCount][n + 1])) >> 1);
          else
            itemIndents[subItemCount][n] = 0;
        }
      }
      itemRows[subItemCount] = (short) row;
      subItemLimit[subItemCount] = (byte) limit;
      ++subItemCount;
      // maxScroll is recomputed over all blocks but against this block's limit only.
      updateMaxScroll(limit);
      if (lines > maxScroll)
        if (maxScroll != 0)
        {
          truncated = true;
          lines = (byte) (lines - maxScroll);
        }
      dirty = true;
      return lines;
    }
    return 0;
  }

  /**
   * Counts '\n' characters; since every wrapped line ends with one, the result is the line count.
   */
  private static byte countLines(String text, int separator)
  {
    byte count = 0;
    int index = text.indexOf('\n', 0);
    for (; index >= 0; ++count)
      index = text.indexOf('\n', index + 1);
    return count;
  }

  /**
   * Greedy pixel wrap: each glyph costs its table width plus 1, and on overflow the line breaks at
   * its last space and the text after that space carries over. Lines are joined by '\n' with none
   * at the end. Example with every glyph 6 wide and maxWidth 30: "ab cd" reaches 35 at 'd', breaks
   * at the space and returns "ab" and "cd" on two lines.
   */
  private String wrapText(String text, int maxWidth)
  {
    int index = 0;
    int len = text.length();
    String currentLine = "";
    String result = "";
    int currentWidth = 0;
  
    while (index < len)
    {
      char c = text.charAt(index);
      int charWidth;
  
      // Character width from the glyph tables
      int baseIndex = c - 32; // Adjust index for base width table
      // Codes 32..127 use the base table, higher codes go through GameLogic.mapChar into the extra
      // table, and control codes take the width of entry 0.
      if (baseIndex < 96 && baseIndex >= 0)
        charWidth = 1 + glyphWidths[baseIndex];
      else if (baseIndex - 96 >= 0)
        charWidth = 1 + extraGlyphWidths[GameLogic.mapChar(baseIndex)];
      else
        charWidth = 1 + glyphWidths[0];
  
      // Check if adding this char exceeds the allowed width
      if (currentWidth + charWidth > maxWidth)
      {
        int lastSpace = currentLine.lastIndexOf(' ');
        if (lastSpace < 0)
        {
          // No space? Force break
          result += currentLine + "\n";
          currentLine = "";
  
          // Don't start with whitespace
          if (c != ' ')
            currentLine += c;
        }
        else
        {
          // Break at last space
          String firstPart = currentLine.substring(0, lastSpace);
          result += firstPart + "\n";
  
          // Carry the part after the space over and add this char
          String rest = currentLine.substring(lastSpace + 1);
          currentLine = rest + c;
        }
  
        // The width is remeasured with owner.textWidth because the width of the carried-over text
        // is not tracked.
        currentWidth = owner.textWidth(currentLine);
      }
      else
      {
        // Normal case: just append the char
        currentLine += c;
        currentWidth += charWidth;
      }
  
      index++;
    }
  
    // Append leftover line
    result += currentLine;
    return result;
  }
  
  /**
   * maxScroll is the furthest row reached by any block minus the rows shown (visibleRows when
   * negative), floored at 0. Example: a 14-line block at row 2 with 10 rows shown gives 16 - 10 =
   * 6.
   */
  private void updateMaxScroll(int rowsShown)
  {
    int lastRow = -1;
    for (int n = 0; n < subItemCount; ++n)
    {
      int end = itemRows[n] + lineCounts[n];
      if (lastRow < end)
        lastRow = end;
    }
    if (rowsShown < 0)
      rowsShown = visibleRows;
    maxScroll = lastRow - rowsShown;
    if (maxScroll < 0)
      maxScroll = 0;
  }

  // position of the newline ending the given line, or -1
  private static short indexOfLine(String text, int line)
  {
    short index;
    for (index = 0; line > 0 && index >= 0; index = (short) text.indexOf('\n', index + 1))
      --line;
    return index;
  }
}
