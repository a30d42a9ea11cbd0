/*
 * Hosts the game's drawing surface and connects it to a shared GameContext. Surface callbacks
 * start a RenderThread on surfaceChanged and stop it on surfaceDestroyed. Touches arrive on the UI
 * thread, are queued in touchEvents, and are later drained by processTouchEvents, which forwards
 * down, move and up events to controller.currentState. The menu and button helpers draw with
 * sprites[9] and sprites[10] and register hit areas with the current state. They do this only when
 * the state has none yet, and the touchPending/getHitId pair decides which button looks pressed.
 * playSound owns a single MediaPlayer and replaces it whenever a different resource is picked.
 */
package com.alleto.boomballons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.SoundManager;
import app.game.TouchEvent;
import app.game.ViewCallback;
import app.graphics.Sprite;
import app.graphics.TextRenderer;
import app.util.Random;

import java.util.ArrayList;

public class GameView extends SurfaceView implements ViewCallback,SurfaceHolder.Callback{
	private SurfaceHolder holder;
	public RenderThread gameThread;
	public int surfaceWidth, surfaceHeight;
	public int touchX, touchY; // coordinate of last touch
	public Sprite sprites[];
	private Paint bitmapPaint;
	public int selectedIndex = -1;

	public long lastFrameTime;
	public long startTime;

	public int textHeight;
	public TextRenderer shadowText, outlineText, textRenderer;
	public Paint textColors[], altTextColors[];

	private GameContext controller;
	/**
	 * Starts true, is cleared by surfaceCreated and set again by surfaceDestroyed before the
	 * render thread is joined.
	 */
	public boolean destroyed = true;

	/**
	 * Stays true from a down or move event until the matching up event; the drawing helpers
	 * combine it with getHitId to choose the pressed sprite.
	 */
	public boolean touchPending = false;
	/**
	 * Written by onTouchEvent on the UI thread and drained by processTouchEvents; both synchronize
	 * on this list, so every access must too.
	 */
	public ArrayList<TouchEvent> touchEvents = new ArrayList<TouchEvent>();

	/**
	 * The down event of the current gesture; it is handed to onGesture with each move and cleared
	 * on release.
	 */
	private TouchEvent activeTouch = null;

	/**
	 * Coordinates of the most recent release, kept separate from touchX/touchY, which track the
	 * finger while it is down.
	 */
	public int pressX = 0, pressY = 0;

	Bitmap[] tiles;
	Bitmap background;

	public Paint paint;

	public int topOffset;

	Paint textPaint = null;
	Paint strokePaint = null;

	boolean showHud = false;
	/**
	 * Grows by one pixel per drawBackground call with fillBand, up to Assets.adFrameHeight, and
	 * never shrinks.
	 */
	int scrollOffset = 0;
	Paint fillPaint = new Paint();

	/**
	 * Created lazily by the first drawBackground call.
	 */
	private ArrayList<BackgroundBalloon> balloons;

	public Sprite[][] spriteGrid;
	public int rowHeight, bottomMargin, rowGap;

	// Music
	private android.media.MediaPlayer musicPlayer;
	/**
	 * Integer.MIN_VALUE marks "no song loaded"; playSound compares the chosen id against it to
	 * decide between restarting and replacing.
	 */
	int currentSongId = Integer.MIN_VALUE;

	public boolean musicStarted = false;
	/**
	 * True after a successful start, false after completion or teardown.
	 */
	boolean musicActive = false;

	/**
	 * Registers itself as the controller's screen and music before the surface exists, so the
	 * controller can reach this view early.
	 */
	public GameView(Context context,GameContext controller,int format) {
		super(context);
		this.controller = controller;
		controller.setScreen(this);
		controller.setMusic(this);

		holder = getHolder();
		// Format 1 asks for a 32-bit surface; if setFormat throws, the holder's default format is
		// kept.
		if (format == 1) {
			try {
				holder.setFormat(PixelFormat.RGBA_8888);
			} catch (Exception ignored) {}
		}
		// Without this callback the render thread would never start, because only surfaceChanged
		// starts it.
		holder.addCallback(this);
		bitmapPaint = new Paint();

		bitmapPaint.setDither(true);

		controller.soundManager=new SoundManager(controller);
		showHud = false;
	}

