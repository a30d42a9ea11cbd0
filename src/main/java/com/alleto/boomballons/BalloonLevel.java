package com.alleto.boomballons;

import android.widget.Toast;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.ChainAnimation;
import app.game.FloatingScore;
import app.game.TouchEvent;

/**
 * BalloonLevel is the level-based counterpart to {@link BalloonSurvivalLevel}.
 *
 * It reuses the board engine (fall animation, timers, particles), but uses a
 * line rule: drag from a colored balloon along an orthogonal/diagonal line, and
 * every same-color balloon on that line is marked while other colors stay untouched.
 */
public class BalloonLevel extends BalloonBoard
{
	private int startColor;
	private int startRow;
	private int startCol;
	private int[] pathCell;
	private boolean touching = false;
	private int idleFrames = 0;
	float touchX = 0;
	float touchY = 0;
 	private int bestScore;
	public int sizeType;
	public int levelId;

	/**
	 * Creates a level; when {@code layout} is non-null the board is filled
	 * from that arrangement, and {@code hasHint} adds the hint animation.
	 */
	public BalloonLevel(GameContext game, byte[][] layout, int sizeType, int level, boolean hasHint)
	{
		super(game, 6, layout);

		// Achievements must exist before the best score is read.
		if (game.achievements == null)
			game.initAchievements();

		bestScore = game.achievements.getBestScore(level);
		if (bestScore > 0)
			game.activity.showCenteredToast(
				String.format(game.activity.getString(R.string.toast_bestscore), bestScore),
				Toast.LENGTH_SHORT);
		this.sizeType = sizeType;
		levelId = level;
		game.achievements.submitScore(level, 0, false, true, 1);
		game.setLevel(6);

		if (layout != null)
		{
			for (int row=0; row<rows; row++)
				for (int col=0; col<columns; col++)
					if (layout[row][col] > 0) // 0x00 means that there shouldn't be a balloon here
					{
						// Each balloon starts one board height above its slot and falls into it.
						// The layout is indexed [row][col] and cells is indexed [col][row]. The
						// low nibble holds the color plus one, so the byte 0x13 gives color 2 with
						// bonus bits 1.
						cells[col][row] = new Balloon(columnCenter(col), rowCenter(row - rows), (layout[row][col] & 0x0F) - 1, 0);
						cells[col][row].setTarget(columnCenter(col), rowCenter(row));
						// bits 4-5 select a bonus balloon
						int bonus = (layout[row][col] & 0x30) >> 4;
						if (bonus == 1)
							cells[col][row].bonusType = 4;
						if (bonus == 2)
							cells[col][row].bonusType = 5;
					}
					else
						cells[col][row] = null;
		}

		if (hasHint)
			hintCursor = new ChainAnimation(levelId, mode);
	}

