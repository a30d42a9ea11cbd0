package achievements;

import android.app.Activity;

import app.util.Preferences;

/**
 * Puzzle progress kept in Preferences: the best score of each level (a solved level has one above
 * 0) and how many levels are solved.
 */
public class AchievementStore {
	private final int maxLevel;
	private final Preferences prefs;
	private final String levelKey;
	private final String countKey;

	public AchievementStore(Activity activity, int mode, int maxLevel, Preferences prefs, String levelKey, String countKey, boolean enabled) {
		this.maxLevel = maxLevel;
		this.prefs = prefs;
		this.levelKey = levelKey;
		this.countKey = countKey;
	}

	private String key(int level) {
		return "L" + level + levelKey;
	}

	public int getBestScore(int level) {
		return prefs.getInt(key(level));
	}

	private boolean isSolved(int level) {
		return getBestScore(level) > 0;
	}

	/**
	 * Keeps the higher score; a level completed for the first time adds step to the solved count.
	 */
	public synchronized void submitScore(int level, int score, boolean completed, boolean higherIsBetter, int step) {
		if (level < 0 || level >= maxLevel) {
			return;
		}
		int best = getBestScore(level);
		if (completed && best <= 0) {
			prefs.putInt("count" + countKey, getCount() + step);
		}
		if (score > best) {
			prefs.putInt(key(level), score);
		}
	}

	public void submitResult(int level, int score, boolean completed, boolean higherIsBetter, int step, boolean share) {
		submitScore(level, score, completed, higherIsBetter, step);
	}

	public int getCount() {
		return prefs.getInt("count" + countKey);
	}

	/**
	 * The first unsolved level of the range, or its first level when all are solved.
	 */
	public int pickLevel(int from, int to) {
		for (int level = from; level <= to && level < maxLevel; level++) {
			if (!isSolved(level)) {
				return level;
			}
		}
		return from;
	}

	public boolean isRangeComplete(int from, int to) {
		for (int level = from; level <= to && level < maxLevel; level++) {
			if (!isSolved(level)) {
				return false;
			}
		}
		return true;
	}
}
