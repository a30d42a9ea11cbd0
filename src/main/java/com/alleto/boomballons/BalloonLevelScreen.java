/*
 * Plays a looping, timed tutorial of one game mode on a board of 4 columns by 3 rows, then lets
 * the player start that mode or watch a video. The constructor lays out the screen and picks a
 * range of demo stages for the selected level. Each frame, update2 moves balloons, particles and
 * the score popup, and advances the stage when its time in timerSteps has passed; setStage then
 * applies that stage's change to the board. draw renders the board, the hand pointer for the
 * current stage and the buttons. During path stages draw also advances counter and holds back the
 * stage timer. Taps only record the chosen button, and update2 acts on the play choice.
 */
package com.alleto.boomballons;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import app.game.Assets;
import app.game.TouchEvent;
import app.graphics.Sprite;

import java.util.ArrayList;

public class BalloonLevelScreen extends BaseState {

	/**
	 * Indexed [column][row], and a popped entry becomes null. A balloon whose target changed can
	 * sit on screen in another cell than its index until a later stage reassigns it.
	 */
	private Balloon[][] board;

	private Sprite topBar = null;
	private Sprite backButton = null;

	private int topOffset;
	private int footerOffset;
	private int boardWidth;
	private int boardHeight;
	private int infoAreaWidth;
	private int infoAreaHeight;
	private int gap;
	private int topOfTopBar;
	private int boardLeftX;
	private int boardTopY;
	private int infoAreaLeftX;
	private int bottomY;
	private int leftMinLev;
	private int leftMaxLev;

	/**
	 * Current demo stage; it indexes timerSteps and selects the cases in setStage and draw.
	 */
	int stage = 0;
	// duration of each demo stage in milliseconds
	int[] timerSteps = new int[] { 1500, 2000, 1000, 2000,
			2000, 1000, 2000, 3000,
			1000, 2000, 2000, 1500,
			1000, 2000, 1000, 1000, 3000,
			2000, 1000, 1000, 1000,
			1000, 1000, 1000, 1000,
			1000, 1000, 1000, 2000,
			2000, 2000, 2000, 2000,
			2000, 2000, 2000
	};

	/**
	 * Each layout lists 4 columns of 3 balloon types, matching the [column][row] order of board.
	 */
	public int[][] layout1 = new int[][] { { 1, 0, 1 }, { 4, 1, 0 },
			{ 2, 3, 1 }, { 5, 4, 3 } };

	public int[][] layout2 = new int[][] { { 5, 0, 5 }, { 4, 5, 1 },
			{ 2, 3, 1 }, { 5, 4, 3 } };

	public int[][] layout3 = new int[][] { { 0, 2, 3 }, { 1, 5, 0 },
			{ 3, 2, 1 }, { 1, 4, 5 } };

	public int[][] layout4 = new int[][] { { 0, 2, 3 }, { 1, 0, 0 },
			{ 0, 2, 1 }, { 1, 0, 0 } };

	public int[][] layout5 = new int[][] { { 0, 2, 3 }, { 1, 0, 0 },
			{ 3, 0, 1 }, { 1, 0, 0 } };

	public int[][] layout6 = new int[][] { { 2, 2, 0 }, { 2, 1, 1 },
			{ 2, 1, 0 }, { 1, 0, 0 } };

	/**
	 * Never built as a board; its 1s mark the cells that stages 16 and 17 flatten and pop.
	 */
	public int[][] layout7 = new int[][] { { 0, 0, 0 }, { 0, 1, 1 },
			{ 0, 1, 0 }, { 0, 1, 1 } };

