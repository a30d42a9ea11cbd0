/*
 * Animates a score label that drifts upward, sways sideways and grows, one frame per entry of
 * WOBBLE_OFFSETS. isFinished advances the frame, so a caller calls it once per tick and stops
 * drawing once it returns true. draw indexes the table with the current frame.
 */
package app.game;

import android.graphics.Canvas;

import com.alleto.boomballons.GameContext;

import java.io.Serializable;

import app.graphics.TextRenderer;

public class FloatingScore implements Serializable {

	/**
	 * Sideways shift per frame in game units: one swing left, then right, then left again. Its 13
	 * entries set the lifetime.
	 */
	public static final int[] WOBBLE_OFFSETS = new int[] {0, -5, -10, -5, 0, 5, 10, 5, 0, -5, -10, -5, 0};
	
	private int points;
	int x;
	int y;
	private int frame;
	
	public FloatingScore(int x, int y, int points) {
		this.points = points;
		this.x = x;
		this.y = y;
		this.frame = 0;
	}

	/**
	 * Each call advances one frame. After 12 calls frame is 12 and this returns false. The 13th
	 * call makes it 13 and returns true.
	 */
	public boolean isFinished() {
		frame++;
		return frame >= WOBBLE_OFFSETS.length;
	}

	public void draw(Canvas g, GameContext game, TextRenderer textRenderer) {
		if (points <= 0)
			return;
		// At frame 6 the text is shifted 10 units right and 24 units up, and scaled by 1 + 6/13 ≈
		// 1.46.
		textRenderer.drawScore(g, Assets.toPixelXInt(x + WOBBLE_OFFSETS[frame]), Assets.toPixelYInt(y - 4 * frame), 
				points, 1.0f + frame / (float)WOBBLE_OFFSETS.length);
	}
	

	
}
