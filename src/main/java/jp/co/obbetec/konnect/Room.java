/*
 * Holds one chat room's ID, flags, member and unread counts, and display details. The display
 * details live in a separate RoomInfo that callers may replace. The nested PushOption maps
 * notification settings to the codes 0, 1 and 2 and back.
 */
package jp.co.obbetec.konnect;

import junit.framework.Assert;

/**
 * チャットルームを表すクラス。
 * 
 */
public class Room {
	private boolean oneToOne;
	private int subscriberCount;
	private int subscriberLimit;
	private String domainId;
	private String id;
	private RoomInfo roomInfo;
	private boolean privat;
	private int unreadCount;
	private int unreadCount2;
	private String world;

	Room(String id, boolean privat, boolean oneToOne, int subscriberCount,
			int subscriberLimit, String world, String name, String icon,
			String bgImg, String desc, String extra, String tag1, String tag2,
			int unreadCount, int unreadCount2, int msgValidityPeriod, String domainId) {
		this.id = id;
		this.privat = privat;
		this.oneToOne = oneToOne;
		this.subscriberCount = subscriberCount;
		this.subscriberLimit = subscriberLimit;
		this.world = world;
		// tag3 to tag9 and the world of this RoomInfo stay null, because this RoomInfo constructor
		// sets only the first two tags.
		roomInfo = new RoomInfo(name, icon, bgImg, desc, extra, tag1, tag2, msgValidityPeriod);
		this.unreadCount = unreadCount;
		this.unreadCount2 = unreadCount2;
		this.domainId = domainId;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getId() {
		return id;
	}

	/**
	 * チャットルームの情報。
	 */
	public RoomInfo getRoomInfo() {
		return roomInfo;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public int getUnreadCount2() {
		return unreadCount2;
	}

	public String getWorld() {
		return world;
	}

	public boolean isOneToOne() {
		return oneToOne;
	}

	public boolean isPrivate() {
		return privat;
	}

	public void setRoomInfo(RoomInfo roomInfo) {
		this.roomInfo = roomInfo;
	}

	@Override
	public String toString() {
		// toString reads every display field through getRoomInfo, so it throws
		// NullPointerException after setRoomInfo(null).
		return "{id: " + id + ", private: " + privat + ", oneToOne: "
				+ oneToOne + ", subscriberCount: " + subscriberCount
				+ ", subscriberLimit: " + subscriberLimit + ", name: "
				+ getRoomInfo().getName() + ", icon: " + getRoomInfo().getIcon()
				+ ", bgImg: " + getRoomInfo().getBgImg() + ", desc: "
				+ getRoomInfo().getDesc() + ", extra: "
				+ getRoomInfo().getExtra() + ", tag1: " + getRoomInfo().getTag1()
				+ ", tag2: " + getRoomInfo().getTag2()
				+ ", msgValidityPeriod: "
				+ getRoomInfo().getMsgValidityPeriod() + ", unreadCount: "
				+ unreadCount + ", unreadCount2: " + unreadCount2
				+ ", world: " + world + ", domainId: " + domainId + "}";
	}

	/**
	 * ルームのプッシュ通知オプション。
	 */
	public static enum PushOption {
		/**
		 * 通知しない。
		 */
		DISABLE(0),
		/**
		 * 通知する。
		 */
		ALL(1),
		/**
		 * 自分宛てのメッセージのみ通知する。
		 */
		ONLY_TO_ME(2);

		int mCode;

		PushOption(int code) {
			this.mCode = code;
		}

		/**
		 * Compares the code with each constant in turn; for example, 2 gives ONLY_TO_ME. Any other
		 * code calls Assert.fail, which throws AssertionFailedError, so the null after it is not
		 * returned.
		 */
		static PushOption fromCode(final int code) {
			PushOption option;
			if (code == DISABLE.mCode) {
				option = DISABLE;
			} else if (code == ALL.mCode) {
				option = ALL;
			} else if (code == ONLY_TO_ME.mCode) {
				option = ONLY_TO_ME;
			} else {
				Assert.fail();
				option = null;
			}
			return option;
		}
	}
}
