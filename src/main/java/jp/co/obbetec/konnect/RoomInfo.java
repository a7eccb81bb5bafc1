/*
 * Holds a chat room's display data: name, icon, background image, description, extra data, nine
 * tags and a message validity period. It also holds an ID and world, which are set only from JSON
 * or by setters. Callers build it from values, or it is parsed from a JSON object, and putTo
 * writes it back into a JSON object. Reading treats every key as optional, and writing skips null
 * fields, so a partly filled instance writes only what it holds.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャットルームの情報。
 */
public class RoomInfo {
	private String bgImg;
	private String desc;
	private String extra;
	private String icon;
	private String id;
	private String name;
	private String world;
	private String tag1, tag2, tag3, tag4, tag5, tag6, tag7, tag8, tag9;
	private int msgValidityPeriod;

	/**
	 * Every string starts null and the period 0, so putTo writes nothing for a bare instance.
	 */
	public RoomInfo() {
		super();
	}

	/**
	 * @param name チャットルームの名前。
	 * @param icon チャットルームのアイコン。
	 * @param bgImg チャットルームの背景。
	 * @param desc チャットルームの説明。
	 * @param extra チャットルームに付加するデータ。
	 * @param msgValidityPeriod メッセージの有効期間。
	 */
	public RoomInfo(String name, String icon, String bgImg, String desc,
			String extra, final int msgValidityPeriod) {
		// Every field goes through its setter, so construction and later edits take the same path;
		// the ID, world and all tags stay null.
		this();
		this.setName(name);
		this.setIcon(icon);
		this.setBgImg(bgImg);
		this.setDesc(desc);
		this.setExtra(extra);
		this.setMsgValidityPeriod(msgValidityPeriod);
	}

	/**
	 * @param name チャットルームの名前。
	 * @param icon チャットルームのアイコン。
	 * @param bgImg チャットルームの背景。
	 * @param desc チャットルームの説明。
	 * @param extra チャットルームに付加するデータ。
	 * @param tag1 1つ目のタグ。
	 * @param tag2 2つ目のタグ。
	 * @param msgValidityPeriod メッセージの有効期間。
	 */
	public RoomInfo(final String name, final String icon, final String bgImg, final String desc,
			final String extra, final String tag1, final String tag2, final int msgValidityPeriod) {
		// Only tag1 and tag2 are added; tag3 to tag9 remain null, so putTo leaves them out.
		this(name, icon, bgImg, desc, extra, msgValidityPeriod);
		this.setTag1(tag1);
		this.setTag2(tag2);
	}

	RoomInfo(JSONObject info) throws JSONException {
		// The null fallback keeps a missing key null instead of an empty string, and putTo then
		// skips it, so a parsed object writes back only the keys it was given.
		setWorld(info.optString("world", null));
		setId(info.optString("roomId", null));
		setName(info.optString("name", null));
		setIcon(info.optString("icon", null));
		setBgImg(info.optString("bgImg", null));
		setDesc(info.optString("desc", null));
		setExtra(info.optString("extra", null));
		setTag1(info.optString("tag1", null));
		setTag2(info.optString("tag2", null));
		setTag3(info.optString("tag3", null));
		setTag4(info.optString("tag4", null));
		setTag5(info.optString("tag5", null));
		setTag6(info.optString("tag6", null));
		setTag7(info.optString("tag7", null));
		setTag8(info.optString("tag8", null));
		setTag9(info.optString("tag9", null));
		// A missing or non-numeric period becomes 0, which putTo then leaves out.
		setMsgValidityPeriod(info.optInt("msgValidityPeriod"));
	}

	/**
	 * Adds the key only for a non-null value. A key already in the object is left as it is when
	 * the value is null.
	 */
	private void putTo(final JSONObject info, final String key,
			final String value) throws JSONException {
		if (value != null) {
			info.put(key, value);
		}
	}

	/**
	 * チャットルームの背景。
	 */
	public String getBgImg() {
		return bgImg;
	}

	/**
	 * チャットルームの説明。
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * チャットルームに付加するデータ。
	 */
	public String getExtra() {
		return extra;
	}

