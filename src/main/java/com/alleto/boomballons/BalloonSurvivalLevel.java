package com.alleto.boomballons;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.FloatingScore;
import app.game.TouchEvent;
import app.util.Random;

public class BalloonSurvivalLevel extends BalloonBoard
{
	private int[] selectedCell;
	int movesLeft = 3;
	private boolean touching = false;
	long lastTapTime = 0;
	float touchX = 0;
	float touchY = 0;

	public BalloonSurvivalLevel(GameContext game)
	{
		super(game, 4, null);
	}

	private int getColorCount()
	{
		// Scores 0–1023 give 6 colors, 1024–2047 give 7, and 2048 or more give 8.
		return (score < 3072) ? 8 - (2 - score/1024) : 8;
	}

	/**
	 * Highlights the cell under the current touch and remembers it as the
	 * fallback selection for the release.
	 */
	private void selectCellAtTouch()
	{
		touchX = lastRelease.getX();
		touchY = lastRelease.getY();

		int[] index = findTileAt((int)Assets.toDesignX(lastRelease.getX() - boardOffsetX), (int)Assets.toDesignY(lastRelease.getY() - boardOffsetY));
		if (index != null)
		{
			selectedCell = index;
			resetStreak();
			clearTileFlags();
			cells[index[0]][index[1]].showPlain();
		}
	}

