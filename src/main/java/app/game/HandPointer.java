/*
 * A size set is chosen once, in the constructor. drawTap and drawSwipe then derive their animation
 * frame from the system clock on each call, so the frame shown depends only on wall time and no
 * per-call state is kept.
 */
package app.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alleto.boomballons.R;
import app.graphics.Sprite;

/**
 * Draws a pointing hand, with tap dots or swipe lines, from one of three sprite sets, picked and
 * scaled by the shorter screen side.
 */
public class HandPointer {

	/**
	 * Black pass of the label. It is drawn first and fillPaint is drawn over it at the same point,
	 * giving white text with a dark edge.
	 */
	Paint strokePaint;
	private Paint fillPaint;
	private Sprite[] sprites;
	/**
	 * Each row is one size set. sprites[0] is drawn in every frame, 1 to 3 are the drawTap
	 * frames and 4 to 6 the drawSwipe frames.
	 */
	int[][] spriteIds = {
			{R.drawable.zz_dlonl,
					R.drawable.zz_kropka1l,
					R.drawable.zz_kropka2l, R.drawable.zz_kropka3l,
					R.drawable.zz_linia1l,
					R.drawable.zz_linia2l, R.drawable.zz_linia3l},
			{R.drawable.zz_dlonm,
			R.drawable.zz_kropka1m,
			R.drawable.zz_kropka2m, R.drawable.zz_kropka3m,
			R.drawable.zz_linia1m,
			R.drawable.zz_linia2m, R.drawable.zz_linia3m},
			{R.drawable.zz_dlon,
					R.drawable.zz_kropka1,
					R.drawable.zz_kropka2, R.drawable.zz_kropka3,
					R.drawable.zz_linia1,
					R.drawable.zz_linia2, R.drawable.zz_linia3},

			};

	/**
	 * Row of spriteIds in use. The default of 2 is always overwritten in the constructor.
	 */
	int sizeIndex = 2;
	/**
	 * The shorter screen side each row is drawn for. The sprite scale is the actual shorter side
	 * divided by this value.
	 */
	float[] baseSizes = new float[]{240f, 320f,960f};


	public HandPointer(Context context, int width, int height) {
		int minDim = Math.min(width, height);

		// Only an exact 240 or 320 picks one of the first two rows. Any other size, such as 300 or
		// 480, uses the last row, scaled.
		if (minDim == 240) {
			sizeIndex = 0;
		} else if (minDim == 320) {
			sizeIndex = 1;
		} else {
			sizeIndex = 2;
		}

		sprites = new Sprite[spriteIds[sizeIndex].length];
		for (int j = 0; j < spriteIds[sizeIndex].length; j++) {
			// A 720×1280 screen gives 720/960 = 0.75. On an exact 240 or 320 screen the scale is
			// 1, so false is passed as the last argument.
			float scale = (minDim / baseSizes[sizeIndex]);
			sprites[j] = new Sprite(context, spriteIds[sizeIndex][j], scale, scale != 1);
		}
		strokePaint = new Paint();
		// Label text is a quarter of the hand sprite's height.
		strokePaint.setTextSize(sprites[0].getHeight() / 4);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setColor(Color.BLACK);

		fillPaint = new Paint();
		fillPaint.setTextSize(sprites[0].getHeight() / 4);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeWidth(2);
		fillPaint.setColor(Color.WHITE);
	}

	public void drawTap(Canvas canvas, int xb, int yb, String label,
			int directionDeg, boolean full) {

			// Cycles 0 to 3, stepping every 200 ms, so one cycle lasts 800 ms.
			int frame = (int)(System.currentTimeMillis() / 200 % 4);
			int btw = sprites[0].getWidth();
			int bth = sprites[0].getHeight();

			// With full set, step 3 becomes 0, so the dots play 0, 1, 2, 0 and the shifted-hand
			// pose is never shown.
			if (full && frame >= 3)
				frame = 0;

		// Only 0 and 90 degrees are drawn. Any other angle draws just the label.
		if (directionDeg == 0) {
			// Steps 0 to 2 draw dot sprites 1 to 3 at the point with the hand beside it. Step 3
			// draws only the hand, moved by an eighth of its width.
			if (frame < 3) {
				sprites[frame + 1].draw(canvas,xb, yb);
				sprites[0].draw(canvas, xb - btw, yb);
			} else {
				sprites[0].draw(canvas, xb - btw - btw / 8, yb + btw / 8);
			}
		}
		if (directionDeg == 90) {
			if (frame < 3) {
				sprites[frame+1].draw(canvas,xb, yb);
				sprites[0].drawRotated(canvas, xb + btw / 16, yb - bth, directionDeg);
			} else {
				sprites[0].drawRotated(canvas, xb + btw / 16 - btw / 8, yb - bth - btw / 8, directionDeg);
			}
		}

		if (label != null) {
			// The same text is drawn twice, stroke first, so the white fill lies on the black
			// outline.
			canvas.drawText(label, xb - btw / 4, yb + sprites[0].getHeight() / 2,
					strokePaint);
			canvas.drawText(label, xb - btw / 4, yb + sprites[0].getHeight() / 2,
					fillPaint);
		}
	}

	public void drawSwipe(Canvas canvas, int xb, int yb,
								  int directionDeg) {
		int linoff = 0;
		// Counts down 6, 5, 4, 3, stepping every 100 ms. Values 6 to 4 index the line sprites. At
		// 3 no line is drawn.
		int frame = 6 - (int)(System.currentTimeMillis() / 100 % 4);

		int btw = sprites[4].getWidth();
		// linoff is the line sprite's height and shifts the hand along the swipe. At frame 3 it
		// stays 0, so the hand is drawn without that shift.
		if (frame >= 4)
			linoff = sprites[frame].getHeight();


		// Each of the four angles places the line and the hand by its own offsets. Any other angle
		// draws nothing.
		if (directionDeg == 0) {
			if (linoff > 0)
				sprites[frame].draw(canvas, xb - btw / 2, yb);
			sprites[0].draw(canvas, xb - sprites[0].getWidth() + btw / 4, yb + linoff
					- btw / 2);
		}
		if (directionDeg == 90) {
			if (linoff > 0)
				sprites[frame].drawRotated(canvas, xb + btw / 2, yb - btw / 2, directionDeg);
			sprites[0].draw(canvas, xb - sprites[0].getWidth() - (linoff - btw), yb + btw / 4 - btw / 2);
		}

		if (directionDeg == 180) {
			if (linoff > 0)
				sprites[frame].drawRotated(canvas, xb + btw/2, yb, directionDeg);
			sprites[0].draw(canvas, xb - sprites[0].getWidth() + btw / 3, yb - linoff);
		}
		if (directionDeg == 270) {
			if (linoff > 0)
				sprites[frame].drawRotated(canvas, xb, yb+btw/2, directionDeg);
			sprites[0].draw(canvas,
					xb - sprites[0].getWidth() + linoff,
					yb - btw / 3);
		}

	}
}