	/**
	 * Builds the outline and fill paints lazily on first text use; it requires
	 * controller.screen.shadowText to be assigned already, since both sizes come from it.
	 */
	private void initPaints() {
		textPaint = new Paint();
		textPaint.setColor(0xFF4C79A6);
		textPaint.setTextSize(controller.screen.shadowText.textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		// The stroke is one eighth of the text size, e.g. 48 px text gets a 6 px outline.
		strokePaint.setStrokeWidth(controller.screen.shadowText.textSize / 8);
		strokePaint.setTextSize(controller.screen.shadowText.textSize);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setAntiAlias(true);

		textHeight = (int) textPaint.getTextSize();
	}

	/**
	 * Does nothing when sound is off; otherwise wraps the splash in a one-element array, so the
	 * random pick in playSound always selects it.
	 */
	@Override
	public void playSplash() {
		if(controller.soundOn) {
			int splash[] = {R.raw.splash};
			playSplashThenMenu(splash);
		}
	}

	/**
	 * Synchronized, and it creates a new thread only when none is running, so repeated
	 * surfaceChanged calls do not start a second loop; a stopped Thread cannot be restarted, so a
	 * fresh one is built.
	 */
	public synchronized void startGameThread() {
		// create the game loop thread
		if (gameThread == null || !gameThread.isRunning()) {
			controller.screen = this;
			controller.music = this;
			gameThread = null;
			gameThread = new RenderThread(this, controller);

			gameThread.setRunning(true);
			gameThread.start();
		}

	}

	/**
	 * Runs after creation and on every resize; it stores the size used by drawTopButtons before
	 * making sure the loop runs.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceWidth = width;
		surfaceHeight = height;

		startGameThread();
	}

	/**
	 * Measures with the stroke paint because the outline is wider than the fill, and adds 1 to
	 * cover truncation; a null text measures 0.
	 */
	public int measureText(String text) {
		if (textPaint == null)
			initPaints();

		if (text == null)
			return 0;
		else
			return (int) strokePaint.measureText(text) + 1;
	}

	/**
	 * When pressed, sprite2 is drawn under sprite at full strength; otherwise only sprite is drawn
	 * faded with 100. The hit box is the sprite's own rectangle centred on x,y.
	 */
	void drawSpriteWithHitbox(Canvas canvas, int x, int y, boolean active,
			Sprite sprite, Sprite sprite2, boolean pressed) {

		if (pressed) {
			sprite2.draw(canvas, x, y);
			sprite.draw(canvas, x, y);
		} else {
			sprite.drawFaded(canvas, x, y, 100);
		}

		if (active) {
			controller.currentState.addHitArea(x - sprite.getWidth() / 2, y
					- sprite.getHeight() / 2, x + sprite.getWidth() / 2, y
					+ sprite.getHeight() / 2);
		}
	}

	/**
	 * Text sits width/32 below the button centre, e.g. 10 px for a 320 px button. The hit box
	 * always uses sprites[9]'s size, even when the pressed sprite is shown.
	 */
	void drawTextButton(Canvas canvas, int x, int y, boolean active,
			String text, boolean pressed, int color) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);
		textRenderer.drawColored(canvas, x,
				y + sprites[9].getWidth() * 1 / 32, text, textColors[color]);
		outlineText.draw(canvas, x, y + sprites[9].getWidth() * 1 / 32, text);

