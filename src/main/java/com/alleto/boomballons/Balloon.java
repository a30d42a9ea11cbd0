/*
 * Models one balloon: a position that steps toward a target on each update, a looping animation
 * frame, a short sideways wobble and an optional bonus overlay. updatePosition, or advance, moves
 * the balloon and steps the frame, and returns false once the balloon rests on its target. draw
 * and drawGlow read the same position, frame and wobble index, so each frame shows the state left
 * by the last update. showPlain and showPopping switch between a shrunken, overlaid look and a
 * full-size look with a glow. chooseBonus takes bonus types from a static rotation that all
 * balloons share.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.graphics.Sprite;
import java.io.Serializable;

public class Balloon implements Serializable {
    public int type;
    /**
     * Shared by every balloon, so the bonus rotation continues across balloons and rounds.
     */
    public static int nextSpecialIndex = 0;
    private int cursorX;
    private int cursorY;
    /**
     * Wobble countdown used as an index into wobbleScale; -1 means no wobble.
     */
    private int basePixelX = -1;
    private int stepX = 117;
    private int stepY = 117;
    private int heightLimit = 204;
    private int widthLimit = 204;
    private boolean ready = false;
    int bonusType = 0;
    public int hitCount = 0;
    public boolean visible = false;
    public boolean burst = false;
    public int bonusScore = 0;
    public int comboBonus = 0;
    private int spriteIndex = 0;
    /**
     * Ping-pong sprite frames 0..8..1, so the animation loops without a jump back.
     */
    public static final int[] frameSequence = {0, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1};
    public static final int[] wobbleOffsets = {0, -5, -10, -5, 0, 5, 10, 5, 0, -5, -10, -5, 0};
    private static final float[] wobbleScale = {0, -0.024f, -0.048f, -0.024f, 0, 0.024f, 0.048f, 0.024f, 0};
    int posX;
    int posY;
    public static int[] specialTypes = new int[]{1, 2, 3, 4, 5};


    public Balloon(int x, int y, int i, int balloonLevel) {
        posX = x;
        posY = y;
        type = i;
        spriteIndex = 0;
    }

    /**
     * Moves one step per axis toward the target and snaps to it once within a step: from 0 toward
     * 300 with step 117 it goes 117, then 234, which is within 117 of 300 and so becomes 300.
     */
    public boolean updatePosition() {
        if (basePixelX >= 0) {
            basePixelX--;
        }
        int xBefore = posX;
        int yBefore = posY;
        int dirX = (xBefore > cursorX ? -1 : (xBefore < cursorX ? 1 : 0));
        int dirY = (yBefore > cursorY ? -1 : (yBefore < cursorY ? 1 : 0));
        posX = xBefore + (dirX * stepX);
        posY = yBefore + (dirY * stepY);
        if (Math.abs(posX - cursorX) < stepX) {
            posX = cursorX;
        }
        if (Math.abs(posY - cursorY) < stepY) {
            posY = cursorY;
        }
        // spriteIndex cycles 0..15, one frameSequence entry per call, whether or not the balloon
        // moved.
        if (spriteIndex < frameSequence.length - 1) {
            spriteIndex++;
        } else {
            spriteIndex = 0;
        }
        // Returns false only when neither axis changed, which tells the caller this balloon has
        // settled.
        if (posX == xBefore && posY == yBefore) {
            return false;
        }
        return true;
    }

    /**
     * Uses the wobble index as left by the last update, shifting x by a fraction of the tile
     * width.
     */
    public void draw(Canvas canvas, GameContext context) {
        float anchorX = Assets.toPixelXInt(posX);
        if (basePixelX >= 0) {
            float adjust = wobbleScale[basePixelX];
            anchorX = anchorX + (adjust * context.board.tileWidth);
        }
        // Full size when ready or not visible; a plain visible balloon is drawn at 0.85 scale with
        // overlay sprite row 6 on top.
        if (ready || !visible) {
            Sprite tile = context.screen.spriteGrid[type][frameSequence[spriteIndex]];
            tile.draw(canvas, anchorX, Assets.toPixelYInt(posY));
            // Bonus sprite rows start at 7, so bonusType 1 uses row 7.
            if (bonusType > 0) {
                context.screen.spriteGrid[bonusType + 6][frameSequence[spriteIndex]].draw(canvas, anchorX, Assets.toPixelYInt(posY));
            }
        } else {
            Sprite tile = context.screen.spriteGrid[type][frameSequence[spriteIndex]];
            tile.drawScaled(canvas, anchorX, Assets.toPixelYInt(posY), 0.85f);
            context.screen.spriteGrid[6][frameSequence[spriteIndex]].draw(canvas, anchorX, Assets.toPixelYInt(posY));
            if (bonusType > 0) {
                context.screen.spriteGrid[bonusType + 6][frameSequence[spriteIndex]].drawScaled(canvas, anchorX, Assets.toPixelYInt(posY), 0.85f);
            }
        }
    }

    public void drawGlow(Canvas canvas, GameContext context) {
        if (!ready) {
            return;
        }
        if (!visible) {
            return;
        }
        float anchorX = Assets.toPixelXInt(posX);
        if (basePixelX >= 0) {
            float adjust = wobbleScale[basePixelX];
            anchorX = anchorX + (adjust * context.board.tileWidth);
        }
        Sprite glow = context.screen.spriteGrid[6][frameSequence[spriteIndex]];
        // Glow grows with the frame value: frame 0 gives scale 1.0 and frame 8 gives 1.24.
        glow.drawScaled(canvas, anchorX, Assets.toPixelYInt(posY), frameSequence[spriteIndex] * 0.03f + 1.0f);
    }

    public void setTarget(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public void showPlain() {
        visible = true;
        ready = false;
    }

    public void showPopping() {
        visible = true;
        ready = true;
    }

    /**
     * A bonus is assigned only after at least three hits and only if none is set; hitCount is
     * reset either way.
     */
    public void chooseBonus(int level) {
        if (hitCount >= 3 && bonusType == 0) {
            bonusScore = 0;
            comboBonus = 0;
            int last;
            // Level 5 skips special types 2 and 3
            do {
                // The index wraps to 0 after the last of the five types.
                last = specialTypes[nextSpecialIndex];
                bonusType = last;
                nextSpecialIndex++;
                if (nextSpecialIndex >= specialTypes.length) nextSpecialIndex = 0;
            } while (level == 5 && (last == 3 || last == 2));
        }
        hitCount = 0;
    }

    public boolean advance() {
        return updatePosition();
    }

    public int getScore() {
        // With no bonus or combo the score is 1.
        return bonusScore + 1 + comboBonus;
    }

    /**
     * Starts the wobble at index 8; each updatePosition lowers it until it reaches -1 after nine
     * updates.
     */
    public void startSquash() {
        basePixelX = wobbleScale.length - 1;
    }
}
