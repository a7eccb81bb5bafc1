/*
 * Holds one scheduled notification's settings and round-trips them through JSON. toJSON writes
 * seven fields under the JSON_ constants, and the JSONObject constructor reads the same seven
 * back; the key is never stored but recomputed as the MD5 of desc, so two alarms with the same
 * desc share a key. Request codes come from one static counter shared by every Alarm. Loading from
 * JSON raises that counter past each loaded code, so saved alarms should be loaded before new ones
 * are built; otherwise a new alarm can take a code that a later-loaded alarm also holds.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled notification. desc names the alarm in the setting list and its MD5 is the key;
 * notificationDesc is the text of the notification. The request code keeps the PendingIntents and
 * notifications of different alarms apart.
 */
public class Alarm {
	private static final String JSON_DESC = "desc";
	private static final String JSON_NOTIFICATION_DESC = "notificationDesc";
	private static final String JSON_TRIGGER_AT_MILLIS = "triggerAtMillis";
	private static final String JSON_INTERVAL_MILLIS = "intervalMillis";
	private static final String JSON_TYPE = "type";
	private static final String JSON_REQUEST_CODE = "requestCode";
	private static final String JSON_IS_ENABLED = "isEnabled";

	// next free request code; raised past every alarm loaded from the file.
	private static int sNextRequestCode = 1;

	private String mKey;
	private String mDesc;
	private String mNotificationDesc;
	private long mTriggerAtMillis;
	private long mIntervalMillis;
	private String mType;
	private int mRequestCode;
	/**
	 * New alarms start enabled; the JSON constructor overwrites this with the stored flag.
	 */
	private boolean mIsEnabled = true;

	public Alarm(String desc, String notificationDesc, long triggerAtMillis, long interval, String type) {
		mKey = Utils.md5(desc);
		mDesc = desc;
		mNotificationDesc = notificationDesc;
		mTriggerAtMillis = triggerAtMillis;
		mIntervalMillis = interval;
		mType = type;
		// Post-increment: with the counter at 4 this alarm gets 4 and the next one built gets 5.
		mRequestCode = sNextRequestCode++;
	}

	public Alarm(JSONObject json) throws JSONException {
		// Each getX call throws JSONException when its name is absent, so all seven fields must be
		// present for a load to succeed.
		mDesc = json.getString(JSON_DESC);
		mKey = Utils.md5(mDesc);
		mNotificationDesc = json.getString(JSON_NOTIFICATION_DESC);
		mTriggerAtMillis = json.getLong(JSON_TRIGGER_AT_MILLIS);
		mIntervalMillis = json.getLong(JSON_INTERVAL_MILLIS);
		mType = json.getString(JSON_TYPE);
		mRequestCode = json.getInt(JSON_REQUEST_CODE);
		mIsEnabled = json.getBoolean(JSON_IS_ENABLED);
		// Math.max keeps the counter above the highest code seen in any load order: loading codes
		// 7 and then 3 leaves it at 8, not 4.
		sNextRequestCode = Math.max(sNextRequestCode, mRequestCode + 1);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_DESC, mDesc);
		json.put(JSON_NOTIFICATION_DESC, mNotificationDesc);
		json.put(JSON_TRIGGER_AT_MILLIS, mTriggerAtMillis);
		json.put(JSON_INTERVAL_MILLIS, mIntervalMillis);
		json.put(JSON_TYPE, mType);
		json.put(JSON_REQUEST_CODE, mRequestCode);
		json.put(JSON_IS_ENABLED, mIsEnabled);
		return json;
	}

	public String getKey() {
		return mKey;
	}

	public String getSettingDescription() {
		return mDesc;
	}

	public String getNotificationDescription() {
		return mNotificationDesc;
	}

	public long getTriggerAtiMillis() {
		return mTriggerAtMillis;
	}

	public void setTriggerAtiMillis(long triggerAtMillis) {
		mTriggerAtMillis = triggerAtMillis;
	}

	public long getIntervalMillis() {
		return mIntervalMillis;
	}

	public String getType() {
		return mType;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public boolean isIsEnabled() {
		return mIsEnabled;
	}

	public void setIsEnabled(boolean isEnabled) {
		mIsEnabled = isEnabled;
	}

	@Override
	public String toString() {
		return "Alarm[" + mDesc + ", type = " + mType + ", triggerAtMillis = " + mTriggerAtMillis
				+ ", interval = " + mIntervalMillis + ", requestCode = " + mRequestCode
				+ ", enabled = " + mIsEnabled + "]";
	}
}
