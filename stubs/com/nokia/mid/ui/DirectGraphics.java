/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member that
 * the game calls, drawing through MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Manipulation 0 draws the image as it is. A flip (0x2000 horizontal, 0x4000 vertical) or a
     * counter-clockwise rotation (90, 180, 270) goes through drawRegion with the matching transform.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0x2000:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 0x4000:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                g.drawImage(img, x, y, anchor);
                return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
