/*
 * Read-only view of another user's state, parsed from a JSON object. userId, exist, everLoggedIn
 * and chatEnabled are required, and a missing one throws JSONException.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特定のユーザ情報を保持するクラス。
 * 
 */
public class OtherUserInfo {
	private final boolean chatEnabled;
	private final boolean everLoggedIn;
	private final boolean exist;
	private final int lastLoggedIn;
	private final int lastLoggedOut;
	private final String userId;

	OtherUserInfo(final JSONObject o) throws JSONException {
		userId = o.getString("userId");
		exist = o.getBoolean("exist");
		everLoggedIn = o.getBoolean("everLoggedIn");
		chatEnabled = o.getBoolean("chatEnabled");
		// optInt returns 0 when the key is missing or its value can't be read as a number, so 0
		// covers both cases.
		lastLoggedIn = o.optInt("lastLoggedIn", 0);
		lastLoggedOut = o.optInt("lastLoggedOut", 0);
	}

	/**
	 * ユーザが存在すれば true。
	 */
	public boolean exists() {
		return exist;
	}

	/**
	 * 最終ログイン日時（linux time）。
	 * 
	 * 情報が無い場合は 0。
	 */
	public int getLastLoggedIn() {
		return lastLoggedIn;
	}

	/**
	 * 最終ログアウト日時（linux time）。
	 * 
	 * 情報が無い場合は 0。
	 */
	public int getLastLoggedOut() {
		return lastLoggedOut;
	}

	/**
	 * ユーザID。
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * ユーザが現在チャットを利用可能な状態であれば true。
	 */
	public boolean isChatEnabled() {
		return chatEnabled;
	}

	/**
	 * ユーザがログインしたことのあれば true。
	 */
	public boolean isEverLoggedIn() {
		return everLoggedIn;
	}
}
