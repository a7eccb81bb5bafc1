/*
 * Gives an app one shared chat session that pairs a KONNECTClient socket with a local SQLite
 * cache. initialize builds the singleton, and the constructor derives the websocket and http(s)
 * endpoints, opens the database and creates two handlers: one on the main looper for delayed
 * reconnects and one on a background thread for deferred callback steps. Server events arrive
 * through the AsyncListener built in makeAsyncListener. Its onOpen logs in with the account stored
 * by setAccount, rewrites the cached rooms and marks the session online, and its onClose clears
 * the flags and schedules a backed-off reconnect unless disconnect forced offline mode. Public
 * operations forward to the client and mirror server results into DB* tables, while failed reads,
 * unsubscribes and unread-count clears are queued in offline tables and sent with the next login.
 * The required call order is initialize, then setAccount, then connect.
 */
package jp.co.obbetec.konnect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.obbetec.konnect.KONNECTErrors.CommonError;
import jp.co.obbetec.konnect.KONNECTErrors.LoginError;

/** KONNECT SDKのラッパクラス。
 * インスタンスの生成にはinitializeメソッドを使用する 
 */
@SuppressWarnings("deprecation")
public class KONNECT {
	
	/** デバッグ用TAG */
	private final static String TAG = "KONNECT";
	
	/** KONNECTのイベントを通知する。 */
	private Listener listener;
	/** KONNECTClientのインスタンス */
	private KONNECTClient mc;
	/**
	 * The writable database opened in the constructor; every DB* helper in this class works on it,
	 * and logout drops and recreates its tables.
	 */
	private SQLiteDatabase db;
	/**
	 * Holds the application context rather than the Context passed in, so the singleton keeps no
	 * reference to the caller's context; hasNet and downloads use it.
	 */
	private Context mContext;

	/** 自分のユーザーID（キャッシュ） */
	private String myUserId;

    private String wsUrl;
	/**
	 * Taken from AdvancedOptions.uploadDataURL when set, otherwise built from wsUrl as protocol +
	 * host + "/userapi/upload".
	 */
	private String uploadUrl;
	/**
	 * Taken from AdvancedOptions.downloadDataURL when set, otherwise built from wsUrl as protocol
	 * + host + "/userapi/download".
	 */
	private String downloadUrl;

	/** すでに接続しているかどうか */
	private boolean online;

	/**
	 * Posted on reconnectHandler by reconnectIfNecessary and removed by disconnect; it calls
	 * mc.connect directly, so the connecting flag must already be set by whoever posted it.
	 */
	private Runnable delayedReconnector;
	/**
	 * Bound to the main looper, so delayed reconnects and the relogin retry in onOpen run on the
	 * main thread.
	 */
	private Handler reconnectHandler;
	/**
	 * nextDelay() is taken once for each scheduled reconnect; reset() is called by connect, by
	 * disconnect and after a successful login, so a new run of failures starts the sequence over.
	 */
	private ExponentialBackoff exponentialBackoff;
	/**
	 * True from the start of a connect or reconnect until login ends (the finally block of onOK or
	 * the start of onNG) or the socket closes; while it is true, connectIfNecessary and
	 * reconnectIfNecessary start nothing, so a second attempt cannot begin.
	 */
	private boolean connecting;
	/**
	 * Handler on the background "functionCallThread"; gap filling, widened message fetches and the
	 * leave notification post their next step here so it runs after the current callback returns
	 * instead of nesting deeper in the stack.
	 */
	private Handler functionCallHandler;
	/**
	 * Starts true, so nothing connects until connect() clears it; disconnect sets it again, which
	 * makes the reconnect attempt in onClose start nothing.
	 */
	private boolean forcedOffline;
 
	/**
	 * When true, login reports onLoginSuccess at once instead of first walking every cached room
	 * through fillMsgGap.
	 */
	private boolean disableFillingAllMsgGapsInRoom;
	/**
	 * When true, onChat drops ReadMsg events before they reach the database or the listener.
	 */
	private boolean ignoreSystemMsgUserRead;
	/**
	 * Copied from AdvancedOptions.verifyCert and passed to the client and to the upload, download
	 * and HTTP engines.
	 */
	private boolean validateSSLCertificate;
	/**
	 * Copied from the options and handed to the DB helper constructor.
	 */
	private boolean migrateAccountWhenDbUpgrade;
	/**
	 * Copied from the options and passed to mc.login at every login.
	 */
	private boolean noServerConnectionCount;

	/**
	 * When true, onOpen asks mc.checkVersion first and logs in only from its success callback.
	 */
	private boolean enableVersionCheck = false;

	/**
	 * DBMsg.expire is called with this value inside the login transaction only when it is greater
	 * than 0.
	 */
	private int msgExpireSec = 0;
	
	/**
	 * volatile so the double-checked locking in initialize publishes a fully constructed object to
	 * threads that read it without taking the lock.
	 */
	private static volatile KONNECT instance = null;

	public interface Callback extends BaseCallback {
		public void onSuccess();
	}
	public interface BaseCallback {
		public void onError();
	}
	public interface HttpCallback extends BaseCallback {
		public void onSuccess(int statusCode, String body);
	}
	public interface DownloadCallback extends BaseCallback {
		public void onProgress(int progress);
		public void onSuccess();
	}
	public interface UploadCallback extends BaseCallback {
		public void onCancel();
		public void onProgress(long transferred);
		public void onSuccess(String result);
	}
	/**
	 * Upload-phase events of the image send and modify flows; sendOrModifyImage drives them before
	 * the message itself is sent or modified.
	 */
	private interface MessageImageUploadCallback {
		public void onUploadCancel();
		public void onUploadError();
		public void onUploadProgress(long transferred);
		public void onUploadSuccess(String imageId, String thumbnailId);
	}
	public interface RetrieveMsgsReadMembersDataCallback extends BaseCallback {
		public void onSuccess(Map<String, List<Pair<String, Date>>> data);
	}
	/**
	 * Errors carry the ID of the locally saved pending row, so the caller can retry it with
	 * sendPendingMsg or discard it with deletePendingMsg.
	 */
	public interface SendCallback {
		public void onSuccess(String msgId, int sendTime);
		public void onError(long pendingMsgId);
		public void onErrorDueToContainingNGWord(long pendingMsgId);
	}
	/**
	 * Adds the case where sendPendingMsg finds no row for the given pending ID.
	 */
	public interface SendPendingMsgCallback extends SendCallback {
		public void onErrorDueToPendingMsgNotFound(long pendingMsgId);
	}
	/**
	 * Combines upload progress with the send outcome; sendOrModifyImage casts its callback to this
	 * type on the send path.
	 */
	public interface SendImageCallback extends SendCallback, MessageImageUploadCallback {
	}
	public interface ModifyMsgCallback {
		public void onSuccess();
		public void onError();
		public void onErrorDueToContainingNGWord();
	}
	/**
	 * sendOrModifyImage casts its callback to this type on the modify path.
	 */
	public interface ModifyImageCallback extends ModifyMsgCallback, MessageImageUploadCallback {
	}
	public interface CreateGroupPrivateRoomCallback extends BaseCallback {
		public void onSuccess(String roomId, List<String> members, List<Boolean> memberOnlineStatus);
	}
	public interface InviteCallback extends BaseCallback {
		public void onSuccess(String[] members, boolean[] memberOnlineStatus);
	}
	public interface Create11PrivateRoomCallback extends BaseCallback {
		public void onSuccess(String roomId, boolean isNewRoom);
	}
	public interface OtherUserInfoCallback extends BaseCallback {
		public void onSuccess(OtherUserInfo[] otherUserInfos);
	}
	public interface GetLatestMsgsCallback extends BaseCallback {
		public void onSuccess(List<Msg> msgs);
	}
	public interface FindPublicRoomsCallback extends BaseCallback {
		public void onSuccess(List<String> roomIds);
	}
	public interface GetRoomsInfoCallback extends BaseCallback {
		public void onSuccess(RoomInfo[] roomInfos);
	}
	public interface SetRoomInfoCallback extends Callback {
		public void onErrorDueToContainingNGWord();
	}
	public interface GetAccountConfigCallback extends BaseCallback {
		public void onSuccess(AccountConfig config);
	}
	public interface GetPushOptionCallback extends BaseCallback {
		public void onSuccess(Room.PushOption[] pushOptions);
	}
	
	/**
	 * Its methods are called from the AsyncListener callbacks, from login handling and, for
	 * onLeave after leave(), from the background functionCallHandler thread.
	 */
	public interface Listener {

		/** ログイン成功時に呼ばれる。
		 * @param serverVersion サーバーのバージョン
		 * @param sendPushNotification 送信時のpush通知のオンオフ
		 * @param receivePushNotification 受信時のpush通知のオンオフ
		 * @param blockeeIds ブロックしているユーザーのID
		 * @param rooms 参加中のCHATルームのリスト
		 */
		public void onLoginSuccess(String serverVersion, boolean sendPushNotification, boolean receivePushNotification, List<String> blockeeIds, List<Room> rooms);
		
		/** ログイン失敗時に呼ばれる。 */
		public void onLoginError();
		
		/** ログイン失敗(パスワードが間違っている)時に呼ばれる */
		public void onWrongPassword();
		
		/** サーバメンテナンスによるログイン失敗時に呼ばれる */
		public void onServerMaintenance();
		
		/** 管理者によりアカウントが停止されている場合に呼ばれる */
		public void onSuspendedByAdmin();

		/** サーバーと切断された時に呼ばれる。 */
		public void onClose();
		
		/** メッセージを受信した時に呼ばれる。
		 * ただし、{@link KONNECT.AdvancedOptions#ignoreSystemMsgUserRead}がONの時はシステムメッセージ「ユーザーが既読しました」は受信しない
		 * @param msg 文字、画像、スタンプなどのメッセージ */
		public void onMsg(Msg msg);

		/**
		 * メッセージが削除された時に呼ばれる
		 * @param msg 削除されたメッセージ
		 */
		public void onMsgDeleted(UserMsg msg);

		/**
		 * メッセージが編集された時に呼ばれる
		 * @param msg 編集されたメッセージ
		 */
		public void onMsgModified(UserMsg msg);

		/**
		 * メッセージが既読された時に呼ばれる
		 * @param msg 既読されたメッセージ
		 */
		public void onMsgRead(UserMsg msg);

		/** CHATルームに参加した時に呼ばれる。
		 * @param roomId 参加したCHATルームID
		 * @param userId 参加したユーザーID
		 * @param message 参加の通知メッセージ */
		public void onJoin(String roomId, String userId, String message);
		
		/** CHATルームから脱退した時に呼ばれる
		 * @param roomId 脱退したCHATルームID
		 * @param userId 脱退したユーザーID
		 */
		public void onLeave(String roomId, String userId);
		
		/** CHATルーム情報が更新されたときに呼ばれる
		 * @param roomId 更新されたCHATルームID
		 * @param newRoomInfo 更新後のCHATルーム情報
		 * @param oldRoomInfo 更新前のCHATルーム情報
		 */
		public void onRoomInfoUpdated(String roomId, RoomInfo newRoomInfo, RoomInfo oldRoomInfo);

		/**
		 * Called after login for each room whose stored read update ID differs from the server's,
		 * and whenever onMsgReadMembersChanged stores new read members.
		 */
		public void onRoomReadUpdateIdChanged(String roomId);
	}
	
	/**
	 * The constructor defaults turn heart beat and certificate checks on, drop ReadMsg events,
	 * skip room-wide gap filling, and leave the URLs null so they are derived from the subdomain.
	 */
	public static class AdvancedOptions {
		public String appInfo;
		public boolean heartBeat;
		public boolean verifyCert;
		public String secretKey;
		public boolean ignoreSystemMsgUserRead;
		public boolean disableFillingAllMsgGapsInRoom;
		public String wsURL;
		public String uploadDataURL;
		public String downloadDataURL;
		/**
		 * Makes initialize build a new KONNECT and replace the stored singleton even when one
		 * already exists.
		 */
		public boolean forceCreateNewInstance;
		/**
		 * Copied into the instance and sent along with every login.
		 */
		public boolean noServerConnectionCount;
		public boolean migrateAccountWhenDbUpgrade;

