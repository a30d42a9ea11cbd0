package app.splash;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Hidden square in the splash's top left corner. It is drawn only after it was pressed.
 */
public class SplashButton {
	private final int size;
	private boolean active = false;
	private final Paint paint = new Paint();

	public SplashButton(int width, int height) {
		size = Math.min(width, height) / 8;
		paint.setColor(0xFF0072AB);
	}

	public boolean contains(int x, int y) {
		return x >= 0 && y >= 0 && x < size && y < size;
	}

	public void activate() {
		active = true;
	}

	public void draw(Canvas canvas) {
		if (active) {
			canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);
		}
	}
}
