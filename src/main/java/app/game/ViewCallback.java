package app.game;

/**
 * Implemented by the view that owns the music player.
 */
public interface ViewCallback {

	public void playSplash();

}
