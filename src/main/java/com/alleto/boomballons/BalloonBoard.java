/*
 * Holds the shared state and behaviour of a timed balloon-bursting board: a column-major grid of
 * Balloon cells sized to fit the screen, lists of short-lived effects, the countdown and bonus
 * timers, and the bottom-bar layout. The constructor binds the game through attachGame before
 * layoutBoard, because layout reads sprite sizes from game.screen. Subclasses supply touch
 * handling and level completion and call the protected helpers (applyBonus, addMessage,
 * removeFinished, findTileAt) while draw paints the frame. Boards are saved and reloaded with Java
 * serialization, and restore calls attachGame to rebind the transient game, sound manager and
 * effects list only when the game is paused.
 */
package com.alleto.boomballons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.ChainAnimation;
import app.game.FloatingScore;
import app.game.RankBadge;
import app.game.SoundManager;
import app.game.TouchEvent;
import app.graphics.TextRenderer;
import app.util.RemotePreferences;
import app.util.Random;
import app.util.TimeFormatCache;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * base class for all balloon bursting logic
 */
public abstract class BalloonBoard implements Serializable {
	// defines mouse cursor coordinates
	protected TouchEvent lastTouch = null;

	// defines cursor coordinates for release
	protected TouchEvent lastRelease = null;

	// set when a touch is released, cleared once it is resolved
	protected boolean releasePending;

	// current move
	protected int moveCount;

	// grid of instances
	protected Balloon[][] cells;

	// board width
	protected int columns;

	// board height
	protected int rows;

	// height of each cell
	protected int cellHeight;

	// width of each cell
	protected int cellWidth;

	// board location
	protected int boardOffsetX;
	/**
	 * Vertical pixel offset of the grid; layoutBoard puts one third of the spare height above the
	 * board, and draw translates the canvas by both offsets before painting cells.
	 */
	protected int boardOffsetY;

	protected boolean shaking = false;
	protected boolean moving = false;
	// last frame's motion state
	protected boolean wasMoving = false;
	/**
	 * When set, drawStatusIcon picks a level-dependent sprite instead of sprite 20.
	 */
	protected boolean hasMoves = false;
	protected int counter = 0;

	// frame timing statistics for hard mode
	protected long negativeHits;
	/**
	 * Counts frames whose lastFrameTime was not negative; draw compares it with negativeHits once
	 * more than 200 frames are sampled.
	 */
	protected long positiveHits;

	// tile size in pixels
	public int tileWidth, tileHeight;
	/**
	 * Y position of the bottom-bar icons, set by layoutBoard to the middle of the bottom margin
	 * just above the ad frame.
	 */
	protected int hudY;
	/**
	 * X of the countdown text; layoutBoard spaces the timer, status icon and bonus icon with equal
	 * gaps.
	 */
	private int timerX;
	protected int statusIconX;
	/**
	 * Centre x shared by the x2 and x3 bonus sprites; applyBonus clears one timer whenever it
	 * starts the other, so after it runs only one of them is drawn here.
	 */
	private int bonusIconX;

	/**
	 * Number shown in the bottom bar in place of the score when selectedLevel is 3.
	 */
	public int stageIndex;

	/**
	 * Created lazily in draw; as a transient field it is null after deserialization.
	 */
	private transient Paint paint;

	/**
	 * Transient, so attachGame recreates it; ensureEffect and removeFinished check it for null.
	 */
	protected transient ArrayList<PraiseText> effects;
	// active particles added when a balloon bursts
	protected ArrayList<Particle> particles;
	// active falling tiles images
	protected ArrayList<Balloon> fallingTiles;
	protected ArrayList<BackgroundBalloon> backgrounds;
	// active score indicators
	protected ArrayList<FloatingScore> popups;
	/**
	 * Queue of ScorePopup messages; only the head is drawn and advanced, and addMessage refuses a
	 * kind that is already queued.
	 */
	protected ArrayList<ScorePopup> messages;

	/**
	 * Drawn in the bottom bar and sent to the rank badge by reportProgress.
	 */
	public int score;

	private transient SoundManager soundPlayer;

	/**
	 * Must be set by attachGame before layoutBoard, draw or any sound call, because each of them
	 * reads it.
	 */
	protected transient GameContext game;
	// timing
	protected long startTime;

