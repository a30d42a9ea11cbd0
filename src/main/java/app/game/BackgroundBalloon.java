/*
 * Moves one background balloon left by speed game units per move call. Once it passes -margin, it
 * respawns at x = margin + 4096 with a new sprite variant and a new speed. draw converts the
 * position to pixels through Assets and takes the sprite from spriteIndices.
 */
package app.game;

import android.graphics.Canvas;

import app.util.Random;
import com.alleto.boomballons.GameContext;

import java.io.Serializable;

public class BackgroundBalloon implements Serializable {
    public static int margin = 256;
    public static int[] spriteIndices = new int[]{6, 7, 17, 18, 19};
    int variant;
    float x;
    int y;
    float speed;

    public BackgroundBalloon(int px, int py) {
        speed = 1.0f;
        variant = Random.nextInt(spriteIndices.length);
        randomizeSpeed();
        x = px;
        y = py;
    }

    private void respawn() {
        variant = Random.nextInt(spriteIndices.length);
        randomizeSpeed();
        x = margin + 4096;
    }

    public boolean move() {
        x -= speed;
        if (x >= (-margin)) {
            return false;
        }
        respawn();
        return false;
    }

    public void draw(Canvas c, GameContext ctx) {
        int sprite = spriteIndices[variant];
        int ix = Assets.toPixelXInt((int) x);
        int iy = Assets.toPixelYInt(y);
        if (speed > 0.0f) {
            ctx.screen.sprites[sprite].draw(c, ix, iy);
        } else {
            ctx.screen.sprites[sprite].drawMirrored(c, ix, iy);
        }
    }

    private void randomizeSpeed() {
        // Math.random() lies in [0, 1), so speed lies in [0.8, 1.8); for example, 0.5 gives 1.3
        // units per move.
        speed = (float) (Math.random() + 0.8f);
    }
}