	private void shuffleColors()
	{
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null)
				{
					// Reshuffled colors come from the same four as refills.
					cells[col][row].type = Random.nextInt(4);
					spawnParticles(cells[col][row]);
				}
	}

	private int removeMarked()
	{
		int hitCount = 0;
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null && cells[col][row].visible)
				{
					if (!cells[col][row].burst)
						hitCount += applyBonus(cells[col][row].bonusType, cells[col][row].type, col, row);
					cells[col][row].visible = false;
					cells[col][row].burst = true;
				}
		return hitCount;
	}

	/**
	 * Applies a balloon's bonus effect and returns how many further balloons it burst.
	 */
	@Override
	protected int applyBonus(int bonus, int color, int col, int row)
	{
		int hitCount = 0;
		switch (bonus)
		{
		case 1:
			timeLeft += 15000L;
			addMessage(1);
			break;
		case 4:
			tripleBonusTime = 0;
			doubleBonusTime = 60000;
			addMessage(4);
			break;
		case 5:
			doubleBonusTime = 0;
			tripleBonusTime = 60000;
			addMessage(5);
			break;
		case 3:
			for (int i=Math.max(0, col-2); i<Math.min(columns, col+3); i++)
				for (int j=Math.max(0, row-2); j<Math.min(rows, row+3); j++)
					if (cells[i][j] != null && !cells[i][j].burst)
					{
						cells[i][j].burst = true;
						hitCount++;
						hitCount += applyBonus(cells[i][j].bonusType, cells[i][j].type, i, j);
					}
			break;
		case 2:
			for (int i=0; i<columns; i++)
				for (int j=0; j<rows; j++)
					if (cells[i][j] != null && cells[i][j].type == color && !cells[i][j].burst)
					{
						cells[i][j].burst = true;
						hitCount++;
						hitCount += applyBonus(cells[i][j].bonusType, cells[i][j].type, i, j);
					}
			break;
		}
		return hitCount;
	}

	/**
	 * Resolves a release at the dragged endpoint. Chains smaller than three
	 * count as misses; after three misses in a row every further miss costs
	 * 15 seconds.
	 */
	public void resolveRelease()
	{
		touching = false;
		releasePending = false;

		if (lastRelease == null)
			return;

		// fall back to the cell selected during the touch when the release is off the board
		int[] index = findTileAt((int)Assets.toDesignX(lastRelease.getX() - boardOffsetX), (int)Assets.toDesignY(lastRelease.getY() - boardOffsetY));
		// A release off the board uses the cell highlighted during the touch.
		if (index == null)
			index = selectedCell;
		if (index == null)
			return;

		// count and burst the chain
		int hitCount = BalloonGrid.floodFill(cells, index[0], index[1]);
		if (hitCount < 3)
		{
			popCell(index[0], index[1]);
			clearTileFlags();
			// movesLeft starts at 3, so the fourth short chain in a row reaches -1 and costs 15
			// seconds. Every later miss costs the same until a chain of three or more resets it.
			if (--movesLeft < 0)
				timeLeft -= 15000L;
		}
		else
		{
			movesLeft = 3;

			// pops less than a second apart earn a speed bonus
			long currentTime = System.currentTimeMillis();
			// A pop 400 ms after the previous one gives 600. With 5 balloons that is 600*5/16 =
			// 187, and the score is (25 + bonus + 187) / 2.
			int speedCombo = (int)Math.max(0, 1000 - (currentTime - lastTapTime));
			speedCombo = speedCombo * (int)hitCount / 16;
			lastTapTime = currentTime;
			int bonusCount = removeMarked();
			if (!timeUp)
			{
				int points = hitCount*hitCount + bonusCount + speedCombo;
				points /= 2;
				if (doubleBonusTime > 0)
					points *= 2;
				if (tripleBonusTime > 0)
					points *= 3;
				score += points;
				if (cells[index[0]][index[1]] != null)
				{
					if (hitCount >= getColorCount() - 1)
						ensureEffect();
					// A chain at least as long as the color count turns the tapped balloon into a
					// bonus instead of bursting it. Clearing burst keeps it on the board.
					if (hitCount >= getColorCount())
					{
						cells[index[0]][index[1]].bonusType = 0;
						cells[index[0]][index[1]].hitCount = hitCount;
						cells[index[0]][index[1]].chooseBonus(4);
						cells[index[0]][index[1]].burst = false;
					}
					popups.add(new FloatingScore(cells[index[0]][index[1]].posX, cells[index[0]][index[1]].posY, points));
				}
			}
		}

		clearHighlights();
		lastRelease = null;
	}

	/**
	 * Advances one frame: timers, the pending release, falling balloons,
	 * refills, reshuffles and the low-time warning. Returns true once the
	 * game has ended.
	 */
	@Override
	public boolean isLevelComplete()
	{
		if (game.activity.focusLost)
			return false;

		long currentTime = System.currentTimeMillis();
		// This is the time since the last frame minus any pause. A negative value zeroes the time
		// and sets shaking, which blocks release handling.
		long adjustedTime = currentTime - startTime - pauseStart;
		pauseStart = 0L;
		if (adjustedTime < 0)
		{
			shaking = true;
			timeLeft = 0L;
		}
		else
		{
			timeLeft -= adjustedTime;
			doubleBonusTime -= adjustedTime;
			tripleBonusTime -= adjustedTime;
			startTime = currentTime;
		}

		// keep the streak reset while a touch is active
		if (touching)
			resetStreak();

		if (++moveCount == 100)
			BalloonGrid.findNeighborPair(cells, true);

		if (!hasMoves)
			for (BackgroundBalloon b : backgrounds)
				b.move();

		wasMoving = moving;
		moving = false;

		// The score before this frame, used to detect crossing a multiple of 5000.
		int t = score;

		if (releasePending && !shaking && !timeUp)
			resolveRelease();

		int busy = 0;
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null)
				{
					if (cells[col][row].advance())
						moving = true;

					if ((cells[col][row].burst || timeUp) && busy < 2)
					{
						busy++;
						consumeExtra();
						spawnParticles(cells[col][row]);

						counter = 0;
						cells[col][row] = null;
					}
				}
				else if (row == rows-1)
				{
					// refill the empty last slot with a new balloon
					if (!timeUp)
					{
						cells[col][row] = new Balloon(columnCenter(col), rowCenter(rows), Random.nextInt(4), 0);
						cells[col][row].setTarget(columnCenter(col), rowCenter(row));
					}
				}

		// every 5000 points add 15 seconds
		int interval = t % 5000;
		int t2 = score % 5000;
		if (interval > t2)
		{
			timeLeft += 15000L;
			addMessage(1);
		}

		BalloonGrid.fillGaps(cells, this);

		if (moving != wasMoving)
			counter = 0;
		else
		{
			if (!moving)
				counter++;
			// After five still frames with no neighboring pair left, the colors are reshuffled.
			if (counter >= 5)
			{
				hasMoves = BalloonGrid.findNeighborPair(cells, false);
				if (!hasMoves)
				{
					counter = 0;
					shuffleColors();
				}
				else
					shuffles = 0;
			}
		}

		removeFinished();
		checkTimeout();

		// Survival ends immediately, without the delay used in level mode.
		if (timeUp)
			return true;

		super.reportProgress();

		if (timeLeft < 2000)
		{
			if (!gameOver)
				game.soundManager.playEffect(1);
			gameOver = true;
		}
		else
			gameOver = false;

		if (extraUses > 0)
			extraUses--;

		return false;
	}

	/**
	 * In Survival the initial tap is used as the hover indicator; the actual
	 * selection result depends on the release point after the drag gestures are
	 * completed.
	 */
	@Override
	public void onTap(int x, int y, TouchEvent e)
	{
		touching = true;
		lastRelease = lastTouch = e;
		// Clearing this means a touch that never hit the board leaves no earlier cell to fall back
		// on.
		selectedCell = null;
		selectCellAtTouch();
	}

	/**
	 * The highlight follows the current finger position.
	 */
	@Override
	public void onRelease(TouchEvent d, TouchEvent u, int k, int t, GameContext g)
	{
		lastRelease = u;
		resetStreak();
		selectCellAtTouch();
	}
}
