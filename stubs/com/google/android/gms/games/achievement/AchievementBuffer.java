/*
 * Stand-in for Play services' com.google.android.gms.games.achievement.AchievementBuffer (Play
 * Games services are not served as a jar): the achievements a load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
	private final List<Achievement> achievements;

	AchievementBuffer(List<Achievement> achievements) {
		this.achievements = achievements;
	}

	public int getCount() {
		return achievements.size();
	}

	public Achievement get(int position) {
		return achievements.get(position);
	}

	/** Lets the achievements go; the buffer is empty afterwards. */
	public void release() {
		achievements.clear();
	}
}