	/**
	 * Drawn only while active; its coordinates are in cell units and pass through toScreenX/Y and
	 * the Assets pixel conversion.
	 */
	protected transient ChainAnimation hintCursor;
	// game paused time
	protected long pauseStart;
	// time left on the x2 score bonus
	protected long doubleBonusTime = 0;
	// time left on the x3 score bonus
	protected long tripleBonusTime = 0;
	boolean enabled = true;
	public boolean solved = false;

	/**
	 * Built only by updateTotal in mode 6 when the achievement count is positive; draw shows the
	 * pair only if both exist.
	 */
	private transient TextRenderer.Label totalLabel = null;
	private transient TextRenderer.Label countLabel = null;

	/**
	 * Latched by checkTimeout once timeLeft goes negative; save then deletes the save file instead
	 * of writing one.
	 */
	protected boolean timeUp = false;
	private boolean initialized = false;
	public boolean autoSolve = false;
	int stepsTaken;
	protected boolean gameOver = false;
	// set when the frame timing check fails more often than it passes; fewer particles are spawned
	protected boolean hardMode = false;
	// shuffles used on this board
	protected int shuffles = 0;

	/**
	 * Mode code: 4 and 5 shorten the starting time, 4 limits balloon colours to four, and 6 ties
	 * saving to game state 1 and enables the total label.
	 */
	protected int mode;
	boolean extraUsed = false;
	/**
	 * Capped at four by consumeExtra.
	 */
	int extraUses = 0;
	/**
	 * Set by restore on every board read back from file.
	 */
	public boolean restored = false;
	/**
	 * Remaining milliseconds. Example: mode 4 gives 60000 + 30000 = 90000, or 99000 when
	 * Assets.enabled is set.
	 */
	protected long timeLeft;

	/**
	 * attachGame runs a second time at the end, which resets startTime and the effects list after
	 * setup has finished.
	 */
	public BalloonBoard(GameContext game, int mode, byte[][] layoutCells) {
		this.mode = mode;
		this.attachGame(game);
		this.layoutBoard(layoutCells);

		// default time
		this.timeLeft = 240000;

		// overrides
		if (this.mode == 4)
			this.timeLeft = 60000;
		if (this.mode == 5)
			this.timeLeft = 120000;

		// Every mode gets 30 extra seconds, so the default becomes 270000 ms.
		this.timeLeft += 30000; // +30 sec

		// Integer arithmetic: 270000 * 110 / 100 = 297000, a 10% extension.
		if (Assets.enabled)
			this.timeLeft = this.timeLeft * 110 / 100;

		// create lists
		particles = new ArrayList<Particle>();
		fallingTiles = new ArrayList<Balloon>();
		backgrounds = new ArrayList<BackgroundBalloon>();
		popups = new ArrayList<FloatingScore>();
		messages = new ArrayList<ScorePopup>();

		// rising balloon animations in background
		for (int i = 0; i < 5; i++) {
			// Each of the five background balloons gets a random value below 4096 and a second
			// value of i*4096/12, which gives 0, 341, 682, 1024 and 1365.
			BackgroundBalloon ba = new BackgroundBalloon(Random.nextInt(4096), i * 4096 / 12);
			backgrounds.add(ba);
		}

		this.attachGame(game);
	}

	// link to GameContext
	private void attachGame(GameContext g) {
		// Also resets startTime and pauseStart, so a restored board gets a fresh clock reference.
		game = g;

		RankBadge badge = game.activity.rankBadge;
		if (badge != null)
			badge.markSubmitted();

		this.soundPlayer = g.soundManager;

		// set time
		startTime = System.currentTimeMillis();
		pauseStart = 0;

		ScorePopup.popupX = this.tileWidth * this.columns / 2;
		ScorePopup.popupY = this.tileHeight * this.rows / 2;

		// update game dimensions
		this.tileWidth = (g.screen.spriteGrid[0][0].getWidth() * 21) / 20;
		// Tiles are 21/20 of the first grid sprite's size; for example, a 100x80 sprite gives
		// 105x84 tiles.
		this.tileHeight = (g.screen.spriteGrid[0][0].getHeight() * 21) / 20;

		// Assets.sx and Assets.sy are set to twelve tiles, for example 1260 for 105 px tiles.
		Assets.sx = tileWidth * 12;
		Assets.sy = tileHeight * 12;

		// updateTotal reads game and mode, so it has to follow the assignment of game.
		this.updateTotal();
		// Rebuilt on every call because the field is transient and is null after deserialization.
		effects = new ArrayList<PraiseText>();
	}

