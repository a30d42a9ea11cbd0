package com.alleto.boomballons;

import android.graphics.Canvas;

import app.game.TouchEvent;

import java.util.ArrayList;

/**
 * Base for all screens. Each hit area is an int[5] of {x1, y1, x2, y2, id}. A null list means no
 * areas have been registered yet.
 */
public abstract class BaseState {
	
	public ArrayList<int[]> hitAreas;
	public GameContext game;
	protected long startTime;
	protected boolean inputEnabled = false;
	private boolean needsUpdate = false;
	
	public BaseState(GameContext gameState) {
		
		game = gameState;
		// Clears the hit areas so that the first draw of a new screen sees hasHitAreas() false and
		// registers its areas.
		resetRound();
	}
	public BaseState(GameContext gameState, boolean stackable) {
		this(gameState);
	}
	
	/**
	 * Returns the id of the first hit area that contains the given point.
	 * Goes through all the hit areas and checks if the current position is within one of them.
	 * 
	 * @param touchX_
	 * 				The x coordinate of the touch
	 * @param touchY_
	 * 				The y coordinate of the touch
	 * @return
	 * 				The id of the hit area, or -1 if none contains the point
	 */
	public int getHitId(int touchX_, int touchY_) {
		int hitx = -1;

		if (hitAreas != null)
		{

			for(int a = 0; a < hitAreas.size(); a++) {

				int[] area = hitAreas.get(a);

				// The comparisons are strict, so a point on an edge does not hit. When areas
				// overlap, the one added first wins.
				if(touchX_ > area[0] && touchX_ < area[2] && touchY_ > area[1] && touchY_ < area[3]) {

					hitx = area[4];
					break;
				}
			}
		}
		return hitx;
	}
	
	/**
	 * onReady runs once per scheduleUpdate. The flag is cleared before the call, so scheduling
	 * again inside onReady queues another run.
	 */
	public void update2() {
		
		if (needsUpdate) {
			
			needsUpdate = false;
			onReady();
			
		}
	}
	
	// Called from update2 after scheduleUpdate was requested
	protected void onReady() {
		
	}
	
	protected void onItemClicked(int index) {
		
	}
	
	protected boolean isSelected(int index) {
		
		return game.screen.touchPending && game.currentState.getHitId(game.screen.touchX, game.screen.touchY) == index;
		
	}
	
	public void scheduleUpdate() {
	
		needsUpdate = true;
		
	}
	
	public boolean onTouchDown(int x,int y, TouchEvent event) {
		
		inputEnabled = true;
		return true;
	}
	
	/**
	 * Returns true whether or not an area was hit.
	 */
	public boolean handleTap(int x,int y) {
		
		int hitx = getHitId(x, y);
		
		if(hitx >= 0) {
			
			onItemClicked(hitx);
			
			return true;

		}
		
		return true;
		
	}
	

	public void onGesture(TouchEvent oldest, TouchEvent newest, int dx, int dy) {
	}
	
	/**
	 * Marks the game dirty. When sound is on, it also asks flushPending to start the music.
	 */
	protected static void markDirty(GameContext game) {
		if (game.soundOn) {
			game.screen.musicStarted = true;
		}
		game.dirty = true;
	}
	
	public boolean onBack() {
		
		return false;
		
	}
	
	public void onSoundButton() {
		
		toggleSound(false);
		
	}

	/**
	 * The new state is stored under "lastSoundState", which GameContext reads back at startup.
	 */
	public void toggleSound(boolean userInitiated) {

		game.screen.showHud = false;
		game.soundOn = !game.soundOn;
		
		if (game.soundOn) {
			if (!userInitiated) {
				game.soundManager.playEffect(2);
			}
			else {
				game.screen.musicStarted = true;
			}
		}
		else {
			game.screen.playRandomSoundAsync(null);
		}
		game.prefs.setBoolean("lastSoundState", game.soundOn);
	}
	
	protected void resetRound() {
		
		hitAreas = null;
		resetTimer();
	}
	
	public void resetTimer() {
		
		startTime = System.currentTimeMillis();
		
	}
	
	public int getElapsedTime() {
		
		// Elapsed milliseconds are cast to int, which wraps after 2^31 ms, about 24.8 days.
		return (int)(System.currentTimeMillis() - startTime);
		
	}
	
	public void addHitArea(int x1,int y1,int x2,int y2) {

		if(hitAreas == null) {

			hitAreas = new ArrayList<int[]>();
		}

		// The id is the current list size, so areas added only through this method get 0, 1, 2...
		// in order. Areas added with explicit ids still count toward the size.
		addHitAreaWithId(x1,y1,x2,y2,hitAreas.size());

	}
	
	/**
	 * Adds a rectangular hit area with the given id to the list of hit areas.
	 * 
	 * @param x1
	 * 				The top-left x coordinate of the field
	 * @param y1
	 * 				The top-left y coordinate of the field
	 * @param x2
	 * 				The bottom-right x coordinate of the field
	 * @param y2
	 * 				The bottom-right y coordinate of the field
	 * @param id
	 * 				The id returned by getHitId for this area
	 */
	public void addHitAreaWithId(int x1,int y1,int x2,int y2, int id) {
		
		if(hitAreas == null) {

			hitAreas = new ArrayList<int[]>();
		}

		int[] area = {x1,y1,x2,y2,id};
		hitAreas.add(area);
	}
	
	public void setFullScreenHit(boolean selectEverything) {
		
		if (selectEverything) {
			// All four corners are equal, so with strict comparisons no touch falls inside. The
			// call still makes hasHitAreas() true and uses up the next id.
			addHitArea(-9999, -9999, -9999, -9999);
		}
	}
	
	public boolean hasHitAreas() {
		return (hitAreas != null);
	}
	
	public abstract void draw(Canvas canvas);


	public void clearHitAreas() {
		
		hitAreas = null;
	}
	
	public void flushPending() {
		// musicStarted is cleared before playSplash, so one request starts the music at most once.
		// The request waits while music is active.
		if (game.screen.musicStarted && !game.screen.musicActive) {
			game.screen.musicStarted = false;
			game.music.playSplash();
		}
	}

}
