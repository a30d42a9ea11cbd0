/*
 * NameEntryScreen variant that files the name in level 6's table under the achievement count. Once
 * a name is set, each update2 call submits it through HighScoreScreen.submitScore and flags a
 * redraw.
 */
package app.game;

import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.HighScoreScreen;

public class ScoreSaveScreen extends NameEntryScreen {

	public ScoreSaveScreen(GameContext game) {
		super(game);
	}

	public static void saveScore(GameContext game, String name) {
		// Mode letter is F when Assets.enabled is true, T otherwise. It is sent with the level's
		// start time and seed.
		String modeChar = Assets.enabled ? "F" : "T";
		// setLevel(6) runs first, so currentLevel, whose start time and seed are read, is that
		// level.
		game.setLevel(6);
		int score = game.achievements.getCount();
		HighScoreScreen.submitScore(name, score, game.currentLevel.startTime, 
				game.currentLevel.seed, modeChar, game.activity.handler, game.activity, game);
	}

	@Override
	public void setName(String name) {
		game.setLevel(6);
	
		if (game != null && game.currentLevel != null) {
			playerName = name.trim();
			if (playerName.length() > 20) 
				playerName = playerName.substring(0, 20);
			// Filed under achievements.getCount() rather than board.score, so no board is
			// required.
			game.currentLevel.insertScore(game.achievements.getCount(), playerName);
			try {
				game.currentLevel.save(game.context);
			} catch (Exception e) {

			}
		}
		
		nameEntered = true;
	}

	/**
	 * Does not call super.update2, so this screen never switches to HighScoreScreen itself.
	 */
	@Override
	public void update2() {
		if (nameEntered) {
			saveScore(game, playerName);
			game.dirty = true;
		}
	}



}
