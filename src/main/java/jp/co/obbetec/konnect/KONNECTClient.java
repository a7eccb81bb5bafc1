/*
 * Keeps one WebSocket connection to the KONNECT server and turns each public request method into a
 * JSON text frame. Each frame carries a "seq" number, and the caller's callback is held in a
 * shared map under that number until the matching reply comes back. Incoming frames, whether plain
 * text or gzip-compressed binary, go through onTextMessage to invokeCallback. A frame with "seq"
 * completes its pending callback; a frame without one is sent to the AsyncListener according to
 * its "tag". connect must open a socket before requests can succeed, and on close every pending
 * callback is failed with DISCONNECTED and numbering restarts at zero.
 */
package jp.co.obbetec.konnect;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.obbetec.konnect.KONNECTErrors.CommonError;

// WebSocket client for the KONNECT server.

class KONNECTClient {
	/**
	 * Static flag shared by all instances. When it is true, send and onTextMessage log the full
	 * text of every frame at verbose level.
	 */
	private static AtomicBoolean isOutputSndRcvLog = new AtomicBoolean(false);
	//test:LogcatにSndRcvLogを出力する否
	private static AtomicBoolean outputSndRcvLogToAndroidLogcat = new AtomicBoolean(false);
	
	/**
	 * Static flag read by login. When it is true, the login request carries
	 * "acceptEncoding":"gzip". Compressed replies arrive as binary frames and are decoded in
	 * onBinaryMessage.
	 */
	private static AtomicBoolean isSupportGzip = new AtomicBoolean(false);
	
	/**
	 * Timeout passed to every WebSocketClient that connect creates.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	
	/**
	 * Holds the current socket, or null after onClose has run. It is read and replaced under
	 * wsClientLock so that another thread cannot null it between a check and a use.
	 */
	private WebSocketClient wsClient;
	private final Object wsClientLock = new Object();
	
	private String app;
	private String wsUri;
	private AsyncListener asyncListener;
	/**
	 * Gives each request its own number through getAndIncrement. onClose resets it to 0, so the
	 * first request after every reconnection is numbered 0 again.
	 */
	private AtomicInteger seq = new AtomicInteger();
	/**
	 * Holds pending callbacks keyed by seq, guarded by synchronizing on the map itself. An entry
	 * is added before its frame is sent. It is removed when the reply arrives, when the send finds
	 * no socket, or all at once in onClose.
	 */
	private final SparseArray<KcBaseCallback> callbacks = new SparseArray<>();
	/**
	 * Told about every write, read, open and close. It is built once per client with the
	 * isAutoReplyPing flag.
	 */
	private NetworkMonitor netmon;

	public static final String TAG = "KONNECTClient";
	
	public static void setOutputSndRcvLog(boolean value) {
		isOutputSndRcvLog.set(value);
	}
	
	public static boolean isOutputSndRcvLog() {
		return isOutputSndRcvLog.get();
	}
	
	//test:LogcatにSndRcvLogを出力する否を設定
	public static void setOutputSndRcvLogToAndroidLogcat(boolean value) {
		outputSndRcvLogToAndroidLogcat.set(value);
	}
	
	//test:LogcatにSndRcvLogを出力する否を取得
	public static boolean isOutputSndRcvLogToAndroidLogcat() {
		return outputSndRcvLogToAndroidLogcat.get();
	}
	
	public static void setSupportGzip(boolean value) {
		isSupportGzip.set(value);
	}
	
	public static boolean isSupportGzip() {
		return isSupportGzip.get();
	}
	
	/**
	 * Certificate handling goes through a static setter on WebSocketClient, so it is not stored
	 * per instance. With verifyCertificates false the accept-all managers are installed; otherwise
	 * null is passed. No socket is opened here, so callers must call connect next.
	 */
	public KONNECTClient(String app,
						 String wsUri, AsyncListener asyncListener, boolean isAutoReplyPing, boolean verifyCertificates) {
		this.app = app;
		if (!verifyCertificates)
			setTrustManagers();
		else
			WebSocketClient.setTrustManagers(null);
		this.wsUri = wsUri;
		this.asyncListener = asyncListener;
		this.netmon = new NetworkMonitor(isAutoReplyPing);
	}

