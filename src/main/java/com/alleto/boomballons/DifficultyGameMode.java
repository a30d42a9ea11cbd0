/*
 * Runs a difficulty mode that keeps a difficulty value in prefs, derives a board size and colour
 * count from it, builds a BoardGenerator and lays its grid onto the shared board. The constructor
 * reads the stored value, treats 0 as unset (50), and regenerates unless the board was restored
 * with time still left. After each round, a tap that sets tapResult to 0 or more swaps in a new
 * ClearCheckMode board and applies the layout again.
 */
package com.alleto.boomballons;

import app.game.BoardGenerator;

public class DifficultyGameMode extends BaseGameScreen {

	private int difficulty;
	private int boardSize; 
	private BoardGenerator generator;
	private int gamesPlayed;
	
	public DifficultyGameMode(GameContext context) {
		super(context);
		this.loadResources();
		this.difficulty=super.game.prefs.getInt("moskwa_trudnosc");
		this.gamesPlayed=super.game.prefs.getInt("liczba_gier");
		if (this.difficulty==0) {
			this.difficulty=50;
		}
		if (!game.board.restored || game.board.isTimeUp()) {
			this.updateDifficulty(/*force*/true);
		}
	}
	
	/**
	 * Difficulty moves by nextPhase*5 and is clamped to 5..100, e.g. 50 gives boardSize max(3,
	 * 2+300/101)=4, and 100 gives 7, capped to 6; colours are 3 at 90+, 4 at 76..89, 5 at 51..75,
	 * 6 at 50 or less. When add is false and a generator exists, the old grid is reapplied
	 * unchanged.
	 */
	private void updateDifficulty(boolean add) {
		if (add || this.generator==null) {
			this.difficulty = this.difficulty + super.nextPhase * 5;
			if (this.difficulty >100) {
				this.difficulty = 100;
			}
			if (this.difficulty < 5) {
				this.difficulty = 5;
			}
			super.game.prefs.putInt("moskwa_trudnosc", this.difficulty);
			this.boardSize=Math.max(3, 2 + (this.difficulty *6/101));
			if (this.boardSize>6) {
				this.boardSize = 6;
			}
			int colors = 5;
			if (this.difficulty >= 90) {
				colors = 3;
			} else if (this.difficulty > 75) {
				colors=4;
			} else if (this.difficulty <= 50) {
				colors = 6;
			}
			generator=new BoardGenerator(super.game.board.columns, super.game.board.rows, this.boardSize, 3, colors);
			gamesPlayed++;
			super.game.prefs.putInt("liczba_gier", gamesPlayed);
		}
			// Runs on both paths, so stageIndex follows the difficulty even when the generator is
			// reused.
			game.board.stageIndex = this.difficulty;  
		game.board.applyLayout(generator.getGrid(), boardSize);
	}
	
	private void loadResources() {
		game.releaseImage(34);
		game.releaseImage(33);
		game.ensureImage(5);
	}

	@Override
	protected boolean hasScoreButton() {
		return false;
	}
	
	@Override
	public void update2() {
		
		super.update2();
		switch (super.state) {
		case 0:
			super.finishRound();
			break;
		case 1:
		case 2:
			game.board.isLevelComplete();
			if (super.touched) {
				super.touched=false;
				if (super.tapResult>=0) {
					super.state=0;
					super.clearIdleFlag();
					super.resetRound();
					this.game.board=new ClearCheckMode(game);
					if (super.tapResult==0) {
						updateDifficulty(true);
					} else {
						updateDifficulty(false);
					}
				}
			}
			break;
		case 3:
			super.finishRound();
			break;
		}
	}

}