		public AdvancedOptions() {
			this.appInfo = null;
			this.heartBeat = true;
			this.verifyCert = true;
			this.secretKey = null;
			this.ignoreSystemMsgUserRead = true;
			this.disableFillingAllMsgGapsInRoom = true;
			this.wsURL = null;
			this.uploadDataURL = null;
			this.downloadDataURL = null;
			this.forceCreateNewInstance = false;
			this.noServerConnectionCount = false;
			this.migrateAccountWhenDbUpgrade = false;
		}
		/**
		 * Used by the constructor's log line; secretKey prints as "***" when set and null
		 * otherwise.
		 */
		public String toString() {
			// secretKeyの値はログに出さない
			return "{" +
					"appInfo: '" + appInfo + "'," +
					"heartBeat: " + heartBeat + "," +
					"verifyCert: " + verifyCert + "," +
					"secretKey: '" + (secretKey == null ? null : "***") + "'," +
					"ignoreSystemMsgUserRead: " + ignoreSystemMsgUserRead + "," +
					"disableFillingAllMsgGapsInRoom: " + disableFillingAllMsgGapsInRoom + "," +
					"wsURL: '" + wsURL + "'," + 
					"uploadDataURL: '" + uploadDataURL + "'," +
					"downloadDataURL: '" + downloadDataURL + "'," +
					"forceCreateNewInstance: '" + forceCreateNewInstance + "" +
					"}";
		}
	}

	/** アップロードなどの非同期処理の実行と取消を制御する */
	public abstract static class Controller {
		/**
		 * Set only when the runnable posted by execute runs on the main thread, so cancel called
		 * before that finds it null and does nothing.
		 */
		private ControllableAsyncTask mAsyncTask;

		/**
		 * Returns this so cancel can be chained.
		 */
		public Controller cancel() {
			if (mAsyncTask != null) {
				mAsyncTask.cancel();
			}
			return this;
		}