	/**
	 * Hit id of the last tapped button, or -1; play (0) is acted on in update2 rather than in
	 * handleTap.
	 */
	private int selected = -1;
	private ScorePopup bonus;
	/**
	 * Frames of pointer animation drawn so far in a path stage, 16 per segment; stages 12, 20, 23
	 * and 25 reset it.
	 */
	int counter = 0;
	/**
	 * Cells as [column, row] traced by the pointer in stages 12, 21, 23 and 25. Each path ends
	 * with a repeated cell, so the pointer rests there for one segment and that last balloon is
	 * still flattened, because draw only flattens the cell a segment starts from.
	 */
	int[][] pathLong = new int[][] { { 0, 0 }, { 1, 1 }, { 1, 2 }, { 1, 1 },
			{ 2, 0 }, { 3, 1 }, { 3, 2 }, { 3, 2 } };

	int[][] pathRight = new int[][] { { 0, 1 }, { 0, 0 }, { 1, 0 }, { 2, 0 },
			{ 2, 0 } };

	int[][] pathMiddle = new int[][] { { 1, 1 }, { 1, 0 }, { 2, 0 }, { 3, 0 },
			{ 3, 0 } };

	int[][] pathLeft = new int[][] { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 3, 1 },
			{ 3, 1 } };

	/**
	 * Time of the last stage change; path stages keep resetting it while the pointer moves, so
	 * their timer only starts once the path is finished.
	 */
	private long lastStep = System.currentTimeMillis();

	private ArrayList<Particle> particles = new ArrayList<Particle>();

	/**
	 * Stage 0 is applied first, so board starts null.
	 */
	public BalloonLevelScreen(GameContext game) {
		super(game);
		setStage(stage);

		this.topBar = Assets.createSprite(2, game.activity);
		this.backButton = Assets.createSprite(10, game.activity);

		topOffset = topBar.getHeight();
		footerOffset = game.screen.sprites[9].getHeight();
		boardWidth = game.board.tileWidth * 4;
		boardHeight = game.board.tileHeight * 3;
		infoAreaWidth = game.screen.sprites[21].getWidth();
		infoAreaHeight = game.screen.sprites[21].getHeight();
		// Splits the height left after the ad frame, top bar, footer and board into four equal
		// gaps. For example, screen 800, ad 100, top bar 80, footer 100 and board 300 leave 220,
		// so gap is 55, boardTopY is 190 and bottomY is 545.
		gap = (Assets.screenHeight - Assets.adFrameHeight - topOffset
				- footerOffset - boardHeight) / 4;
		topOfTopBar = 1 * gap;
		boardLeftX = (Assets.screenWidth - boardWidth) / 2;
		boardTopY = topOffset + gap * 2;
		// Used in board-translated coordinates: because the board is centred, the right margin
		// equals boardLeftX, so this puts the info sprite halfway across that margin.
		infoAreaLeftX = boardWidth + boardLeftX / 2;
		bottomY = topOffset + boardHeight + gap * 3;

		// Each mode gets its own inclusive range of stages; any other level leaves both bounds at
		// 0, so the demo stays on stage 0.
		switch (game.selectedLevel) {
		case 0:
			leftMinLev = 0;
			leftMaxLev = 10;
			break;

		case 1:
			leftMinLev = 11;
			leftMaxLev = 13;
			break;

		case 3:
			leftMinLev = 19;
			leftMaxLev = 26;
			break;

		case 4:
			leftMinLev = 14;
			leftMaxLev = 18;
			break;

		case 5:
			leftMinLev = 27;
			leftMaxLev = 35;
			break;
		}

		// The first stage of each range is a title stage with an empty or cleared board. setStage
		// is not called here, so board stays null from stage 0 until the first advance.
		stage = leftMinLev;

		showLevelInfoDialog();

	}

	/**
	 * Shows the mode's title and description when the screen opens. Every mode except 3 gets a
	 * bonus legend appended and is rendered with inline images, and mode 5 uses its own legend
	 * text.
	 */
	private void showLevelInfoDialog() {
		RateDialog ad = new RateDialog();

		int title = R.string.classic;
		int message = R.string.classic_des;

		if (game.selectedLevel == 1) {
			title = R.string.paris;
			message = R.string.paris_des;
		}
		if (game.selectedLevel == 4) {
			title = R.string.rome;
			message = R.string.rome_des;
		}
		if (game.selectedLevel == 5) {
			title = R.string.egypt;
			message = R.string.egypt_des;
		}
		if (game.selectedLevel == 3) {
			title = R.string.moscow;
			message = R.string.moscow_des;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(game.activity);
		TextView textTV = new TextView(game.activity);
		Resources res = game.activity.getResources();
		String text = res.getString(message);
		if (game.selectedLevel != 3) {
			if (game.selectedLevel == 5)
				text += game.activity.getResources().getString(
						R.string.bonuses_e);
			else
				text += game.activity.getResources().getString(R.string.bonuses);
			// Maps each legend image name in the HTML to a drawable, and unknown names return
			// null. The bounds give each image its intrinsic size in the text.
			ad.setBodyWithImages(text, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id;

					if (source.equals("bomb.png")) {
						id = R.drawable.legenda_bomb;
					} else if (source.equals("dyna.png")) {
						id = R.drawable.legenda_dyna;
					} else if (source.equals("time.png")) {
						id = R.drawable.legenda_time;
					} else if (source.equals("x2.png")) {
						id = R.drawable.legenda_x2;
					} else if (source.equals("x3.png")) {
						id = R.drawable.legenda_x3;
					} else {
						return null;
					}

					Drawable d = game.activity.getResources().getDrawable(id);
					d.setBounds(0, 0, d.getIntrinsicWidth(),
							d.getIntrinsicHeight());
					return d;
				}
			});
		} else {
			ad.setBody(text);
		}
		ad.setTitle(game.activity.getString(title));
		// Only the OK button stays visible, and every listener callback is empty, so the dialog
		// only informs.
		ad.setImageVisible(false);
		ad.setNeverVisible(false);
		ad.setLaterVisible(false);
		ad.setListener(new RateDialog.RateDialogListener() {

			@Override
			public void onOkClicked() {
			}

			@Override
			public void onNeverClicked() {
			}

			@Override
			public void onLaterClicked() {
			}
		});

		ad.show(game.activity, game.activity.handler);
	}

	/**
	 * Applies the board change for entering a stage. Stages without a case here change nothing;
	 * they hold the board while draw shows a pointer or the previous move settles.
	 */
	private void setStage(int stage) {
		switch (stage) {
		case 0:
			board = null;
			break;
		case 1:
			buildBoard(layout1);
			break;
		// Only the targets change, not the array: board[1][1] now heads to row 2, so stage 3 still
		// pops it by its old index. With layout1 this lines up the three type-1 balloons of row 2
		// at indices [0][2], [1][1] and [2][2].
		case 2:
			// swap balloons 1,1 and 1,2
			board[1][1].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(2));
			board[1][2].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(1));
			break;
		case 3:
			// pop the matched balloons
			spawnParticles(board[0][2]);
			board[0][2] = null;
			spawnParticles(board[1][1]);
			board[1][1] = null;
			spawnParticles(board[2][2]);
			board[2][2] = null;
			break;
		case 4:
			buildBoard(layout2);
			break;
		// As in stage 2, only targets move. With layout2, board[1][1] (type 5) goes to column 0
		// row 1, completing column 0 with [0][0] and [0][2], which stage 6 pops.
		case 5:
			// swap balloons 0,1 and 1,1
			board[1][1].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(1));
			board[0][1].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(1));
			break;
		case 6:
			// pop the matched balloons
			spawnParticles(board[0][0]);
			board[0][0] = null;
			spawnParticles(board[1][1]);
			board[1][1] = null;
			spawnParticles(board[0][2]);
			board[0][2] = null;
			break;
		// Builds layout3 with a 100-point popup. draw taps column 2 row 1 here, stage 9 pops that
		// balloon, and stage 10 sends [2][2] toward row 1 without changing its index.
		case 7:
			buildBoard(layout3);
			bonus = new ScorePopup(100);
			break;
		case 9:
			spawnParticles(board[2][1]);
			board[2][1] = null;
			break;
		case 10:
			board[2][2].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(1));
			break;
		// Title stages null the entries but keep the array, so the board on screen is empty before
		// the next layout.
		case 11:
		case 14:
		case 19:
		case 27:
			// clear the board before the next demo
			if (board != null) {
				for (int i = 0; i < board.length; i++) {
					for (int j = 0; j < board[0].length; j++) {
						board[i][j] = null;
					}
				}
			}
			break;
		// Builds layout4. draw then walks the pointer along pathLong, flattening each balloon it
		// leaves, and stage 13 pops the path.
		case 12:
			counter = 0;
			buildBoard(layout4);

			break;
		// The null check skips cells listed twice in pathLong, whose balloon was already popped on
		// the first visit.
		case 13:
			// pop every balloon along the path
			for (int i = 0; i < pathLong.length; i++) {
				int x = pathLong[i][0];
				int y = pathLong[i][1];
				if (board[x][y] != null) {
					spawnParticles(board[x][y]);
					board[x][y] = null;
				}
			}
			break;
		case 15:
			buildBoard(layout5);
			break;
		// Flattens the cells marked 1 in layout7; with layout5 all of them hold type 0.
		case 16:
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[0].length; j++) {
					if (layout7[i][j] == 1)
						board[i][j].showPlain();
				}
			}
			break;
		// After popping, the balloon at [2][2] is reassigned to [2][1] and sent to row 1. Each
		// emptied cell gets a new balloon that starts one row past its target, with row 3 lying
		// just outside the board, and slides in.
		case 17:
			// pop the marked balloons and move the rest into place
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[0].length; j++) {
					if (layout7[i][j] == 1) {
						spawnParticles(board[i][j]);
						board[i][j] = null;
					}
				}
			}
			board[2][1] = board[2][2];
			board[2][1].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(1));
			board[1][1] = new Balloon(game.board.columnCenter(1),
					game.board.rowCenter(2), 1, 0);
			board[1][1].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(1));
			board[1][2] = new Balloon(game.board.columnCenter(1),
					game.board.rowCenter(3), 2, 0);
			board[1][2].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(2));
			board[3][1] = new Balloon(game.board.columnCenter(3),
					game.board.rowCenter(2), 2, 0);
			board[3][1].setTarget(game.board.columnCenter(3),
					game.board.rowCenter(1));
			board[2][2] = new Balloon(game.board.columnCenter(2),
					game.board.rowCenter(3), 0, 0);
			board[2][2].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(2));
			board[3][2] = new Balloon(game.board.columnCenter(3),
					game.board.rowCenter(3), 0, 0);
			board[3][2].setTarget(game.board.columnCenter(3),
					game.board.rowCenter(2));
			break;

		// Builds layout6 for the three-path sequence. Stage 21 traces pathRight and stage 22 pops
		// it; stages 23 and 24 do the same for pathMiddle, and 25 and 26 for pathLeft.
		case 20:
			counter = 0;
			buildBoard(layout6);
			break;

		// Particles are spawned from the four popped balloons before their cells are overwritten
		// by shifting each column's remaining balloons toward row 0. Example: column 0 loses rows
		// 0 and 1, so its row-2 balloon moves into row 0 and rows 1 and 2 become empty.
		case 22:
			// pop the traced balloons and let the others fall
			spawnParticles(board[0][0]);
			spawnParticles(board[1][0]);
			spawnParticles(board[2][0]);
			spawnParticles(board[0][1]);
			board[0][1] = null;
			board[0][0] = board[0][2];
			board[0][2] = null;
			board[0][0].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(0));
			board[1][0] = board[1][1];
			board[1][0].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(0));
			board[1][1] = board[1][2];
			board[1][1].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(1));
			board[1][2] = null;
			board[2][0] = board[2][1];
			board[2][0].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(0));
			board[2][1] = board[2][2];
			board[2][1].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(1));
			board[2][2] = null;

			break;

		case 23:
			counter = 0;
			break;

		// Same shifting for pathMiddle: column 3 shifts by one, column 2 moves its row-1 balloon
		// into row 0, and column 0's only balloon moves sideways into [1][0], leaving column 0
		// empty.
		case 24:
			// pop the traced balloons and let the others fall
			spawnParticles(board[1][0]);
			spawnParticles(board[2][0]);
			spawnParticles(board[3][0]);
			spawnParticles(board[1][1]);
			board[2][0] = board[2][1];
			board[2][1] = null;
			board[2][0].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(0));
			board[3][0] = board[3][1];
			board[3][0].setTarget(game.board.columnCenter(3),
					game.board.rowCenter(0));
			board[3][1] = board[3][2];
			board[3][1].setTarget(game.board.columnCenter(3),
					game.board.rowCenter(1));
			board[3][2] = null;

			board[1][0] = null;
			board[1][1] = null;

			board[1][0] = board[0][0];
			board[1][0].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(0));
			board[0][0] = null;
			break;

		case 25:
			counter = 0;
			break;

		// Pops pathLeft; after stage 24 these four cells all hold type 0.
		case 26:
			// pop the traced balloons
			spawnParticles(board[1][0]);
			spawnParticles(board[2][0]);
			spawnParticles(board[3][0]);
			spawnParticles(board[3][1]);
			board[1][0] = null;
			board[2][0] = null;
			board[3][0] = null;
			board[3][1] = null;
			break;

		// Bonus demo: each tap stage (28, 30, 32, 34) points at a cell, and the next stage pops it
		// and brings a new balloon into place from one row further out.
		case 28:
			buildBoard(layout1);
			break;

		case 29:
			// replace 0,2 with a new balloon rising from below
			spawnParticles(board[0][2]);
			board[0][2] = null;
			board[0][2] = new Balloon(game.board.columnCenter(0),
					game.board.rowCenter(3), 3, 0);
			board[0][2].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(2));
			break;

		case 31:
			spawnParticles(board[1][1]);
			board[1][1] = null;
			board[1][1] = new Balloon(game.board.columnCenter(1),
					game.board.rowCenter(2), 0, 0);
			board[1][1].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(1));
			board[1][2] = null;
			board[1][2] = new Balloon(game.board.columnCenter(1),
					game.board.rowCenter(3), 4, 4);
			board[1][2].setTarget(game.board.columnCenter(1),
					game.board.rowCenter(2));
			break;

		case 33:
			spawnParticles(board[2][2]);
			board[2][2] = null;
			board[2][2] = new Balloon(game.board.columnCenter(2),
					game.board.rowCenter(3), 5, 0);
			board[2][2].setTarget(game.board.columnCenter(2),
					game.board.rowCenter(2));
			break;

		// Column 0 is refilled entirely, and each of the three new balloons starts one row past
		// its target.
		case 35:
			spawnParticles(board[0][0]);
			board[0][0] = null;
			board[0][0] = new Balloon(game.board.columnCenter(0),
					game.board.rowCenter(1), 0, 0);
			board[0][0].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(0));
			board[0][1] = null;
			board[0][1] = new Balloon(game.board.columnCenter(0),
					game.board.rowCenter(2), 3, 0);
			board[0][1].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(1));
			board[0][2] = null;
			board[0][2] = new Balloon(game.board.columnCenter(0),
					game.board.rowCenter(3), 4, 0);
			board[0][2].setTarget(game.board.columnCenter(0),
					game.board.rowCenter(2));
			break;
		}
	}

	/**
	 * Builds a fresh array sized from the layout, so the layout's rows become columns. Every
	 * balloon is placed on its own cell with the same target, so nothing moves until a stage sets
	 * a new target. Every row of layout must be as long as layout[0].
	 */
	private void buildBoard(int[][] layout) {
		board = new Balloon[layout.length][layout[0].length];
		for (int i = 0; i < layout.length; i++) {
			for (int j = 0; j < layout[0].length; j++) {
				board[i][j] = new Balloon(game.board.columnCenter(i),
						game.board.rowCenter(j), layout[i][j], 0);
				board[i][j].setTarget(game.board.columnCenter(i),
						game.board.rowCenter(j));
			}
		}
	}

	/**
	 * Offers a video for the given level. A nonzero titleId is put in front of the standard body,
	 * joined with two HTML line breaks. OK plays the id that BalloonBoard.getVideoId returns for
	 * level, and the other buttons do nothing.
	 */
	public static void showVideoPrompt(final GameContext context,
			final int level, int titleId) {
		RateDialog ad = new RateDialog();
		if (titleId != 0)
			ad.setBody(context.activity.getString(titleId) + "<br><br>"
					+ context.activity.getString(R.string.yt_body));
		else
			ad.setBody(context.activity.getString(R.string.yt_body));
		ad.setTitle(context.activity.getString(R.string.yt_title));
		ad.setImageVisible(false);
		ad.setListener(new RateDialog.RateDialogListener() {

			@Override
			public void onOkClicked() {
				context.activity.playVideo(BalloonBoard.getVideoId(
						context.remotePrefs, level));
			}

			@Override
			public void onNeverClicked() {
			}

			@Override
			public void onLaterClicked() {
			}
		});

		ad.show(context.activity, context.activity.handler);
	}

	/**
	 * Moves balloons toward their targets, then drops finished particles, iterating backward so a
	 * removal does not skip an element, and drops a finished popup. Once a stage's time is spent
	 * it applies the next stage, wrapping from leftMaxLev back to leftMinLev. Example: in mode 1,
	 * after stage 13's 2000 ms, stage 14 exceeds 13, so stage 11 is applied again.
	 */
	@Override
	public void update2() {
		boolean startNext = false;
		if (board != null)
			for (int i = 0; i < board.length; i++)
				for (int j = 0; j < board[0].length; j++) {
					if (board[i][j] != null)
						board[i][j].updatePosition();
				}

		for (int i = particles.size() - 1; i >= 0; i--)
			if (particles.get(i).update())
				particles.remove(i);

		if (bonus != null) {
			if (bonus.advanceFrame())
				bonus = null;
		}

		if (System.currentTimeMillis() - lastStep >= timerSteps[stage]
				|| timerSteps[stage] == 0)
			startNext = true;

		if (startNext) {
			stage++;
			if (stage > leftMaxLev)
				stage = leftMinLev;
			setStage(stage);
			lastStep = System.currentTimeMillis();
		}

		// Play was recorded by handleTap. Modes 4, 5 and 3 are passed to PlayMenuScreen.navigate
		// as 2, 3 and 4, and other modes pass through unchanged.
		if (selected == 0) {
			int lev = game.selectedLevel;
			if (game.selectedLevel == 4)
				lev = 2;
			else if (game.selectedLevel == 5)
				lev = 3;
			else if (game.selectedLevel == 3)
				lev = 4;
			PlayMenuScreen.navigate(lev, game, false, false);
			return;
		}

	}

	/**
	 * Draws the background and top bar in screen coordinates. It then translates to the board's
	 * top-left for balloons, particles, the stage pointer, the info sprite and the popup, and
	 * translates back for the bottom buttons.
	 */
	@Override
	public void draw(Canvas canvas) {
		boolean clip = game.currentState.hasHitAreas();
		clip = !clip;
		game.screen.drawBackground(canvas, true, false);
		this.topBar.draw(canvas, Assets.screenWidth / 2, topOfTopBar);

		canvas.translate(boardLeftX, boardTopY);

		// The clip is given in board-translated coordinates yet covers the whole screen, so
		// balloons sliding in from outside the board are still drawn.
		int minLeft = -boardLeftX;
		int maxRight = Assets.screenWidth - boardLeftX;
		int minTop = -boardTopY;
		int maxBottom = Assets.screenHeight - boardTopY;

		canvas.clipRect(minLeft, minTop, maxRight, maxBottom);

		if (board != null)
			for (int i = 0; i < board.length; i++)
				for (int j = 0; j < board[0].length; j++) {
					if (board[i][j] != null)
						board[i][j].draw(canvas, game);
				}

		for (Particle p : particles)
			p.draw(canvas, game);

		switch (stage) {
		case 0:
		case 11:
		case 14:
		case 19:
		case 27:
			// x is the screen centre expressed relative to the board origin.
			game.screen.drawLabel(canvas,
					Assets.screenWidth / 2 - boardLeftX, 0,
					BalloonBoard.getModeTitle(game.activity,
							game.selectedLevel),
					BalloonBoard.modeToCode(game.selectedLevel));
			break;
		case 1:
			game.handPointer.drawSwipe(canvas, toScreenX(1), toScreenY(1), 0);
			break;
		case 4:
			game.handPointer.drawSwipe(canvas, toScreenX(1), toScreenY(1), 90);
			break;
		case 7:
		case 16:
			game.handPointer.drawTap(canvas, toScreenX(2), toScreenY(1), null, 0,
					false);
			break;
		// Interpolates the pointer between path cells over 16 frames. For example, counter 37
		// gives segment 2 at step 5, so the pointer sits 5/16 of the way from (1,2) to (1,1).
		// Drawing advances counter and resets lastStep, so this stage lasts until the path is done
		// and only then runs its timer.
		case 12:
			// move the pointer along the path, 16 frames per segment
			int animPos = counter;
			int startPos = animPos / 16;
			animPos = animPos % 16;
			if (startPos < (pathLong.length - 1)) {
				int diffx = toScreenX((int) (pathLong[startPos + 1][0]))
						- toScreenX((int) (pathLong[startPos][0]));
				int diffy = toScreenY((int) (pathLong[startPos + 1][1]))
						- toScreenY((int) (pathLong[startPos][1]));
				int x = toScreenX((int) (pathLong[startPos][0]))
						+ (int) (diffx * animPos / 16);
				int y = toScreenY((int) (pathLong[startPos][1]))
						+ (int) (diffy * animPos / 16);
				board[pathLong[startPos][0]][pathLong[startPos][1]]
						.showPlain();
				game.handPointer.drawTap(canvas, x, y, null, 0, true);
				lastStep = System.currentTimeMillis();
				counter++;
			}
			break;
		case 21:
		case 23:
		case 25:
			// Same interpolation for stages 21, 23 and 25, each with its own path.
			int[][] path = pathRight;
			if (stage == 23)
				path = pathMiddle;
			if (stage == 25)
				path = pathLeft;
			animPos = counter;
			startPos = animPos / 16;
			animPos = animPos % 16;
			if (startPos < (path.length - 1)) {
				int diffx = toScreenX((int) (path[startPos + 1][0]))
						- toScreenX((int) (path[startPos][0]));
				int diffy = toScreenY((int) (path[startPos + 1][1]))
						- toScreenY((int) (path[startPos][1]));
				int x = toScreenX((int) (path[startPos][0]))
						+ (int) (diffx * animPos / 16);
				int y = toScreenY((int) (path[startPos][1]))
						+ (int) (diffy * animPos / 16);
				board[path[startPos][0]][path[startPos][1]].showPlain();
				game.handPointer.drawTap(canvas, x, y, null, 0, true);
				lastStep = System.currentTimeMillis();
				counter++;
			}
			break;
		case 28:
			game.handPointer.drawTap(canvas, toScreenX(0), toScreenY(2), null, 0,
					false);
			break;
		case 30:
			game.handPointer.drawTap(canvas, toScreenX(1), toScreenY(1), null, 0,
					false);
			break;
		case 32:
			game.handPointer.drawTap(canvas, toScreenX(2), toScreenY(2), null, 0,
					false);
			break;
		case 34:
			game.handPointer.drawTap(canvas, toScreenX(0), toScreenY(0), null, 0,
					false);
			break;
		}

		// Picks the info sprite by stage range: sprite 21 before stage 7, sprite 20 for 7–10 and
		// from 27 on, sprite 22 for 12–26, and none for stage 11.
		if (stage < 7)
			game.screen.sprites[21].draw(canvas, infoAreaLeftX,
					boardHeight / 2);
		else {
			if (stage < 11 || stage >= 27)
				game.screen.sprites[20].draw(canvas, infoAreaLeftX,
						boardHeight / 2);
			else if (stage >= 12)
				game.screen.sprites[22].draw(canvas, infoAreaLeftX,
						boardHeight / 2);
		}

		if (bonus != null)
			bonus.drawAt(canvas, game, boardWidth / 2, boardHeight / 2);

		canvas.translate(-boardLeftX, -boardTopY);
		canvas.clipRect(0, 0, Assets.screenWidth, Assets.screenHeight);

		// Places back and play so that the width they leave is split into three equal gaps. For
		// example, width 480 and size 100 give x1 = 143 and x2 = 337. Each button is drawn pressed
		// while a pending touch lies over its hit id: 0 for play, 1 for back.
		int size = game.screen.sprites[10].getHeight();
		int x1 = (Assets.screenWidth - size * 2) / 3 + size / 2;
		int y = footerOffset / 2 + bottomY;
		int x2 = Assets.screenWidth - x1;

		game.screen.drawTextButton(
				canvas,
				x2,
				y,
				clip,
				game.activity.getString(R.string.txt_play),
				game.screen.touchPending
						&& game.currentState.getHitId(game.screen.touchX,
								game.screen.touchY) == 0, 0);

		game.screen
				.drawSpriteAt(
						canvas,
						x1,
						y,
						clip,
						this.backButton,
						game.screen.touchPending
								&& game.currentState.getHitId(
										game.screen.touchX, game.screen.touchY) == 1);

		game.screen.drawTopButtons(canvas, clip, false, false, true, true);
	}

	/**
	 * Returns false, so touch-down events are left unhandled here.
	 */
	@Override
	public boolean onTouchDown(int x, int y, TouchEvent event) {
		return false;
	}

	/**
	 * Stores the hit id in selected before acting. Hit id 1 opens the video prompt and reports the
	 * tap handled, while 454 and 455 change state directly. Play (0) is only recorded, for
	 * update2.
	 */
	@Override
	public boolean handleTap(int X, int Y) {
		int id = getHitId(X, Y);
		selected = id;
		switch (id) {
		case 1:
			showVideoPrompt(game, game.selectedLevel, 0);
			return true;

		case 454:
			game.currentState = new GameModeMenu(game);
			break;
		case 455:
			BaseState.markDirty(game);
			break;
		}
		return false;
	}

	/**
	 * Marks the game dirty and reports the back press handled.
	 */
	@Override
	public boolean onBack() {
		BaseState.markDirty(game);
		return true;
	}

	/**
	 * Turns a column index into a pixel x via the same column centre that balloon positions use,
	 * for placing the hand pointer.
	 */
	private int toScreenX(int x) {
		return Assets.toPixelXInt(game.board.columnCenter(x));
	}

	private int toScreenY(int y) {
		return Assets.toPixelYInt(game.board.rowCenter(y));
	}
	
	/**
	 * Adds five particles at the balloon's position with types fragment.type*3 + i%3; for example,
	 * a type 2 balloon yields 6, 7, 8, 6, 7. fragment must not be null.
	 */
	private void spawnParticles(Balloon fragment) {
		for (int i = 0; i < 5; i++) {
			int type = i % 3;
			type += fragment.type * 3;
			Particle p = new Particle(fragment.posX, fragment.posY, type);
			this.particles.add(p);
		}
	}

}