	// serialize the game state
	private void writeState(FileOutputStream stream) throws IOException {
		// Closing the object stream in finally also closes the file stream passed in.
		ObjectOutputStream out = new ObjectOutputStream(stream);
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the board only when its mode matches the game state: a mode-6 board saves only in
	 * state 1, and any other mode saves only outside state 1, which keeps it in line with the file
	 * chosen by getSaveFileName. Errors are printed and swallowed.
	 */
	public static void save(GameContext curGame, BalloonBoard board) {
		if (board == null)
			return;

		if (board.mode == 6 && curGame.state != 1)
			return;
		if (board.mode != 6 && curGame.state == 1)
			return;

		if (board.isTimeUp()) {
			deleteSave(curGame);
			return;
		}

		try {
			FileOutputStream stream = null;
			stream = curGame.activity.openFileOutput(getSaveFileName(curGame), Context.MODE_PRIVATE);

			board.writeState(stream);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns a remotely configured string per mode code and falls back to the built-in default;
	 * codes 2 and unknown codes return an empty string.
	 */
	public static String getVideoId(RemotePreferences prefs, int kind) {
		switch (kind) {
		case 0:
			return prefs.getRemoteString("ytClassic", "-Rt0u62vqbY");
		case 1:
			return prefs.getRemoteString("ytParis", "d2DtS4ZXYUk");
		case 3:
			return prefs.getRemoteString("ytMoscow", "oh2LB6mvwMA");
		case 5:
			return prefs.getRemoteString("ytEgypt", "MFrvGKUeDmo");
		case 4:
			return prefs.getRemoteString("ytRome", "zeTUR31fQ4Y");
		case 6:
			return prefs.getRemoteString("ytPuzzle", "BH-ZlOgOuDQ");
		}
		return "";
	}

	/**
	 * Maps mode codes to localized titles; mode 6 and unknown codes return an empty string.
	 */
	public static String getModeTitle(Context ctx, int kind) {
		switch (kind) {
		case 0:
			return ctx.getString(R.string.txt_classic);
		case 1:
			return ctx.getString(R.string.txt_paris);
		case 3:
			return ctx.getString(R.string.txt_moscow);
		case 5:
			return ctx.getString(R.string.txt_egypt);
		case 4:
			return ctx.getString(R.string.txt_rome);
		}
		return "";
	}

	/**
	 * Formats milliseconds as m:ss and clamps negative values to 0:00. Example: 95500 gives min 1,
	 * leaves 35500, sec 35, so "1:35"; 65000 gives "1:05". Minutes are not padded, so 600000 gives
	 * "10:00".
	 */
	private String formatTime(long ms) {
		if (ms < 0)
			ms = 0;
		int min = (int) (ms / 60000);
		ms -= min * 60000L;
		int sec = (int) (ms / 1000);
		String value = min + ":";
		if (sec <= 9)
			value += "0";
		return value + sec;
	}

	// touch handlers
	public abstract void onTap(int x, int y, TouchEvent me);

	public abstract void onRelease(TouchEvent me, TouchEvent me2, int xc, int yc, GameContext game);

	// initialize data stored in file
	private static BalloonBoard readState(FileInputStream stream) throws IOException, ClassNotFoundException {
		// Reads a single object; the cast throws if the file holds anything other than a
		// BalloonBoard.
		BalloonBoard _data = null;

		ObjectInputStream in = new ObjectInputStream(stream);
		_data = (BalloonBoard) in.readObject();
		in.close();

		return _data;
	}

	public static BalloonBoard restore(GameContext game) {
		FileInputStream stream = null;
		BalloonBoard _data = null;

		// The stored marker is compared with the running OS release, and the file is read only
		// when they differ; after each finished read the marker is cleared, so the next launch
		// reads again.
		String av = game.prefs.getStringWithDefault("AndVER", "");
		String aSdk = Build.VERSION.RELEASE; // e.g. "4.3"
		if (aSdk == null) aSdk = "err";
		if ( av.compareTo(aSdk) != 0 ) {
			// marker stays set if reading crashes, so the next launch skips the restore
			game.prefs.putString("AndVER", aSdk);
			try {
				stream = game.activity.openFileInput(getSaveFileName(game));
				_data = readState(stream);
			} catch (Exception e) {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e2) {
				}
			}
			// Cleared after both success and failure, so only a process that dies during reading
			// leaves the marker set.
			game.prefs.putString("AndVER", "");
		}

		// attachGame rebinds the transient game, sound manager and effects list, but here it runs
		// only while the game is paused.
		if (_data != null && game.paused) {
			_data.attachGame(game);
		}
		if (_data!=null) _data.restored = true;
		return _data;
	}

	// helper for setup board
	private void shuffleArray(int[] set) {
		// Shuffles in place with 100 random pair swaps; Balloon.specialTypes is the array passed
		// from layoutBoard, so its order is shared by every board.
		for (int i = 0; i < 100; i++) {
			int index1 = Random.nextInt(set.length);
			int index2 = Random.nextInt(set.length);

			if (index1 != index2) {
				int thb = set[index1];
				set[index1] = set[index2];
				set[index2] = thb;
			}
		}
	}

	/**
	 * Sizes the grid from the layout or defaults to 6x6, caps it to what fits above the ad frame
	 * and bottom margin, centres it, fills it with random balloons and places the HUD; game must
	 * already be set.
	 */
	private void layoutBoard(byte[][] layoutCells) {
		this.columns = 6;
		this.rows = 6;

		if (layoutCells != null) {
			// The layout is indexed [row][col], while cells is indexed [col][row].
			this.columns = layoutCells[0].length;
			this.rows = layoutCells.length;
		}

		// define boundaries in px
		this.tileWidth = (game.screen.spriteGrid[0][0].getWidth() * 21) / 20;
		this.tileHeight = (game.screen.spriteGrid[0][0].getHeight() * 21) / 20;

		Assets.sx = tileWidth * 12;
		Assets.sy = tileHeight * 12;

		int availableWidth = Assets.screenWidth;
		int bottomSpace = Assets.adFrameHeight + game.screen.bottomMargin;
		int availableHeight = Assets.screenHeight - bottomSpace;

		// Example: a 1080 px wide screen with 105 px tiles fits 10 columns, so a 12-column layout
		// is cut to 10.
		int pixelAwareColumns = availableWidth / tileWidth;
		int pixelAwareRows = availableHeight / tileHeight;

		this.columns = Math.min(this.columns, pixelAwareColumns);
		this.rows = Math.min(this.rows, pixelAwareRows);

		// cell size in design units
		this.cellHeight = (int) Assets.toDesignY(tileHeight);
		this.cellWidth = (int) Assets.toDesignX(tileWidth);

		// Horizontal spare space is split evenly: 1080 - 6*105 = 450, so the board starts at 225.
		int gapX = (availableWidth - (tileWidth * columns)) / 2;
		this.boardOffsetX = gapX;

		// Only a third of the vertical spare space goes above the board, leaving two thirds below
		// it.
		int gapY = (availableHeight - (tileHeight * rows)) / 3;
		this.boardOffsetY = gapY;

		ScorePopup.popupX = this.tileWidth * this.columns / 2;
		ScorePopup.popupY = this.tileHeight * this.rows / 2;

		// default tiles pickup
		int colorLimit = 6;
		if (mode == 4)
			colorLimit = Math.min(colorLimit, 4); // Rome

		this.cells = new Balloon[columns][rows];

		for (int col = 0; col < this.columns; col++) {
			for (int row = 0; row < this.rows; row++) {
				// Each balloon starts at the centre of cell (0,0) and is given its own cell centre
				// as target, so the cells animate into place.
				this.cells[col][row] = new Balloon(columnCenter(0), rowCenter(0), Random.nextInt(colorLimit), 0);
				this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
			}
		}

		// HUD row in the bottom bar
		this.hudY = Assets.screenHeight - Assets.adFrameHeight - (game.screen.bottomMargin) / 2;
		// HUD positions in the bottom bar
		int stageWidth = game.screen.sprites[21].getWidth();
		// In mode 1, sprite 22 is measured in place of sprite 21 for the stage slot.
		if (mode == 1) stageWidth = game.screen.sprites[22].getWidth();
		int bonusWidth = game.screen.sprites[12].getWidth();
		int statusWidth = game.screen.sprites[8].getWidth();
		int listOkWidth = game.screen.sprites[25].getWidth();
		int clockWidth = game.screen.shadowText.measure("99:99");
		// The width left after the left margin (1/36 of the screen) and the five measured widths
		// is split into four equal gaps.
		int gap = (Assets.screenWidth - Assets.screenWidth / 36 - clockWidth - statusWidth - stageWidth - bonusWidth
				- listOkWidth) / 4;
		timerX = Assets.screenWidth / 36 + listOkWidth + gap;
		statusIconX = timerX + clockWidth + gap + stageWidth / 2;
		bonusIconX = timerX + clockWidth + stageWidth + gap * 2 + bonusWidth / 2;
		shuffleArray(Balloon.specialTypes);
	}

	// fill the grid from a layout indexed [row][col] with 1-based types
	public void applyLayout(int[][] layout, int colorCount) {
		// Types in the layout are 1-based and wrap by colorCount; with colorCount 4, a value of 6
		// gives type (6-1)%4 = 1. The layout needs at least rows rows with columns entries each.
		for (int col = 0; col < this.columns; col++) {
			for (int row = 0; row < this.rows; row++) {
				this.cells[col][row] = new Balloon(columnCenter(0), rowCenter(0), (layout[row][col] - 1) % colorCount, 0);
				this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
			}
		}
	}

	/**
	 * draws the board and the HUD
	 */
	public void draw(Canvas canvas, GameContext game, boolean demo) {
		// Paints in screen coordinates first, then translates by the board offsets for grid
		// content, then translates back for the bottom bar; the two translates must stay paired so
		// the canvas is left as it was.
		GameView screen = game.screen;
		// draw background
		canvas.drawBitmap(screen.background, 0, 1 - Assets.adFrameHeight - screen.bottomMargin, null);

		// background balloons
		for (BackgroundBalloon balloon : backgrounds) {
			balloon.draw(canvas, game);
		}

		// puzzle count and top spacer
		boolean showPuzzle = true;
		RankBadge badge = game.activity.rankBadge;
		// The top counters are hidden while the rank badge counts down.
		if (badge != null && badge.isCountingDown())
			showPuzzle = false;

		// draw puzzle text/totalLabel here
		if (showPuzzle && boardOffsetY > screen.shadowText.lineHeight) {
			// Margin for the top text: at most an eighth of the line height and at most half the
			// space above the board; an offset of 100 with line height 40 gives min(30, 5) = 5.
			int weight = Math.min((boardOffsetY - screen.shadowText.lineHeight) / 2, screen.shadowText.lineHeight / 8);

			TimeFormatCache cache = TimeFormatCache.getInstance();
			TextRenderer.Label playTime = cache.getEntry(screen.shadowText);
			if (playTime != null) {
				playTime.drawRightAligned(canvas, Assets.screenWidth - weight, weight, 100);
			}
			if (totalLabel != null && countLabel != null) {
				totalLabel.draw(canvas, weight, weight, 100);
				countLabel.draw(canvas, totalLabel.width() + weight + weight, weight
						+ weight / 4, 100);
			}
		}

		// translate context to board coordinates
		canvas.translate(boardOffsetX, boardOffsetY);

		// draw board grid
		if (demo) {
			// In demo mode, grid sprite 32 is drawn only at interior intersections, because both
			// loops start at 1.
			for (int col = 1; col < this.columns; col++)
				for (int row = 1; row < this.rows; row++)
					screen.sprites[32].draw(canvas, tileWidth * col, tileHeight * row);
		}

		// draw instances
		for (int col = 0; col < this.columns; col++) {
			// Rows are painted from last to first, so lower-index rows are drawn over higher ones.
			for (int row = this.rows; --row >= 0;) {
				if (this.cells[col][row] != null)
					this.cells[col][row].draw(canvas, game);
			}
		}

		// draw tile highlights
		for (int col = 0; col < this.columns; col++) {
			// Glows are drawn in a separate pass so every highlight sits above all balloons.
			for (int row = this.rows; --row >= 0;) {
				if (this.cells[col][row] != null)
					this.cells[col][row].drawGlow(canvas, game);
			}
		}

		// particles on balloon tiles
		for (Particle particle : this.particles) {
			particle.draw(canvas, game);
		}
		for (Balloon balloon : fallingTiles) {
			balloon.draw(canvas, game);
		}
		// show scores where the popped tiles were
		for (FloatingScore popup : this.popups) {
			popup.draw(canvas, game, screen.shadowText);
		}
		// Effects are centred horizontally at one fifth of the board height.
		for (PraiseText effect : effects) {
			effect.draw(canvas, game, tileWidth * columns / 2, tileHeight * rows / 5);
		}
		// popups
		if (messages.size() > 0)
			messages.get(0).drawAtPopup(canvas, game);
		// draw hint cursor animation in board-local coordinates
		if (hintCursor != null && hintCursor.isActive()) {
			// The cursor position is in cell units; it is converted to design units, then to
			// pixels, inside the translated board space.
			int hx = Assets.toPixelXInt(toScreenX(hintCursor.getX()));
			int hy = Assets.toPixelYInt(toScreenY(hintCursor.getY()));
			game.handPointer.drawTap(canvas, hx, hy, null, 0, true);
		}

		// restore context
		canvas.translate(-boardOffsetX, -boardOffsetY);

		// draw bottom bar
		if (game.selectedLevel != 3) {
			final int defaultY = Assets.screenHeight - Assets.adFrameHeight - screen.sprites[8]
					.getHeight();
			screen.sprites[8].drawRightAligned(canvas, Assets.screenWidth, defaultY);
			screen.shadowText.drawNumber(canvas, Assets.screenWidth - screen.shadowText.padding
					- screen.shadowText.lineHeight / 8, (int) (Assets.screenHeight - screen.shadowText.lineHeight
							- Assets.adFrameHeight - screen.shadowText.padding), score);

			// stage label
			screen.sprites[24].drawLeftAligned(
					canvas,
					Assets.screenWidth - screen.shadowText.padding - screen.shadowText.lineHeight / 8,
					(int) (Assets.screenHeight - screen.shadowText.lineHeight - Assets.adFrameHeight
							- screen.shadowText.padding - screen.shadowText.lineHeight / 8));

			// draw game time
			if (game.selectedLevel != 6) {
				// Level 6 shows no countdown.
				String timeStr = formatTime(this.timeLeft);
				screen.shadowText.drawText(canvas, timerX, Assets.screenHeight -
						screen.shadowText.lineHeight - Assets.adFrameHeight - (screen.bottomMargin -
						screen.shadowText.lineHeight) / 2, timeStr);
			}
			// draw bonus icons
			if (doubleBonusTime > 0)
				screen.sprites[11].draw(canvas, bonusIconX, hudY);
			if (tripleBonusTime > 0)
				screen.sprites[12].draw(canvas, bonusIconX, hudY);

			// status icon
			if (!timeUp && game.selectedLevel != 6) {
				drawStatusIcon(canvas);
			}
		} else {
			final int defaultY = Assets.screenHeight - Assets.adFrameHeight - screen.sprites[8]
					.getHeight();
			screen.sprites[8].drawRightAligned(canvas, Assets.screenWidth, defaultY);

			int w = screen.sprites[8].getWidth();
			if (paint == null) {
				paint = new Paint();
				paint.setColor(0xFFFFFFFF);
			}
			// Example with a sprite width of 160: the bar starts 70 px left of the right edge and
			// spans y from defaultY+26 to defaultY+53.
			canvas.drawRect(Assets.screenWidth - w * 7 / 16, defaultY + w / 6, Assets.screenWidth, defaultY + w / 3,
					paint);

			screen.shadowText.drawNumber(canvas, Assets.screenWidth - screen.shadowText.padding
					- screen.shadowText.lineHeight / 8, (int) (Assets.screenHeight - screen.shadowText.lineHeight
							- Assets.adFrameHeight - screen.shadowText.padding - screen.sprites[23].
							getHeight() * 10 / 8), stageIndex);
			screen.sprites[23].drawRightAligned(canvas, Assets.screenWidth -
					screen.shadowText.padding - screen.shadowText.lineHeight / 8, Assets.screenHeight -
					Assets.adFrameHeight - screen.sprites[23].getHeight() -
					screen.shadowText.padding);
		}

		// After more than 200 sampled frames, hardMode turns on if negative frame times outnumber
		// the rest; if not, counting continues and the check repeats each frame. Once set, it is
		// never cleared here.
		if (!hardMode) {
			if (screen.lastFrameTime < 0)
				++negativeHits;
			else
				++positiveHits;
			if (negativeHits + positiveHits > 200)
				if (negativeHits > positiveHits)
					hardMode = true;
		}
	}

	/**
	 * Uses sprite 20 when no moves remain; otherwise 21 for level 0, 20 for level 5 and 22 for
	 * every other level.
	 */
	protected void drawStatusIcon(Canvas canvas) {
		int idx = 20;
		if (hasMoves) {
			switch (game.selectedLevel) {
			case 0:
				idx = 21;
				break;
			case 5:
				break;
			default:
				idx = 22;
				break;
			}
		}
		game.screen.sprites[idx].draw(canvas, statusIconX, hudY);
	}

	/**
	 * Resets moveCount and hides every non-null cell.
	 */
	protected void clearHighlights() {
		this.moveCount = 0;
		for (int col = 0; col < this.columns; col++) {
			for (int row = 0; row < this.rows; row++) {
				if (this.cells[col][row] == null)
					continue;
				this.cells[col][row].visible = false;
			}
		}
	}

	public abstract boolean isLevelComplete();

	// end the game when time runs out
	protected void checkTimeout() {
		// Runs only once because timeUp latches; the queue is emptied so message 101 shows at once
		// and cannot be blocked by addMessage's duplicate check.
		if (timeLeft < 0 && !timeUp) {
			timeUp = true;
			messages.clear();
			addMessage(101);
		}
	}

	/**
	 * Spawns five particles normally and three in hard mode; each frame index is type*3 + pc%3, so
	 * a type-2 balloon with five particles uses 7, 6, 8, 7, 6.
	 */
	protected void spawnParticles(Balloon sprite) {
		int pc = 3;
		if (!hardMode) pc = 5;
		for ( ; --pc >= 0;) {
			Particle iparticle = new Particle(sprite.posX, sprite.posY, sprite.type * 3 + pc % 3);
			this.particles.add(iparticle);
		}
	}

	public boolean isTimeUp() {
		return timeUp;
	}

	/**
	 * An exception from the achievement count leaves -1, so no labels are built; in other modes
	 * the labels stay as they were.
	 */
	protected void updateTotal() {
		if (mode == 6) {
			int totalCount = -1;
			try
			{
				totalCount = game.achievements.getCount();
			} catch (Exception e) {
			}

			if (totalCount > 0) {
				totalLabel = game.screen.outlineText.createLabel(game.activity.getString(R.string.total));
				countLabel = game.screen.shadowText.createLabel(": " + totalCount);
			}
		}
	}

	public void markReleased() {
		releasePending = true;
	}

	// apply a bonus; returns the number of balloons marked to burst
	protected int applyBonus(int bonusType, int targetIndex, int i, int j) {
		int removed = 0;
		// Type 1 adds 30 s; type 2 marks every balloon of targetIndex; type 3 marks a 5x5 square
		// around (i, j) clipped to the grid; types 4 and 5 start a one-minute x2 or x3 timer and
		// cancel the other. Only types 2 and 3 return a nonzero count.
		switch (bonusType) {
		case 1:
			timeLeft += 30000; // plus time
			addMessage(1);
			break;
		case 2:
			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					if (cells[col][row] == null)
						continue;
					if (cells[col][row].type == targetIndex) {
						cells[col][row].burst = true;
						++removed;
					}
				}
			}
			break;
		case 3:
			// Example: i=0, j=1 on a 6x6 board covers columns 0..2 and rows 0..3, which is 12
			// cells.
			for (int col = Math.max(0, i - 2); col < Math.min(columns, i + 3); col++) {
				for (int row = Math.max(0, j - 2); row < Math.min(rows, j + 3); row++) {
					if (cells[col][row] == null)
						continue;
					cells[col][row].burst = true;
					++removed;
				}
			}
			break;
		case 4:
			tripleBonusTime = 0;
			doubleBonusTime = 1000 * 60; // 1 min
			addMessage(4);
			break;
		case 5:
			doubleBonusTime = 0;
			tripleBonusTime = 1000 * 60; // 1 min
			addMessage(5);
			break;

		default:
			break;
		}
		return removed;
	}