		/**
		 * generate() is called inside the main-thread runnable, so each execute builds a fresh
		 * task, and this method returns before the task exists.
		 */
		public Controller execute() {
			FileLoadUtils.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					mAsyncTask = generate();
					mAsyncTask.execute(new Void[0]);
				}
			});
			return this;
		}

		/**
		 * Subclasses return the task to run; it is started with an empty Void array.
		 */
		protected abstract ControllableAsyncTask generate();
	}
	
	/** インスタンスを生成する。
	 * このメソッドを呼ばない限りKONNECTインスタンスは使えない<br/>
	 * 
	 * @param context context
	 * @param subdomain 接続先サーバーのホスト名
	 * @param userListener KONNECTのイベントを受け取るためのリスナー
	 * @param appInfo KONNECT以外のappName, appVersionを接続時にサーバーに送信
	 * @param heartBeat ハートビートが必要ならtrueを指定
	 * @param verifyCert false: SSL証明書の正しさを確認しない（自己証明書の場合など）
	 * @param secretKey パスワード暗号化で使うキー
	 */
	public static KONNECT initialize(Context context, String subdomain, KONNECT.Listener userListener, String appInfo, boolean heartBeat, boolean verifyCert, String secretKey) {
		// Packs the positional arguments into AdvancedOptions and leaves every other option at its
		// constructor default.
		final AdvancedOptions options = new AdvancedOptions();
		options.appInfo = appInfo;
		options.heartBeat = heartBeat;
		options.verifyCert = verifyCert;
		options.secretKey = secretKey;
		return initialize(context, subdomain, userListener, options);
	}

	/**
	 * A null options value is replaced by defaults before the singleton check.
	 */
	public static KONNECT initialize(Context context, String subdomain, KONNECT.Listener userListener, AdvancedOptions options) {
		if (options == null) {
			options = new AdvancedOptions();
		}
		
		// The unlocked test skips locking once an instance exists; the second test inside the lock
		// stops two threads that both saw null from each building one. With forceCreateNewInstance
		// both tests pass, so each such call constructs and stores a new KONNECT.
		if (instance == null || options.forceCreateNewInstance) {
			synchronized (KONNECT.class) {
				if (instance == null || options.forceCreateNewInstance) {
					instance = new KONNECT(context, subdomain, userListener, options);
				}
			}
		}
		return instance;
	}

	/**
	 * KONNECT のsdkのversionを返す。
	 * @return
	 * sdkのversion
	 */
	public static String getVersion() {
		return "1.1.283.621c386";
	}

	/**
	 * KONNECTのインスタンスを取得する。
	 * このメソッドを呼ぶ前にinitializeメソッドでインスタンスの生成が必要。
	 *
	 * @return KONNECTインスタンス
	 */
	public static KONNECT getInstance() {
		// Returns null until initialize has succeeded.
		return instance;
	}

	/**
	 * Constructor failures propagate out of initialize, leaving instance unchanged.
	 */
	private KONNECT(Context context, String subdomain, final KONNECT.Listener userListener, AdvancedOptions options) {
		Log.i(TAG, "Constructor: sdk_ver=1.1.283.621c386, server=" + subdomain + ", advancedOptions=" + options);

		this.ignoreSystemMsgUserRead = options.ignoreSystemMsgUserRead;
		this.disableFillingAllMsgGapsInRoom = options.disableFillingAllMsgGapsInRoom;
		this.validateSSLCertificate = options.verifyCert;
		this.noServerConnectionCount = options.noServerConnectionCount;
		this.migrateAccountWhenDbUpgrade = options.migrateAccountWhenDbUpgrade;
		
		// Stored so the singleton keeps no reference to the Context passed in.
		mContext = context.getApplicationContext();

		wsUrl = options.wsURL;
		if (wsUrl == null) {
			wsUrl = "wss://" + subdomain + "/chat";
		}

		KONNECTMixpanel.createInstance(mContext, subdomain);
		// The client identifier is "package/version" from getApp, with a non-empty options.appInfo
		// appended after a dot: "p/1.0" plus "X" becomes "p/1.0.X".
		String appInfo = getApp(context);
		if (!TextUtils.isEmpty(options.appInfo)) {
			appInfo += "." + options.appInfo;
		}

		// The AsyncListener reads the listener field when each event fires, so it sees the value
		// assigned on the next line.
		mc = new KONNECTClient(appInfo, wsUrl, makeAsyncListener(), options.heartBeat, this.validateSSLCertificate);
		listener = userListener;

		downloadUrl = options.downloadDataURL;
		if (downloadUrl == null) {
			downloadUrl = getDownloadUrl(wsUrl);
		}
		uploadUrl = options.uploadDataURL;
		if (uploadUrl == null) {
			uploadUrl = getUploadUrl(wsUrl);
		}

		// The password encryption key is registered with DBUser before the database helper is
		// created.
		DBUser.enablePasswordEncrypt(context, options.secretKey);
		DB helper = new DB(context, this.migrateAccountWhenDbUpgrade);
		this.db = helper.getWritableDatabase();
		// On an invalid schema the tables are dropped and recreated, yet the constructor still
		// throws, so this initialize fails and a later initialize call constructs again against
		// the recreated tables.
		if (DB.isDatabaseValid(this.db) == false) {
			Log.e(TAG, "Database is invalid");
			DB.dropAndCreateTable(this.db);
			throw new RuntimeException("Database is invalid");
		}
		
		// Reconnect runnables run on the main looper.
		reconnectHandler = new Handler(context.getMainLooper());
		delayedReconnector = new Runnable() {
			@Override
			public void run() {
				KONNECT.this.mc.connect();
			}
		};
		
		connecting = false;
		exponentialBackoff = new ExponentialBackoff();
		
		// The thread is started here and its looper serves every functionCallHandler.post in this
		// class.
		HandlerThread thread = new HandlerThread("functionCallThread");
		thread.start();
		functionCallHandler = new Handler(thread.getLooper());
		
		// Initial state: forced offline and not online, so no session exists until the caller runs
		// connect().
		forcedOffline = true;
		online = false;
	}

	/** "パッケージ名/バージョン名"を返す。取得できなければnull */
	private String getApp(Context context) {
		// Returns "package/version", or null when the package manager does not know the package,
		// in which case versionName stays null.
		String packageName = null;
		String versionName;
		try {
			packageName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Could not get app name and version", e);
			versionName = null;
		}
		return packageName != null && versionName != null ? packageName + "/" + versionName : null;
	}
	
	/**
	 * Reads online under the same lock that onOpen and onClose use to write it.
	 */
	private boolean isOnline() {
		synchronized (this) {
			return online;
		}
	}
	
	/**
	 * Called from onClose; unlike connectIfNecessary it waits a backoff delay before mc.connect
	 * runs.
	 */
	private boolean reconnectIfNecessary() {
		boolean havingNet = hasNet(mContext);
		Log.i(TAG, String.format("reconnectIfNecessary: havingNet=%b, forceOffline=%b, online=%b, connecting=%b", havingNet, forcedOffline,
				online, connecting));

		boolean sessionStart;
		synchronized (this) {
			// Starts only when the session is not online, no attempt is in progress, the caller
			// has not forced offline mode, and a network is up; for example after disconnect()
			// forcedOffline is true and nothing is scheduled.
			sessionStart = !(online || connecting || forcedOffline || !havingNet);
			if (sessionStart) {
				connecting = true;
				// connecting is set before the delayed post, so a connect() or second onClose
				// during the delay sees an attempt in progress and starts nothing.
				int delay = exponentialBackoff.nextDelay();
				Log.i(TAG, "start reconnect: after " + delay + "ms");
				reconnectHandler.postDelayed(delayedReconnector, delay);
			} else {
				Log.i(TAG, "NOT start reconnect");
			}
		}
		return sessionStart;
	}
	
	/**
	 * Same gate as reconnectIfNecessary, but mc.connect runs immediately on the calling thread.
	 */
	private boolean connectIfNecessary() {
		boolean havingNet = hasNet(mContext);
		Log.i(TAG, String.format("connectIfNecessary: havingNet=%b, forceOffline=%b, online=%b, connecting=%b", havingNet, forcedOffline,
				online, connecting));

		boolean sessionStart;
		synchronized (this) {
			sessionStart = !(online || connecting || forcedOffline || !havingNet);
			if (sessionStart) {
				connecting = true;
				Log.i(TAG, "start connect...");
			} else {
				Log.i(TAG, "NOT start connect...");
			}
		}
		// mc.connect is called outside the synchronized block, so the lock is not held during the
		// client call.
		if (sessionStart) {
			mc.connect();
		}
		return sessionStart;
	}

	/**
	 * Reports true when Wi-Fi, then mobile data, then the active network is connected; false when
	 * none of the three is.
	 */
	private static boolean hasNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			return true;
		}
		NetworkInfo cell = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (cell != null && cell.isConnected()) {
			return true;
		}
		NetworkInfo active = cm.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}
	
	/**
	 * These four codes make onNG end the session with disconnect(), which forces offline mode,
	 * instead of only dropping the socket; SUSPENDED_BY_ADMIN instead returns early after
	 * mc.disconnect.
	 */
	private boolean isAccountRelated(int errorCode) {
		switch (errorCode) {
		  case LoginError.CONTRACT_CLOSED:
		    return true;
		  case LoginError.WRONG_PASSWORD:
		    return true;
		  case LoginError.SUSPENDED_BY_ADMIN:
		    return true;
		  case LoginError.INVALID_USER:
				return true;
		}
		return false;
	}
	
	/**
	 * Builds a comparable snapshot of the queued unsubscribes and unread-count clears; onOpen
	 * compares a snapshot taken before login with one taken after to see whether the queue changed
	 * while login was in flight.
	 */
	private String getAllOfflineData() {
		final List<String> unsubscribe = new ArrayList<String>();
		final List<String> clearUnreadCountRooms = new ArrayList<String>();
		final List<String> clearUnreadCountMsgs = new ArrayList<String>();
		DBOfflineUnsubscribe.getAll(db, unsubscribe);
		DBOfflineClearUnreadCount.getAll(db, clearUnreadCountRooms, clearUnreadCountMsgs);
		// Sorting the unsubscribe list keeps a different read order from DBOfflineUnsubscribe from
		// making equal queues compare unequal.
		Collections.sort(unsubscribe);
		return unsubscribe.toString() + clearUnreadCountRooms.toString() + clearUnreadCountMsgs.toString();
	}
	
	/**
	 * An empty or null roomId fails the junit Assert and throws AssertionFailedError.
	 */
	private String getRoomIconUrl(final String roomId) {
		Assert.assertFalse(TextUtils.isEmpty(roomId));
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/roomIcon/" + roomId;
	}

	private String getRoomBgImgUrl(final String roomId) {
		Assert.assertFalse(TextUtils.isEmpty(roomId));
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/roomBgImg/" + roomId;
	}

	private String getDownloadUrl(String wsUrl) {
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/download";
	}

	private String getUploadUrl(String wsUrl) {
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/upload";
	}

	private String getProtocol(String url) {
		if (url == null) return "";
		return url.startsWith("wss://") ? "https://" : "http://";
	}

	private String getHost(String url) {
		final Pattern wsPattern = Pattern.compile("^wss?://([^/]+)/?.*$");
		Matcher matcher = wsPattern.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	public String getHttpUrl() {
		return getProtocol(wsUrl) + getHost(wsUrl);
	}

	/**
	 * Adds the stored account's user ID, token and tenant ID under the auth_ keys; it dereferences
	 * getMe(), so an account must have been saved with setAccount first.
	 */
	private void setApiAuthParams(final Map<String, String> params) {
		final User me = getMe();
		params.put("auth_userId", me.getId());
		params.put("auth_cookie", me.getToken());
		params.put("auth_tenantId", me.getTenantId());
	}

	/**
	 * Writes the auth parameters into otherParams itself, so callers pass a mutable map without
	 * them.
	 */
	private Controller uploadData(final String url, final Map<String, InputStreamBody> streams,
			final Map<String, String> otherParams, final UploadCallback callback) {
		setApiAuthParams(otherParams);
		return UploadEngine.upload(url, streams, otherParams, true, this.validateSSLCertificate, callback);
	}
	
	/** ファイルをアップロードする
	 * 
	 * @param stream ファイルのinputStream
	 * @param roomId ファイルが投稿されるルームのID
	 * @param filename ファイル名。空なら"dummy_file"
	 * @param callback アップロードの結果コールバック
	 * @return アップロードの実行をコントロールするController
	 */
	public Controller upload(final InputStream stream, final String roomId, final String filename, final UploadCallback callback) {
		// A null roomId is sent as an empty string and an empty filename as "dummy_file".
		final String rId = roomId == null ? "" : roomId;
		final String fname = TextUtils.isEmpty(filename) ? "dummy_file" : filename;

		final Map<String, InputStreamBody> files = new LinkedHashMap<String, InputStreamBody>();
		files.put("file", new InputStreamBody(stream, fname));

		final Map<String, String> variants = new LinkedHashMap<String, String>();
		variants.put("roomId", rId);

		return uploadData(uploadUrl, files, variants, callback);
	}

	/** ルームを順に取り出して穴埋めするコールバック */
	class HookCallback implements Callback {
		/**
		 * The shared list is consumed from its head; each room's callback receives a new
		 * HookCallback over the same list, so the chain ends when the list is empty.
		 */
		final Callback mCallback;
		final List<Room> mRoomList;
	    HookCallback(Callback callback, List<Room> roomList) {
	        mCallback = callback;
	    	mRoomList = roomList;
	    }

	    /**
	     * On an empty list the wrapped callback's onSuccess runs once; otherwise the head room is
	     * removed and its gaps are filled from the newest message.
	     */
	    public void getNext() {
	        if (mRoomList.size() <= 0) {
				mCallback.onSuccess();
			} else {
				Room room = mRoomList.remove(0);
				// Any room's error reaches onError, which ends the chain and leaves the remaining
				// rooms unprocessed.
				fillMsgGap(room.getId(), null, new HookCallback(mCallback, mRoomList));
			}
		}

		@Override
		public void onError() {
			mCallback.onError();
		}

		@Override
		public void onSuccess() {
	        // The next room starts from the background handler, so a long room list does not nest
	        // one fillMsgGap call inside another's callback.
	        functionCallHandler.post(new Runnable() {
	        	@Override
	        	public void run() {
	        		getNext();
	        	}
	        });
		}
	}

	/** 参加しているCHATルームの穴埋めのためconnect() -> onLogin()時に自動的に呼ばれる。 */
	private void fillAllRoomsMsgGap(KONNECT.Callback callback) {
		// getAllRooms supplies the list that HookCallback removes rooms from while it works.
		List<Room> roomList = getAllRooms();
		// Wrapped because removals happen on whichever thread delivers each room's success.
		List<Room> joinRoomList = Collections.synchronizedList(roomList);
		HookCallback firstHookCallback = new HookCallback(callback, joinRoomList);
		firstHookCallback.getNext();
	}

	/** CHATルームの穴埋めのため再帰呼び出しされるプライベートなメソッド
	 * */
	private void fillMsgGap(String roomId, String baseMsgId, KONNECT.Callback callback) {
		// A room with no message flagged as a possible gap is finished at once, even while
		// offline.
		if (DBMsg.roomHasMayBeGapMsg(db, roomId) == false) {
			callback.onSuccess();
			return;
		}
		
		// Gaps can only be filled from the server, so being offline ends the whole chain with
		// onError.
		if (!isOnline()) {
			callback.onError();
			return;
		}
	
		// Pages are 20 messages, read locally from baseMsgId (null means from the newest).
		final int LIMIT = 20;
		final LatestMsgsOfRoom gotMsgs = DBMsg.getLatestMsgsOfRoom(db, roomId, baseMsgId, LIMIT);
		final List<Msg> msgs = gotMsgs.getMsgs();
		final KONNECT.GetLatestMsgsCallback hookCallback = new KONNECT.GetLatestMsgsCallback() {
			@Override
			public void onSuccess(List<Msg> msgs) {
				if (msgs.isEmpty()) {
					callback.onSuccess();
					return;
				}
				Msg lastMsg = msgs.get(msgs.size() - 1);
				fillMsgGap(roomId, lastMsg.getId(), callback);
			}
			@Override
			public void onError() {
				callback.onError();
			}
		};
		
		// Each step depends on the local page: empty ends the room; a page containing a possible
		// gap is refetched from the server, whose reply is stored by onlineGetLatestMsgs; a page
		// without one is passed on as it stands. Either way hookCallback continues from the last
		// message of that page until a page comes back empty.
		final boolean containsGap = gotMsgs.containsMayBeGap();
		if (msgs.isEmpty()) {
			callback.onSuccess();
		} else {
			if (containsGap) {
				onlineGetLatestMsgs(roomId, LIMIT, baseMsgId, hookCallback);
			} else {
				// Posted rather than called directly, so paging through a long gap-free history
				// does not grow the stack one level per page.
				functionCallHandler.post(new Runnable() {
					@Override
					public void run() {
						hookCallback.onSuccess(msgs);
					}
				});
				return;
			}
		}
	}

	/** サーバーからのイベントを処理するAsyncListenerを作る */
	private AsyncListener makeAsyncListener() {
		// Each method runs when the client reports a server event, updating the database first and
		// then notifying the listener.
		return new AsyncListener() {
			
			/** 新着メッセージを受け取ってDBに保存し、
			 * 他人からのメッセージなら未読数を増やす
			 */
			@Override
			public void onChat(Msg msg) {
				// Read receipts are dropped before touching the database when
				// ignoreSystemMsgUserRead is on.
				if (msg instanceof ReadMsg && ignoreSystemMsgUserRead == true) {
					return;
				}

				Msg targetMsg = null;
				// The message insert, the unread counter increments and the origin lookup share
				// one transaction, so the stored message and its counters change together.
				db.beginTransaction();
				try {
					DBMsg.insert(db, msg);
					// Only user messages from someone else count as unread: a message from B to
					// [me, C] raises both counters by one, one from B with no recipients raises
					// only the first, and one from me raises neither.
					if (msg instanceof UserMsg
							&& !TextUtils.equals(msg.getUserId(), getMyUserId())) {
						DBSubscribedRoom.incUnreadCount(db, msg.getRoomId());
						List<String> toUsers = Arrays.asList(msg.getToUsers());
						if (toUsers.contains(getMyUserId())) {
							DBSubscribedRoom.incUnreadCount2(db, msg.getRoomId());
						}
					}
					// Read, delete and modify events name the message they affect; it is looked up
					// in the cache after the event itself has been inserted.
					if (msg.getOriginMsg() != null) {
						targetMsg = DBMsg.find(db, msg.getRoomId(), msg.getOriginMsg());
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// Dispatch happens after the transaction ends: read, delete and modify events
				// report the affected cached UserMsg and report nothing when it is not cached,
				// while every other message goes to onMsg.
				if (msg instanceof ReadMsg) {
					if ((targetMsg != null) && (targetMsg instanceof UserMsg)) {
						listener.onMsgRead((UserMsg) targetMsg);
					}
				} else if (msg instanceof DeletedMsg) {
					if ((targetMsg != null) && (targetMsg instanceof UserMsg)) {
						listener.onMsgDeleted((UserMsg) targetMsg);
					}
				} else if (msg instanceof ModifiedMsg) {
					if ((targetMsg != null) && (targetMsg instanceof UserMsg)) {
						listener.onMsgModified((UserMsg) targetMsg);
					}
				} else {
					listener.onMsg(msg);
				}
			}
			
			@Override
			public void onOpen() {
				Log.i(TAG, "onOpen");
				// Snapshot of the offline queue taken before login, whose request carries those
				// same queues.
				final String oldDatas = getAllOfflineData();
				
				final KcLoginCallback callback = new KcLoginCallback() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onOK(String version, final String cookie, final boolean chatEnabled, final boolean pushEnabled,
							final String domainId, final int permitLevel, final List<String> blockeeIds, final List<PrivateRoom> rooms) {
						
						Log.i(TAG, "Login OK");

						final String newDatas = getAllOfflineData();
						// If unsubscribes or unread-count clears were queued during login, the
						// server got stale lists, so the session is closed with disconnect() and
						// connect() runs again one second later; connect clears the forcedOffline
						// that disconnect set.
						if (oldDatas.equals(newDatas) == false) {
							Log.w(TAG, "Relogin (Offline data was modified)");
							KONNECT.this.disconnect();
							reconnectHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									KONNECT.this.connect();
								}
							}, 1000);
							return;
						} 
						
						// Resetting the backoff here means the next drop reconnects starting from
						// the first delay of a new sequence.
						exponentialBackoff.reset();
						List<String> updatedRooms = new ArrayList<String>();
						try {
							// On Honeycomb and later the non-exclusive (immediate) transaction
							// lets other connections keep reading while this write runs; older
							// releases fall back to an exclusive one.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								db.beginTransactionNonExclusive();
							} else {
								db.beginTransaction();
							}
							try {
								DBUser.updateAtLogin(db, cookie, chatEnabled, pushEnabled, domainId, permitLevel);
								DBBlockee.reset(db, blockeeIds);
								// Runs before the server's latest messages for each room are
								// inserted below.
								DBMsg.setMayBeGap(db);
								for (PrivateRoom privateRoom: rooms) {
									// A room that the server lists but the local table lacks has
									// its leftover cached and pending messages removed before new
									// messages are stored, so data from an earlier membership is
									// not mixed in.
									if (DBSubscribedRoom.getOne(db, privateRoom.getId()) == null) {
										DBMsg.deleteAllMsgsOfRoom(db, privateRoom.getId());
										DBPendingMsg.deleteAllOfRoom(db, privateRoom.getId());
									}

									DBMsg.insert(db, privateRoom.getLatestMsgs());
									// Rooms whose stored read update ID differs from the server's
									// are collected here and announced after the listener's login
									// callback has been started.
									if (!TextUtils.equals(DBMsgReadMembers.getRoomReadUpdateId(db, privateRoom.getId()),
											privateRoom.getReadUpdateId())) {
										updatedRooms.add(privateRoom.getId());
									}
									// Stores the new read update ID with no member data, so
									// getMsgsReadMembersData_local treats earlier entries as out
									// of date and refetches them.
									DBMsgReadMembers.update(db, privateRoom.getId(), privateRoom.getReadUpdateId(),
											Collections.<MsgReadMembers> emptyList(), false);
								}
								// The server's room list replaces the local one, and the offline
								// queues are cleared because this login already sent their
								// contents.
								DBSubscribedRoom.reset(db, rooms);
								DBOfflineClearHistory.reset(db);
								DBOfflineUnsubscribe.reset(db);
								DBOfflineClearUnreadCount.reset(db);
								if (msgExpireSec > 0) {
									DBMsg.expire(db, msgExpireSec);
								}
								db.setTransactionSuccessful();
							} finally {
								db.endTransaction();
							}
				
							// A push token that is remembered but not marked registered (for
							// example after a failed registration or setAccount) is sent again
							// now.
							PushToken pushToken = DBPushToken.get(db);
							if (pushToken != null && pushToken.isRegistered() == false) {
								registerRememberedPushToken(pushToken.getToken());
							}
						} finally {
							// connecting is cleared in finally, so an exception from the database
							// work cannot leave it true and block every later connect; online is
							// only set when that work completed.
							synchronized (KONNECT.this) {
								connecting = false;
							}
						}
						// From here isOnline() is true, which fillMsgGap and _getLatestMsgs need
						// in order to contact the server.
						synchronized (KONNECT.this) {
							online = true;
						}

						// With gap filling disabled, success is reported immediately and queued
						// offline reads are replayed; otherwise both wait until every room has
						// been filled, and a failure is reported as onLoginError while the session
						// stays online.
						if (disableFillingAllMsgGapsInRoom) {
							listener.onLoginSuccess(version, chatEnabled, pushEnabled, blockeeIds, getAllRooms());
							readAfterLogin();
						} else {
							fillAllRoomsMsgGap(new Callback() {
								@Override
								public void onError() {
									listener.onLoginError();
								}
								@Override
								public void onSuccess() {
									listener.onLoginSuccess(version, chatEnabled, pushEnabled, blockeeIds, getAllRooms());
									readAfterLogin();
								}
							});
						}
						// These notifications are issued right after gap filling starts, so with
						// gap filling enabled they can reach the listener before onLoginSuccess.
						for (String roomId: updatedRooms) {
							listener.onRoomReadUpdateIdChanged(roomId);
						}
					}
					@Override
					public void onNG(final int errorCode) {
						Log.w(TAG, "Login NG, error: " + errorCode);
						// Clearing connecting first lets reconnectIfNecessary start a new attempt
						// when the socket closes.
						synchronized (KONNECT.this) {
							connecting = false;
						}

						// Wrong password and closed contract notify the listener, INVALID_USER
						// notifies nothing; all three then force offline mode, so no reconnect
						// follows. Suspension only drops the socket and keeps forcedOffline false;
						// maintenance and other codes likewise drop only the socket, so a reported
						// onClose retries with backoff.
						if (isAccountRelated(errorCode)) {
							if (errorCode == LoginError.SUSPENDED_BY_ADMIN) {
								listener.onSuspendedByAdmin();
								mc.disconnect();
								return;
							} else if (errorCode == LoginError.CONTRACT_CLOSED) {
								listener.onLoginError();
							} else if (errorCode == LoginError.WRONG_PASSWORD) {
								listener.onWrongPassword();
							}
							KONNECT.this.disconnect();
						} else if (errorCode == LoginError.SERVER_MAINTENANCE) {
							listener.onServerMaintenance();
							mc.disconnect();
						} else {
							listener.onLoginError();
							mc.disconnect();
						}
					}
				};

				// A numeric error only drops the socket so the close handler may retry, while an
				// error with a reason string forces offline mode.
				KcCheckVersionCallback versionCallback = new KcCheckVersionCallback() {
					@Override
					public void onOK(String version) {
						loginWithSavedCredentials(callback);
					}

					@Override
					public void onNG(int errorCode) {
						mc.disconnect();
					}

					@Override
					public void onNG(String reason) {
						KONNECT.this.disconnect();
					}
				};

				// Login goes straight ahead when version checking is off, which is the initial
				// value.
				if (enableVersionCheck) {
					Log.i(TAG, "checkVersion");
					mc.checkVersion(versionCallback);
				} else {
					loginWithSavedCredentials(callback);
				}
			}

			@Override
			public void onClose() {
				// Flags are cleared before the listener runs, so a connect() from inside onClose
				// is not blocked by a stale online or connecting value.
				Log.i(TAG, "onClose");
				synchronized (KONNECT.this) {
					online = false;
					connecting = false;
				}
				listener.onClose();
				reconnectIfNecessary();
			}

			@Override
			public void onMsgReadMembersChanged(String roomId, String msgId, String readUpdateId, List<Pair<String, Date>> userIdAndDates) {
				// The read members from this event are stored with the true flag, and the room's
				// read update ID moves to the event's value.
				MsgReadMembers msgReadMembers = new MsgReadMembers();
				msgReadMembers.setMessageId(msgId);
				msgReadMembers.setReadUpdateId(readUpdateId);
				msgReadMembers.setUserIdDates(userIdAndDates);
				DBMsgReadMembers.update(db, roomId, readUpdateId, Collections.singletonList(msgReadMembers), true);
				listener.onRoomReadUpdateIdChanged(roomId);
			}

			@Override
			public void onPrivateRoomInfoUpdated(String roomId, RoomInfo newRoomInfo) {
				// When the room is not cached, the listener receives an empty RoomInfo as the old
				// value.
				RoomInfo oldRoomInfo = new RoomInfo();
				Room oldRoom = DBSubscribedRoom.getOne(db, roomId);
				if (oldRoom != null) {
					oldRoomInfo = oldRoom.getRoomInfo();
				}
				DBSubscribedRoom.updateRoomInfo(db, roomId, newRoomInfo);
				listener.onRoomInfoUpdated(roomId, newRoomInfo, oldRoomInfo);
			}

			@Override
			public void onPrivateRoomMeAdded(String privateRoomId, boolean isPrivate, boolean isOneToOne, String world, String domainId,
					List<String> otherUserIds, List<Boolean> otherUserOnlines, String adderUserId) {
				// Any existing row, cached messages and pending messages are removed first, so the
				// room is recreated from this event's data alone.
				DBSubscribedRoom.delete(db, privateRoomId);
				DBMsg.deleteAllMsgsOfRoom(db, privateRoomId);
				DBPendingMsg.deleteAllOfRoom(db, privateRoomId);
				DBSubscribedRoom.createPrivateRoom(db, privateRoomId, isPrivate, isOneToOne, world, domainId, otherUserIds, otherUserOnlines);
				listener.onJoin(privateRoomId, getMyUserId(), adderUserId);
			}

			@Override
			public void onPrivateRoomUserAdded(String privateRoomId, String userId, boolean onlineStatus, String adderUserId) {
				// Stores the added member with the online status reported by the event.
				DBPrivateRoomSubscriber.insert(db, privateRoomId, userId, onlineStatus);
				listener.onJoin(privateRoomId, userId, adderUserId);
			}

			@Override
			public void onPrivateRoomUserOnline(String privateRoomId, String userId) {
				DBPrivateRoomSubscriber.updateUserOnlineStatus(db, privateRoomId, userId, true);
			}

			@Override
			public void onPrivateRoomUserOffline(String privateRoomId, String userId) {
				DBPrivateRoomSubscriber.updateUserOnlineStatus(db, privateRoomId, userId, false);
			}

			@Override
			public void onPrivateRoomUserRemoved(String privateRoomId, String userId) {
				DBPrivateRoomSubscriber.delete(db, privateRoomId, userId);
				// When the removed user is this account, the room's local row and messages are
				// deleted the same way leave does; other users only lose their subscriber row.
				if (TextUtils.equals(getMyUserId(), userId)) {
					DBSubscribedRoom.delete(db, privateRoomId);
					DBMsg.deleteAllMsgsOfRoom(db, privateRoomId);
					DBPendingMsg.deleteAllOfRoom(db, privateRoomId);
				}
				listener.onLeave(privateRoomId, userId);
			}
		};
	}

	/**
	 * Caches the stored account's ID on the first non-null read; setAccount overwrites the cache
	 * and logout clears it.
	 */
	private String getMyUserId() {
		if (myUserId == null) {
			final User myAccount = getMe();
			if (myAccount != null) {
				myUserId = myAccount.getId();
			}
		}
		return myUserId;
	}

	private void readAfterLogin() {
		// Reads that failed earlier are replayed room by room after login.
		final Map<String, List<String>> items = DBOfflineReadMsg.getAllRoomsAndMsgs(db);
		for (final String roomId: items.keySet()) {
			final List<String> msgIds = items.get(roomId);
			// A room's queue is cleared only on success; on failure onlineRead saves the same IDs
			// through DBOfflineReadMsg.save again.
			onlineRead(roomId, msgIds.toArray(new String[msgIds.size()]), new Callback() {
				@Override
				public void onError() { }
				
				@Override
				public void onSuccess() {
					DBOfflineReadMsg.clearRoom(db, roomId);
				}
			});
		}
	}
	
	/** 保存しているアカウントを使ってログインを試みる
	 * アカウントを保存していない場合は失敗する
	 * setAccount()を最低一度実行していれば内部的に保存している
	 * @param callback　ログイン結果のコールバック
	 */
	private void loginWithSavedCredentials(final KcLoginCallback callback) {
		Log.d(TAG, "loginWithSavedCredentials");
		// Fails with INVALID_USER when no account is stored, which is the case until setAccount
		// has run.
		final User accountInfo = DBUser.get(db);
		if (accountInfo == null) {
			Log.w(TAG, "DBUser is empty");
			callback.onNG(LoginError.INVALID_USER);
			return;
		}

		final String token = accountInfo.getToken();
		final String userId = accountInfo.getId();
		final String tenantId = accountInfo.getTenantId();
		// Login goes ahead when at least one of token and user ID is present; the password and
		// tenant ID are passed as stored.
		if (token == null && userId == null) {
            Log.w(TAG, "DBUser token is null && userId is null");
            callback.onNG(LoginError.INVALID_USER);
            return;
        }

		final String password = accountInfo.getPassword();
		final List<String> clearUnreadMsgRooms = new ArrayList<String>();
		final List<String> clearUnreadMsgIds = new ArrayList<String>();
		// The queued history clears, unsubscribes and unread-count clears go out with this login,
		// and onOK then resets those tables.
		DBOfflineClearHistory.getAll(db, clearUnreadMsgRooms, clearUnreadMsgIds);

		final List<String> unsubscribeRooms = new ArrayList<String>();
		DBOfflineUnsubscribe.getAll(db, unsubscribeRooms);

		final List<String> clearUnreadCountRooms = new ArrayList<String>();
		final List<String> clearUnreadCountMsgs = new ArrayList<String>();
		DBOfflineClearUnreadCount.getAll(db, clearUnreadCountRooms, clearUnreadCountMsgs);

		// Identifies the user to the KONNECTMixpanel tracker and flushes a "connected" event
		// before each login request.
		KONNECTMixpanel.getInstance().identify(userId);
		KONNECTMixpanel.getInstance().track("connected", new JSONObject());
		KONNECTMixpanel.getInstance().flush();
		
		// The result reaches the KcLoginCallback built in onOpen.
		mc.login(token, userId, password, tenantId, callback,
				clearUnreadMsgRooms, clearUnreadMsgIds, unsubscribeRooms,
				clearUnreadCountRooms, clearUnreadCountMsgs, noServerConnectionCount);
	}

	/** 既読をサーバーに通知し、失敗したらオフライン既読として保存する */
	private void onlineRead(final String roomId, final String[] msgIds, final Callback callback) {
		// On failure the IDs are queued in DBOfflineReadMsg for readAfterLogin; on success each is
		// marked as notified for this user in one transaction, so read() will not send them again.
		mc.read(roomId, msgIds, new KcCallback() {
			@Override
			public void onNG(int errorCode) {
				DBOfflineReadMsg.save(db, roomId, msgIds);
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK() {
				db.beginTransaction();
				try {
					for (String msgId: msgIds) {
						DBMsg.setReadNotified(db, msgId, getMyUserId());
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}
		});
	}

	/**
	 * サーバーと切断すべきの時に強制的に切断し、再接続しない。
	 */
	public void disconnect() {
		Log.i(TAG, "forceOffline");
		// The backoff is reset so a later connect() starts a new delay sequence.
		exponentialBackoff.reset();
		synchronized (this) {
			// forcedOffline is set before the socket is dropped, so the reconnect attempt in
			// onClose finds it and schedules nothing.
			forcedOffline = true;
			if (connecting) {
				Log.i(TAG, "Reconnect canceled");
			}
			connecting = false;
		}
		// Removes a reconnect that is waiting on the main looper, which would otherwise call
		// mc.connect after this method.
		reconnectHandler.removeCallbacks(delayedReconnector);
		mc.disconnect();
	}

	/** ローカルのデータを消去して切断する */
	public void logout() {
		// Tables are dropped before disconnecting, and clearing myUserId stops getMyUserId from
		// returning the old account's ID.
		DB.dropAndCreateTable(db);
		myUserId = null;
		disconnect();
	}

	/** CHATルームから退出する */
	public void leave(final String roomId) {
		// The local room is removed at once without waiting for the server; a failed unsubscribe
		// is queued and sent with the next login.
		mc.unsubscribe(roomId, new KcCallback() {
			@Override
			public void onOK() { }
			
			@Override
			public void onNG(int errorCode) {
				DBOfflineUnsubscribe.save(db, roomId);
			}
		});
		// Local deletion happens whatever the server answers, and the same three tables are
		// cleared as when the server removes this user.
		DBSubscribedRoom.delete(db, roomId);
		DBMsg.deleteAllMsgsOfRoom(db, roomId);
		DBPendingMsg.deleteAllOfRoom(db, roomId);
        // Posting sends onLeave from the background thread after leave() has returned.
        functionCallHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLeave(roomId, getMyUserId());
            }
        });
	}

	/** （未接続で）ログイン情報をセットする
	 * コンストラクタ→setAccount→connect()の順に実行してチャットする
	 * @param myUserId - ユーザID、password - パスワード
	 */
	public void setAccount(String myUserId, String password) {
		setAccount(myUserId, password, "");
	}

	public void setAccount(String myUserId, String password, String tenantId) {
		Log.i(TAG, "setAccount");
		// A null or empty tenant ID is stored as "".
		if (TextUtils.isEmpty(tenantId)) {
			tenantId = "";
		}
		// When DBUser.updateAccount returns true, the cached ID is replaced, the push token is
		// marked for re-registration, and an open session is dropped; forcedOffline stays false,
		// so a reported onClose reconnects and logs in with the new account.
		if (DBUser.updateAccount(db, myUserId, password, tenantId)) {
			this.myUserId = myUserId;
			DBPushToken.unsetRegistered(db);
			if (isOnline()) {
				/* Log out the user. */
				mc.disconnect();
			}
		}
	}

	/** サーバーと接続する。 失敗したらexponentialBackoffで繰り返す。 */
	public boolean connect() {
		Log.i(TAG, "keepTryingToBeOnline");
		// Resets the backoff and leaves forced offline mode before trying.
		exponentialBackoff.reset();
		synchronized (this) {
			forcedOffline = false;
		}
		// Returns false without scheduling anything when the session is already online or
		// connecting or no network is up; a later onClose is then what retries.
		return connectIfNecessary();
	}

	/** ダイレクトCHATルームを作成する */
	public void create11PrivateRoom(String world, String userId, RoomInfo info, final KONNECT.Create11PrivateRoomCallback callback) {
		// A null RoomInfo becomes an empty one, which is sent to the server and stored locally.
		if (info == null) {
			info = new RoomInfo();
		}
		final RoomInfo finalRoomInfo = info;
		final KcCreate11PrivateRoomCallback hookCallback = new KcCreate11PrivateRoomCallback() {
			@Override
			public void onOK(final String roomId, final boolean isNewRoom) {
				// The room is stored with the given user and world, this account's domain ID and
				// the server's new-room flag, then its info is saved.
				DBSubscribedRoom.create11PrivateRoom(db, roomId, userId, world, getMe().getDomainId(), isNewRoom);
				DBSubscribedRoom.updateRoomInfo(db, roomId, finalRoomInfo);
				if (callback != null) {
					callback.onSuccess(roomId, isNewRoom);
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.create11PrivateRoom(world, userId, info, hookCallback);

		// The tracker event "new_room" with one member is sent right after the request, before its
		// outcome is known.
		HashMap<String, Object> map = new HashMap<>();
		map.put("members", 1);
		KONNECTMixpanel.getInstance().track("new_room", new JSONObject(map));
	}

	/** グループCHATルームを作成する */
	public void createGroupPrivateRoom(String world, List<String> userIds, RoomInfo info,
			final KONNECT.CreateGroupPrivateRoomCallback callback) {
		createGroupPrivateRoom(world, userIds, false, info, callback);
	}

	/**
	 * The public overload always passes false for isHidden.
	 */
	private void createGroupPrivateRoom(String world, List<String> userIds, boolean isHidden, RoomInfo info,
			final KONNECT.CreateGroupPrivateRoomCallback callback) {
		if (info == null) {
			info = new RoomInfo();
		}
		final RoomInfo finalRoomInfo = info;
		final KcCreateGroupPrivateRoomCallback hookCallback = new KcCreateGroupPrivateRoomCallback() {
			@Override
			public void onOK(final String roomId, final List<String> members, final List<Boolean> memberOnlineStatus) {
				DBSubscribedRoom.createGroupPrivateRoom(db, roomId, world, getMe().getDomainId(), members, memberOnlineStatus);
				DBSubscribedRoom.updateRoomInfo(db, roomId, finalRoomInfo);
				if (callback != null) {
					callback.onSuccess(roomId, members, memberOnlineStatus);
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		// The tracker event counts the requested user IDs, not the members the server returns.
		mc.createGroupPrivateRoom(world, userIds, isHidden, info, hookCallback);

		HashMap<String, Object> map = new HashMap<>();
		map.put("members", userIds.size());
		KONNECTMixpanel.getInstance().track("new_room", new JSONObject(map));
	}
	
	public void blockUser(String userId, final KONNECT.Callback callback) {
		// The local blockee list changes only after the server accepts, inside this wrapper's
		// onSuccess.
		final KONNECT.Callback hookCallback = new KONNECT.Callback() {
			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
			
			@Override
			public void onSuccess() {
				DBBlockee.block(db, userId);
				if (callback != null) {
					callback.onSuccess();
				}
			}
		};
		final KcCallback kcCallback = new KcCallback() {
			@Override
			public void onOK() {
				hookCallback.onSuccess();
			}

			@Override
			public void onNG(int errorCode) {
				hookCallback.onError();
			}
		};
		mc.blockUser(userId, kcCallback); 
	}

	public boolean isBlocked(String userId) {
		// Answers from the local list, which login resets to the server's blockees.
		return DBBlockee.isBlocked(db, userId); 
	}

	public void unblockUser(String userId, final KONNECT.Callback callback) {
		final KONNECT.Callback hookCallback = new KONNECT.Callback() {
			@Override
			public void onError() {
				if (callback != null) {
					callback.onError(); 
				}
			}
			
			@Override
			public void onSuccess() {
				DBBlockee.unblock(db, userId);
				if (callback != null) {
					callback.onSuccess();
				}
			}
		};
		final KcCallback kcCallback = new KcCallback() {
			@Override
			public void onOK() {
				hookCallback.onSuccess();
			}

			@Override
			public void onNG(int errorCode) {
				hookCallback.onError();
			}
		};
		mc.unblockUser(userId, kcCallback); 
	}

	/** CHATルームにメッセージを送信する
	 * 送信前にペンディングメッセージとしてDBに保存し、送信に成功したら削除する
	 * @param roomId - 送信するCHATルームのID
	 * @param body - 文字データ
	 * @param toUsers - 特定ユーザーに送るための宛先ユーザーID
	 * @param reMsg - 返信先メッセージID
	 * @param senderName - 送信者名
	 * @param extra - 付加データ
	 * @param callback - 成否確認コールバック
	 */
	private void send(final String roomId, final String body, final String type, final String data,
			final long bodyBytes,
			final String[] toUsers, final String reMsg, final String senderName, final String extra,
			final SendCallback callback) {
		// The message is saved as a pending row before sending, so a failed or interrupted send
		// keeps it for sendPendingMsg.
		final long pendingId = DBPendingMsg.insert(db, roomId, body, type, data, toUsers, reMsg, getMyUserId(), extra);
		// SendingMsgs holds the pending ID for as long as the request is outstanding; both
		// outcomes remove it.
		SendingMsgs.add(pendingId);
		mc.chat(roomId, body, type, data, toUsers, reMsg, senderName, extra, new KcChatCallback() {
			@Override
			public void onOK(String msgId, int sendTime) {
				deletePendingMsg(pendingId);
				SendingMsgs.remove(pendingId);
				
				if (callback != null) {
					callback.onSuccess(msgId, sendTime);
				}
			}
			@Override
			public void onNG(int errorCode) {
				SendingMsgs.remove(pendingId);
				// A banned-word rejection flags the pending row; any other error leaves it
				// unchanged, and in both cases the row stays for a retry or deletion.
				if (errorCode == CommonError.CONTAINS_NGWORD) {
					DBPendingMsg.setContainsNGWord(db, pendingId);
					if (callback != null) {
						callback.onErrorDueToContainingNGWord(pendingId);
					}
				} else {
					if (callback != null) {
						callback.onError(pendingId);
					}
				}
			}
		});

		// The tracker "send" event is sent right after the request starts, whatever its outcome.
		Map<String, Object> map = new HashMap<>();
		// A null or empty type is reported as "text"; "bytes" is added only when a body exists,
		// and "world" only when the room has a non-empty one.
		map.put("type", type != null && type.length() >= 1 ? type : "text");
		if (body != null ) {
			map.put("bytes", bodyBytes);
		}

		String world = DBSubscribedRoom.getWorld(db, roomId);
		if (world != null && !"".equals(world)) {
			map.put("world", world);
		}
		KONNECTMixpanel.getInstance().track("send", new JSONObject(map));
	}

	/** テキストを送信する */
	public void sendTextMsg(String body, String roomId, String[] toUsers, String reMsg, String senderName, String extra,
			final SendCallback callback) {
		// Byte counts use String.getBytes() with the platform default charset.
		send(roomId, body, "text", null,
				body == null ? 0 : body.getBytes().length,
				toUsers, reMsg, senderName, extra, callback);
	}

	/** ペンディングメッセージを再送信する */
	public void sendPendingMsg(final long pendingId, String senderName, final SendPendingMsgCallback callback) {
		// A missing row is reported through onErrorDueToPendingMsgNotFound, and nothing is sent.
		UserMsg pendingMsg = DBPendingMsg.get(db, pendingId);
		if (pendingMsg == null) {
			if (callback != null) {
				callback.onErrorDueToPendingMsgNotFound(pendingId);
			}
			return;
		}
		
		// The existing row is resent without inserting a new one; success deletes it and failure
		// leaves it, flagged on a banned-word rejection.
		SendingMsgs.add(pendingId);
		mc.chat(pendingMsg.getRoomId(), pendingMsg.getBody(), pendingMsg.getType(), pendingMsg.getData(),
				pendingMsg.getToUsers(), pendingMsg.getReMsg(), senderName, pendingMsg.getExtra(), new KcChatCallback() {
			@Override
			public void onOK(String msgId, int sendTime) {
				deletePendingMsg(pendingMsg.getPendingId());
				SendingMsgs.remove(pendingId);
				if (callback != null) {
					callback.onSuccess(msgId, sendTime);
				}
			}
			@Override
			public void onNG(int errorCode) {
				SendingMsgs.remove(pendingId);
				if (errorCode == CommonError.CONTAINS_NGWORD) {
					DBPendingMsg.setContainsNGWord(db, pendingId);
					if (callback != null) {
						callback.onErrorDueToContainingNGWord(pendingId);
					}
				} else {
					if (callback != null) {
						callback.onError(pendingId);
					}
				}
			}
		});
	}

	/** 指定されたペンディングメッセージIDを削除する
	 * @param pendingId - ペンディングメッセージID
	 */
	public void deletePendingMsg(long pendingId) {
		DBPendingMsg.delete(db, pendingId);
	}
	
	private Controller sendOrModifyImage(final String msgId, final InputStream stream, final InputStream thumbnailStream,
			final String body, final String roomId,
			final String[] toUsers, final String reMsg, final String senderName, final String extra,
			final MessageImageUploadCallback callback,
			final boolean send) {
		
		// Runs in sequence: upload the image, upload the thumbnail from the image's success
		// callback, then send or modify the message with both IDs. The returned Controller is the
		// image upload's.
		return upload(stream, roomId, "modified_file", new UploadCallback() {
			private long mImageBytes;
			
			@Override
			public void onCancel() {
				if (callback != null) {
					callback.onUploadCancel();
				}
			}
			@Override
			public void onProgress(long transferred) {
				// Keeps the latest transferred count, which later becomes the image part of the
				// progress total and of the tracked byte count.
				mImageBytes = transferred;
				if (callback != null) {
					callback.onUploadProgress(transferred);
				}
			}
			@Override
			public void onSuccess(final String imageId) {
				// The thumbnail goes to the same roomId; on the modify path that is null, so
				// upload sends an empty roomId.
				upload(thumbnailStream, roomId, "modified_thumbnail_file", new UploadCallback() {
					private long mThumbnailBytes;
					
					@Override
					public void onSuccess(String thumbnailId) {
						if (callback != null) {
							callback.onUploadSuccess(imageId, thumbnailId);
						}

						// The public entry points pass a SendImageCallback on the send path and a
						// ModifyImageCallback on the modify path, which these casts rely on.
						if (send) {
							send(roomId, body, "image", ImageMsg.getDataFromIds(imageId, thumbnailId),
									mImageBytes + mThumbnailBytes, toUsers, reMsg, senderName, extra, (SendImageCallback) callback);
						} else {
							modifyMsg(msgId, body, "image", ImageMsg.getDataFromIds(imageId, thumbnailId),
									toUsers, reMsg, extra, (ModifyImageCallback) callback);
						}
					}
					@Override
					public void onProgress(long transferred) {
						// Progress continues from the image total: an image that finished at 5000
						// bytes plus 300 thumbnail bytes reports 5300.
						mThumbnailBytes = transferred;
						if (callback != null) {
							callback.onUploadProgress(mImageBytes + transferred);
						}
					}
					@Override
					public void onError() {
						if (callback != null) {
							callback.onUploadError();
						}
					}
					@Override
					public void onCancel() {
						if (callback != null) {
							callback.onUploadCancel();
						}
					}
				});
			}
			@Override
			public void onError() {
				if (callback != null) {
					callback.onUploadError();
				}
			}
		});
	}

	/** 画像とサムネイルをアップロードしてから画像メッセージを送信する
	 * @param stream - 画像データ（InputStream)
	 * @param roomId - 画像データの投稿先CHATルーム
	 * @param callback - アップロードと送信の実行結果取得コールバック
	 * @return アップロードを制御するController
	 */
	public Controller sendImageMsg(InputStream stream, InputStream thumbnailStream,
			String body, String roomId, String[] toUsers, String reMsg, String senderName, String extra,
			SendImageCallback callback) {
		return sendOrModifyImage(null, stream, thumbnailStream, body, roomId, toUsers, reMsg, senderName, extra, callback, true);
	}

	/** 画像をアップロードしたIDを使用しメッセージを送る
	 * @param imageId - アップロードされた画像のID
	 * @param thumbnailId - アップロードされた画像から作られたサムネイルのID
	 * @param body - 画像に付属する文字データ
	 * @param callback - 成否確認コールバック
	 */
	public void sendImageMsg(final String imageId, final String thumbnailId, final String body,
			final String roomId, final String[] toUsers, final String reMsg, String senderName, final String extra,
			SendImageCallback callback) {
		// Only the body text is counted as bytes, since the image was uploaded earlier.
		final String data = ImageMsg.getDataFromIds(imageId, thumbnailId);
		long bytes = body != null ? body.getBytes().length : 0;
		send(roomId, body, "image", data, bytes, toUsers, reMsg, senderName, extra, callback);
	}

	/** ファイルメッセージを送信する
	 * @param fileId - アップロードされたファイルのID
	 * @param sendFilename - ユーザーに見せるファイル名
	 * @param body - 文字情報
	 * @param roomId - 送信するCHATルームID
	 * @param callback - 成否確認コールバック
	 */
	public void sendFileMsg(final String fileId, final String sendFilename, final String body,
			final String roomId, final String[] toUsers, final String reMsg, String senderName, final String extra,
			SendCallback callback) {

		final String data = FileMsg.getDataFromIdFilename(fileId, sendFilename);
		int bytes = body == null ? 0 : body.getBytes().length;
		send(roomId, body, "file", data, bytes, toUsers, reMsg, senderName, extra, callback);
	}

	/** スタンプメッセージを送信
	 * @param stampId スタンプのID
	 * @param body - 文字情報、なくてもよい
	 * @param roomId - 送信するCHATルームID
	 * @param callback - 成否確認コールバック
	 */
	public void sendStampMsg(final String stampId, final String body,
			final String roomId, final String[] toUsers, final String reMsg, String senderName, final String extra,
			SendCallback callback) {

		send(roomId, body, "stamp", stampId, body == null ? 0 : body.getBytes().length, toUsers, reMsg, senderName, extra, callback);
	}
	
	public void sendUrlMsg(final String url, final String body,
			final String roomId, final String[] toUsers, final String reMsg, String senderName, final String extra,
			SendCallback callback) {

		send(roomId, body, "url", url, body == null ? 0 : body.getBytes().length, toUsers, reMsg, senderName, extra, callback);
	}

	public UserMsg getPendingMsg(Long pendingId) {
		return DBPendingMsg.get(db, pendingId);
	}

	/** 指定CHATルームのペンディングメッセージを返す
	 * @return pending message list
	 */
	public List<UserMsg> getPendingMsgs(String roomId) {
		return DBPendingMsg.getAllOfRoom(db, roomId);
	}

	/** 最新メッセージを取得する
	 * DBのキャッシュで足りない場合や穴がある場合はサーバーから取得する
	 * 表示可能なメッセージがlimit件に満たない場合は取得範囲を広げて再取得する
	 *
	 * @param roomId - CHATルームID
	 * @param limit - 取得件数
	 * @param latestReadMsgId - このメッセージより古いものを取得する
	 * @param callback - 成功失敗コールバック
	 */
	public void getLatestMsgs(final String roomId, final int limit, final String latestReadMsgId, final GetLatestMsgsCallback callback) {
		// Filters the result to displayable messages and widens the fetch window when
		// non-displayable ones crowd them out.
		final GetLatestMsgsCallback hookCallback = new GetLatestMsgsCallback() {
			// fetchLimit lives in this callback object, which is passed back in as self, so each
			// retry widens the window by another 20.
			int fetchLimit = limit;
			@Override
			public void onSuccess(List<Msg> msgs) {
				List<Msg> loadedMsgs = new ArrayList<Msg>();
				// Stops collecting once limit displayable messages are found.
				for (Msg msg: msgs) {
					if (loadedMsgs.size() >= limit) {
						break;
					}
					if (msg.isReadableMsg()) {
						loadedMsgs.add(msg);
					}
				}
				// Returns when the window came back short (nothing older exists) or enough
				// displayable messages were found. Example: limit 20, window 20 returning 20
				// messages of which 15 display, so the window grows to 40 and the fetch runs
				// again.
				if (!(msgs.size() >= fetchLimit && loadedMsgs.size() < limit)) {
					if (callback != null) {
						callback.onSuccess(loadedMsgs);
					}
					return;
				}

				fetchLimit += 20;
				final GetLatestMsgsCallback self = this;
				// The retry is posted to the background handler, so repeated widening does not
				// nest calls.
				functionCallHandler.post(new Runnable() {
					@Override
					public void run() {
						_getLatestMsgs(roomId, fetchLimit, latestReadMsgId, self);
					}
				});
			}
			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		
		_getLatestMsgs(roomId, limit, latestReadMsgId, hookCallback);
	}

	/** DBにキャッシュされた最新メッセージを取得する */
	public List<Msg> getLocalLatestMsgs(String roomId, int limit) {
		// Cache only, starting at the newest message because the base ID is null.
		return DBMsg.getLatestMsgsOfRoom(db, roomId, null, limit).getMsgs();
	}

	/** getLatestMsgsの裏側で処理を行う
	 * @see {@link #getLatestMsgs(String, int, String, GetLatestMsgsCallback)}
	 */
	private void _getLatestMsgs(final String roomId, final int limit, final String latestReadMsgId, final GetLatestMsgsCallback callback) {
		// The local page decides the path, and errors from the server never reach the caller as
		// errors once something is cached.
		final LatestMsgsOfRoom gotMsgs = DBMsg.getLatestMsgsOfRoom(db, roomId, latestReadMsgId, limit);
		final List<Msg> msgs = gotMsgs.getMsgs();
		final boolean containsGap = gotMsgs.containsMayBeGap();

		// While offline the cached page is returned as is, even if empty.
		if (!isOnline()) {
			if (callback != null) {
				callback.onSuccess(msgs);
			}
			return;
		}
		
		// Nothing cached: the server result is returned, and a server failure reaches the caller
		// as onError.
		if (msgs.isEmpty()) {
			onlineGetLatestMsgs(roomId, limit, latestReadMsgId, callback);
		} else {
			// A short page with a possible gap is replaced by the server's page; a short page
			// without one is topped up from older server messages; a full page goes to the server
			// only when it contains a possible gap.
			if (msgs.size() < limit) {
				if (containsGap) {
					// On a server error the cached page is returned instead.
					onlineGetLatestMsgs(roomId, limit, latestReadMsgId, new GetLatestMsgsCallback() {
						@Override
						public void onSuccess(List<Msg> msgs) {
							if (callback != null) {
								callback.onSuccess(msgs);
							}
						}
						@Override
						public void onError() {
							if (callback != null) {
								callback.onSuccess(msgs);
							}
						}
					});
				} else {
					// Example: limit 20 with 12 cached and no gap asks the server for 8 messages
					// older than the last cached one, then rereads the cache for 20, since
					// onlineGetLatestMsgs has stored the new messages.
					String oldestMsgId = msgs.get(msgs.size() - 1).getId();
					onlineGetLatestMsgs(roomId, limit - msgs.size(), oldestMsgId, new GetLatestMsgsCallback() {
						@Override
						public void onSuccess(List<Msg> onlineMsgs) {
							LatestMsgsOfRoom retryGotMsgs = DBMsg.getLatestMsgsOfRoom(db, roomId, latestReadMsgId, limit);
							List<Msg> retryMsgs = retryGotMsgs.getMsgs();
							if (callback != null) {
								callback.onSuccess(retryMsgs);
							}
						}
						@Override
						public void onError() {
							if (callback != null) {
								callback.onSuccess(msgs);
							}
						}
					});
				}
			} else {
				if (containsGap) {
					onlineGetLatestMsgs(roomId, limit, latestReadMsgId, new GetLatestMsgsCallback() {
						@Override
						public void onSuccess(List<Msg> msgs) {
							if (callback != null) {
								callback.onSuccess(msgs);
							}
						}
						@Override
						public void onError() {
							if (callback != null) {
								callback.onSuccess(msgs);
							}
						}
					});
				} else {
					if (callback != null) {
						callback.onSuccess(msgs);
					}
				}
			}
		}
	}

	/** 最新メッセージをサーバーから取ってきてローカルキャッシュを更新する */
	private void onlineGetLatestMsgs(final String roomId, final int limit, final String latestReadMsgId, final KONNECT.GetLatestMsgsCallback callback) {
		// Accumulates displayable messages across server pages until limit is reached or the
		// server returns an empty page.
		final List<Msg> loadedMsgs = new ArrayList<Msg>();
		
		_onlineGetLatestMsgs(roomId, limit, latestReadMsgId, new GetLatestMsgsCallback() {
			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
			@Override
			public void onSuccess(final List<Msg> msgs) {
				// Every page is stored in the cache, including messages that do not display.
				db.beginTransaction();
				try {
					DBMsg.insert(db, msgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				for (Msg msg: msgs) {
					if (msg.isReadableMsg()) {
						loadedMsgs.add(msg);
					}
				}
				// Continues only when the page had messages and fewer than limit display. Example:
				// limit 20, page one gives 20 messages of which 14 display, so six more are
				// requested from after that page's last message.
				if (!(msgs.size() > 0 && loadedMsgs.size() < limit)) {
					if (callback != null) {
						callback.onSuccess(loadedMsgs);
					}
					return;
				}
				
				final KONNECT.GetLatestMsgsCallback self = this; 
				functionCallHandler.post(new Runnable() {
					@Override
					public void run() {
						// The follow-up request is posted to the background handler and reuses
						// this callback, so loadedMsgs keeps growing across pages.
						_onlineGetLatestMsgs(roomId, limit - loadedMsgs.size(), msgs.get(msgs.size() - 1).getId(), self);
					}
				});
			}
		});
	}
	
	private void _onlineGetLatestMsgs(final String roomId, final int limit, final String latestReadMsgId, final KONNECT.GetLatestMsgsCallback callback) {
		// Maps the client's numeric errors to onError without passing the code on.
		KcGetLatestMsgsCallback kcCallback = new KcGetLatestMsgsCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
			@Override
			public void onOK(List<Msg> msgs) {
				if (callback != null) {
					callback.onSuccess(msgs);
				}
			}
		};
		mc.getLatestMsgs(roomId, limit, latestReadMsgId, kcCallback);
	}

    /** 購読中のCHATルーム一覧
	 * @return list of subscribing room
	 */
	public List<Room> getAllRooms() {
		return DBSubscribedRoom.getAll(db);
	}

	/** ブロックユーザーリスト
	 * @return list of blocked userId
	 */
	public List<String> getBlockees() {
		return DBBlockee.getBlockees(db);
	}

	/** ユーザー自身のアカウント情報（UserId, 各情報）
	 * @return my account
	 */
	public User getMe() {
		return DBUser.get(db);
	}

	/** 任意のCHATルームの未読メッセージ数
	 * @param roomId - CHATルームID
	 */
	public int getRoomUnreadCount(String roomId) {
		return DBSubscribedRoom.getUnreadCount(db, roomId);
	}

	/** 任意のCHATルームの自分宛ての未読メッセージ数
	 * @param roomId - CHATルームID
	 */
	public int getRoomUnreadCount2(String roomId) {
		return DBSubscribedRoom.getUnreadCount2(db, roomId);
	}

	/** メッセージの既読数を取得する */
	public int getMessageReadCount(String msgId) {
		return DBMsg.getReadCount(db, msgId);
	}

	/** CHATルームの最新の表示可能なメッセージを返す */
	public Msg getLatestMsg(String roomId) {
		return DBMsg.getLatestReadableMsgOfRoom(db, roomId);
	}
    
    /** 指定CHATルームで読んだがまだ通知していないメッセージの既読をサーバーに通知する
	 * @param roomId - CHATルームID
	 * @param callback - コールバック
	 */
	public void read(String roomId, final KONNECT.Callback callback) {
		// Collects messages read locally but not yet reported for this user; with none, success is
		// reported without contacting the server.
		List<String> msgIds = DBMsg.findReadUnnotified(db, roomId, getMyUserId());
		String[] msgIdArray = msgIds.toArray(new String[msgIds.size()]);
		
		if (msgIdArray.length == 0) {
			if (callback != null) {
				callback.onSuccess();
			}
			return;
		}

		onlineRead(roomId, msgIdArray, callback);
	}
	
    /** CHATルームの一覧を取得する
	 * @param keyword - 検索キーワードとなる文字列
	 * @param info - 検索条件となるルーム情報
	 * @param fromUpdated - 更新日時の範囲（開始）、またはnull
	 * @param toUpdated - 更新日時の範囲（終了）、またはnull
	 * @param skip - 取得結果全体の先頭から読み飛ばすルーム数、またはnull
	 * @param limit - 取得するルーム数の上限、またはnull
	 * @param subscribing - 参加有無、またはnull
	 * @param callback - 成否確認コールバック
	 */
	public void findPublicRooms(String keyword, RoomInfo info, Date fromUpdated, Date toUpdated, Integer skip, Integer limit, Boolean subscribing, final FindPublicRoomsCallback callback) {
		KcFindPublicRoomsCallback hookCallback = new KcFindPublicRoomsCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK(List<String> roomIds) {
				if (callback != null) {
					callback.onSuccess(roomIds);
				}
			}
		};
		// The client method takes limit before skip, the reverse of this method's parameter order.
		mc.findPublicRooms(keyword, info, fromUpdated, toUpdated, limit, skip, subscribing, hookCallback);
	}
	
	/** CHATルーム情報を取得してDBを更新する
	 */
	public void getRoomsInfo(String[] roomIds, final GetRoomsInfoCallback callback) {
		final KcGetRoomsInfoCallback hookCallback = new KcGetRoomsInfoCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
			@Override
			public void onOK(RoomInfo[] infos) {
				// Every returned RoomInfo is saved under its own ID in one transaction before the
				// callback runs.
				db.beginTransaction();
				try {
					for (RoomInfo info: infos) {
						DBSubscribedRoom.updateRoomInfo(db, info.getId(), info);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (callback != null) {
					callback.onSuccess(infos);
				}
			}
		};
		mc.getRoomsInfo(roomIds, hookCallback);
	}

	/** CHATルーム情報を変更する */
	public void setRoomInfo(String roomId, RoomInfo info, final SetRoomInfoCallback callback) {
		// Only forwards the change; the local room row is not updated here.
		mc.setRoomInfo(roomId, info, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (errorCode == CommonError.CONTAINS_NGWORD) {
					if (callback != null) {
						callback.onErrorDueToContainingNGWord();
					}
				} else {
					if (callback != null) {
						callback.onError();
					}
				}
			}
		});
	}
	
	/** 公開CHATルームを購読する
	 * @param roomId - 購読するCHATルームID
	 * @param callback - 成否確認コールバック
	 */
	public void subscribePublicRoom(final String roomId, final KONNECT.Callback callback) {
		KcCallback kcCallback = new KcCallback() {
			@Override
			public void onOK() {
				List<String> members = new ArrayList<String>();
				List<Boolean> memberOnlineStatus = new ArrayList<Boolean>();
				// On success a local row is created as not private and not 11, with empty world
				// and domain and no member list.
				DBSubscribedRoom.createPrivateRoom(db, roomId, false, false, "", "", members, memberOnlineStatus);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.subscribePublicRoom(roomId, kcCallback);
	}

	/**
	 * 自分のアカウント設定を取得する
	 */
	public void getAccountConfig(final GetAccountConfigCallback callback) {
		mc.getAccountConfig(new KcGetAccountConfigCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK(AccountConfig config) {
				if (callback != null) {
					callback.onSuccess(config);
				}
			}
		});
	}

	/**
	 * 自分のアカウント設定を変更する
	 * @param config 変更後のアカウント設定
	 */
	public void setAccountConfig(AccountConfig config, final Callback callback) {
		mc.setAccountConfig(config, new KcCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
		});
	}

	/** CHATルームごとのプッシュ通知設定を取得する */
	public void getPushOption(String[] roomIds, final GetPushOptionCallback callback) {
		mc.getSubscriptionStatus(roomIds, new KcGetPushOptionCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onSuccess(Room.PushOption[] options) {
				if (callback != null) {
					callback.onSuccess(options);
				}
			}
		});
	}

	/** CHATルームのプッシュ通知設定を変更する */
	public void setPushOption(String roomId, Room.PushOption option, final Callback callback) {
		mc.setSubscriptionStatus(roomId, option, new KcCallback() {
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
		});
	}

	/**
	 * プッシュ通知を無効にする
	 */
	public void disablePush(final Callback callback) {
		KcCallback kcCallback = new KcCallback() {
			@Override
			public void onOK() {
				// The local push flag changes only after the server accepts.
				DBUser.disablePush(db);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.disablePush(kcCallback);
	}

	/**
	 * プッシュ通知を有効にする
	 */
	public void enablePush(final Callback callback) {
		KcCallback kcCallback = new KcCallback() {
			@Override
			public void onOK() {
				DBUser.enablePush(db);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.enablePush(kcCallback);
	}

	/** テキストメッセージを編集する */
	public void modifyTextMsg(final String msgId, final String body, final String[] toUsers, final String reMsg, final String extra, final ModifyMsgCallback callback) {
		modifyMsg(msgId, body, "text", null, toUsers, reMsg, extra, callback);
	}

	public void modifyUrlMsg(final String msgId, final String url, final String body, final String[] toUsers, final String reMsg, final String extra, final ModifyMsgCallback callback) {
		modifyMsg(msgId, body, "url", url, toUsers, reMsg, extra, callback);
	}

	/** ファイルメッセージを編集する */
	public void modifyFileMsg(final String msgId, final String fileId, final String sendFilename, final String body, final String[] toUsers, final String reMsg, final String extra, final ModifyMsgCallback callback) {
		String data = FileMsg.getDataFromIdFilename(fileId, sendFilename);
		modifyMsg(msgId, body, "file", data, toUsers, reMsg, extra, callback);
	}

	/** 画像とサムネイルをアップロードしてから画像メッセージを編集する
	 */
	public Controller modifyImageMsg(final String msgId, InputStream stream, InputStream thumbnailStream, final String body,
			final String[] toUsers, final String reMsg, final String extra, final ModifyImageCallback callback) {
		return sendOrModifyImage(msgId, stream, thumbnailStream, body, null, toUsers, reMsg, null, extra, callback, false);
	}

	/** アップロード済みの画像IDを使って画像メッセージを編集する */
	public void modifyImageMsg(final String msgId, final String imageId, final String thumbnailId, final String body,
			final String[] toUsers, final String reMsg, final String extra, final ModifyImageCallback callback) {
		String data = ImageMsg.getDataFromIds(imageId, thumbnailId);
		modifyMsg(msgId, body, "image", data, toUsers, reMsg, extra, callback);
	}

	/** スタンプメッセージを編集する
	 * @param msgId
	 * @param stampId スタンプのID
	 * @param body - 文字情報、なくてもよい
	 */
	public void modifyStampMsg(final String msgId, final String stampId, final String body,
			final String[] toUsers, final String reMsg, final String extra, final ModifyMsgCallback callback) {
		modifyMsg(msgId, body, "stamp", stampId, toUsers, reMsg, extra, callback);
	}
	
	/** メッセージの編集 */
	private void modifyMsg(final String msgId, final String body, final String type, final String data,
			final String[] toUsers, final String reMsg, String extra, final ModifyMsgCallback callback) {

		// The room ID is taken from the cache, so the message must be cached locally; the cached
		// copy is not changed here.
		String roomId = DBMsg.getRoomId(db, msgId);
		mc.modifyMsg(msgId, roomId, body, type, data, toUsers, reMsg, extra, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (errorCode == CommonError.CONTAINS_NGWORD) {
					if (callback != null) {
						callback.onErrorDueToContainingNGWord();
					}
				} else {
					if (callback != null) {
						callback.onError();
					}
				}
			}
		});
	}
	
	/**
	 * 指定メッセージを削除する
	 */
	public void deleteMsg(String roomId, String msgId, final KONNECT.Callback callback) {
		// The local cache is not changed here.
		mc.deleteMsg(roomId, msgId, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/** 他のユーザーの情報をサーバーから取得する
	 * @param userIds - 取得したいユーザーID
	 */
	public void getOtherUserInfo(String[] userIds, final KONNECT.OtherUserInfoCallback callback) {
		KcOtherUserInfoCallback kcCallback = new KcOtherUserInfoCallback() {
			@Override
			public void onOK(OtherUserInfo[] infos) {
				if (callback != null) {
					callback.onSuccess(infos);
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.otherUserInfo(userIds, kcCallback);
	}

	/** グループCHATにユーザーを追加する。 */
	public void invite(final String roomId, String[] userIds, final KONNECT.InviteCallback callback) {
		final KcInviteCallback kcCallback = new KcInviteCallback() {
			@Override
			public void onOK(String[] members, boolean[] memberOnlineStatus) {
				// members and memberOnlineStatus are read by the same index, so each added user is
				// stored with its own status.
				if (members != null) {
					for (int i = 0; i < members.length; i++) {
						DBPrivateRoomSubscriber.insert(db, roomId, members[i], memberOnlineStatus[i]);
					}
				}
				if (callback != null) {
					callback.onSuccess(members, memberOnlineStatus);
				}
			}
			@Override
			public void onNG(int errorCode) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		mc.addUsersToGroupPrivateRoom(roomId, userIds, kcCallback);
	}
	
	public Controller setRoomIcon(String roomId, InputStream in, final UploadCallback callback) {
		final Map<String, InputStreamBody> files = new LinkedHashMap<String, InputStreamBody>();
		// The file part is named "data"; params starts empty, and uploadData adds the auth fields.
		files.put("data", new InputStreamBody(in, "roomIcon"));

		final Map<String, String> params = new LinkedHashMap<String, String>();
		// Wrapped so a reply whose JSON error field is not 0 becomes onError, and a successful
		// call passes "" instead of the reply.
		UploadCallback checkedCallback = createJsonReplyCheckUploadCallback("setRoomIcon", callback);
		return uploadData(getRoomIconUrl(roomId), files, params, checkedCallback);
	}

	public void deleteRoomIcon(String roomId, HttpCallback callback) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Auth fields are added here because HttpEngine receives the map directly.
		setApiAuthParams(params);

		HttpCallback checkedCallback = createJsonReplyCheckHttpCallback("deleteRoomIcon", callback);
		// Success needs both HTTP 200 and an error field of 0 in the reply.
		HttpEngine.execute("DELETE", getRoomIconUrl(roomId), params, this.validateSSLCertificate, checkedCallback);
	}

	public Controller setRoomBgImg(String roomId, InputStream in, final UploadCallback callback) {
		final Map<String, InputStreamBody> files = new LinkedHashMap<String, InputStreamBody>();
		files.put("data", new InputStreamBody(in, "roomBgImg"));

		final Map<String, String> params = new LinkedHashMap<String, String>();
		UploadCallback checkedCallback = createJsonReplyCheckUploadCallback("setRoomBgImg", callback);
		return uploadData(getRoomBgImgUrl(roomId), files, params, checkedCallback);
	}

	public void deleteRoomBgImg(String roomId, HttpCallback callback) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		setApiAuthParams(params);

		HttpCallback checkedCallback = createJsonReplyCheckHttpCallback("deleteRoomBgImg", callback);
		HttpEngine.execute("DELETE", getRoomBgImgUrl(roomId), params, this.validateSSLCertificate, checkedCallback);
	}

	/** ファイルをダウンロードしてoutに書き込む
	 * @param fileId - ダウンロードするファイルID
	 */
	public void download(final String fileId, final OutputStream out, final DownloadCallback callback) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		// The file ID is sent as the "id" parameter to the download URL.
		params.put("id", fileId);
		downloadData(downloadUrl, fileId, out, params, callback);
	}
	
	public void getRoomIcon(String roomId, String fileId, OutputStream out, DownloadCallback callback) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		// The room ID is part of the URL and fileId goes to the download engine instead of the
		// request parameters.
		downloadData(getRoomIconUrl(roomId), fileId, out, params, callback);
	}
	
	public void getRoomBgImg(String roomId, String fileId, OutputStream out, DownloadCallback callback) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		downloadData(getRoomBgImgUrl(roomId), fileId, out, params, callback);
	}

	/** 公開ファイルをダウンロードする。dirが空なら"pub"
	 */
	public void getPublicFile(String dir, String fileId, OutputStream out, DownloadCallback callback) {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		if (TextUtils.isEmpty(dir)) {
			dir = "pub";
		}
		// Example: dir "pub" and file F download from protocol + host +
		// "/userapi/publicFiles/pub/F"; the engine is given no file ID.
		downloadData(getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/publicFiles/" + dir + "/" + fileId, null, out, params, callback);
	}

	private void downloadData(final String baseUrl, final String fileId, final OutputStream out, final Map<String, String> params, final DownloadCallback callback) {
		// A null stream fails the junit Assert before any request starts.
		Assert.assertNotNull(out);

		setApiAuthParams(params);
		
		DownloadEngine.download(mContext, fileId, out, baseUrl, params, this.validateSSLCertificate, callback);
	}

	/**
	 * HttpEngine の callback に HTTPステータスと返信JSONのチェックを追加する。
	 */
	private HttpCallback createJsonReplyCheckHttpCallback(final String methodName, final HttpCallback callback) {
		return new HttpCallback() {
			@Override
			public void onSuccess(int statusCode, String reply) {
				// A transport success with a status other than 200 becomes onError, and the reply
				// body is not parsed.
				if (statusCode != 200) {
					jp.co.obbetec.konnect.Log.e(TAG, methodName + ": http status code = " + statusCode);
					callback.onError();
					return;
				}
				if (checkApiReplyJson(methodName, reply)) {
					callback.onSuccess(statusCode, reply);
				} else {
					callback.onError();
				}
			}
			@Override
			public void onError() {
				callback.onError();
			}
		};
	}

	/**
	 * UploadEngine の callback に 返信JSONのチェック を 追加する。
	 */
	private UploadCallback createJsonReplyCheckUploadCallback(final String methodName, final UploadCallback callback) {
		return new UploadCallback() {
			@Override
			public void onSuccess(String reply) {
				// A successful reply is swallowed and onSuccess receives an empty string.
				if (checkApiReplyJson(methodName, reply)) {
					callback.onSuccess("");
				} else {
					callback.onError();
				}
			}
			@Override
			public void onProgress(long transferred) {
				callback.onProgress(transferred);
			}
			@Override
			public void onError() {
				callback.onError();
			}
			@Override
			public void onCancel() {
				callback.onCancel();
			}
		};
	}

	/**
	 * 引数で与えられたJSON文字列のerrorの有無をチェックする。
	 */
	private boolean checkApiReplyJson(String methodName, String replyString) {
		// Returns true only for an integer error field of 0: {"error":0} passes, {"error":3} fails
		// with a warning, and a reply that is not JSON or lacks the field fails through
		// JSONException.
		boolean success = false;
		try {
			JSONObject reply = new JSONObject(replyString);
			success = (0 == reply.getInt("error"));
			if (!success) {
				jp.co.obbetec.konnect.Log.w(TAG, methodName + "error on reply[" + replyString + "]");
			}
		} catch (JSONException e) {
			jp.co.obbetec.konnect.Log.e(TAG, methodName + ": json error on reply[" + replyString + "]");
			success = false;
		}
		return success;
	}
	
	public void clearUnreadCount(final String roomId, final Callback callback) {
		// Local counters are cleared at once, before the server answers.
		DBSubscribedRoom.resetUnreadCount(db, roomId);
		DBSubscribedRoom.resetUnreadCount2(db, roomId);

		mc.clearUnreadCount(roomId, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int errorCode) {
				// On failure the room's latest cached message ID is queued for the next login;
				// when nothing is cached, nothing is queued.
				String msgId = DBMsg.getLatestMsgIdOfRoom(db, roomId);
				if (msgId != null) {
					DBOfflineClearUnreadCount.save(db, roomId, msgId);
				}
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	public void registerPushToken(String pushToken) {
		// The token is always remembered; it is sent now only when online, and otherwise login
		// sends it because it is not marked registered.
		DBPushToken.remember(db, pushToken);
		if (isOnline()) {
			registerRememberedPushToken(pushToken);
		}
	}

	public void unregisterPushToken(final Callback callback) {
		// The empty token is stored and sent even when offline, and callback is used without a
		// null check, so it must be non-null.
		DBPushToken.remember(db, "");
		registerRememberedPushToken("", new KcCallback() {
			@Override
			public void onOK() {
				callback.onSuccess();
			}

			@Override
			public void onNG(int errorCode) {
				callback.onError();
			}
		});
	}

	private void registerRememberedPushToken(String pushToken) {
		registerRememberedPushToken(pushToken, null);
	}

	private void registerRememberedPushToken(String pushToken, final KcCallback callback) {
		Log.d(TAG, "registerRememberedPushToken");
		mc.registerPushToken(pushToken, new KcCallback() {
			@Override
			public void onOK() {
				Log.i(TAG, "registerPushToken OK");
				// A success marks the remembered token registered; a failure leaves it unmarked,
				// so the next login sends it again.
				DBPushToken.setRegistered(db);
				if (callback != null) {
					callback.onOK();
				}
			}

			@Override
			public void onNG(int errorCode) {
				Log.e(TAG, "registerPushToken NG (resend at next login): error = " + errorCode);
				if (callback != null) {
					callback.onNG(errorCode);
				}
			}
		});
	}

	public void getMsgsReadMembersData(String roomId, List<String> msgIds, RetrieveMsgsReadMembersDataCallback callback) {
		List<String> unknownMsgIds = new ArrayList<String>();
		// Local data comes first, and unknownMsgIds is filled with the IDs that need asking the
		// server.
		Map<String, List<Pair<String, Date>>> data = getMsgsReadMembersData_local(roomId, msgIds, unknownMsgIds);
		if (unknownMsgIds.size() == 0) {
			if (callback != null) {
				callback.onSuccess(data);
			}
			return;
		}

		// Only missing or outdated IDs go to the server; the answer is stored and the full local
		// lookup is run again for every requested ID.
		mc.getMsgReadMembers(roomId, unknownMsgIds, new KcGetMsgReadMembersCallback() {
			@Override
			public void onOK(String readUpdateId, List<MsgReadMembers> msgReadMembers) {
				DBMsgReadMembers.update(db, roomId, readUpdateId, msgReadMembers, false);
				if (callback != null) {
					callback.onSuccess(getMsgsReadMembersData_local(roomId, msgIds, new ArrayList<String>()));
				}
			}

			@Override
			public void onNG(int errorNo) {
				// A server error still ends in onSuccess, with whatever the cache holds, which may
				// be empty lists.
				if (callback != null) {
					callback.onSuccess(getMsgsReadMembersData_local(roomId, msgIds, new ArrayList<String>()));
				}
			}
		});
	}

	private Map<String, List<Pair<String, Date>>> getMsgsReadMembersData_local(String roomId, List<String> msgIds, List<String> unknownMsgIds) {
		// Each entry is compared with the room's current read update ID to decide whether it is up
		// to date.
		final String roomReadUpdateId = DBMsgReadMembers.getRoomReadUpdateId(db, roomId);

		unknownMsgIds.clear();
		Map<String, List<Pair<String, Date>>> data = new HashMap<String, List<Pair<String, Date>>>();
		Map<String, MsgReadMembers> found = DBMsgReadMembers.findReadMembers(db, roomId, msgIds);
		// Every requested ID gets an entry, an empty list when nothing is stored.
		for (String msgId: msgIds) {
			data.put(msgId, new ArrayList<Pair<String, Date>>());

			MsgReadMembers msgReadMembers = found.get(msgId);
			if (msgReadMembers == null) {
				unknownMsgIds.add(msgId);
			} else {
				// Entries without a read update ID, or with one other than the room's, return
				// their stored lists but are still marked for refetching. Example: with room ID
				// R5, an entry stored with R5 is current and one stored with R4 is refetched.
				if (msgReadMembers.getReadUpdateId() == null) {
					unknownMsgIds.add(msgId);
					data.put(msgId, msgReadMembers.getUserIdDates());
				} else if (!TextUtils.equals(msgReadMembers.getReadUpdateId(), roomReadUpdateId)) {
					unknownMsgIds.add(msgId);
					data.put(msgId, msgReadMembers.getUserIdDates());
				} else {
					data.put(msgId, msgReadMembers.getUserIdDates());
				}
			}
		}
		return data;
	}

	public List<String> getRoomMembers(String roomId) {
		List<String> memberIds = new ArrayList<String>();
		// Lists the other users in the room, not this account; an empty list is returned when none
		// are stored.
		List<PrivateRoomSubscriber> members = DBPrivateRoomSubscriber.getOthersInRoom(db, roomId);
		if (members != null) {
			for (PrivateRoomSubscriber member: members) {
				memberIds.add(member.getOtherUserId());
			}
		}
		return memberIds;
	}

	public Msg getMsg(String roomId, String msgId) {
		return DBMsg.find(db, roomId, msgId);
	}
	
	public Room getRoom(String roomId) {
		return DBSubscribedRoom.getOne(db, roomId);
	}
}
