import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {

    public Image[] frames;
    public short cursor;
    public int[] frameRects;
    public Image currentImage;

    public FrameSet() {
        cursor = 0;
    }

    public final void draw(Graphics g, int x, int y, int frameIndex) {
        drawFrame(g, x, y, frameIndex, 0);
    }

    /**
     * The clip is left set to the frame rectangle, so callers must reset it.
     */
    public final void drawFrame(Graphics g, int x, int y, int frameIndex, int manipulation) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        currentImage = frames[frameIndex];
        int packed = frameRects[frameIndex];

        // Frame width is packed in the top byte, height in the next one.
        g.setClip(x, y, packed >> 24 & 0xff, packed >> 16 & 0xff);
        dg.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Afterwards, drawing or frame size queries throw, since frameRects is null.
     */
    public final void release() {
        frameRects = null;
        currentImage = null;
    }

    public final int frameWidth(int index) {
        return frameRects[index] >> 24 & 0xff;
    }

    public final int frameHeight(int index) {
        return frameRects[index] >> 16 & 0xff;
    }
}
