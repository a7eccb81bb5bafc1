/*
 * Stand-in for Play services' com.google.android.gms.games.achievement.Achievement (Play Games
 * services are not served as a jar): one achievement and the player's progress on it.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String id;
	private final String name;
	private final String description;
	private final int type;
	private final int totalSteps;
	private int currentSteps;
	private int state;
	private long lastUpdatedTimestamp;

	Achievement(String id, String name, String description, int type, int totalSteps, boolean hidden) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.totalSteps = totalSteps;
		this.state = hidden ? STATE_HIDDEN : STATE_REVEALED;
	}

	/** Steps only grow, up to the total, which unlocks the achievement. */
	void setSteps(int steps) {
		if (type == TYPE_INCREMENTAL && steps > currentSteps) {
			currentSteps = Math.min(steps, totalSteps);
			state = currentSteps == totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
			lastUpdatedTimestamp = System.currentTimeMillis();
		}
	}

	void unlock() {
		currentSteps = totalSteps;
		state = STATE_UNLOCKED;
		lastUpdatedTimestamp = System.currentTimeMillis();
	}

	public String getAchievementId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public long getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public String getUnlockedImageUrl() {
		return "achievements/" + id + "/unlocked.png";
	}

	public String getRevealedImageUrl() {
		return "achievements/" + id + "/revealed.png";
	}
}