	/**
	 * Same hiding pass as clearHighlights, but moveCount is left unchanged.
	 */
	protected void clearTileFlags() {
		for (int i = 0; i < this.columns; i++) {
			for (int j = 0; j < this.rows; j++) {
				if (this.cells[i][j] == null)
					continue;

				this.cells[i][j].visible = false;
			}
		}
	}

	protected void popCell(int col, int row) {
		// The sound plays even when the cell is empty.
		soundPlayer.playEffect(5);

		if (this.cells[col][row] != null) {
			this.cells[col][row].startSquash();
		}
	}


	/**
	 * Returns the first cell whose current position lies within half a cell of (x2, y2) on both
	 * axes, or null if none matches. With cellWidth 100 and a cell at x 150, x2 from 101 to 199
	 * matches. Edge columns and the top row also accept any point beyond them, and the bottom row
	 * accepts points up to one cell below its centre.
	 */
	protected int[] findTileAt(int x2, int y2) {
		for (int x = 0; x < this.columns; x++) {
			for (int y = 0; y < this.rows; y++) {
				if (this.cells[x][y] == null)
					continue;

				boolean horizMatch = Math.abs(this.cells[x][y].posX - x2) < cellWidth / 2;

				if (!horizMatch && x == 0 && x2 < this.cells[x][y].posX)
					horizMatch = true;
				if (!horizMatch && x == this.columns - 1 && x2 > this.cells[x][y].posX)
					horizMatch = true;

				boolean vertMatch = Math.abs(this.cells[x][y].posY - y2) < cellHeight / 2;

				if (!vertMatch && y == 0 && y2 < this.cells[x][y].posY)
					vertMatch = true;
				if (!vertMatch && y == this.rows - 1 && y2 >= this.cells[x][y].posY
						&& y2 <= this.cells[x][y].posY + cellHeight)
					vertMatch = true;

				if (horizMatch && vertMatch) {
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	protected void ensureEffect() {
		// Adds a praise only when the list is empty, so this path never queues a second one.
		if (effects != null && effects.size() == 0) {
			effects.add(new PraiseText(0, game));
		}
	}

	protected void removeFinished() {
		// Loops run backwards so that removing by index does not skip entries; particles are
		// updated here and dropped when update returns true.
		for (int pi = this.particles.size(); --pi >= 0;) {
			Particle particleSprite = this.particles.get(pi);

			if (particleSprite.update()) {
				this.particles.remove(pi);
			}
		}
		for (int pi = this.popups.size(); --pi >= 0;) {
			FloatingScore popup = this.popups.get(pi);

			if (popup.isFinished()) {
				this.popups.remove(pi);
			}
		}
		// progress popups
		if (messages.size() > 0)
			if (messages.get(0).advanceFrame()) {
				messages.remove(0);
			}
		// expire effects
		if (effects != null && effects.size() > 0) {
			if (effects.get(0).isExpired()) {
				effects.remove(0);
			}
		}
	}

	protected void addMessage(int i) {
		// A kind that is already queued is ignored, so repeated triggers do not stack, and its
		// sound is not replayed.
		for (int j = messages.size(); --j >= 0;) {
			if (messages.get(j).kind == i)
				return;
		}
		switch (i) {
		case 1:
			soundPlayer.playEffect(3);
			break;
		case 100:
			soundPlayer.playEffect(5);
			break;
		case 4:
		case 5:
			soundPlayer.playEffect(4);
			break;
		}
		messages.add(new ScorePopup(i));
	}

	protected void reportProgress() {
		RankBadge badge = game.activity.rankBadge;
		if (badge != null) {
			badge.submitScore(score, mode);
		}
	}

	protected void consumeExtra() {
		// A sound plays and a use is counted only while fewer than four uses have been made and
		// time remains; otherwise nothing happens.
		if (extraUses < 4 && timeLeft > 0) {
			this.game.soundManager.playEffect(2);
			this.extraUses++;
		}
	}

	public void setPauseStart(long ms) {
		pauseStart = ms;
	}

	// reset move count
	protected void resetStreak() {
		moveCount = 0;
	}

	/**
	 * Converts a fractional cell coordinate to a cell centre in design units; cellWidth 100 and x
	 * 2.5 give 300.
	 */
	int toScreenX(float x) {
		return (int) (cellWidth * x + cellWidth / 2);
	}

	int toScreenY(float y) {
		return (int) (cellHeight * y + cellHeight / 2);
	}

	/**
	 * Centre of a column in design units; cellWidth 100 gives 250 for column 2.
	 */
	int columnCenter(int col) {
		return cellWidth * col + cellWidth / 2;
	}

	int rowCenter(int row) {
		return cellHeight * row + cellHeight / 2;
	}

	protected void highlightRandom() {
		// Picks three random cells, which may repeat, and marks each non-empty one to burst.
		for (int i = 0; i < 3; i++) {
			int col = Random.nextInt(columns);
			int row = Random.nextInt(rows);
			if (cells[col][row] != null)
				cells[col][row].burst = true;
		}
	}

	public static void deleteSave(GameContext game) {
		try {
			// Failures are ignored, so deleting a missing save does nothing.
			game.activity.deleteFile(getSaveFileName(game));
		} catch (Exception e) {
		}
	}

	/**
	 * Mode 6 and unknown codes return 0.
	 */
	public static int modeToCode(int cat) {
		switch (cat) {
		case 0:
			return 3;
		case 1:
			return 4;
		case 3:
			return 2;
		case 5:
			return 1;
		case 4:
			return 6;
		}
		return 0;
	}

	private static String getSaveFileName(GameContext game) {
		// State 1 uses its own file, so puzzle saves and regular saves do not overwrite each
		// other.
		if (game.state == 1) // puzzle save
			return "savegame_puzzle";
		return "savegame";
	}
}
