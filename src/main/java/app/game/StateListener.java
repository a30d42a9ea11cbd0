/*
 * Declares an update and a reset callback, both without arguments or results.
 */
package app.game;

public interface StateListener {
	
	public void update();
	public void reset();

}
