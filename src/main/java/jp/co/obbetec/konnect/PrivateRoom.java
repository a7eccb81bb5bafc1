/*
 * Parses a room summary from a JSON object into fields and a list of latest messages. Each message
 * attribute arrives as its own array, and index i of every array describes the i-th message. The
 * constructor combines them into Msg objects through Msg.createMsg. Required keys and arrays throw
 * JSONException when missing, while the optional arrays fall back to per-field defaults.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PrivateRoom {
	private boolean isPrivate;
	private boolean oneToOne;
	private int unreadCount;
	private int unreadCount2;
	private String domainId;
	private String id;
	private String world;
	private String readUpdateId;
	private List<Msg> latestMsgs;
	private List<String> otherUserIds;
	private List<Boolean> otherUserOnlines;

	public PrivateRoom(JSONObject o) throws JSONException {
		id = o.getString("id");
		// A room without the "private" key counts as private.
		isPrivate = o.optBoolean("private", true);
		oneToOne = o.getBoolean("oneToOne");
		unreadCount = o.getInt("clientUnreadCount");
		unreadCount2 = o.optInt("clientUnreadCount2", 0);
		// The one-argument optString returns an empty string, not null, when world, domainId or
		// readUpdateId is missing.
		world = o.optString("world");
		domainId = o.optString("domainId");
		readUpdateId = o.optString("readUpdateId");
		otherUserIds = Util.convertJSONStringArray(o
				.getJSONArray("otherUserIds"));
		otherUserOnlines = Util.convertJSONBooleanArray(o
				.getJSONArray("otherUserOnlines"));

		List<String> latestMsgIds = Util.convertJSONStringArray(o
				.getJSONArray("latestMsgIds"));
		List<String> latestMsgUserIds = Util.convertJSONStringArray(o
				.getJSONArray("latestMsgUserIds"));
		List<String> latestMsgBodies = Util.convertJSONStringArray(o
				.getJSONArray("latestMsgBodies"));
		// Each optional array stays null when its key is absent. The loop below then passes "" or
		// 0 for that field on every message.
		List<String> latestMsgTypes = null;
		if (o.has("latestMsgTypes")) {
			latestMsgTypes = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgTypes"));
		}
		List<String> latestMsgData = null;
		if (o.has("latestMsgData")) {
			latestMsgData = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgData"));
		}
		List<String> latestMsgToUsers = null;
		if (o.has("latestMsgToUsers")) {
			latestMsgToUsers = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgToUsers"));
		}
		List<String> latestMsgReMsgs = null;
		if (o.has("latestMsgReMsgs")) {
			latestMsgReMsgs = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgReMsgs"));
		}
		List<Integer> latestMsgSystems = null;
		if (o.has("latestMsgSystems")) {
			latestMsgSystems = Util.convertJSONIntegerArray(o
					.getJSONArray("latestMsgSystems"));
		}
		List<Integer> latestMsgReads = null;
		if (o.has("latestMsgReads")) {
			latestMsgReads = Util.convertJSONIntegerArray(o
					.getJSONArray("latestMsgReads"));
		}
		List<String> latestMsgOriginMsgs = null;
		if (o.has("latestMsgOriginMsgs")) {
			latestMsgOriginMsgs = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgOriginMsgs"));
		}
		List<String> latestMsgExtras = null;
		if (o.has("latestMsgExtras")) {
			latestMsgExtras = Util.convertJSONStringArray(o
					.getJSONArray("latestMsgExtras"));
		}

		latestMsgs = new ArrayList<Msg>();
		// The message count comes from latestMsgIds alone. Every other array that is present must
		// be at least that long, or get(i) throws IndexOutOfBoundsException. For example, two IDs
		// with only one body throws on the second message.
		for (int i = 0; i < latestMsgIds.size(); i++) {
			// The room's own id is passed as every message's room ID.
			Msg m = Msg.createMsg(latestMsgIds.get(i), id, latestMsgUserIds.get(i), latestMsgBodies.get(i),
					latestMsgTypes == null ? "" : latestMsgTypes.get(i), latestMsgData == null ? "" : latestMsgData.get(i),
					Util.split(latestMsgToUsers == null ? "" : latestMsgToUsers.get(i), ","),
					latestMsgReMsgs == null ? "" : latestMsgReMsgs.get(i),
					latestMsgSystems == null ? 0 : latestMsgSystems.get(i),
					latestMsgReads == null ? 0 : latestMsgReads.get(i),
					latestMsgOriginMsgs == null ? "" : latestMsgOriginMsgs.get(i),
					0,
					latestMsgExtras == null ? "" : latestMsgExtras.get(i));
			latestMsgs.add(m);
		}
	}

	public String getDomainId() {
		return domainId;
	}

	public String getId() {
		return id;
	}

	public List<Msg> getLatestMsgs() {
		return latestMsgs;
	}

	public List<String> getOtherUserIds() {
		return otherUserIds;
	}

	public List<Boolean> getOtherUserOnlines() {
		return otherUserOnlines;
	}

	public String getReadUpdateId() {
		return readUpdateId;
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
		return isPrivate;
	}

	@Override
	public String toString() {
		// readUpdateId and the private flag are not included in this text.
		return "{id: " + id + ", oneToOne: " + oneToOne + ", unreadCount: "
				+ unreadCount + ", unreadCount2: " + unreadCount2 + ", world: "
				+ world + ", domainId: " + domainId + ", otherUserIds: "
				+ otherUserIds + ", otherUserOnlines: " + otherUserOnlines
				+ ", latestMsgs: " + latestMsgs + "}";
	}
}