	/**
	 * Returns true only when the listener reporting an event belongs to the current wsClient.
	 * Events from a socket that connect has already replaced, or that has been closed, are logged
	 * and dropped. This stops them from opening, feeding or closing the current connection.
	 */
	private boolean checkWsClient(WebSocketClient.Listener wscListener, String from) {
		boolean result;
		synchronized (wsClientLock) {
			if (wsClient != null && wsClient.getListener() == wscListener) {
				result = true;
			} else {
				Log.e(TAG, "wsClient is not correct: " + from);
				result = false;
			}
		}
		return result;
	} // checkWsClient()

	/**
	 * Device model, sent only in a login request that has no cookie.
	 */
	private String getDevice() {
		return Build.MODEL;
	}

	
	// すべてのWebSocket I/O関数は同期化しなければならない！
	// もしそうでなければ、関数内でwsClientにアクセスする直前に他スレッドが
	// wsClientを消滅させるかもしれない。
	private void send(String message, int c, KcBaseCallback cb) {
		// Precondition: the caller has already registered cb under c. The network monitor counts
		// the write even when no socket exists. The actual send happens inside the lock, so
		// onClose cannot null wsClient between the null check and the call.
		netmon.onWrite();

		boolean result = false;
		synchronized (wsClientLock) {
			if (wsClient != null) {
				result = true;
				if (isOutputSndRcvLog()) {
					if (isOutputSndRcvLogToAndroidLogcat()) {
						Log.v(TAG, "send: " + message);
					} else {
						Log.v(TAG, "send: " + message);
					}
				}
				wsClient.send(message);
			}
		}

		// With no socket, the entry registered for c is removed before cb is failed. A late reply
		// therefore cannot invoke the same callback a second time. The failure is delivered
		// outside wsClientLock.
		if (result == false) {
			synchronized (callbacks) {
				callbacks.delete(c);
			}
			cb.onNG(CommonError.DISCONNECTED);
		}
	}

	/**
	 * Called before send, so a reply that arrives right away still finds its callback in the map.
	 */
	private void putToCallbacks(int c, KcBaseCallback cb) {
		synchronized (callbacks) {
			callbacks.put(c, cb);
		}
	}

	// 全ての証明書を有効と認め、全てのサーバに対して接続成功とするように
	// KONNECTClientをセットアップする。
	private void setTrustManagers() {
		TrustManager[] trustManagers = {
			new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] cert, String str) throws CertificateException { }