	/**
	 * チャットルームのアイコン。
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * チャットルームのID。
	 */
	public String getId() {
		return id;
	}

	/**
	 * メッセージの有効期間。
	 */
	public int getMsgValidityPeriod() {
		return msgValidityPeriod;
	}

	/**
	 * チャットルームの名前。
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return tag1
	 */
	public String getTag1() {
		return tag1;
	}

	/**
	 * @return tag2
	 */
	public String getTag2() {
		return tag2;
	}

	/**
	 * @return tag3
	 */
	public String getTag3() {
		return tag3;
	}

	/**
	 * @return tag4
	 */
	public String getTag4() {
		return tag4;
	}

	/**
	 * @return tag5
	 */
	public String getTag5() {
		return tag5;
	}

	/**
	 * @return tag6
	 */
	public String getTag6() {
		return tag6;
	}

	/**
	 * @return tag7
	 */
	public String getTag7() {
		return tag7;
	}

	/**
	 * @return tag8
	 */
	public String getTag8() {
		return tag8;
	}

	/**
	 * @return tag9
	 */
	public String getTag9() {
		return tag9;
	}

	String getWorld() {
		return world;
	}

	/**
	 * Writes the display fields only; id and world are never written. A period of 0 or less is
	 * left out. For example, name "Lobby" with period 0 produces {"name":"Lobby"}.
	 */
	void putTo(final JSONObject info) throws JSONException {
		putTo(info, "name", getName());
		putTo(info, "icon", getIcon());
		putTo(info, "bgImg", getBgImg());
		putTo(info, "desc", getDesc());
		putTo(info, "extra", getExtra());
		putTo(info, "tag1", getTag1());
		putTo(info, "tag2", getTag2());
		putTo(info, "tag3", getTag3());
		putTo(info, "tag4", getTag4());
		putTo(info, "tag5", getTag5());
		putTo(info, "tag6", getTag6());
		putTo(info, "tag7", getTag7());
		putTo(info, "tag8", getTag8());
		putTo(info, "tag9", getTag9());
		if (getMsgValidityPeriod() > 0) {
			info.put("msgValidityPeriod", getMsgValidityPeriod());
		}
	}

	/**
	 * @param bgImg チャットルームの背景。
	 */
	public void setBgImg(String bgImg) {
		this.bgImg = bgImg;
	}

	/**
	 * @param desc チャットルームの説明。
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @param extra チャットルームに付加するデータ。
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * @param icon チャットルームのアイコン。
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * @param id チャットルームのID。
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param msgValidityPeriod メッセージの有効期間。
	 */
	public void setMsgValidityPeriod(final int msgValidityPeriod) {
		this.msgValidityPeriod = msgValidityPeriod;
	}

	/**
	 * @param name チャットルームの名前。
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param tag1 1つ目のタグ。
	 */
	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	/**
	 * @param tag2 2つ目のタグ。
	 */
	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	/**
	 * @param tag3 3つ目のタグ。
	 */
	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}

	/**
	 * @param tag4 4つ目のタグ。
	 */
	public void setTag4(String tag4) {
		this.tag4 = tag4;
	}

	/**
	 * @param tag5 5つ目のタグ。
	 */
	public void setTag5(String tag5) {
		this.tag5 = tag5;
	}

	/**
	 * @param tag6 6つ目のタグ。
	 */
	public void setTag6(String tag6) {
		this.tag6 = tag6;
	}

	/**
	 * @param tag7 7つ目のタグ。
	 */
	public void setTag7(String tag7) {
		this.tag7 = tag7;
	}

	/**
	 * @param tag8 8つ目のタグ。
	 */
	public void setTag8(String tag8) {
		this.tag8 = tag8;
	}

	/**
	 * @param tag9 9つ目のタグ。
	 */
	public void setTag9(String tag9) {
		this.tag9 = tag9;
	}

	/**
	 * setWorld and getWorld are package-private, so only this package sets or reads the world,
	 * unlike the public setId.
	 */
	void setWorld(String world) {
		this.world = world;
	}
}