	private boolean isBoardEmpty()
	{
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null)
					return false;
		return true;
	}

	private int countMarked()
	{
		int marked = 0;
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null && cells[col][row].visible)
					marked++;
		return marked;
	}

	private int removeMarked()
	{
		int hitCount = 0;
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null && cells[col][row].visible)
				{
					hitCount += applyBonus(cells[col][row].bonusType, cells[col][row].type, col, row);
					cells[col][row].visible = false;
					cells[col][row].burst = true;
				}
		return hitCount;
	}

	@Override
	protected void checkTimeout()
	{
		// The level finishes only on an empty board, and the timeUp guard makes this run once.
		if (timeUp || !isBoardEmpty())
			return;

		timeUp = true;

		// update achievement progress
		new Thread() { public void run() { game.achievements.submitResult(levelId, score, true, true, 1, false); } } .start();

		solved = true;
		messages.clear();

		// Message 103 appears only when an earlier best existed and was beaten.
		if (bestScore < score && bestScore > 0)
			addMessage(103);
		addMessage(102);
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
		case 2:
			// The !burst check stops the recursion from revisiting a balloon, so chained bonuses
			// end.
			for (int i=0; i<columns; i++)
				for (int j=0; j<rows; j++)
					if (cells[i][j] != null && cells[i][j].type == color && !cells[i][j].burst)
					{
						cells[i][j].burst = true;
						hitCount++;
						hitCount += applyBonus(cells[i][j].bonusType, cells[i][j].type, i, j);
					}
			break;
		case 3:
			// The area is 5×5 around the cell, clipped to the board, so col 0 covers columns 0 to
			// 2.
			for (int i=Math.max(0, col-2); i<Math.min(columns, col+3); i++)
				for (int j=Math.max(0, row-2); j<Math.min(rows, row+3); j++)
					if (cells[i][j] != null && !cells[i][j].burst)
					{
						cells[i][j].burst = true;
						hitCount++;
						hitCount += applyBonus(cells[i][j].bonusType, cells[i][j].type, i, j);
					}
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
		}
		return hitCount;
	}

	/**
	 * Touch-down remembers the start cell and its color; pressing an
	 * already-popping balloon starts no path.
	 */
	@Override
	public void onTap(int x, int y, TouchEvent e)
	{
		touching = true;
		lastRelease = lastTouch = e;
		touchX = lastRelease.getX();
		touchY = lastRelease.getY();

		int[] index = findTileAt((int)Assets.toDesignX(lastRelease.getX() - boardOffsetX),
			(int)Assets.toDesignY(lastRelease.getY() - boardOffsetY));
		pathCell = index;

		// If the press starts on an already-popping balloon,
		// the interaction is intentionally ignored.
		if (index != null && !cells[index[0]][index[1]].burst)
		{
			startRow = index[0];
			startCol = index[1];
			startColor = cells[index[0]][index[1]].type;
			resetStreak();
			clearTileFlags();
			cells[pathCell[0]][pathCell[1]].showPlain();
		}
		else
		{
			startColor = -1;
			pathCell = null;
		}
	}

	/**
	 * A drag marks a path from the press origin towards the current finger
	 * position. Only straight or exactly diagonal (|dx| == |dy|) directions
	 * count; returning to the start cell marks just that balloon.
	 */
	@Override
	public void onRelease(TouchEvent d, TouchEvent u, int k, int t, GameContext g)
	{
		lastRelease = d;
		lastTouch = u;

		float x2 = u.getX();
		float y2 = u.getY();

		// sample six points between the previous and the current finger position
		for (int i=0; i<6; i++)
		{
			// With i from 0 to 5, i/5 runs from 0 to 1, so both ends are sampled. A move from x
			// 100 to 200 checks 100, 120, …, 200.
			int[] index = findTileAt((int)Assets.toDesignX(touchX + (x2 - touchX) * i/5 - boardOffsetX),
				(int)Assets.toDesignY(touchY + (y2 - touchY) * i/5 - boardOffsetY));
			if (index == null || pathCell == null)
				continue;

			resetStreak();

			int dx = index[0] - pathCell[0];
			int dy = index[1] - pathCell[1];
			// Samples on the start cell or off any straight or diagonal line are skipped. For
			// example, dx 2 with dy 1 marks nothing.
			if ((dx == 0 && dy == 0) || (dx != 0 && dy != 0 && Math.abs(dy) != Math.abs(dx)))
			{
				if (dx == 0 && dy == 0)
				{
					clearTileFlags();

					// we came back to the starting balloon
					if (!cells[pathCell[0]][pathCell[1]].burst)
						cells[pathCell[0]][pathCell[1]].visible = true;
					else
						pathCell = null;
				}
				continue;
			}

			clearTileFlags();
			if (cells[pathCell[0]][pathCell[1]] != null)
				cells[pathCell[0]][pathCell[1]].visible = true;

			// The offset is reduced to a unit step, so (3, -3) becomes (1, -1).
			if (dx < 0) dx = -1;
			if (dx > 0) dx = 1;
			if (dy < 0) dy = -1;
			if (dy > 0) dy = 1;

			// walk from the start towards the finger; a balloon of another color
			// ends the walk, and right next to the start it cancels the path
			boolean ready = false;
			int len = 1;
			// The walk passes empty cells and start-color cells, and reaching the sampled cell
			// completes it. Another color at distance 1 cancels the path. Farther away it stops
			// the walk, with len pointing at that cell.
			for (; ; len++)
			{
				int nx = pathCell[0] + dx*len;
				int ny = pathCell[1] + dy*len;
				if ((cells[nx][ny] == null || cells[nx][ny].type == startColor))
				{
					if (nx == index[0] && ny == index[1])
					{
						ready = true;
						break;
					}
					continue;
				}
				if (len < 2)
					break;
				ready = true;
				break;
			}

			// mark the same-colored balloons along the walked path
			if (ready)
			{
				// Only same-color, non-bursting cells up to len are marked, so a differing color
				// that stopped the walk stays unmarked.
				for (int i2=1; i2<=len; i2++)
				{
					int nx = pathCell[0] + dx*i2;
					int ny = pathCell[1] + dy*i2;
					if (cells[nx][ny] != null && cells[nx][ny].type == startColor && !cells[nx][ny].burst)
						cells[nx][ny].visible = true;
					if (nx == index[0] && ny == index[1])
						break;
				}
			}
			continue;
		}
		// The next drag samples from this position.
		touchX = x2;
		touchY = y2;
	}

	/**
	 * Resolves one release gesture: two or more marked balloons burst and
	 * score, a single marked balloon is handed to popCell.
	 */
	public void resolveRelease()
	{
		touching = false;
		releasePending = false;

		if (lastRelease == null)
			return;

		// count and burst the chain
		int hitCount = countMarked();
		int cellCount;
		// With n marked balloons the score is n² plus the balloons burst by bonuses, doubled by
		// the x2 bonus and tripled by the x3 bonus. For example, 4 marked and 2 bonus hits give 18,
		// or 36 with the x2 bonus.
		if (hitCount > 1)
		{
			cellCount = removeMarked();
			if (!timeUp)
			{
				hitCount = hitCount*hitCount + cellCount;
				if (doubleBonusTime > 0)
					hitCount *= 2;
				if (tripleBonusTime > 0)
					hitCount *= 3;
				score += hitCount;
				if (cells != null && cells[startRow][startCol] != null)
					popups.add(new FloatingScore(cells[startRow][startCol].posX, cells[startRow][startCol].posY, hitCount));
			}
		}
		else
		{
			clearTileFlags();
			if (hitCount == 1)
				popCell(startRow, startCol);
		}

		clearHighlights();
		lastRelease = null;
	}

	@Override
	public boolean isLevelComplete()
	{
		if (game.activity.focusLost)
			return false;

		pauseStart = 0L;
		if (hintCursor != null)
			hintCursor.update(cells);

		// keep the streak reset while a touch is active
		if (touching)
			resetStreak();

		moveCount++;
		if (!hasMoves)
			for (BackgroundBalloon b : backgrounds)
				b.move();

		wasMoving = moving;
		moving = false;

		if (releasePending && !shaking && !timeUp)
			resolveRelease();

		int busy = 0;
		for (int col=0; col<columns; col++)
			for (int row=0; row<rows; row++)
				if (cells[col][row] != null)
				{
					if (cells[col][row].updatePosition())
						moving = true;

					// At most two balloons are removed per frame, so a chain and the end-of-level
					// clearing spread over several frames.
					if ((cells[col][row].burst || timeUp) && busy < 2)
					{
						busy++;
						if (hintCursor != null)
							hintCursor.reset();
						consumeExtra();
						spawnParticles(cells[col][row]);

						counter = 0;
						cells[col][row] = null;
					}
				}

		if (moving != wasMoving)
			counter = 0;
		else
		{
			if (!moving)
				counter++;
			// Only after five still frames in a row is the board checked for a remaining play.
			// Having none ends the level.
			if (counter == 5)
			{
				boolean hasPlay = BalloonGrid.findGapMatch(cells, false);
				timeUp = !hasPlay;
			}
		}

		removeFinished();
		checkTimeout();

		if (timeUp)
		{
			// The finished board stays up for 60 frames. Setting 1000 makes later calls return
			// true at once.
			if (++idleFrames < 60)
				return false;

			// clear the messages and finish
			idleFrames = 1000;
			messages.clear();

			return true;
		}

		if (timeLeft < 2000)
		{
			// The sound plays only when time first drops below 2 seconds.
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
}
