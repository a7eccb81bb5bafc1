/*
 * Stand-in for Play services' com.google.android.gms.games.achievement.Achievements (Play Games
 * services are not served as a jar): the game's achievements and the player's progress, kept in
 * memory.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {
	public interface LoadAchievementsResult {
		AchievementBuffer getAchievements();
	}

	private final Map<String, Achievement> achievements = new LinkedHashMap<>();

	/** Defines an achievement, as the game's console does; only tests and examples call it. */
	public void define(String id, String name, String description, int type, int totalSteps, boolean hidden) {
		achievements.put(id, new Achievement(id, name, description, type, totalSteps, hidden));
	}

	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<>(achievements.values()));
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			@Override
			public AchievementBuffer getAchievements() {
				return buffer;
			}
		});
	}

	/** The service fails a request for an id that was never defined on its side: nothing changes. */
	public void setSteps(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = achievements.get(id);
		if (achievement != null) {
			achievement.setSteps(numSteps);
		}
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Achievement achievement = achievements.get(id);
		if (achievement != null) {
			achievement.setSteps(achievement.getCurrentSteps() + numSteps);
		}
	}

	public void unlock(GoogleApiClient client, String id) {
		Achievement achievement = achievements.get(id);
		if (achievement != null) {
			achievement.unlock();
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
}
