package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/** A drawable decoded at its own pixel size, scaled once, and drawn around an anchor point. */
public class Sprite {
	public Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public Sprite(Context context, int resId, float scale, boolean filter) {
		this(context, resId, scale, filter, false);
	}

	public Sprite(Context context, int resId, float scale, boolean filter, boolean flip) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// No density scaling: the scale argument is the only one applied.
		options.inScaled = false;
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId, options);
		b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
				Math.max(1, Math.round(b.getHeight() * scale)), filter);
		if (flip) {
			Matrix m = new Matrix();
			m.preScale(-1, 1);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, filter);
		}
		// Drawn at its own pixel size whatever the density of the canvas.
		b.setDensity(Bitmap.DENSITY_NONE);
		bitmap = b;
	}

	private Sprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** widths[i] is the screen width ids[i] was drawn for; the largest one not above width is used and scaled to it. */
	public static Sprite create(Context context, int width, int[] widths, int[] ids) {
		int k = 0;
		for (int i = 0; i < widths.length; i++)
			if (widths[i] <= width)
				k = i;
		float scale = (float) width / widths[k];
		return new Sprite(context, ids[k], scale, Math.abs(1.0f - scale) > 0.1f);
	}

	/** A w x h bitmap with a vertical gradient, c1 at the top and c2 at the bottom. */
	public static Sprite createBar(int w, int h, int c1, int c2) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setShader(new LinearGradient(0, 0, 0, h, c1, c2, Shader.TileMode.CLAMP));
		new Canvas(b).drawRect(0, 0, w, h, p);
		return new Sprite(b);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	// centred on (x, y)
	public void draw(Canvas c, float x, float y) {
		c.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, null);
	}

	// top-left corner at (x, y)
	public void drawAt(Canvas c, float x, float y) {
		c.drawBitmap(bitmap, x, y, null);
	}

	// top-left corner at (x, y), alpha 0..255
	public void drawAlpha(Canvas c, int x, int y, int alpha) {
		paint.setAlpha(alpha);
		c.drawBitmap(bitmap, x, y, paint);
	}

	// centred on (x, y), alpha 0..255
	public void drawFaded(Canvas c, float x, float y, int alpha) {
		paint.setAlpha(alpha);
		c.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, paint);
	}

	// centred on (x, y), enlarged or shrunk by scale about the centre
	public void drawScaled(Canvas c, float x, float y, float scale) {
		drawTransformed(c, x, y, 0, scale, 1);
	}

	// centred on (x, y), rotated by deg (clockwise) and scaled
	public void drawScaled(Canvas c, float x, float y, float deg, float scale) {
		drawTransformed(c, x, y, deg, scale, 1);
	}

	public void drawRotated(Canvas c, float x, float y, float deg) {
		drawTransformed(c, x, y, deg, 1, 1);
	}

	// centred on (x, y), flipped horizontally
	public void drawMirrored(Canvas c, float x, float y) {
		drawTransformed(c, x, y, 0, 1, -1);
	}

	// left edge at x, vertically centred on y
	public void drawOffset(Canvas c, float x, float y) {
		c.drawBitmap(bitmap, x, y - bitmap.getHeight() / 2, null);
	}

	// right edge at x, top at y
	public void drawRightAligned(Canvas c, float x, float y) {
		c.drawBitmap(bitmap, x - bitmap.getWidth(), y, null);
	}

	// left of x and above y: bottom-right corner at (x, y)
	public void drawLeftAligned(Canvas c, float x, float y) {
		c.drawBitmap(bitmap, x - bitmap.getWidth(), y - bitmap.getHeight(), null);
	}

	private void drawTransformed(Canvas c, float x, float y, float deg, float scale, float flipX) {
		c.save();
		c.translate(x, y);
		c.rotate(deg);
		c.scale(scale * flipX, scale);
		paint.setAlpha(255);
		c.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
		c.restore();
	}
}
