/*
 * Replacement for the KONNECT chat server (which can't be had here): the accounts, rooms, messages,
 * reads and files of the chat, kept in memory, answering the requests of the SDK's KONNECTClient and
 * sending it the server's events. ChatServer carries it over WebSocket and HTTP. Its public methods
 * are the operator's settings: maintenance, suspended users, closed contracts (by tenant id), NG
 * words, public rooms and public files.
 */
package konnectserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService {
	static final String VERSION = "1.0.0-replacement";
	private static final int LATEST_MSGS_AT_LOGIN = 20;
	private static final String[] INFO_FIELDS = {"name", "icon", "bgImg", "desc", "extra",
			"tag1", "tag2", "tag3", "tag4", "tag5", "tag6", "tag7", "tag8", "tag9"};
	private static final String[] CONFIG_FIELDS = {"pushEnabled", "pushMessageBody", "pushBadge", "pushPauseTime", "pushPauseSec"};

	/** One client connection. */
	interface Session {
		void send(String text);
	}

	private static class User {
		final String id;
		final String password;
		final String tenantId;
		final String cookie = UUID.randomUUID().toString();
		boolean suspended;
		boolean pushEnabled = true;
		long lastLoggedIn;
		long lastLoggedOut;
		String pushToken;
		final Set<String> blockees = new LinkedHashSet<>();
		final JSONObject config = new JSONObject();

		User(String id, String password, String tenantId) {
			this.id = id;
			this.password = password;
			this.tenantId = tenantId;
		}
	}

	private static class Room {
		final String id;
		final boolean isPrivate;
		final boolean oneToOne;
		final String world;
		final JSONObject info = new JSONObject();
		final List<String> members = new ArrayList<>();
		final List<Message> history = new ArrayList<>();
		/** Per member: { unread count, unread count of messages addressed to the member }. */
		final Map<String, int[]> unread = new HashMap<>();
		final Map<String, Integer> pushStatus = new HashMap<>();
		String readUpdateId = "";
		long updated = System.currentTimeMillis();
		byte[] icon;
		byte[] bgImg;

		Room(String id, boolean isPrivate, boolean oneToOne, String world) {
			this.id = id;
			this.isPrivate = isPrivate;
			this.oneToOne = oneToOne;
			this.world = world;
		}

		void addMember(String userId) {
			if (!members.contains(userId)) {
				members.add(userId);
				unread.put(userId, new int[2]);
			}
		}
	}

	private static class Message {
		String id, roomId, userId, body, type, data, toUsers, reMsg, originMsg, extra;
		int system;
		int read;
		final Map<String, Long> readers = new LinkedHashMap<>();
	}

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private final Map<Session, String> sessions = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, byte[]> publicFiles = new HashMap<>();
	private final List<Object[]> outbox = new ArrayList<>();
	private final Set<String> ngWords = new LinkedHashSet<>();
	private final Set<String> closedContracts = new HashSet<>();
	private boolean maintenance;
	private long counter;

	// ---- the server operator's settings ----

	public synchronized void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	public synchronized void suspendUser(String userId) {
		User user = users.get(userId);
		if (user != null) {
			user.suspended = true;
		}
	}

	/** Logins for this tenant id are refused with error 1 (the contract is closed). */
	public synchronized void closeContract(String tenantId) {
		closedContracts.add(tenantId);
	}

	/** Messages and room info containing one of these words are refused with error 501. */
	public synchronized void setNgWords(String... words) {
		ngWords.clear();
		ngWords.addAll(Arrays.asList(words));
	}

	/** Returns the new public room's id. */
	public synchronized String createPublicRoom(String world, String name) {
		Room room = new Room(newId(), false, false, world);
		put(room.info, "name", name);
		rooms.put(room.id, room);
		return room.id;
	}

	public synchronized void putPublicFile(String dir, String fileId, byte[] data) {
		publicFiles.put(dir + "/" + fileId, data);
	}

	public synchronized String getPushToken(String userId) {
		User user = users.get(userId);
		return user == null ? null : user.pushToken;
	}

	// ---- WebSocket ----

	/** A request; its reply goes back first, then the events it caused. */
	synchronized void onMessage(Session session, String text) {
		JSONObject request;
		try {
			request = new JSONObject(text);
		} catch (JSONException e) {
			return; // the client's heartbeat "h"
		}
		JSONObject reply = new JSONObject();
		put(reply, "seq", request.optInt("seq"));
		String tag = request.optString("tag");
		User me = users.get(sessions.get(session));
		int error;
		try {
			if (tag.equals("login")) {
				error = login(session, request, reply);
			} else if (me == null) {
				error = 100;
			} else {
				error = handle(me, tag, request, reply);
			}
		} catch (RuntimeException e) {
			error = 150;
		}
		put(reply, "error", error);
		session.send(reply.toString());
		flush();
	}

	synchronized void onClose(Session session) {
		String userId = sessions.remove(session);
		if (userId != null && !sessions.containsValue(userId)) {
			users.get(userId).lastLoggedOut = System.currentTimeMillis() / 1000;
			notifyPresence(userId, "onPrivateRoomUserOffline");
		}
		flush();
	}

	/** Sends the queued events. */
	private void flush() {
		for (Object[] event : outbox) {
			((Session) event[0]).send((String) event[1]);
		}
		outbox.clear();
	}

	private int handle(User me, String tag, JSONObject req, JSONObject reply) {
		String roomId = req.optString("roomId");
		Room room = rooms.get(roomId);
		switch (tag) {
			case "chat":
				return chat(me, room, req, reply);
			case "latestMsgs":
				return latestMsgs(me, room, req, reply);
			case "read":
				return read(me, room, req.optString("msgId"));
			case "unsubscribe":
				return unsubscribe(me, room);
			case "create11PrivateRoom":
				return create11PrivateRoom(me, req, reply);
			case "createGroupPrivateRoom":
				return createGroupPrivateRoom(me, req, reply);
			case "addUsersToGroupPrivateRoom":
				return addUsers(me, room, req, reply);
			case "getRoomsInfo":
				return getRoomsInfo(req, reply);
			case "setRoomInfo":
				return setRoomInfo(me, room, req);
			case "findPublicRooms":
				return findPublicRooms(req, reply);
			case "subscribePublicRoom":
				if (room == null || room.isPrivate) {
					return 102;
				}
				room.addMember(me.id);
				return 0;
			case "otherUserInfo":
				return otherUserInfo(req, reply);
			case "msgReadMembers":
				return msgReadMembers(me, room, req, reply);
			case "getAccountConfig":
				for (String field : CONFIG_FIELDS) {
					put(reply, field, me.config.opt(field));
				}
				return 0;
			case "setAccountConfig":
				return setAccountConfig(me, req);
			case "getSubscriptionStatus":
				return getSubscriptionStatus(me, req, reply);
			case "setSubscriptionStatus":
				return setSubscriptionStatus(me, room, req.optInt("pushStatus", -1));
			case "enablePush":
			case "disablePush":
				me.pushEnabled = tag.equals("enablePush");
				return 0;
			case "registerPushToken":
				me.pushToken = new String(Base64.getMimeDecoder().decode(req.optString("token")));
				return 0;
			case "modifyMsg":
			case "deleteMsg":
				return changeMsg(me, tag.equals("deleteMsg"), req);
			case "clearUnreadCount":
				if (room == null) {
					return 102;
				}
				Arrays.fill(room.unread.getOrDefault(me.id, new int[2]), 0);
				return 0;
			case "blockUser":
				me.blockees.add(req.optString("userId"));
				return 0;
			case "unblockUser":
				me.blockees.remove(req.optString("userId"));
				return 0;
			default:
				return 151;
		}
	}

	// ---- requests ----

	/** The first login of a user id creates the account with that password. */
	private int login(Session session, JSONObject req, JSONObject reply) {
		if (maintenance) {
			return 50;
		}
		if (closedContracts.contains(req.optString("tenantId"))) {
			return 1;
		}
		String userId = req.optString("userId");
		if (userId.isEmpty()) {
			return 101;
		}
		User me = users.get(userId);
		if (me == null) {
			me = new User(userId, req.optString("password"), req.optString("tenantId"));
			users.put(userId, me);
		} else if (!me.password.equals(req.optString("password"))) {
			return 2;
		}
		if (me.suspended) {
			return 3;
		}
		// the work queued while the client was offline
		for (String roomId : split(req.optString("unsubscribeRoomIds"))) {
			unsubscribe(me, rooms.get(roomId));
		}
		for (String roomId : split(req.optString("clearClientUnreadCountRoomIds"))) {
			Room room = rooms.get(roomId);
			if (room != null && room.unread.containsKey(me.id)) {
				Arrays.fill(room.unread.get(me.id), 0);
			}
		}
		boolean wasOnline = sessions.containsValue(userId);
		sessions.put(session, userId);
		me.lastLoggedIn = System.currentTimeMillis() / 1000;
		put(reply, "version", VERSION);
		put(reply, "cookie", me.cookie);
		put(reply, "chatEnabled", true);
		put(reply, "pushEnabled", me.pushEnabled);
		put(reply, "domainId", me.tenantId);
		put(reply, "blockeeIds", new JSONArray(me.blockees));
		JSONArray privateRooms = new JSONArray();
		for (Room room : rooms.values()) {
			if (room.members.contains(userId)) {
				privateRooms.put(roomJson(room, me));
			}
		}
		put(reply, "privateRooms", privateRooms);
		if (!wasOnline) {
			notifyPresence(userId, "onPrivateRoomUserOnline");
		}
		return 0;
	}

	private int chat(User me, Room room, JSONObject req, JSONObject reply) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		if (containsNgWord(req.optString("body"))) {
			return 501;
		}
		Message msg = newMessage(room, me.id, 0, null);
		msg.body = req.optString("body");
		msg.type = req.optString("type", null);
		msg.data = req.optString("data", null);
		msg.toUsers = req.optString("toUsers", null);
		msg.reMsg = req.optString("reMsg", null);
		msg.extra = req.optString("extra", null);
		List<String> toUsers = split(msg.toUsers);
		for (String member : room.members) {
			if (!member.equals(me.id) && !blocks(member, me.id)) {
				room.unread.get(member)[0]++;
				if (toUsers.contains(member)) {
					room.unread.get(member)[1]++;
				}
			}
		}
		put(reply, "msgId", msg.id);
		deliver(room, msg);
		return 0;
	}

	/** Newest first, older than olderThanId when it is given. */
	private int latestMsgs(User me, Room room, JSONObject req, JSONObject reply) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		put(reply, "roomId", room.id);
		putMsgs(reply, "msg", latest(room, req.optString("olderThanId", null), req.optInt("limit", LATEST_MSGS_AT_LOGIN)));
		return 0;
	}

	/** Each message read by someone other than its sender gets a read notice and new read members. */
	private int read(User me, Room room, String msgIds) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		for (String msgId : split(msgIds)) {
			Message msg = find(room, msgId);
			if (msg == null || msg.system != 0 || msg.userId.equals(me.id) || msg.readers.containsKey(me.id)) {
				continue;
			}
			msg.readers.put(me.id, System.currentTimeMillis());
			room.readUpdateId = newId();
			Message notice = newMessage(room, me.id, 3, msg.id);
			notice.read = msg.readers.size();
			deliver(room, notice);
			JSONObject event = event("onMsgReadMembersChanged", room.id);
			put(event, "readUpdateId", room.readUpdateId);
			put(event, "msgId", msg.id);
			put(event, "userIdsAndTimestamps", readers(msg));
			send(room.members, event);
		}
		return 0;
	}

	private int unsubscribe(User me, Room room) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		room.members.remove(me.id);
		room.unread.remove(me.id);
		deliver(room, newMessage(room, me.id, 2, null));
		JSONObject event = event("onPrivateRoomUserRemoved", room.id);
		put(event, "userId", me.id);
		send(room.members, event);
		return 0;
	}

	/** An existing 1:1 room of the two users in that world is handed back. */
	private int create11PrivateRoom(User me, JSONObject req, JSONObject reply) {
		String partner = req.optString("userId");
		String world = req.optString("world");
		if (partner.isEmpty() || partner.equals(me.id)) {
			return 160;
		}
		Room room = null;
		for (Room r : rooms.values()) {
			if (r.oneToOne && r.world.equals(world) && r.members.contains(me.id) && r.members.contains(partner)) {
				room = r;
			}
		}
		if (room == null) {
			room = newPrivateRoom(me, true, world, Collections.singletonList(partner), req);
		}
		put(reply, "roomId", room.id);
		put(reply, "online", sessions.containsValue(partner));
		return 0;
	}

	private int createGroupPrivateRoom(User me, JSONObject req, JSONObject reply) {
		List<String> others = new ArrayList<>(new LinkedHashSet<>(split(req.optString("userIds"))));
		others.remove(me.id);
		Room room = newPrivateRoom(me, false, req.optString("world"), others, req);
		put(reply, "roomId", room.id);
		put(reply, "userIds", String.join(",", others));
		put(reply, "onlines", onlines(others));
		return 0;
	}

	private int addUsers(User me, Room room, JSONObject req, JSONObject reply) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		if (room.oneToOne || !room.isPrivate) {
			return 160;
		}
		List<String> added = new ArrayList<>();
		for (String userId : new LinkedHashSet<>(split(req.optString("userIds")))) {
			if (room.members.contains(userId)) {
				continue;
			}
			for (String member : room.members) {
				if (!member.equals(me.id)) {
					JSONObject event = event("onPrivateRoomUserAdded", room.id);
					put(event, "userId", userId);
					put(event, "online", sessions.containsValue(userId));
					put(event, "adderUserId", me.id);
					send(Collections.singletonList(member), event);
				}
			}
			room.addMember(userId);
			sendMeAdded(room, userId, me.id);
			Message joined = newMessage(room, userId, 1, null);
			joined.body = me.id;
			deliver(room, joined);
			added.add(userId);
		}
		if (added.isEmpty()) {
			return 160;
		}
		put(reply, "userIds", String.join(",", added));
		put(reply, "onlines", onlines(added));
		return 0;
	}

	private int getRoomsInfo(JSONObject req, JSONObject reply) {
		JSONArray infos = new JSONArray();
		for (String roomId : req.optString("roomIds").split(",", -1)) {
			Room room = rooms.get(roomId);
			if (room == null) {
				return 102;
			}
			infos.put(infoJson(room, new JSONObject()));
		}
		put(reply, "roomsInfo", infos);
		return 0;
	}

	/** Only the fields given change. */
	private int setRoomInfo(User me, Room room, JSONObject req) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		for (String field : INFO_FIELDS) {
			if (containsNgWord(req.optString(field))) {
				return 501;
			}
		}
		for (String field : INFO_FIELDS) {
			if (req.has(field)) {
				put(room.info, field, req.optString(field));
			}
		}
		if (req.has("msgValidityPeriod")) {
			put(room.info, "msgValidityPeriod", req.optInt("msgValidityPeriod"));
		}
		room.updated = System.currentTimeMillis();
		send(room.members, infoJson(room, event("onRoomInfoUpdated", room.id)));
		return 0;
	}

	/** Public rooms of the world whose info equals every field given, by update time. */
	private int findPublicRooms(JSONObject req, JSONObject reply) {
		List<Room> found = new ArrayList<>();
		for (Room room : rooms.values()) {
			boolean matches = !room.isPrivate && (!req.has("world") || room.world.equals(req.optString("world")))
					&& room.updated / 1000 >= req.optLong("fromTime", 0) && room.updated / 1000 <= req.optLong("toTime", Long.MAX_VALUE);
			for (String field : INFO_FIELDS) {
				matches &= !req.has(field) || req.optString(field).equals(room.info.optString(field, null));
			}
			if (matches) {
				found.add(room);
			}
		}
		found.sort((a, b) -> Long.compare(a.updated, b.updated));
		if (!req.optBoolean("sortAsc", false)) {
			Collections.reverse(found);
		}
		JSONArray roomIds = new JSONArray();
		int skip = req.optInt("skipNum", 0);
		int limit = req.optInt("limit", found.size());
		for (int i = skip; i < found.size() && i < skip + limit; i++) {
			roomIds.put(found.get(i).id);
		}
		put(reply, "roomIds", roomIds);
		return 0;
	}

	private int otherUserInfo(JSONObject req, JSONObject reply) {
		JSONArray infos = new JSONArray();
		for (String userId : split(req.optString("userIds"))) {
			User user = users.get(userId);
			JSONObject info = new JSONObject();
			put(info, "userId", userId);
			put(info, "exist", user != null);
			put(info, "everLoggedIn", user != null && user.lastLoggedIn > 0);
			put(info, "chatEnabled", user != null && !user.suspended);
			put(info, "lastLoggedIn", user == null ? 0 : user.lastLoggedIn);
			put(info, "lastLoggedOut", user == null ? 0 : user.lastLoggedOut);
			infos.put(info);
		}
		put(reply, "users", infos);
		return 0;
	}

	private int msgReadMembers(User me, Room room, JSONObject req, JSONObject reply) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		JSONArray msgs = new JSONArray();
		for (String msgId : split(req.optString("msgIds"))) {
			Message msg = find(room, msgId);
			if (msg != null) {
				JSONObject item = new JSONObject();
				put(item, "id", msg.id);
				put(item, "userIdsAndTimestamps", readers(msg));
				msgs.put(item);
			}
		}
		put(reply, "readUpdateId", room.readUpdateId);
		put(reply, "msgs", msgs);
		return 0;
	}

	/** The client sends every value as text: "true", "30". */
	private int setAccountConfig(User me, JSONObject req) {
		for (String field : CONFIG_FIELDS) {
			if (req.has(field)) {
				String value = req.optString(field);
				put(me.config, field, field.startsWith("pushPause") ? (Object) Long.parseLong(value) : (Object) Boolean.parseBoolean(value));
			}
		}
		return 0;
	}

	private int getSubscriptionStatus(User me, JSONObject req, JSONObject reply) {
		JSONArray statuses = new JSONArray();
		for (String roomId : split(req.optString("roomIds"))) {
			Room room = rooms.get(roomId);
			if (room == null) {
				return 102;
			}
			JSONObject status = new JSONObject();
			put(status, "roomId", roomId);
			put(status, "pushStatus", room.pushStatus.getOrDefault(me.id, 1));
			statuses.put(status);
		}
		put(reply, "rooms", statuses);
		return 0;
	}

	private int setSubscriptionStatus(User me, Room room, int pushStatus) {
		int error = check(me, room);
		if (error != 0) {
			return error;
		}
		if (pushStatus < 0 || pushStatus > 2) {
			return 150;
		}
		room.pushStatus.put(me.id, pushStatus);
		return 0;
	}

	/** Only the sender changes a message; the change goes to the room as a system message. */
	private int changeMsg(User me, boolean delete, JSONObject req) {
		String msgId = req.optString("msgId");
		Message msg = null;
		for (Room room : rooms.values()) {
			msg = msg != null ? msg : find(room, msgId);
		}
		if (msg == null || msg.system != 0) {
			return 150;
		}
		Room room = rooms.get(msg.roomId);
		int error = check(me, room);
		if (error != 0 || !msg.userId.equals(me.id)) {
			return error != 0 ? error : 160;
		}
		if (!delete && containsNgWord(req.optString("body"))) {
			return 501;
		}
		Message change = newMessage(room, me.id, delete ? 4 : 5, msg.id);
		if (!delete) {
			change.body = req.optString("body");
			change.type = req.optString("type", null);
			change.data = req.optString("data", null);
			change.toUsers = req.optString("toUsers", null);
			change.reMsg = req.optString("reMsg", null);
			change.extra = req.optString("extra", null);
		}
		deliver(room, change);
		return 0;
	}

	// ---- HTTP (userapi) ----

	/** Returns the user whose login cookie this is, or null. */
	synchronized String authenticate(String userId, String cookie) {
		User user = users.get(userId);
		return user != null && user.cookie.equals(cookie) ? userId : null;
	}

	synchronized String storeFile(byte[] data) {
		String fileId = newId();
		files.put(fileId, data);
		return fileId;
	}

	synchronized byte[] file(String fileId) {
		return files.get(fileId);
	}

	synchronized byte[] publicFile(String dir, String fileId) {
		return publicFiles.get(dir + "/" + fileId);
	}

	/** kind is "roomIcon" or "roomBgImg"; a null image deletes it. Returns the error code. */
	synchronized int setRoomImage(String userId, String roomId, String kind, byte[] image) {
		Room room = rooms.get(roomId);
		int error = check(users.get(userId), room);
		if (error == 0) {
			if (kind.equals("roomIcon")) {
				room.icon = image;
			} else {
				room.bgImg = image;
			}
		}
		return error;
	}

	synchronized byte[] roomImage(String roomId, String kind) {
		Room room = rooms.get(roomId);
		return room == null ? null : kind.equals("roomIcon") ? room.icon : room.bgImg;
	}

	// ---- helpers ----

	/** MongoDB's form: 8 hex digits of Unix seconds, then a counter, so ids sort by time. */
	private String newId() {
		// Unlike a MongoDB ObjectId, whose last 16 hex digits are a 5-byte random value followed
		// by a 3-byte counter, all 16 digits here are the counter. So ids made in the same second
		// still sort in creation order.
		return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
	}

	private int check(User me, Room room) {
		if (room == null) {
			return 102;
		}
		return room.members.contains(me.id) ? 0 : 103;
	}

	private boolean containsNgWord(String text) {
		for (String word : ngWords) {
			if (text != null && text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private Room newPrivateRoom(User me, boolean oneToOne, String world, List<String> others, JSONObject req) {
		Room room = new Room(newId(), true, oneToOne, world);
		for (String field : INFO_FIELDS) {
			if (req.has(field)) {
				put(room.info, field, req.optString(field));
			}
		}
		room.addMember(me.id);
		for (String other : others) {
			room.addMember(other);
		}
		rooms.put(room.id, room);
		for (String other : others) {
			sendMeAdded(room, other, me.id);
		}
		return room;
	}

	private void sendMeAdded(Room room, String userId, String adderUserId) {
		List<String> others = new ArrayList<>(room.members);
		others.remove(userId);
		JSONObject event = event("onPrivateRoomMeAdded", room.id);
		put(event, "private", room.isPrivate);
		put(event, "oneToOne", room.oneToOne);
		put(event, "world", room.world);
		put(event, "domainId", "");
		put(event, "otherUserIds", new JSONArray(others));
		put(event, "otherUserOnlines", onlines(others));
		put(event, "adderUserId", adderUserId);
		send(Collections.singletonList(userId), event);
	}

	private Message newMessage(Room room, String userId, int system, String originMsg) {
		Message msg = new Message();
		msg.id = newId();
		msg.roomId = room.id;
		msg.userId = userId;
		msg.system = system;
		msg.originMsg = originMsg;
		room.history.add(msg);
		return msg;
	}

	/** onChat to every member, except user messages from someone the member blocks. */
	private void deliver(Room room, Message msg) {
		JSONObject event = event("onChat", room.id);
		put(event, "msgId", msg.id);
		put(event, "userId", msg.userId);
		put(event, "body", msg.body);
		put(event, "type", msg.type);
		put(event, "data", msg.data);
		put(event, "toUsers", msg.toUsers);
		put(event, "reMsg", msg.reMsg);
		put(event, "system", msg.system);
		put(event, "read", msg.read);
		put(event, "originMsg", msg.originMsg);
		put(event, "extra", msg.extra);
		List<String> to = new ArrayList<>();
		for (String member : room.members) {
			if (msg.system != 0 || !blocks(member, msg.userId)) {
				to.add(member);
			}
		}
		send(to, event);
	}

	private boolean blocks(String memberId, String userId) {
		User member = users.get(memberId);
		return member != null && member.blockees.contains(userId);
	}

	private void notifyPresence(String userId, String tag) {
		for (Room room : rooms.values()) {
			if (room.isPrivate && room.members.contains(userId)) {
				JSONObject event = event(tag, room.id);
				put(event, "userId", userId);
				List<String> others = new ArrayList<>(room.members);
				others.remove(userId);
				send(others, event);
			}
		}
	}

	private List<Message> latest(Room room, String olderThanId, int limit) {
		List<Message> msgs = new ArrayList<>();
		for (int i = room.history.size() - 1; i >= 0 && msgs.size() < limit; i--) {
			Message msg = room.history.get(i);
			if (olderThanId == null || msg.id.compareTo(olderThanId) < 0) {
				msgs.add(msg);
			}
		}
		return msgs;
	}

	private Message find(Room room, String msgId) {
		for (Message msg : room.history) {
			if (msg.id.equals(msgId)) {
				return msg;
			}
		}
		return null;
	}

	private JSONObject roomJson(Room room, User me) {
		JSONObject o = new JSONObject();
		List<String> others = new ArrayList<>(room.members);
		others.remove(me.id);
		put(o, "id", room.id);
		put(o, "private", room.isPrivate);
		put(o, "oneToOne", room.oneToOne);
		put(o, "clientUnreadCount", room.unread.get(me.id)[0]);
		put(o, "clientUnreadCount2", room.unread.get(me.id)[1]);
		put(o, "world", room.world);
		put(o, "domainId", "");
		put(o, "readUpdateId", room.readUpdateId);
		put(o, "otherUserIds", new JSONArray(others));
		put(o, "otherUserOnlines", onlines(others));
		putMsgs(o, "latestMsg", latest(room, null, LATEST_MSGS_AT_LOGIN));
		return o;
	}

	/** The parallel arrays in which the client reads messages: prefix + "Ids", "UserIds", ... */
	private static void putMsgs(JSONObject o, String prefix, List<Message> msgs) {
		String[] names = {"Ids", "UserIds", "Bodies", "Types", "Data", "ToUsers", "ReMsgs", "OriginMsgs", "Extras", "Systems", "Reads"};
		JSONArray[] arrays = new JSONArray[names.length];
		for (int i = 0; i < names.length; i++) {
			arrays[i] = new JSONArray();
			put(o, prefix + names[i], arrays[i]);
		}
		for (Message msg : msgs) {
			String[] texts = {msg.id, msg.userId, msg.body, msg.type, msg.data, msg.toUsers, msg.reMsg, msg.originMsg, msg.extra};
			for (int i = 0; i < texts.length; i++) {
				arrays[i].put(texts[i] == null ? "" : texts[i]);
			}
			arrays[9].put(msg.system);
			arrays[10].put(msg.read);
		}
	}

	private JSONObject infoJson(Room room, JSONObject o) {
		put(o, "roomId", room.id);
		put(o, "world", room.world);
		for (String field : INFO_FIELDS) {
			put(o, field, room.info.opt(field));
		}
		put(o, "msgValidityPeriod", room.info.optInt("msgValidityPeriod"));
		return o;
	}

	private static JSONArray readers(Message msg) {
		JSONArray readers = new JSONArray();
		for (Map.Entry<String, Long> reader : msg.readers.entrySet()) {
			JSONObject item = new JSONObject();
			put(item, "userId", reader.getKey());
			put(item, "timestamp", reader.getValue());
			readers.put(item);
		}
		return readers;
	}

	private JSONArray onlines(List<String> userIds) {
		JSONArray onlines = new JSONArray();
		for (String userId : userIds) {
			onlines.put(sessions.containsValue(userId));
		}
		return onlines;
	}

	private static JSONObject event(String tag, String roomId) {
		JSONObject event = new JSONObject();
		put(event, "tag", tag);
		put(event, "roomId", roomId);
		return event;
	}

	/** Queues the event for every open session of these users. */
	private void send(List<String> userIds, JSONObject event) {
		String text = event.toString();
		for (Map.Entry<Session, String> session : sessions.entrySet()) {
			if (userIds.contains(session.getValue())) {
				outbox.add(new Object[] {session.getKey(), text});
			}
		}
	}

	private static List<String> split(String joined) {
		return joined == null || joined.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(joined.split(","));
	}

	/** JSONObject.put without the checked exception; a null value leaves the key out. */
	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
