/*
 * Result screen after a balloon level. update2 polls the tap stored by the base class while state
 * is 1 or 2. Depending on the button it starts a level through LevelSelectScreen with the flag
 * false or true, opens the rules, or asks for a name. setPlayerName stores that name in the level
 * table and submits it through ScoreSaveScreen.
 */
package app.game;

import com.alleto.boomballons.BalloonLevel;
import com.alleto.boomballons.BaseGameScreen;
import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.PuzzleMenuScreen;
import com.alleto.boomballons.LevelSelectScreen;
import com.alleto.boomballons.R;

public class LevelResultScreen extends BaseGameScreen {

	/**
	 * Achievement count taken at construction. hasRulesButton offers the rules only when it was 0.
	 */
	private final int startScore;

	protected String playerName = "";

	public LevelResultScreen(GameContext game) {
		super(game);
		configure();
		startScore = game.achievements.getCount();
	}

	/**
	 * Releases image 5 and ensures images 34 and 33 before this screen draws.
	 */
	private void configure() {
		game.releaseImage(5);
		game.ensureImage(34);
		game.ensureImage(33);
	}


	public void showNameDialog() {
		@SuppressWarnings("unused")
		NameDialog ndx = new NameDialog(game.activity, game.activity.handler, game.activity.getString(R.string.enterName), game.getCurrentLevelName(), new NameDialog.Listener() {
			@Override
			public void onConfirm(String name) {
				setPlayerName(name);
			}

			@Override
			public void onCancel() {
				setPlayerName(game.getCurrentLevelName());
			}
		});
	}


	/**
	 * Recording locally needs game, currentLevel and board all set. Otherwise only the
	 * ScoreSaveScreen submission runs, with playerName unchanged. A failed save is ignored, so the
	 * submission still happens.
	 */
	public void setPlayerName(String name) {
		if (game != null && game.currentLevel != null && game.board != null) {
			playerName = name.trim();
			if (playerName.length() > 20) 
				playerName = playerName.substring(0, 20);
			game.currentLevel.insertScore(game.board.score, playerName);
			try {
				game.currentLevel.save(game.context);
			} catch (Exception e) {

			}
		}
		
		ScoreSaveScreen.saveScore(game, playerName);
	}

	@Override
	public void update2() {
		super.update2();
		int currentState = state;
		if (currentState != 0) {
			// states 1 and 2 wait for one of the result buttons
			if (currentState == 1 || currentState == 2) {
				game.board.isLevelComplete();
				if (touched) {
					touched = false;
					int button = tapResult;
					if (button == 0) {
						int sizeType = ((BalloonLevel) game.board).sizeType;
						// In state 2, once every level in this size group's levelRanges span is
						// complete, onReady runs instead of a new level starting.
						if (state == 2) {
							int[][] ranges = LevelLoader.levelRanges;
							if (game.achievements.isRangeComplete(ranges[sizeType][2], ranges[sizeType][3])) {
								onReady();
								return;
							}
						}
						// state and the round are reset before startLevel replaces the board.
						state = 0;
						resetRound();
						LevelSelectScreen.startLevel(((BalloonLevel) game.board).sizeType, game,
								((BalloonLevel) game.board).levelId, false);
						return;
					}
					if (button == 1) {
						state = 0;
						resetRound();
						LevelSelectScreen.startLevel(((BalloonLevel) game.board).sizeType, game,
								((BalloonLevel) game.board).levelId, true);
						return;
					}
					if (button == 2) {
						// Button 2 opens the rules when hasRulesButton holds, otherwise the name
						// dialog.
						if (hasRulesButton()) {
							PuzzleMenuScreen.showRulesDialog(game, 6, null);
						} else {
							showNameDialog();
						}
					}
				}
				return;
			}
			// Only states 0 and 3 reach finishRound. Any other state stops here.
			if (currentState != 3)
				return;
		}
		super.finishRound();
	}

	@Override
	protected boolean hasRulesButton() {
		return state == 1 && startScore == 0;
	}
	
	@Override
	protected boolean hasScoreButton() {
		return true;
	}
	
	
}
