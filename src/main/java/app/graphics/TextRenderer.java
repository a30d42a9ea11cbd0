package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Bitmap font cut from a one-row glyph strip; sizes are in pixels of the drawn glyph height. */
public class TextRenderer {
	/** Drawn glyph height; size and lineHeight (line pitch) are the same value. */
	public int height, size, lineHeight;
	/** Gap between two letters, also used by callers as their margin. */
	public int padding;
	/** A Paint text size that fits one line of this font (3/4 of the height). */
	public int textSize;

	private final String chars;
	private final Bitmap[] glyphs;
	private final int spaceWidth;
	private final Paint alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();

	/**
	 * The strip is scaled by shortSide / referenceSize, so a 100 px strip is 45 px high on a 720 px
	 * wide screen; spacing and spaceWidth are fractions of the glyph height (letter gap, width of a
	 * space or of any character the font lacks).
	 */
	public TextRenderer(Context context, int shortSide, int longSide, int drawableId, String chars,
			int[][] spans, int referenceSize, float spacing, float spaceWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap strip = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
		float scale = (float) shortSide / referenceSize;
		this.chars = chars;
		height = Math.max(1, Math.round(strip.getHeight() * scale));
		glyphs = new Bitmap[chars.length()];
		for (int i = 0; i < glyphs.length; i++) {
			int w = spans[i][1] - spans[i][0];
			Bitmap g = Bitmap.createBitmap(strip, spans[i][0], 0, w, strip.getHeight());
			glyphs[i] = Bitmap.createScaledBitmap(g, Math.max(1, Math.round(w * scale)), height, true);
			glyphs[i].setDensity(Bitmap.DENSITY_NONE);
		}
		size = height;
		lineHeight = height;
		padding = Math.round(spacing * height);
		this.spaceWidth = Math.round(spaceWidth * height);
		textSize = height * 3 / 4;
	}

	private Bitmap glyph(char ch) {
		int i = chars.indexOf(Character.toUpperCase(ch));
		return i < 0 ? null : glyphs[i];
	}

	private int measure(String text, int extra) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			Bitmap g = glyph(text.charAt(i));
			w += (g == null ? spaceWidth : g.getWidth()) + (i > 0 ? padding + extra : 0);
		}
		return w;
	}

	/** Width of text at its normal size. */
	public int measure(String text) {
		return measure(text, 0);
	}

	// the one place glyphs are drawn: top-left at (left, top)
	private void render(Canvas c, float left, float top, String text, float scale, int extra, Paint paint) {
		float x = left;
		for (int i = 0; i < text.length(); i++) {
			if (i > 0)
				x += (padding + extra) * scale;
			Bitmap g = glyph(text.charAt(i));
			if (g == null) {
				x += spaceWidth * scale;
				continue;
			}
			dst.set(x, top, x + g.getWidth() * scale, top + height * scale);
			c.drawBitmap(g, null, dst, paint);
			x += g.getWidth() * scale;
		}
	}

	// centred on x, y is the vertical centre
	public void draw(Canvas c, int x, int y, String text) {
		render(c, x - measure(text, 0) / 2, y - height / 2, text, 1, 0, null);
	}

	public void drawColored(Canvas c, int x, int y, String text, Paint paint) {
		render(c, x - measure(text, 0) / 2, y - height / 2, text, 1, 0, paint);
	}

	// as draw, with extra pixels between letters
	public void drawSpaced(Canvas c, int x, int y, String text, int extra) {
		render(c, x - measure(text, extra) / 2, y - height / 2, text, 1, extra, null);
	}

	public void drawColoredSpaced(Canvas c, int x, int y, String text, Paint paint, int extra) {
		render(c, x - measure(text, extra) / 2, y - height / 2, text, 1, extra, paint);
	}

	// line i centred on (x, y + i * lineHeight), coloured with paints[i % paints.length]
	public void drawLines(Canvas c, int x, int y, String[] lines, Paint[] paints) {
		for (int i = 0; i < lines.length; i++)
			drawColored(c, x, y + i * lineHeight, lines[i], paints[i % paints.length]);
	}

	public void drawOutlined(Canvas c, int x, int y, String[] lines) {
		for (int i = 0; i < lines.length; i++)
			draw(c, x, y + i * lineHeight, lines[i]);
	}

	// right edge at x, top at y
	public void drawNumber(Canvas c, int x, int y, int number) {
		String text = String.valueOf(number);
		render(c, x - measure(text, 0), y, text, 1, 0, null);
	}

	// left edge at x, top at y
	public void drawText(Canvas c, int x, int y, String text) {
		render(c, x, y, text, 1, 0, null);
	}

	// left edge at x, top at y, enlarged by scale
	public void drawText(Canvas c, int x, int y, String text, float scale, Paint paint) {
		render(c, x, y, text, scale, 0, paint);
	}

	// left edge at x, top at y, alpha 0..255
	public void drawTextAlpha(Canvas c, int x, int y, String text, int alpha) {
		alphaPaint.setAlpha(alpha);
		render(c, x, y, text, 1, 0, alphaPaint);
	}

	// number centred on (x, y), enlarged by scale
	public void drawScore(Canvas c, int x, int y, int number, float scale) {
		String text = String.valueOf(number);
		render(c, x - measure(text, 0) * scale / 2, y - height * scale / 2, text, scale, 0, null);
	}

	/** The text rendered once into its own bitmap. */
	public Label createLabel(String text) {
		Bitmap b = Bitmap.createBitmap(Math.max(1, measure(text, 0)), height, Bitmap.Config.ARGB_8888);
		render(new Canvas(b), 0, 0, text, 1, 0, null);
		return new Label(b);
	}

	public static class Label {
		private final Bitmap bitmap;
		private final Paint paint = new Paint();

		Label(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public int width() {
			return bitmap.getWidth();
		}

		// top-left at (x, y); alpha in percent, 100 = opaque
		public void draw(Canvas c, int x, int y, int alpha) {
			paint.setAlpha(alpha * 255 / 100);
			c.drawBitmap(bitmap, x, y, paint);
		}

		// right edge at x, top at y
		public void drawRightAligned(Canvas c, int x, int y, int alpha) {
			draw(c, x - bitmap.getWidth(), y, alpha);
		}
	}
}
