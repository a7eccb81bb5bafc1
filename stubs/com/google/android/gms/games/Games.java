/*
 * Stand-in for Play services' com.google.android.gms.games.Games (Play Games services are not
 * served as a jar): the Games API, its achievements and sign-out.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
	public static final String API = "Games.API";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
	public static final Achievements Achievements = new Achievements();

	private Games() {
	}

	public static void signOut(GoogleApiClient client) {
		GoogleApiClient.setSignedIn(false);
	}
}