				@Override
				public void checkServerTrusted(X509Certificate[] cert, String str) throws CertificateException { }

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			}
		};
		WebSocketClient.setTrustManagers(trustManagers);
	}

	/**
	 * Treats any socket error as a close with code 0 and no reason. If onClose has already run for
	 * this connection, the call returns at once.
	 */
	public void onError(Exception ex) {
		Log.e(TAG, "onError", ex);
		onClose(0, null);
	}

	/**
	 * Inflates the whole gzip payload into memory one byte at a time, decodes it as UTF-8 and
	 * passes it down the same path as an ordinary text frame. An IOException, such as corrupt gzip
	 * data, is only logged. A request waiting on that frame then stays pending until a later reply
	 * or onClose.
	 */
	public void onBinaryMessage(byte[] zippedBytes) {
		try {
			GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(zippedBytes));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int nextByte;
			while (true) {
				nextByte = inputStream.read();
				if (nextByte >= 0) {
					baos.write(nextByte);
				} else {
					break;
				}
			}
			byte[] textBytes = baos.toByteArray();

			Log.v(TAG, "receive zipped message: zip.size = " + zippedBytes.length + ", text.size = " + textBytes.length);

			// onTextMessage also logs the frame and notifies the network monitor, so compressed
			// frames are counted as reads like plain ones.
			onTextMessage(new String(textBytes, "UTF-8"));

			inputStream.close();
			baos.close();

		} catch (IOException ex) {
			Log.e(TAG, "onBinaryMessage error when processing message: bytes.len = " + zippedBytes.length, ex);
		}
	}

	/**
	 * Hands the socket to the network monitor before the listener's onOpen. Monitoring is then in
	 * place for any request the listener sends in response.
	 */
	public void onOpen() {
		Log.d(TAG, "onOpen");
		netmon.onOpen(wsClient);
		asyncListener.onOpen();
	}

	/**
	 * Only the first call per connection does any work. Whichever thread nulls wsClient under the
	 * lock continues, and later calls return at once. For example, onError followed by
	 * onDisconnect fires the listener's onClose only once. The code and reason arguments are not
	 * used.
	 */
	public void onClose(int code, String reason) {
		synchronized (wsClientLock) {
			if (wsClient != null) {
				wsClient = null;
			} else {
				return;
			}
		}

		Log.d(TAG, "onClose");
		netmon.onClose();

		// もし接続が切れた場合、コールバックを全通知する。
		List<KcBaseCallback> cbs = new ArrayList<>();
		// The callbacks are copied and cleared under the lock but invoked after it is released. A
		// callback can therefore start a new request, which takes the same lock, without blocking.
		// Resetting seq together with the clear means new numbering starts from an empty map.
		synchronized (callbacks) {
			for (int i = 0; i < callbacks.size(); i++) {
				cbs.add(callbacks.valueAt(i));
			}
			callbacks.clear();
			seq.set(0);
		}
		for (KcBaseCallback cb : cbs) {
			try {
				// Each pending callback receives DISCONNECTED and an empty JSON object. A
				// JSONException from one callback is logged, and the remaining callbacks still
				// run.
				cb.invoke(CommonError.DISCONNECTED, new JSONObject());
			} catch (JSONException ex) {
				Log.e(TAG, "callback.invoke", ex);
			}
		}

		asyncListener.onClose();
	}

	/**
	 * msgId and roomId are required: getString throws when either is missing, and invokeCallback
	 * logs the error and drops the event. The other fields default to "" or 0. toUsers arrives as
	 * one comma-separated string and is split into an array, for example "u1,u2" becomes
	 * ["u1","u2"].
	 */
	protected void onChat(JSONObject message) throws JSONException {
		String msgId = message.getString("msgId");
		String roomId = message.getString("roomId");
		String userId = message.optString("userId");
		String body = message.optString("body");
		String type = message.optString("type");
		String data = message.optString("data");
		String toUsersStr = message.optString("toUsers", "");
		String reMsg = message.optString("reMsg");
		int system = message.optInt("system");
		int read = message.optInt("read");
		String originMsg = message.optString("originMsg");
		String extra = message.optString("extra");

		String[] toUsers = Util.split(toUsersStr, ",");

		asyncListener.onChat(Msg.createMsg(msgId, roomId, userId, body, type, data, toUsers, reMsg, system, read, originMsg, 0, extra));
	} // onChat()

	/**
	 * roomId is required. The rest of the message is passed whole to the RoomInfo constructor.
	 */
	protected void onRoomInfoUpdated(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		RoomInfo roomInfo = new RoomInfo(message);
		asyncListener.onPrivateRoomInfoUpdated(roomId, roomInfo);
	}

	/**
	 * "private", "oneToOne", "otherUserIds" and "otherUserOnlines" are required, and getBoolean or
	 * getJSONArray throws when any of them is missing. world, domainId and adderUserId default to
	 * "".
	 */
	protected void onPrivateRoomMeAdded(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		boolean isPrivate = message.getBoolean("private");
		boolean isOneToOne = message.getBoolean("oneToOne");
		String world = message.optString("world");
		String domainId = message.optString("domainId");
		List<String> otherUserIds = Util.convertJSONStringArray(message.getJSONArray("otherUserIds"));
		List<Boolean> otherUserOnlines = Util.convertJSONBooleanArray(message.getJSONArray("otherUserOnlines"));
		String adderUserId = message.optString("adderUserId");
		asyncListener.onPrivateRoomMeAdded(roomId, isPrivate, isOneToOne, world, domainId, otherUserIds, otherUserOnlines, adderUserId);
	}

	/**
	 * "online" is required here, so an event without it is dropped with a logged error.
	 */
	protected void onPrivateRoomUserAdded(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		String userId = message.getString("userId");
		boolean isOnline = message.getBoolean("online");
		String adderUserId = message.optString("adderUserId");
		asyncListener.onPrivateRoomUserAdded(roomId, userId, isOnline, adderUserId);
	}
	protected void onPrivateRoomUserRemoved(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		String userId = message.getString("userId");
		asyncListener.onPrivateRoomUserRemoved(roomId, userId);
	}

	protected void onPrivateRoomUserOnline(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		String userId = message.getString("userId");
		asyncListener.onPrivateRoomUserOnline(roomId, userId);
	}

	protected void onPrivateRoomUserOffline(JSONObject message) throws JSONException {
		String roomId = message.getString("roomId");
		String userId = message.getString("userId");
		asyncListener.onPrivateRoomUserOffline(roomId, userId);
	}

	/**
	 * Unlike the other event handlers, this one returns quietly after logging when
	 * "userIdsAndTimestamps" is not an array, instead of throwing.
	 */
	protected void onMsgReadMembersChanged(JSONObject message) throws JSONException {
		String roomId = message.optString("roomId");
		String readUpdateId = message.optString("readUpdateId");
		String msgId = message.optString("msgId");
		JSONArray userIdsAndTimestamps = message.optJSONArray("userIdsAndTimestamps");
		if (roomId == null || readUpdateId == null || msgId == null || userIdsAndTimestamps == null) {
			Log.e(TAG, "ERROR: onMsgReadMembersChanged: invalid data");
			return;
		}
		List<Pair<String, Date>> userIdsAndReadTimes = new ArrayList<>();
		for (int i = 0; i < userIdsAndTimestamps.length(); i++) {
			JSONObject userIdAndTimestamp = userIdsAndTimestamps.getJSONObject(i);
			// Entries without a userId, or without a timestamp, are skipped one by one rather than
			// failing the whole event. Long.MAX_VALUE serves only as the marker for a missing
			// timestamp.
			String userId = userIdAndTimestamp.optString("userId", null);
			long timestampEpochTimeMs = userIdAndTimestamp.optLong("timestamp", Long.MAX_VALUE);
			if (userId != null && timestampEpochTimeMs != Long.MAX_VALUE) {
				// Timestamps are epoch milliseconds. For example, 1000 becomes a Date one second
				// after the epoch.
				userIdsAndReadTimes.add(new Pair<>(userId, new Date(timestampEpochTimeMs)));
			}
		}
		// The listener receives msgId before readUpdateId, which is the reverse of the order they
		// are read above.
		asyncListener.onMsgReadMembersChanged(roomId, msgId, readUpdateId, userIdsAndReadTimes);
	}

	/**
	 * Logging is done under wsClientLock. Every frame, including decompressed ones, is counted as
	 * a read before it is handled.
	 */
	public void onTextMessage(String message) {
		synchronized (wsClientLock) {
			if (isOutputSndRcvLog()) {
				if (isOutputSndRcvLogToAndroidLogcat()) {
					Log.v(TAG, "onTextMessage: " + message);
				} else {
					Log.v(TAG, "onTextMessage: " + message);
				}
			}
		}

		netmon.onRead();

		invokeCallback(message);
	} // onTextMessage()

	/**
	 * A frame that has "seq" is treated as a reply, and its integer "error" field is required. The
	 * callback is removed from the map before it is invoked, so it runs at most once. A seq with
	 * no entry, for example one already failed by onClose, is logged and ignored.
	 */
	private void invokeCallback(String message) {
		try {
			JSONObject json = new JSONObject(message);
			if (json.has("seq")) {
				int c = json.getInt("seq");
				int code = json.getInt("error");
				KcBaseCallback cb;
				synchronized (callbacks) {
					cb = callbacks.get(c);
					callbacks.delete(c);
				}
				if (cb == null) {
					Log.w(TAG, "onTextMessage, unknown seq: " + message);
				} else {
					cb.invoke(code, json);
				}
			} else {
				// A frame without "seq" must have a "tag", and the tag selects the handler.
				// Unknown tags are logged and ignored.
				switch (json.getString("tag")) {
					case "onChat":
						onChat(json);
						break;
					case "onPrivateRoomUserAdded":
						onPrivateRoomUserAdded(json);
						break;
					case "onPrivateRoomMeAdded":
						onPrivateRoomMeAdded(json);
						break;
					case "onPrivateRoomUserRemoved":
						onPrivateRoomUserRemoved(json);
						break;
					case "onPrivateRoomUserOnline":
						onPrivateRoomUserOnline(json);
						break;
					case "onPrivateRoomUserOffline":
						onPrivateRoomUserOffline(json);
						break;
					case "onRoomInfoUpdated":
						onRoomInfoUpdated(json);
						break;
					case "onMsgReadMembersChanged":
						onMsgReadMembersChanged(json);
						break;
					default:
						Log.w(TAG, "onTextMessage, unknown async event message: " + message);
						break;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "onTextMessage error when processing message: " + message, ex);
		}
	} // invokeCallback()

	/**
	 * Needs both a current socket reference and the socket reporting itself as connected. A socket
	 * that is still opening therefore counts as not connected.
	 */
	public boolean isConnected() {
		synchronized (wsClientLock) {
			return (wsClient != null && wsClient.isConnected());
		}
	}

	/**
	 * The existing socket is asked to close first, and then a new one replaces the reference.
	 * Later events from the old socket fail checkWsClient because its listener no longer matches,
	 * so they never call onOpen or onClose for the new connection.
	 */
	public void connect() {
		Log.d(TAG, "connect");
		disconnect();
		synchronized (wsClientLock) {
			WebSocketClient.Listener wscListener = new WebSocketClient.Listener() {
				// Records whether this particular socket ever reached onConnect. A disconnect that
				// happens first can then be reported as a connection error.
				AtomicBoolean connected = new AtomicBoolean(false);

				@Override
				public void onConnect() {
					if (checkWsClient(this, "onConnect")) {
						connected.set(true);
						onOpen();
					}
				}

				@Override
				public void onMessage(String message) {
					if (checkWsClient(this, "onMessage")) {
						onTextMessage(message);
					}
				}

				@Override
				public void onMessage(byte[] data) {
					if (checkWsClient(this, "onMessage")) {
						onBinaryMessage(data);
					}
				}

				@Override
				public void onDisconnect(int code, String reason) {
					if (checkWsClient(this, "onDisconnect")) {
						onClose(code, reason);

						// Tracks "connect_error" with the close code only when the socket closed
						// without ever opening. This runs after onClose has already failed the
						// pending callbacks.
						if (!connected.get()) {
							Map<String, Object> props = new HashMap<>();
							props.put("code", code);
							KONNECTMixpanel.getInstance().track("connect_error", new JSONObject(props));
						}
					}
				}
			}; // WebSocketClient.Listener
			// Created and started inside the lock, so other threads never see a wsClient whose
			// listener is not yet installed.
			wsClient = new WebSocketClient(wsUri, wscListener, CONNECT_TIMEOUT);
			wsClient.connect();
		}
	} // connect()

	/**
	 * Only asks the socket to close and keeps the reference. The reference is cleared only in
	 * onClose.
	 */
	public void disconnect() {
		synchronized (wsClientLock) {
			if (wsClient != null) {
				Log.d(TAG, "disconnect");
				wsClient.disconnect();
			}
		}
	}

	/**
	 * Every request method below follows the same steps: check isConnected, take a seq, register
	 * cb, build the JSON and send it. If building the JSON throws, the error is only logged, and
	 * cb stays registered under c until onClose clears it.
	 */
	public void login(String cookie, String userId, String password, String tenantId, KcLoginCallback cb,
	                  List<String> clearHistoryRoomIds, List<String> clearHistoryMsgIds,
	                  List<String> unsubscribeRoomIds,
	                  List<String> clearClientUnreadCountRoomIds, List<String> clearClientUnreadLastMsgIds,
	                  boolean noConnectionCount) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "login");
			json.put("seq", c);
			json.put("tenantId", tenantId);
			json.put("userId", userId);
			json.put("password", password);
			// A login with a cookie sends only the cookie. A login without one identifies the
			// client with the SDK string, "Android/" followed by the OS release, the device model
			// and, when set, the app name.
			if (cookie != null) {
				json.put("cookie", cookie);
			} else {
				json.put("sdk", "1.1.283.621c386");
				json.put("platform", "Android" + "/" + Build.VERSION.RELEASE);
				json.put("device", getDevice());
				if (this.app != null) {
					json.put("app", this.app);
				}
			}
			if (isSupportGzip()) {
				json.put("acceptEncoding", "gzip");
			}

			if (noConnectionCount)
				json.put("noConnectionCount", true);

			// The two history lists are sent only when both are non-null, non-empty and the same
			// size. They are comma-joined and matched by position, for example rooms [r1,r2] with
			// messages [m1,m2] give "r1,r2" and "m1,m2". If the sizes differ, both fields are
			// omitted without any error.
			if (clearHistoryRoomIds != null && clearHistoryMsgIds != null) {
				int clearHistoryRoomIdsSize = clearHistoryRoomIds.size();
				int clearHistoryMsgIdsSize = clearHistoryMsgIds.size();
				if (clearHistoryRoomIdsSize > 0 && clearHistoryRoomIdsSize == clearHistoryMsgIdsSize) {
					json.put("clearHistoryRoomIds", Util.join(clearHistoryRoomIds, ","));
					json.put("clearHistoryLastMsgIds", Util.join(clearHistoryMsgIds, ","));
				}
			}
			if (unsubscribeRoomIds != null && unsubscribeRoomIds.size() > 0) {
				json.put("unsubscribeRoomIds", Util.join(unsubscribeRoomIds, ","));
			}
			// The unread-count lists follow the same pairing rule: both are sent, or neither is.
			if (clearClientUnreadCountRoomIds != null && clearClientUnreadLastMsgIds != null) {
				int clearClientUnreadCountRoomIdsSize = clearClientUnreadCountRoomIds.size();
				int clearClientUnreadLastMsgIdsSize = clearClientUnreadLastMsgIds.size();
				if (clearClientUnreadCountRoomIdsSize > 0 && clearClientUnreadCountRoomIdsSize == clearClientUnreadLastMsgIdsSize) {
					json.put("clearClientUnreadCountRoomIds", Util.join(clearClientUnreadCountRoomIds, ","));
					json.put("clearClientUnreadCountLastMsgIds", Util.join(clearClientUnreadLastMsgIds, ","));
				}
			}

			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "login", ex);
		}
	} // login()

	public void disableChat(KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "disableChat");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "disableChat", ex);
		}
	}

	public void enableChat(KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "enableChat");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "enableChat", ex);
		}
	} // enableChat()

	/**
	 * Sends the same SDK string that a cookie-less login sends.
	 */
	public void checkVersion(KcCheckVersionCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "version");
			json.put("seq", c);
			json.put("sdk", "1.1.283.621c386");
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "version", ex);
		}
	}

	public void subscribePublicRoom(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "subscribePublicRoom");
			json.put("seq", c);
			json.put("roomId", roomId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "subscribePublicRoom", ex);
		}
	}

	public void closeContract(KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "closeContract");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "closeContract", ex);
		}
	}

	/**
	 * roomInfo must not be null, because putTo is called on it without a check. It writes its
	 * fields into the same request object as tag and seq.
	 */
	public void create11PrivateRoom(String world, String userId, RoomInfo roomInfo, KcCreate11PrivateRoomCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "create11PrivateRoom");
			json.put("seq", c);
			json.put("userId", userId);
			json.put("world", world);
			roomInfo.putTo(json);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "create11PrivateRoom", ex);
		}
	}

	public void disablePush(KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "disablePush");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "disablePush", ex);
		}
	} // disablePush()

	public void enablePush(KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "enablePush");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "enablePush", ex);
		}
	} // enablePush()

	public void registerPushToken(String pushToken, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			// The token's bytes in the platform default charset are Base64-encoded. Base64.DEFAULT
			// ends the output with a line break, so "abc" becomes "YWJj" followed by a newline.
			String pushTokenBase64 = Base64.encodeToString(pushToken.getBytes(), Base64.DEFAULT);
			JSONObject json = new JSONObject();
			json.put("tag", "registerPushToken");
			json.put("seq", c);
			json.put("deviceType", 0);
			json.put("token", pushTokenBase64);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "registerPushToken", ex);
		}
	} // registerPushToken()

	public void setSubscriptionStatus(String roomId, Room.PushOption pushOption, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "setSubscriptionStatus");
			json.put("seq", c);
			json.put("roomId", roomId);
			// The option's mCode is what is sent, under the key "pushStatus".
			json.put("pushStatus", pushOption.mCode);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "setSubscriptionStatus", ex);
		}
	} // setSubscriptionStatus()

	public void getSubscriptionStatus(String[] roomIds, KcGetPushOptionCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "getSubscriptionStatus");
			json.put("seq", c);
			// Room ids are comma-joined, so ["a","b"] becomes "a,b".
			json.put("roomIds", TextUtils.join(",", roomIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "getSubscriptionStatus", ex);
		}
	} // getSubscriptionStatus()

	public void unsubscribe(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "unsubscribe");
			json.put("seq", c);
			json.put("roomId", roomId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "unsubscribe", ex);
		}
	}

	public void read(String roomId, String[] msgIds, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "read");
			json.put("seq", c);
			json.put("roomId", roomId);
			// Several message ids travel comma-joined in the single "msgId" field.
			json.put("msgId", TextUtils.join(",",  msgIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "read", ex);
		}
	} // read()

	public void chat(String roomId, String message, String type, String data, String[] toUsers, String reMsg,
	                 String senderName, String extra,
	                 KcChatCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "chat");
			json.put("seq", c);
			json.put("roomId", roomId);
			// A null message is sent as an empty body. Each other field is left out entirely when
			// null, and senderName is sent under the key "pushFrom".
			json.put("body", message == null ? "" : message);
			if (type != null) {
				json.put("type", type);
			}
			if (data != null) {
				json.put("data", data);
			}
			if (toUsers != null) {
				json.put("toUsers", TextUtils.join(",", toUsers));
			}
			if (reMsg != null) {
				json.put("reMsg", reMsg);
			}
			if (senderName != null) {
				json.put("pushFrom", senderName);
			}
			if (extra != null) {
				json.put("extra", extra);
			}
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "chat", ex);
		}
	} // chat()

	public void getLatestMsgs(String roomId, int numMessages, String fromMessageId, KcGetLatestMsgsCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		// The room id is stored on the callback before it is registered, so the callback carries
		// it when the reply is handled.
		cb.roomId = roomId;
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "latestMsgs");
			json.put("seq", c);
			json.put("roomId", roomId);
			// "limit" is sent only when it is positive and is omitted for 0 or negative values.
			// "olderThanId" is sent only when a starting message id is given.
			if (numMessages > 0) {
				json.put("limit", numMessages);
			}
			if (fromMessageId != null) {
				json.put("olderThanId", fromMessageId);
			}
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "getLatestMsgs", ex);
		}
	} // getLatestMsgs()

	public void deleteMsg(String roomId, String msgId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "deleteMsg");
			json.put("seq", c);
			json.put("roomId", roomId);
			json.put("msgId", msgId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "deleteMsg", ex);
		}
	} // deleteMsg()

	public void modifyMsg(String msgId, String roomId,
	                      String message, String type, String data, String[] toUsers, String reMsg,
	                      String extra, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "modifyMsg");
			json.put("seq", c);
			json.put("roomId", roomId);
			json.put("msgId", msgId);
			// Unlike chat, the body is put as given. org.json's put with a null value leaves the
			// "body" key out of the request.
			json.put("body", message);

			if (type != null) {
				json.put("type", type);
			}
			if (data != null) {
				json.put("data", data);
			}
			if (toUsers != null) {
				json.put("toUsers", TextUtils.join(",", toUsers));
			}
			if (reMsg != null) {
				json.put("reMsg", reMsg);
			}
			if (extra != null) {
				json.put("extra", extra);
			}

			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "modifyMsg", ex);
		}
	} // modifyMsg()

	public void clearHistory(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "clearHistory");
			json.put("seq", c);
			json.put("roomId", roomId);

			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "clearHistory", ex);
		}
	} // clearHistory()

	public void clearUnreadCount(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "clearUnreadCount");
			json.put("seq", c);
			json.put("roomId", roomId);

			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "clearUnreadCount", ex);
		}
	} // clearUnreadCount()

	public void findPublicRooms(String roomWorld, RoomInfo criteria, Date fromDate, Date toDate, Integer limit, Integer skipNum, Boolean sortAsc, KcFindPublicRoomsCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "findPublicRooms");
			json.put("seq", c);
			if (roomWorld != null) {
				json.put("world", roomWorld);
			}
			if (criteria != null) {
				criteria.putTo(json);
			}
			if (fromDate != null) {
				// Dates are sent as whole seconds, with integer division dropping the remainder.
				// For example, a Date 1500 ms after the epoch is sent as 1.
				json.put("fromTime", fromDate.getTime() / 1000L);
			}
			if (toDate != null) {
				json.put("toTime", toDate.getTime() / 1000L);
			}
			// Each of the boxed parameters is sent only when it is non-null, so null means the
			// field is omitted rather than sent as 0 or false.
			if (limit != null) {
				json.put("limit", limit);
			}
			if (skipNum != null) {
				json.put("skipNum", skipNum.intValue());
			}
			if (sortAsc != null) {
				json.put("sortAsc", sortAsc.booleanValue());
			}

			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "findPublicRooms", ex);
		}
	} // findPublicRooms()

	public void getRoomsInfo(String[] roomIds, KcGetRoomsInfoCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "getRoomsInfo");
			json.put("seq", c);
			json.put("roomIds", TextUtils.join(",", roomIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "setRoomInfo", ex);
		}
	}

	public void setRoomInfo(String roomId, RoomInfo roomInfo, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "setRoomInfo");
			json.put("seq", c);
			json.put("roomId", roomId);
			roomInfo.putTo(json);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "setRoomInfo", ex);
		}
	}

	public void createGroupPrivateRoom(String world, List<String> userIds, boolean isHidden, RoomInfo roomInfo, KcCreateGroupPrivateRoomCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "createGroupPrivateRoom");
			json.put("seq", c);
			// The member list is comma-joined. "hidden" is sent as the string "true" only when
			// isHidden is set and is omitted otherwise. roomInfo must not be null.
			json.put("userIds", Util.join(userIds, ","));
			json.put("world", world);
			if (isHidden) {
				json.put("hidden", "true");
			}
			roomInfo.putTo(json);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "createGroupPrivateRoom", ex);
		}
	}

	public void addUsersToGroupPrivateRoom(String roomId, String[] userIds, KcInviteCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "addUsersToGroupPrivateRoom");
			json.put("seq", c);
			json.put("roomId", roomId);
			json.put("userIds", TextUtils.join(",", userIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "addUsersToGroupPrivateRoom", ex);
		}
	}

	public void hideGroupPrivateRoom(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "hideGroupPrivateRoom");
			json.put("seq", c);
			json.put("roomId", roomId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "hideGroupPrivateRoom", ex);
		}
	}

	public void unhideGroupPrivateRoom(String roomId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "unhideGroupPrivateRoom");
			json.put("seq", c);
			json.put("roomId", roomId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "unhideGroupPrivateRoom", ex);
		}
	}

	public void otherUserInfo(String[] userIds, KcOtherUserInfoCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "otherUserInfo");
			json.put("seq", c);
			json.put("userIds", TextUtils.join(",", userIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "otherUserInfo", ex);
		}
	}

	public void getMsgReadMembers(String roomId, List<String> msgIds, KcGetMsgReadMembersCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "msgReadMembers");
			json.put("seq", c);
			json.put("roomId", roomId);
			// TextUtils.join accepts any Iterable, so the list is comma-joined the same way as the
			// arrays in the other requests.
			json.put("msgIds", TextUtils.join(",", msgIds));
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "msgReadMembers", ex);
		}
	}

	public void setAccountConfig(AccountConfig config, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "setAccountConfig");
			json.put("seq", c);
			// The config writes its own fields into the same request object that already holds tag
			// and seq.
			config.toJson(json);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "setAccountConfig", ex);
		}
	}

	public void getAccountConfig(KcGetAccountConfigCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "getAccountConfig");
			json.put("seq", c);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "getAccountConfig", ex);
		}
	}

	public void blockUser(String userId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "blockUser");
			json.put("seq", c);
			// The user id is sent as given, with no null check.
			json.put("userId", userId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "blockUser", ex);
		}
	}

	public void unblockUser(String userId, KcCallback cb) {
		if (!isConnected()) {
			cb.onNG(CommonError.DISCONNECTED);
			return;
		}

		int c = seq.getAndIncrement();
		putToCallbacks(c, cb);

		try {
			JSONObject json = new JSONObject();
			json.put("tag", "unblockUser");
			json.put("seq", c);
			// Mirrors blockUser with a different tag.
			json.put("userId", userId);
			send(json.toString(), c, cb);
		} catch (JSONException ex) {
			Log.e(TAG, "unblockUser", ex);
		}
	}
}
