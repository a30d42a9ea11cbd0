package app.game;

import java.io.Serializable;

/**
 * A copy of one MotionEvent's position and action, queued for the game thread.
 */
public class TouchEvent implements Serializable {
	private final float x;
	private final float y;
	private final int action;

	public TouchEvent(float x, float y, int action) {
		this.x = x;
		this.y = y;
		this.action = action;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getAction() {
		return action;
	}
}
