/*
 * Holds the game state that screens share: the activity, preferences, seven level save slots, the
 * current level and screen state, sound settings and the sprite cache. The constructor loads
 * preferences, creates a play-time tracker on the activity, reads the sound setting and starts on
 * the splash screen. The view and music callback are attached afterwards through setScreen and
 * setMusic, and ensureImage needs the view to be set first.
 */
package com.alleto.boomballons;

import android.content.Context;

import achievements.AchievementStore;
import app.game.Assets;
import app.game.HandPointer;
import app.game.LevelLoader;
import app.game.SaveData;
import app.game.SoundManager;
import app.game.SplashScreen;
import app.game.ViewCallback;
import app.graphics.Sprite;
import app.progress.ProgressDrawer;
import app.util.PlayTimeTracker;
import app.util.Preferences;
import app.util.Random;
import app.util.RemotePreferences;

public class GameContext {
	
	public SaveData currentLevel;
	public int selectedLevel;
	public MainActivity activity;
	public HandPointer handPointer;
	public BalloonBoard board;
	public SaveData[] levels;
	public BaseState currentState;
	public GameView screen;
	public ViewCallback music;
	public int state;
	public Context context;
	public boolean soundOn = false, dirty = false;
	public boolean paused = false;
	public boolean loaded = false;
	public SoundManager soundManager;
	public ProgressDrawer  progressDrawer;
	public AchievementStore achievements;
	public int titleIcon;
	public boolean rulesShown = false;
	Preferences prefs;
	RemotePreferences remotePrefs;


	
	public GameContext(MainActivity mainActivity, Context context) {
		
									state = 0;
		activity = mainActivity; this.context = context;
		
		Preferences.clearInstance();
		prefs = Preferences.getInstance(context);
		activity.playTime = new PlayTimeTracker(prefs);
		remotePrefs = new RemotePreferences("BOOM", prefs, prefs.getInt("LAUNCHES"), false);
		levels = new SaveData[7];
		
		for (int c = 0; c < levels.length; c++) {
			levels[c] = new SaveData(context, c);
		}
		
		currentLevel = levels[0];
				
		soundOn = false;
		boolean detectSound = remotePrefs.getRemoteBoolean("detectSoundAtStart", false);
		// The single & evaluates isSoundEnabled even when detectSound is false; sound stays off
		// unless both hold, and then the stored lastSoundState (written by toggleSound) is used,
		// defaulting to true.
		if (detectSound & Random.isSoundEnabled(context)) {
			soundOn = prefs.getBooleanWithDefault("lastSoundState", true);
		}
		
		currentState = new SplashScreen(this);
		
	}
	
	/**
	 * Uses the current level's last name, falling back to the first non-empty name across all
	 * slots in index order; returns an empty string if every slot is empty.
	 */
	public String getCurrentLevelName() {
		
		String name = currentLevel.getLastName().toString();
		
		if (name.length() == 0) {
			
			for (int c = 0; c < levels.length; c++) {
				
				name = levels[c].getLastName().toString();
				if (name.length() > 0) {
					break;
				}
			}
		}
		return name;
	}
	
	public void ensureImage(int id) {
		
		// A loaded sprite is reused until releaseImage clears its slot.
		if (screen.sprites[id] == null) {

			// The final argument is true only when the scale differs from 1 by more than 0.1, so a
			// scale of 1.05 gives false and 1.5 gives true.
			float scale = Assets.screenWidth / Assets.activeUiSizes[id];
			screen.sprites[id] = new Sprite(context, Assets.activeUiSprites[id], scale,
					(Math.abs(1.0f - scale) > 0.1));
		}
	}
	
	public void releaseImage(int id)
	{
		if (screen != null && screen.sprites != null) {

			screen.sprites[id] = null;
		}
	}
	
	/**
	 * An index past the last slot, such as 7, leaves currentLevel unchanged but is still stored in
	 * selectedLevel.
	 */
	public void setLevel(int index) {
		
		if (index < levels.length) {
			currentLevel = levels[index];
		}
		selectedLevel = index;
	}
	
	public void initAchievements() {
		
		achievements = new AchievementStore(activity, 6, LevelLoader.getMaxLevel(6), prefs, "_key6", "_maxKey6", true);
	}
	
	public void setScreen(GameView view) {
		
		screen = view;
	}
	
	public void setMusic(ViewCallback view) {
		
		music = view;
	}

}