		if (active) {
			controller.currentState.addHitArea(
					x - sprites[9].getWidth() / 2, y
					- sprites[9].getHeight() / 2,
					x + sprites[9].getWidth() / 2, y
					+ sprites[9].getHeight() / 2);
		}
	}

	/**
	 * color is used here as a vertical shift multiplier (color*width/32), not as a palette index;
	 * drawMainMenu passes 0, so the icon stays centred.
	 */
	void drawSpriteButton(Canvas canvas, int x, int y, boolean active,
			Sprite sprite, boolean pressed, int color) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);
		sprite.draw(canvas, x, y + color * sprites[9].getWidth() / 32);

		if (active) {
			controller.currentState.addHitArea(
					x - sprites[9].getWidth() / 2, y
					- sprites[9].getHeight() / 2,
					x + sprites[9].getWidth() / 2, y
					+ sprites[9].getHeight() / 2);
		}
	}

	/**
	 * The mode icon is faded by alpha over the button, and the text is drawn only while alpha is
	 * below 50, so the label and the icon take turns as alpha cycles.
	 */
	void drawLevelButton(Canvas canvas, int x, int y, boolean active,
			String text, boolean pressed, int color, int alpha,
			int sprite) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);

		if (alpha > 0)
			sprites[sprite].drawFaded(canvas, x, y, alpha);

		if (alpha < 50) {
			textRenderer.drawColored(canvas, x, y + sprites[9].getWidth()
					* 1 / 32, text, textColors[color]);
			outlineText.draw(canvas, x, y + sprites[9].getWidth() * 1 / 32,
					text);
		}

		if (active) {
			controller.currentState.addHitArea(
					x - sprites[9].getWidth() / 2, y
					- sprites[9].getHeight() / 2,
					x + sprites[9].getWidth() / 2, y
					+ sprites[9].getHeight() / 2);
		}
	}

	/**
	 * The same as drawTextButton with a shadow layer drawn last, on top of fill and outline.
	 */
	void drawTextWithOutline(Canvas canvas, int x, int y, boolean active,
			String text, boolean pressed, int color) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);
		textRenderer.drawColored(canvas, x,
				y + sprites[9].getWidth() * 1 / 32, text, textColors[color]);
		outlineText.draw(canvas, x, y + sprites[9].getWidth() * 1 / 32, text);
		shadowText.draw(canvas, x, y + sprites[9].getWidth() * 1 / 32, text);

		if (active) {
			controller.currentState.addHitArea(
					x - sprites[9].getWidth() / 2, y
					- sprites[9].getHeight() / 2,
					x + sprites[9].getWidth() / 2, y
					+ sprites[9].getHeight() / 2);
		}
	}

	/**
	 * Draws spaced text and, instead of adding a rectangle, marks the whole screen as the hit area
	 * when active.
	 */
	void drawTextPair(Canvas canvas, int x, int y, boolean active,
			String text, boolean pressed, int color, int offset) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);
		textRenderer.drawColoredSpaced(canvas, x, y + sprites[9].getWidth()
				* 1 / 32, text, textColors[color], offset);
		outlineText.drawSpaced(canvas, x,
				y + sprites[9].getWidth() * 1 / 32, text, offset);
		shadowText
		.drawSpaced(canvas, x, y + sprites[9].getWidth() * 1 / 32,
				text, offset);

		if (active) {
			controller.currentState.setFullScreenHit(active);
		}
	}

	void drawSpriteAt(Canvas canvas, int x, int y, boolean active,
			Sprite sprite, boolean pressed) {
		if (pressed)
			sprites[10].draw(canvas, x, y);
		else
			sprites[9].draw(canvas, x, y);
		sprite.draw(canvas, x, y);

		if (active) {
			controller.currentState.addHitArea(
					x - sprites[9].getWidth() / 2, y
					- sprites[9].getHeight() / 2,
					x + sprites[9].getWidth() / 2, y
					+ sprites[9].getHeight() / 2);
		}
	}

	/**
	 * Lays out count = offset + 6 rows: a title label, then mode buttons in pairs. Each button's
	 * icon fades in and out on a 5-second cycle that alternates with its text.
	 */
	public void drawLevelMenu(Canvas canvas, int title, int offset,
			int titleIndex, Sprite titleBg, boolean bottom) {
		int width = controller.screen.sprites[10].getWidth();
		int sep = (Assets.screenWidth - width * 2) / 3;
		int edge = sep + width / 2;

		int count = offset + 6;
		// Cycle trace: tempTime from 0 to 254 gives alpha = tempTime, from 255 to 2000 gives 255,
		// and above 2000 alpha falls by 1 per ms until it reaches 0 at 2255, staying 0 until 5000.
		// At elapsed 0, tempTime is 4000, so menus open showing text.
		long tempTime = (controller.currentState.getElapsedTime() + 4000) % 5000;
		int tempAlpha = (int) tempTime;
		if (tempTime < 255 && tempTime >= 0)
			tempAlpha = (int) tempTime;
		else
			tempAlpha = 0;

		if (tempTime >= 255)
			tempAlpha = 255;

		if (tempTime > 2000)
			tempAlpha = (int) (255 - tempTime + 2000);

		if (tempAlpha < 0)
			tempAlpha = 0;

		if (tempAlpha > 255)
			tempAlpha = 255;

		// Any height left after the rows and the title is split into (count-1)+3 gaps, e.g. 8 gaps
		// for count 6; negative space collapses to 0.
		int total = count * controller.screen.rowHeight + titleBg.getHeight();
		float topMargin = Assets.screenHeight
				- Assets.adFrameHeight - total;

		if (topMargin < 0)
			topMargin = 0;
		else
			topMargin = topMargin
			/ ((count - 1) + 3);

		drawBackground(canvas, true, true);

		// Hit areas are registered only on the first pass, when the state has none, so they are
		// not duplicated on every frame.
		boolean active = !controller.currentState.hasHitAreas();

		int centerX = Assets.screenWidth / 2;
		int top = (int) (controller.screen.topOffset
				+ titleBg.getHeight() + 2 * topMargin);
		int color = titleIndex;
		int spriteId = 35;

		boolean drawIcon = true;
		for (int tempRow = 0; tempRow < count; tempRow++) {
			String buttonText;
			// each mode row has its own colour, title and icon sprite
			switch (tempRow) {
			case 0:
				buttonText = controller.activity.getString(title);
				break;
			case 1:
				color = BalloonBoard.modeToCode(0);
				buttonText = BalloonBoard.getModeTitle(controller.activity, 0);
				spriteId = 35;
				break;
			case 2:
				color = BalloonBoard.modeToCode(1);
				buttonText = BalloonBoard.getModeTitle(controller.activity, 1);
				spriteId = 36;
				break;
			case 3:
				color = BalloonBoard.modeToCode(4);
				buttonText = BalloonBoard.getModeTitle(controller.activity, 4);
				spriteId = 37;
				break;
			case 4:
				color = BalloonBoard.modeToCode(5);
				buttonText = BalloonBoard.getModeTitle(controller.activity, 5);
				spriteId = 38;
				break;
			case 5:
				color = BalloonBoard.modeToCode(3);
				buttonText = BalloonBoard.getModeTitle(controller.activity, 3);
				spriteId = 39;
				break;
			default:
				buttonText = "";
				break;
			}
			if (tempRow == 0)
				drawLabel(canvas, centerX, top + rowHeight
						/ 2, buttonText, color);
			else {
				// While a mode button is held and bottom is set, its icon is shown 2.5× at the
				// title position, replacing titleBg.
				if (touchPending
						&& controller.currentState.getHitId(touchX, touchY) == tempRow - 1
						&& bottom) {
					sprites[spriteId].drawScaled(canvas,
							Assets.screenWidth / 2,
							+ controller.screen.topOffset
							+ titleBg.getHeight() / 2, 2.5f);
					drawIcon = false;
				}

				// edge centres two buttons with equal gaps, e.g. width 960 and button 300 give sep
				// 120, edge 270, so centres fall at 270 and 690. For count 6: rows 1 and 4 go
				// right, rows 2 and 3 go left, and the odd last row 5 is centred.
				int x = (tempRow % 2) == 0 ? Assets.screenWidth - edge : edge;
				if (tempRow == 1)
					x = Assets.screenWidth - edge;
				if (tempRow == 2)
					x = edge;
				if (tempRow == count - 1 && (tempRow % 2) != 0)
					x = Assets.screenWidth / 2;
				drawLevelButton(
						canvas,
						x,
								top + rowHeight / 2, active, buttonText,
								touchPending
								&& controller.currentState.getHitId(touchX,
										touchY) == tempRow - 1, color,
										tempAlpha, spriteId);
				// Row 4 also gets sprites[30] overlaid near its right edge.
				if (tempRow == 4)
					sprites[30].drawOffset(canvas, x
							+ width / 2 - width / 16, top
							+ rowHeight / 2);
			}
			// top advances only after even rows, so rows 1–2 and 3–4 share a line.
			if ((tempRow % 2) == 0)
				top = (int) (top + rowHeight + topMargin);
		}

		if (drawIcon)
			titleBg.draw(canvas, Assets.screenWidth / 2,
					+controller.screen.topOffset);

		drawTopButtons(canvas, active, showHud, true, true, true);
	}

	/**
	 * Fades the corner buttons in over the first second: tempTime 500 gives alpha 127. After that,
	 * alpha is 256, and the sprite is drawn with drawAt instead of drawAlpha.
	 */
	void drawTopButtons(Canvas canvas, boolean active, boolean drawText,
			boolean sound, boolean back, boolean home) {
		int offset = surfaceHeight / 40;
		long tempTime = controller.currentState.getElapsedTime() + 1;
		int tempAlpha = (int) tempTime;
		if (tempTime >= 0 && tempTime < 1000)
			tempAlpha = (int) tempTime * 255
			/ 1000;
		else
			tempAlpha = 256;

		int x = 0;
		if (sound) {
			Sprite tmpSprite = sprites[25];
			if (!controller.soundOn)
				tmpSprite = sprites[26];

			x = canvas.getWidth() - tmpSprite.getWidth() - surfaceWidth
					/ 24;
			if (tempAlpha < 255)
				tmpSprite.drawAlpha(canvas, x, offset, tempAlpha);
			else
				tmpSprite.drawAt(canvas, x, offset);

			if (active) {
				// Hit rectangles are padded by width/24 and height/40. Ids: 456 sound, 455 back,
				// 454 home.
				controller.currentState.addHitAreaWithId(x
						- surfaceWidth / 24,
						offset
						- surfaceHeight / 40, x
						+ tmpSprite.getWidth() + surfaceWidth
						/ 24, offset + tmpSprite.getWidth()
						+ surfaceHeight / 40, 456);

			}

			// With drawText set and sound off, a tap hint is drawn just below the sound button's
			// padded hit box.
			if (drawText) {
				if (!controller.soundOn)
					controller.handPointer.drawTap(canvas, x - surfaceWidth
							/ 24, offset + tmpSprite.getWidth()
							+ surfaceHeight / 40, "sound", 0,false);
			}
		}

		if (back) {
			Sprite tmpSprite = sprites[29];
			// The back button sits to the right of the home button, which is at width/24.
			x = surfaceWidth / 24
					* 3
					+ sprites[28]
							.getWidth();

			if (tempAlpha < 255)
				tmpSprite.drawAlpha(canvas, x, offset, tempAlpha);
			else
				tmpSprite.drawAt(canvas, x, offset);

			if (active) {
				controller.currentState.addHitAreaWithId(x
						- surfaceWidth / 24,
						offset
						- surfaceHeight / 40, x + tmpSprite.getWidth()
						+ surfaceWidth / 24, offset + tmpSprite.getWidth()
						+ surfaceHeight / 40, 455);
			}
		}

		if (home) {
			x = surfaceWidth
					/ 24;

			Sprite tmpSprite = sprites[28];
			if (tempAlpha < 255)
				tmpSprite.drawAlpha(canvas, x, offset, tempAlpha);
			else
				tmpSprite.drawAt(canvas, x, offset);

			if (active) {
				controller.currentState.addHitAreaWithId(x
						- surfaceWidth / 24,
						offset
						- surfaceHeight / 40, x + tmpSprite.getWidth()
						+ surfaceWidth / 24,
						offset + tmpSprite.getWidth()
						+ surfaceHeight / 40, 454);
			}

		}
	}

	/**
	 * Draws the sound toggle at x = margin, vertically centred on centerY, and registers it under
	 * id 456 like the corner version. The rect is padded left, right and bottom by margin, but not
	 * at the top.
	 */
	void drawSoundButton(Canvas canvas, boolean active, int margin, int centerY) {
		Sprite tmpSprite = sprites[25];
		if (!controller.soundOn)
			tmpSprite = sprites[26];

		int x = margin;
		// margin is both the x position and the hit padding.
		int y = centerY - tmpSprite.getHeight() / 2;
		tmpSprite.drawAt(canvas, x, y);

		if (active) {
			controller.currentState.addHitAreaWithId(x - margin, y, x
					+ tmpSprite.getWidth() + margin, y
					+ tmpSprite.getHeight() + margin,
					456);
		}
	}

	/**
	 * The stroke is drawn first so the fill covers its inner half, leaving a clean outline.
	 */
	public void drawOutlinedText(Canvas canvas, int x, int y, String text) {
		if (textPaint == null)
			initPaints();

		canvas.drawText(text, x, y, strokePaint);
		canvas.drawText(text, x, y, textPaint);
	}

	public void drawCenteredOutlinedText(Canvas canvas, int x, int y,
			String text) {
		// Treats x as the centre by shifting left half the measured width.
		drawOutlinedText(canvas,
				x - measureText(text)
				/ 2, y, text);
	}

	/**
	 * Returning true keeps the move and up events of the gesture coming to this view; no game
	 * logic runs here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (touchEvents) {
			// queue the touch; processTouchEvents() consumes it
			touchEvents.add(new TouchEvent(event.getX(), event.getY(), event
					.getAction()));

			return true;
		}
	}

	/**
	 * The same text layers as drawTextButton, without a background or hit area.
	 */
	void drawLabel(Canvas canvas, int x, int y, String text, int color) {
		textRenderer.drawColored(canvas, x,
				y + sprites[9].getWidth() / 32, text, textColors[color]);
		outlineText.draw(canvas, x, y + sprites[9].getWidth() / 32, text);
	}

	public int getTextDescent() {
		if (textPaint == null)
			initPaints();

		return (int) strokePaint.descent();
	}

	/**
	 * Each call spawns a thread; playSound is synchronized, so overlapping calls run one after
	 * another. Passing null stops the music.
	 */
	public void playRandomSoundAsync(final int[] mResIds) {
		(new Thread() {
			public void run() {
				playSound(mResIds);
			}
		}).start();
	}

	/**
	 * The join is retried after interrupts so this method returns only after the render thread has
	 * exited, keeping it from drawing on a released surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop the game thread and wait for it to end
		destroyed = true;
		boolean retry = true;
		gameThread.setRunning(false);
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The index is floored into 0..length-1, e.g. length 3 and random 0.7 give index 2. An empty
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public synchronized void playSound(int[] mResIds) {
        if (mResIds != null) {
            int resId = mResIds[(int)(Math.random() * mResIds.length)];
            // A different id tears down the old player, with stop and reset/release in separate
            // try blocks so a failed stop still releases. A new player is created only while the
            // activity is resumed.
            if(resId!=currentSongId){
                musicStarted = false;
                if (musicPlayer != null) {
                    try {
                        if (musicPlayer.isPlaying()) musicPlayer.stop();
                    } catch (Exception e) {}
                    try {
                        musicPlayer.reset();
                        musicPlayer.release();
                    } catch (Exception e) {}
                    musicActive = false;
                    musicPlayer = null;
                    currentSongId = Integer.MIN_VALUE;
                }
                boolean canStart = true;
                if (controller != null && controller.activity != null && !controller.activity.resumed) {
                    canStart = false;
                }
                // MediaPlayer.create returns null when creation fails; the check below then
                // returns with nothing playing.
                if (canStart) musicPlayer = android.media.MediaPlayer.create(getContext(), resId);
            }else{
				// same song again: restart it from the beginning
				try {
					if (musicPlayer.isPlaying())
					{
						musicPlayer.seekTo(0);
					}
					musicActive = true;
				}catch (Exception e) {}
			}
            if (musicPlayer == null) return;

            // A failed start tears everything down and resets currentSongId, so the next call
            // creates a player again instead of reusing a broken one.
            try {
                musicPlayer.start();
                musicActive = true;
                musicPlayer.setVolume(0.3f, 0.3f);
                currentSongId = resId;
            } catch (Exception e) {
                musicStarted = false;
                if (musicPlayer != null) {
                    try {
                        if (musicPlayer.isPlaying()) musicPlayer.stop();
                    } catch (Exception e1) {}
                    try {
                        musicPlayer.reset();
                        musicPlayer.release();
                    } catch (Exception e1) {}
                    musicActive = false;
                    musicPlayer = null;
                    currentSongId = Integer.MIN_VALUE;
                }
            }
            if (musicPlayer == null) return;

            // Re-attached on each call; completion clears musicActive but keeps the player and
            // currentSongId.
            musicPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mp) {
                    musicActive = false;
                }
            });

        } else {
            musicStarted = false;
            if (musicPlayer != null) {
                try {
                    if (musicPlayer.isPlaying()) musicPlayer.stop();
                } catch (Exception e) {}
                try {
                    musicPlayer.reset();
                    musicPlayer.release();
                } catch (Exception e) {}
                musicActive = false;
                musicPlayer = null;
                currentSongId = Integer.MIN_VALUE;
            }
        }
    }


	/**
	 * Stacks 3 or 4 rows and centres them in the space above the ad frame and bottomMargin. For
	 * example, height 1600, ad 100, rowHeight 200, rowGap 40, bottomMargin 100 and 4 rows give
	 * total 920, leftover 480 and first top 240.
	 */
	public void drawMainMenu(Canvas canvas, int startTitle, int choiceA,
			int choiceB, int choiceC, boolean more, Sprite startIcon) {
		int count = 3;
		if (more)
			count = 4;

		int total = (count - 1) * rowGap
				+ controller.screen.rowHeight * count;
		float topMargin = Assets.screenHeight
				- Assets.adFrameHeight - total
				- controller.screen.bottomMargin;
		boolean active = !controller.currentState.hasHitAreas();

		int centerX = Assets.screenWidth / 2;
		int top = (int) (topMargin / 2);
		int color = 0;
		for (int tempRow = 0; tempRow < count; tempRow++) {
			int buttonResId = 0;
			switch (tempRow) {
			case 0:
				buttonResId = startTitle;
				// The title row turns colour 3 for txt_ups and colour 6 otherwise.
				if (startTitle == R.string.txt_ups)
					color = 3;
				else
					color = 6;
				break;
			case 1:
				buttonResId = choiceA;
				color = 1;
				break;
			case 2:
				buttonResId = choiceB;
				color = 0;
				break;
			case 3:
				buttonResId = choiceC;
				color = 2;
				break;
			}

			if (tempRow == 0)
				drawLabel(canvas, centerX, top + rowHeight
						/ 2,
						controller.activity.getString(buttonResId), color);
			else {
				// When an icon is supplied, the rules row shows the icon instead of text.
				if (startIcon != null
						&& buttonResId == R.string.txt_rules) {
					drawSpriteButton(
							canvas,
							centerX,
							top + rowHeight / 2,
							active,
							startIcon,
							touchPending
							&& controller.currentState.getHitId(
									touchX, touchY) == tempRow - 1,
									0);
				} else {
					drawTextButton(
							canvas,
							centerX,
							top + rowHeight / 2,
							active,
							controller.activity
							.getString(buttonResId),
							touchPending
							&& controller.currentState.getHitId(
									touchX, touchY) == tempRow - 1,
									color);
				}
			}
			top += rowHeight + rowGap;
		}

	}

	/**
	 * Draws a flat fill, the sprites[31] logo when loaded, and the please-wait label below it.
	 */
	public void drawLoading(final Canvas canvas) {
		canvas.drawColor(0xFF78C1E6);

		int tempHeight = 0;
		if (controller.screen.sprites[31] != null) {
			controller.screen.sprites[31].draw(canvas,
					canvas.getWidth() / 2,
					canvas.getHeight() / 2 - (int) fillPaint.getTextSize());

			tempHeight = controller.screen.sprites[31].getHeight() / 2;
		}

		drawLabel(canvas, canvas.getWidth() / 2, canvas.getHeight() / 2
				+ tempHeight + textRenderer.textSize,
				controller.activity.getString(R.string.txt_please_wait), 6);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		controller.currentState.draw(canvas);
	}

	/**
	 * A null at the head stops this pass and is removed only if more events follow. A move
	 * forwards activeTouch, which is null if no down was seen. An up records the press position,
	 * ends the pending state and reports a tap. Other actions only update the touch position.
	 */
	public synchronized void processTouchEvents() {
		synchronized (touchEvents) {
			while (touchEvents.size() > 0) {
				if (touchEvents.get(0) == null) {
					if (touchEvents.size() > 1)
						touchEvents.remove(0);
					return;
				}

				TouchEvent event = touchEvents.remove(0);

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchX = (int) event.getX();
					touchY = (int) event.getY();
					touchPending = true;

					activeTouch = event;
					controller.currentState.onTouchDown(touchX, touchY, event);

					break;

				case MotionEvent.ACTION_MOVE:
					touchX = (int) event.getX();
					touchY = (int) event.getY();
					touchPending = true;

					controller.currentState.onGesture(
							activeTouch, event,
							Assets.screenWidth,
							Assets.screenHeight);

					break;

				case MotionEvent.ACTION_UP:

					pressX = (int) event.getX();
					pressY = (int) event.getY();

					touchPending = false;
					controller.currentState.handleTap(pressX,
							pressY);

					activeTouch = null;

					break;
				default:
					touchX = (int) event.getX();
					touchY = (int) event.getY();
					touchPending = true;

					break;
				}

			}
		}
	}

	/**
	 * Starts the sound, then polls the activity up to 10 times at 200 ms, about 2 seconds, and
	 * stops the music if the activity leaves the resumed state; an interrupt ends the polling
	 * early.
	 */
	public void playSplashThenMenu(final int[] menuResIds) {
		(new Thread() {
			public void run() {
				try { GameView.this.playRandomSoundAsync(menuResIds); } catch (Exception ignored) {}
				// For about 2s, stop the music as soon as the activity is no longer resumed
				boolean interrupted = false;
				int waited = 0;
				while (waited < 10) {
					try { Thread.sleep(200); } catch (InterruptedException ignored) { interrupted = true; }
					if (controller != null && controller.activity != null && !controller.activity.resumed) {
						GameView.this.playRandomSoundAsync(null);

						break;
					}
					if (interrupted)
						break;
					waited += 1;
				}
			}
		}).start();
	}

	public void drawBackground(Canvas canvas, boolean fillBand, boolean bitmaps) {
		// The background shifts up one pixel per call, up to adFrameHeight, and the uncovered bottom
		// band is filled.
		canvas.drawBitmap(background, 0, -scrollOffset, null);

		if (fillBand) {
			if (Assets.adFrameHeight > 0) {
				if (scrollOffset < Assets.adFrameHeight)
					scrollOffset++;

				fillPaint.setColor(0xFF105779);

				canvas.drawRect(0, Assets.screenHeight - scrollOffset, Assets.screenWidth,
						Assets.screenHeight, fillPaint);
			}
		}

		// The first call only creates five balloons, spread across 4096 units with random jitter;
		// they start moving and drawing from the next call.
		if (balloons == null) {
			balloons = new ArrayList<BackgroundBalloon>();
			for (int i = 0; i < 5; i++) {
				BackgroundBalloon temp = new BackgroundBalloon(i * 4096 / 5
						+ Random.nextInt(819), 4096 * i
						/ 12);
				balloons.add(temp);
			}
		} else
			for (BackgroundBalloon temp : balloons) {
				temp.move();
				temp.draw(canvas, controller);
			}

		// Four decorative sprites are placed at fixed fractions of a 960×1600 layout, e.g.
		// sprites[13] at 725/960 of the width.
		if (bitmaps) {
			sprites[13].draw(canvas, Assets.screenWidth * 725 / 960,
					Assets.screenHeight * 577 / 1600);
			sprites[14].draw(canvas, Assets.screenWidth * 141 / 960,
					Assets.screenHeight * 785 / 1600);
			sprites[15].draw(canvas, Assets.screenWidth * 800 / 960,
					Assets.screenHeight * 1033 / 1600);
			sprites[16].draw(canvas, Assets.screenWidth * 229 / 960,
					Assets.screenHeight * 1130 / 1600);
		}
	}

	/**
	 * Only marks the surface as alive; the render thread starts in surfaceChanged, which follows
	 * creation.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		destroyed = false;
	}

}
