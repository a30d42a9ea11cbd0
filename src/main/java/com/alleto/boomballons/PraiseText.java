/*
 * Shows one floating praise word for 30 updates. The constructor picks a random word and colour
 * and measures the word; draw shrinks it from 3.5 to 1 times its size and lifts it faster and
 * faster. The owner is expected to call isExpired once per update, since it both counts frames and
 * reports when the text is done.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.graphics.TextRenderer;
import app.util.Random;

class PraiseText {
    public static final String[] praiseWords = new String[]{"SUPER", "GREAT", "WELL DONE", "EXCELLENT", "GOOD", "GOOD JOB", "RIGHT", "FANTASTIC", "AWSOME", "WONDERFUL", "NICE", "AMAZING", "COOL", "SUPERB", "NICE WORK", "BRAVO", "VERY GOOD", "YES", "OKAY", "GOOD MOVE", "WOW", "PERFECT", "INCREDIBLE", "BEST", "MARVELOUS", "EXCEPTIONAL", "MUTCH BETTER", "FINE"};
    private final int wordIndex;
    private final int colorIndex;
    int framesLeft = 0;
    private float scale;
    private final float slotWidth;
    private final float halfTextWidth;
    int textX;

    public PraiseText(int ballX, GameContext context) {
        wordIndex = Random.nextInt(praiseWords.length);
        int life = 30;
        framesLeft = life;
        TextRenderer tr = context.screen.outlineText;
        slotWidth = (tr.height / 6);
        scale = 1;
        halfTextWidth = tr.measure(praiseWords[wordIndex]) / 2;
        colorIndex = Random.nextInt(context.screen.altTextColors.length);
    }

    public void draw(Canvas canvas, GameContext context, int ballX, float y) {
        int life = framesLeft;
        // Scale is life/12 + 1: 3.5 at 30 and 1 at 0, centred on ballX.
        scale = (life / 12f + 1);
        textX = (int) (ballX - halfTextWidth * scale);
        float offset = 0;
        if (life < 29) {
            // The rise speeds up as life falls: at life 17, d is 12 and the rise is 12 + 144/12 =
            // 24 slots of one sixth of the text height.
            int rise = (29 - life) + (29 - life) * (29 - life) / 12;
            offset = rise * slotWidth;
        }
        y = y - offset;
        context.screen.outlineText.drawText(canvas, textX, (int) y, praiseWords[wordIndex], scale, context.screen.paint);
        // Alt text above main text
        context.screen.textRenderer.drawText(canvas, textX, (int) y, praiseWords[wordIndex], scale, context.screen.altTextColors[colorIndex]);
    }

    public boolean isExpired() {
        // Returns true on the 31st call, once framesLeft passes below 0.
        framesLeft--;
        return framesLeft < 0;
    }
}
