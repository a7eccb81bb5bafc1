/*
 * Static Unity-facing wrapper over the Flurry analytics agent, where most public methods forward
 * their arguments to the matching FlurryAgent call. The logEvent variants turn the agent's record
 * status into a plain int through getStatusValue, so a caller on the Unity side can read the
 * result. endTimedEvent and onPageView also notify the Unity object "FlurryManager" through
 * SendMessage, flattening any parameter map with ConvertParameter first. The class keeps no state
 * of its own and cannot be instantiated.
 */
package jp.co.obraria.unity.flurry;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FlurryAnalytics {
	/**
	 * Private so that the class is used only through its static methods.
	 */
	private FlurryAnalytics() {
	}
	
	/**
	 * Joins the map into key=value pairs separated by '&', copying keys and values as they stand
	 * with no escaping. HashMap iteration has no fixed order, so {a=1, b=2} may give "a=1&b=2" or
	 * "b=2&a=1". A null or empty map gives "".
	 */
	private static String ConvertParameter(final HashMap<String, String> params) {
		String message = "";
		
		if(null == params) {
			return message;
		}
		
		final Set<Map.Entry<String, String>> entrySet = params.entrySet();
		
		int index = 0;
		for(Map.Entry<String, String> entry : entrySet) {
			final String key = entry.getKey();
			final String value = entry.getValue();
			
			// The index check puts '&' before every pair except the first.
			message = message + (0 == index?"":"&") + key + "=" + value;
			
			++index;
		}
		return message;
	}
	
	private static void SendMessage(final String MethodName, final String param) {
		// A null or empty payload is replaced with "end", so Unity always receives a non-empty
		// string. This is what the parameterless endTimedEvent and onPageView send, because they
		// pass "".
		String send_param = (param==null || param.length()==0)?"end":param;
		UnityPlayer.UnitySendMessage("FlurryManager", MethodName, send_param);
	}
	
	private static void SendMessage(final String MethodName, final HashMap<String, String> params) {
		final String message = ConvertParameter(params);
		SendMessage(MethodName, message);
	}
	
	public static void addOrigin(final String originName, final String originVersion) {
		FlurryAgent.addOrigin(originName, originVersion);
	}
	
	public static void addOrigin(final String originName, final String originVersion, final HashMap<String, String> originParameters) {
		FlurryAgent.addOrigin(originName, originVersion, originParameters);
	}
	
	public static void clearLocation() {
		FlurryAgent.clearLocation();
	}
	
	public static void endTimedEvent(final String eventName) {
		FlurryAgent.endTimedEvent(eventName);
		final String message = "";
		SendMessage("OnEndtimeEvent", message);
	}
	
	/**
	 * Reports to Unity as "OnEvent" with the flattened parameters, or with "end" when the map is
	 * null or empty.
	 */
	public static void endTimedEvent(final String eventName, final HashMap<String, String> parameters) {
		FlurryAgent.endTimedEvent(eventName, parameters);
		final String message = ConvertParameter(parameters);
		SendMessage("OnEvent", message);
	}
	
	/**
	 * Maps each record status to a fixed code: failed is -1, log count exceeded is 1, logging
	 * delayed is 2, params count exceeded is 3, recorded is 4, and unique count exceeded is 5. Any
	 * status not listed leaves ret at 0.
	 */
	private static int getStatusValue(final FlurryEventRecordStatus status) {
		int ret = 0;
		switch(status) {
		case kFlurryEventFailed:
			ret = -1;
			break;
		case kFlurryEventRecorded:
			ret = 4;
			break;
		case kFlurryEventLoggingDelayed:
			ret = 2;
			break;
		case kFlurryEventLogCountExceeded:
			ret = 1;
			break;
		case kFlurryEventParamsCountExceeded:
			ret = 3;
			break;
		case kFlurryEventUniqueCountExceeded:
			ret = 5;
			break;
		}
		return ret;
	}
	
	/**
	 * @param context
	 * @param apiKey
	 * Flurryアナリティクスのイベントトラッキング機能を利用するための初期化
	 */
	public static void init(Context context, String apiKey) {
		FlurryAgent.init(context, apiKey);
	}
	
	/**
	 * @param context
	 * @param apiKey
	 * @param is_log
	 * Flurryアナリティクスのイベントトラッキング機能を利用するための初期化
	 * ログ有効
	 */
	public static void init(Context context, String apiKey, boolean is_log) {
		// Same as the two-argument init, followed by applying the log flag. It is equivalent to
		// calling init and then setLogEnabled.
		FlurryAgent.init(context, apiKey);
		FlurryAgent.setLogEnabled(is_log);
	}
	
	
	/**
	 * @param eventId
	 * @return
	 * イベントを記録する
	 */
	public static int logEvent(String eventId) {
		FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId);
		return getStatusValue(status);
	}
	
	/**
	 * @param eventId
	 * @param params
	 * @return
	 * イベントを記録する
	 */
	public static int logEvent(String eventId, HashMap<String, String> params) {
		FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, params);
		return getStatusValue(status);
	}
	
	/**
	 * @param eventId
	 * @param timed
	 * @return
	 * 時間計測付きでイベントを記録する
	 */
	public static int logEvent(String eventId, boolean timed) {
		FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, timed);
		return getStatusValue(status);
	}
	
	/**
	 * @param eventId
	 * @param params
	 * @param timed
	 * @return
	 * 時間計測付きでイベントを記録する
	 */
	public static int logEvent(String eventId, HashMap<String, String> params,  boolean timed) {
		FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, params, timed);
		return getStatusValue(status);
	}
	
	/**
	 * 終了処理
	 * @param context
	 */
	public static void onEndSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
	
	/**
	 * @param errorId
	 * @param message
	 * @param errorClass
	 * エラーを通知
	 */
	public static void onError(String errorId, String message, String errorClass) {
		// Flurry takes a Throwable here, so the error class name is wrapped in a
		// FlurryPluginException instead of being passed as a string.
		FlurryAgent.onError(errorId, message, new FlurryPluginException(errorClass));
	}
	
	/**
	 * ページビューの記録
	 */
	public static void onPageView() {
		FlurryAgent.onPageView();
		final String message = "";
		SendMessage("OnPageView", message);
	}
	
	/**
	 * 開始処理
	 * @param context
	 */
	public static void onStartSession(Context context) {
		FlurryAgent.onStartSession(context);
	}
	
	/**
	 * @param age
	 * ユーザ年齢のセット
	 */
	public static void setAge(int age) {
		FlurryAgent.setAge(age);
	}
	
	/**
	 * @param is_enable
	 * キャプチャーするかどうかの設定
	 */
	public static void setCaptureUncaughtExceptions(boolean is_enable) {
		FlurryAgent.setCaptureUncaughtExceptions(is_enable);
	}
	
	
	/**
	 * @param milliseconds
	 * セッション時間の設定
	 */
	public static void setContinueSessionMillis(long milliseconds) {
		FlurryAgent.setContinueSessionMillis(milliseconds);
	}
	
	
	/**
	 * @param gender
	 * ユーザの性別の設定
	 */
	public static void setGender(byte gender) {
		FlurryAgent.setGender(gender);
	}
	
	
	/**
	 * @param Latitude
	 * @param Longitude
	 * @param HorizontalAccuracy
	 * @param VerticalAccuracy
	 * 位置情報の設定
	 */
	public static void setLocation(float Latitude, float Longitude, int HorizontalAccuracy, int VerticalAccuracy) {
		// The coordinates go straight to setLocation. The two accuracy values travel separately,
		// in a Criteria object handed to setLocationCriteria.
		FlurryAgent.setLocation(Latitude, Longitude);
		final Criteria criteria = new Criteria();
		criteria.setHorizontalAccuracy(HorizontalAccuracy);
		criteria.setVerticalAccuracy(VerticalAccuracy);
		FlurryAgent.setLocationCriteria(criteria);
	}
	
	/**
	 * @param LogEnabled
	 * ログの出力を有効にするかどうかの設定
	 */
	public static void setLogEnabled(final boolean LogEnabled ) {
		FlurryAgent.setLogEnabled(LogEnabled);
	}
	
	/**
	 * @param LogEvents
	 * イベントの記録を有効にするかどうかの設定
	 */
	public static void setLogEvents(final boolean LogEvents ) {
		FlurryAgent.setLogEvents(LogEvents);
	}
	
	/**
	 * @param LogLevel
	 * ログレベルの設定
	 */
	public static void setLogLevel(final int LogLevel ) {
		FlurryAgent.setLogLevel(LogLevel);
	}
	
	/**
	 * @param PulseEnabled
	 * パルス送信を有効するかどうかの設定
	 */
	public static void setPulseEnabled(final boolean PulseEnabled ) {
		FlurryAgent.setPulseEnabled(PulseEnabled);
	}
	
	/**
	 * @param is_enable
	 * 位置情報の送信を有効にするかどうかの設定
	 */
	public static void setReportLocation(final boolean is_enable) {
		FlurryAgent.setReportLocation(is_enable);
	}
	
	/**
	 * @param userId
	 * ユーザIDの設定
	 */
	public static void setUserId(final String userId ) {
		FlurryAgent.setUserId(userId);
	}
	
	/**
	 * @param VersionName
	 * バージョン名の設定
	 */
	public static void setVersionName(final String VersionName ) {
		FlurryAgent.setVersionName(VersionName);
	}

}
