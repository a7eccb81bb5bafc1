/*
 * Holds one account's push notification settings and converts them to and from JSON. fromJson
 * fills every field, defaulting the three flags to true and the two pause values to 0 when a key
 * is absent, so a freshly parsed object has no nulls. Setters may put nulls back, and toJson then
 * leaves those keys out.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountConfig {
	
	private Boolean pushEnabled;
	private Boolean pushMessageBody;
	private Boolean pushBadge;
	private Long pushPauseTime;
	private Integer pushPauseSec;
	
	static AccountConfig fromJson(JSONObject json) {
		
		AccountConfig config = new AccountConfig();

		// Missing keys, or values that can't be read as the requested type, fall back to these
		// defaults, so an empty object gives all pushes enabled and no pause.
		config.pushEnabled = json.optBoolean("pushEnabled", true);
		config.pushMessageBody = json.optBoolean("pushMessageBody", true);
		config.pushBadge = json.optBoolean("pushBadge", true);
		config.pushPauseTime = json.optLong("pushPauseTime", 0);
		config.pushPauseSec = json.optInt("pushPauseSec", 0);	
		
		return config;
	}
	
    public Integer getPushPauseSec() {
		return pushPauseSec;
	}
	
    public Long getPushPauseTime() {
		return pushPauseTime;
	}

	public Boolean isPushBadge() {
		return pushBadge;
	}
	
	public Boolean isPushEnabled() {
		return pushEnabled;
	}

	public Boolean isPushMessageBody() {
		return pushMessageBody;
	}

	public void setPushBadge(Boolean pushBadge) {
		this.pushBadge = pushBadge;
	}
	
	public void setPushEnabled(Boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}
	
	public void setPushMessageBody(Boolean pushMessageBody) {
		this.pushMessageBody = pushMessageBody;
	}
	
	public void setPushPauseSec(Integer pushPauseSec) {
		this.pushPauseSec = pushPauseSec;
	}
	public void setPushPauseTime(Long pushPauseTime) {
		this.pushPauseTime = pushPauseTime;
	}
	
	
	void toJson(JSONObject json) throws JSONException {
		
		// Each value is written as its string form rather than as a JSON boolean or number. For
		// example, true becomes "true" and a pushPauseSec of 30 becomes "30".
		if (pushEnabled != null) {
			json.put("pushEnabled", pushEnabled+"");
		}
		
		if (pushMessageBody != null) {
			json.put("pushMessageBody", pushMessageBody+"");
		}
		
		if (pushBadge != null) {
			json.put("pushBadge", pushBadge+"");
		}
		
		if (pushPauseTime != null) {
			json.put("pushPauseTime", pushPauseTime+"");
		}
		if (pushPauseSec != null) {
			json.put("pushPauseSec", pushPauseSec+"");
		}
	}
}
