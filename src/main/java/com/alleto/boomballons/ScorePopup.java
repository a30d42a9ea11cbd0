/*
 * Animates a small icon that drops into place and bounces, drawn either at the static shared
 * position or at given coordinates. The constructor maps the kind to a sprite index; other kinds
 * use sprite 0. Callers call advanceFrame once per update until it returns true, and kinds 101 and
 * 102 hold on their last frame without ever finishing.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import java.io.Serializable;

public class ScorePopup implements Serializable {
    /**
     * Offsets in board units above the rest point: a fall from 600 to 0, bounces to 200 and 100,
     * then four frames at rest.
     */
    public static final int[] riseOffsets =
            {600, 500, 400, 300, 200, 100, 0,
            200, 100, 0, 100, 50, 0,
            0, 0, 0, 0};
    int kind;
    /**
     * Static, so all popups drawn with drawAtPopup share one position.
     */
    public static int popupX;
    public static int popupY;
    private int frame;
    private int iconIndex;
    public ScorePopup(int type) {
        kind = type;
        if (type == 1) {
            iconIndex = 1;
        }
        if (type == 4) {
            iconIndex = 2;
        }
        if (type == 5) {
            iconIndex = 3;
        }
        if (type == 100) {
            iconIndex = 4;
        }
        if (type == 101) {
            iconIndex = 5;
        }
        if (type == 102) {
            iconIndex = 34;
        }
        if (type == 103) {
            iconIndex = 33;
        }
        frame = 0;
    }
    public boolean advanceFrame() {
        frame++;
        // Other kinds return true from the 17th call on; frame then stays out of range, so they
        // should not be drawn again.
        if (frame >= riseOffsets.length) {
            // These kinds stay on their last frame
            if (kind == 101 || kind == 102) {
                frame = riseOffsets.length - 1;
                return false;
            }
        }
        return frame >= riseOffsets.length;
    }

    /**
     * Draws this popup at the shared popup position.
     */
    public void drawAtPopup(Canvas canvas, GameContext context) {
        int y = popupY - Assets.toPixelYInt(riseOffsets[frame]);
        context.screen.sprites[iconIndex].draw(canvas, popupX, y);
        // Kind 100 also draws a tapping hand at the icon.
        if (kind == 100) {
            context.handPointer.drawTap(canvas, popupX, y, null, 90, false);
        }
    }

    /**
     * Draws this popup at the given position.
     */
    public void drawAt(Canvas canvas, GameContext context, int ballX, int ballY) {
        int y = ballY - Assets.toPixelYInt(riseOffsets[frame]);
        context.screen.sprites[iconIndex].draw(canvas, ballX, y);
        if (kind == 100) {
            context.handPointer.drawTap(canvas, ballX, y, null, 90, false);
        }
    }
}
