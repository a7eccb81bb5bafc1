/*
 * Bridges a chat client library to a Unity game: static methods called from the Unity side forward
 * to one client created by initialize, and each result or server event goes back through
 * UnityPlayer.UnitySendMessage. Request results go to the "KonnectChatResultReceiver" object and
 * pushed events to "KonnectChatNativeMessage". Payloads are flat strings whose fields are joined
 * by ";", usually starting with "Success", or just "Error". initialize has to run before any
 * method that uses the static client. Room creation seeds each room's extra with a time in
 * seconds, a successful sendText replaces it with the send time, and getRoomsInfo and
 * getRoomsInfoAll read it back.
 */
package jp.co.obraria.spro.chatmodule;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.KONNECT.Callback;
import jp.co.obbetec.konnect.KONNECT.Create11PrivateRoomCallback;
import jp.co.obbetec.konnect.KONNECT.CreateGroupPrivateRoomCallback;
import jp.co.obbetec.konnect.KONNECT.GetLatestMsgsCallback;
import jp.co.obbetec.konnect.KONNECT.GetRoomsInfoCallback;
import jp.co.obbetec.konnect.KONNECT.InviteCallback;
import jp.co.obbetec.konnect.KONNECT.Listener;
import jp.co.obbetec.konnect.KONNECT.SendCallback;
import jp.co.obbetec.konnect.KONNECT.SetRoomInfoCallback;
import jp.co.obbetec.konnect.Msg;
import jp.co.obbetec.konnect.Room;
import jp.co.obbetec.konnect.RoomInfo;
import jp.co.obbetec.konnect.TextMsg;
import jp.co.obbetec.konnect.UserMsg;

public class SproChatModule {

	/**
	 * Client instance assigned only in initialize; it is null until then.
	 */
	private static KONNECT konnect;
	public static SproChatModule instance = new SproChatModule();
	/**
	 * Separator for every payload and for a message's extra. Fields are not escaped, so a text
	 * containing ";" gives the receiver extra fields. It is also used with String.split, where ";"
	 * is a literal character.
	 */
	private static String delimiter = ";";
	/**
	 * Written into the third field of a message's extra by sendText.
	 */
	private static String systemMessageFlag = "System";
	private static String userMessageFlag = "User";

	/**
	 * Written into the fourth field of the extra when a message announces a leave.
	 */
	private static String LeaveMessageFlag = "Leave";
	// Index of the leave flag within a message's extra field
	private static int LeaveNo = 3;
	/**
	 * Queue of room ids, one added per sendText call and removed by the first callback of a send.
	 * The success path uses the removed id as the room whose extra gets the send time.
	 */
	private static ArrayList<String> mRoomIdList
	= new ArrayList<String>();

	public static void alreadyHasLatestMsgs(){
	}

	/**
	 * Reports the outcome through ClearUnreadCountForRoomResult as "Success" or "Error".
	 */
	public static void clearUnreadCountForRoom(String roomId){
		konnect.clearUnreadCount(roomId, new Callback() {

			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","ClearUnreadCountForRoomResult","Success");
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","ClearUnreadCountForRoomResult","Error");
			}
		});
	}

	/**
	 * Returns the library's result directly to the caller; login success or failure arrives later
	 * on the listener.
	 */
	public static boolean connect(){
		return konnect.connect();
	}

	public static void create11PrivateRoom(String target_user_id, String roomName){
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.setName(roomName);
		long milliSec = new Date().getTime();
		// The room extra starts as the creation time in seconds, for example 12345678 ms becomes
		// "12345". A successful sendText later overwrites it with the send time from its callback.
		roomInfo.setExtra(String.valueOf(milliSec / 1000));
		// Only the room id is reported as "Success;roomId"; isNewRoom is dropped, so reusing an
		// existing room looks the same as creating one.
		konnect.create11PrivateRoom(roomName, target_user_id, roomInfo, new Create11PrivateRoomCallback() {
			
			@Override
			public void onSuccess(String roomId, boolean isNewRoom) {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","Create11PrivateRoomResult","Success"+delimiter+roomId);
			}
			
			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","Create11PrivateRoomResult","Error");
			}
		});
	}

	public static void createGroupPrivateRoom(String roomName, String member){
		RoomInfo roomInfo = new RoomInfo();
		roomInfo.setName(roomName);
		long milliSec = new Date().getTime();
		// Same creation-time seed as create11PrivateRoom: milliseconds divided by 1000.
		roomInfo.setExtra(String.valueOf(milliSec / 1000));
		// The group is created with exactly one invited member.
		List<String> memberIds = new ArrayList<String>();
		memberIds.add(member);
		konnect.createGroupPrivateRoom(roomName, memberIds, roomInfo, new CreateGroupPrivateRoomCallback() {
			
			@Override
			public void onSuccess(String roomId, List<String> members, List<Boolean> memberOnlineStatus) {
				// The member list and online states are dropped; only the room id reaches Unity.
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","CreateGroupPrivateRoomResult","Success"+delimiter+roomId);
			}
			
			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","CreateGroupPrivateRoomResult","Error");
			}
		});
	}

	public static void deletePendingMsg(){


	}

	public static void disconnect(){
		konnect.disconnect();
	}

	public static void getAllRooms(){
		konnect.getAllRooms();
	}

	public static void getLatestMsgs(String room_id){
		// Final so the anonymous callback can append to it; each call builds a fresh buffer.
		final StringBuilder builder = new StringBuilder();
		// Requests at most 200 of the latest messages for the room.
		konnect.getLatestMsgs(room_id, 200, null, new GetLatestMsgsCallback() {

			@Override
			public void onSuccess(List<Msg> msgs) {

				// Only text messages are kept. Each one adds ";text;sender;time;extra". The extra
				// itself holds ";" separators, so one message spans a varying number of fields,
				// for example ";hi;u1;12;hi;Ann;User;".
				for(Msg msg: msgs){
					if(msg instanceof TextMsg){
						TextMsg aMsg=(TextMsg)msg;
						String mes = aMsg.getText();
						builder.append(delimiter);
						builder.append(mes);
						builder.append(delimiter);
						builder.append(aMsg.getSenderId());
						builder.append(delimiter);
						// The date is divided by 1000, the same scaling applied to the room
						// creation time.
						builder.append(String.valueOf(aMsg.getDate()/1000));
						builder.append(delimiter);
						builder.append(aMsg.getExtra());
					}
				}

				// With no text messages the payload is just "Success".
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetLatestMsgsResult","Success"+builder.toString());
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetLatestMsgsResult","Error");
			}
		});

	}

	/**
	 * Built once, in initialize. It forwards every server event to KonnectChatNativeMessage. Login
	 * error, room info update and read id change all share the "OnCommon" method, with the event
	 * name as the payload.
	 */
	private static Listener getListener() {
		return new Listener() {

			// When the connection is closed.
			@Override
			public void onClose() {

				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnClose","OnClose");
			}

			// When other users entered the room.
			@Override
			public void onJoin(String roomId, String userId, String UserName) {

				String str = roomId+delimiter+userId+delimiter+UserName;
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnJoin",str);

			}

			// When other users left the room.
			@Override
			public void onLeave(String roomId, String userId) {

				String str = roomId+delimiter+userId;
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnLeave",str);
			}

			// When an error occurs while connecting the server.
			@Override
			public void onLoginError() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnCommon","OnLoginError");
			}

			// When it connects to the server successfully.
			@Override
			public void onLoginSuccess(String userId, boolean firstLogin,
				boolean operatingInBackground, List<String> roomIds, List<Room> roomList) {

				// 受け取ってもRoomList等は使ってないためここでは情報なしとしてわたす_不要であればUnity側も改修。
				String firstLoginStr = "false";
				// Flags are sent as the literal strings "true" or "false".
				String operatingInBackgroundStr = "false";

				if(firstLogin){
					firstLoginStr = "true";
				}
				if(operatingInBackground){
					operatingInBackgroundStr = "true";
				}

				// Payload example: user "u1", first login, not in background gives
				// "u1;true;false;", with a trailing separator.
				StringBuilder builder = new StringBuilder();

				builder.append(userId);
				builder.append(delimiter);
				builder.append(firstLoginStr);
				builder.append(delimiter);
				builder.append(operatingInBackgroundStr);
				builder.append(delimiter);

				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnLoginSuccess",builder.toString());
			}

			// When a message arrived.
			@Override
			public void onMsg(Msg msg) {
				// Only user text messages are forwarded; any other message type is dropped
				// silently.
				if (msg instanceof UserMsg) {

					if(msg instanceof TextMsg){
						TextMsg aMsg=(TextMsg)msg;

						String mes = aMsg.getText();
						String room = aMsg.getRoomId();
						String user = aMsg.getSenderId();

						// Payload is "text;roomId;senderId"; the extra is used only to choose the
						// method name, not sent.
						StringBuilder builder = new StringBuilder();

						builder.append(mes);
						builder.append(delimiter);
						builder.append(room);
						builder.append(delimiter);
						builder.append(user);

						// extra is msg;username;systemFlag;leaveFlag as built in sendText
						String[] extraSplitted = aMsg.getExtra().split(delimiter);

						boolean isLeaveMsg = false;
						// Java's split drops trailing empty strings. A normal extra "hi;Ann;User;"
						// therefore yields three elements and fails the length test, while
						// "hi;Ann;User;Leave" yields four with "Leave" at index 3.
						if(extraSplitted.length > LeaveNo &&
							extraSplitted[LeaveNo] != null &&
							extraSplitted[LeaveNo].length() > 0){
							if(extraSplitted[LeaveNo].equals(LeaveMessageFlag)){
								isLeaveMsg = true;
							}
						}

						// A leave announcement and a normal message carry the same payload and
						// differ only in the Unity method name.
						if(isLeaveMsg){
							UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnLeaveMsg",builder.toString());
						}else{
							UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnMsg",builder.toString());
						}

					}

				}

			}

			// When a message of a user is modified by another user.
			@Override
			public void onMsgModified(UserMsg msg) {
				// Only the message text is forwarded, without its room or sender.
				if(msg instanceof TextMsg){
					TextMsg aMsg=(TextMsg)msg;
					String mes = aMsg.getText();
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnMsgModified",mes);
				}
			}

			// When a message of a user is deleted by another user.
			@Override
			public void onMsgDeleted(UserMsg msg) {
				if(msg instanceof TextMsg){
					TextMsg aMsg=(TextMsg)msg;
					String mes = aMsg.getText();
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnMsgDeleted",mes);
				}
			}

			@Override
			public void onSuspendedByAdmin() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnSuspendByAdmin","OnSuspendByAdmin");
			}

			@Override
			public void onServerMaintenance() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnServerMaintenance","OnServerMaintenance");
			}

			@Override
			public void onRoomInfoUpdated(String roomId, RoomInfo newRoomInfo,
				RoomInfo oldRoomInfo) {
				// The old and new room info are not passed on; Unity only learns that an update
				// happened.
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnCommon","OnRoomInfoUpdate");
			}

			@Override
			public void onRoomReadUpdateIdChanged(String roomId) {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnCommon","OnRoomReadUpdateIdChanged");
			}

			@Override
			public void onMsgRead(UserMsg msg) {
				if(msg instanceof TextMsg){
					TextMsg aMsg=(TextMsg)msg;
					String mes = aMsg.getText();
					UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnMsgRead",mes);
				}
			}

			@Override
			public void onWrongPassword() {
				UnityPlayer.UnitySendMessage("KonnectChatNativeMessage","OnWrongPassword","OnWrongPassword");
			}


		};
	}

	public static void getMembersInRoom(String room_id){
		// Synchronous lookup. The payload is "Success;id1;id2", or just "Success" for a room with
		// no members.
		List<String> names = konnect.getRoomMembers(room_id);
		StringBuilder builder = new StringBuilder();

		for (String str : names) {
			builder.append(delimiter);
			builder.append(str);
		}

		UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetMembersInRoomResult","Success"+builder.toString());
	}

	public static void getPendingMsgs(){


	}

	public static void getRoomsInfo(String roomId){
		// Asks for a single room and reports the extra of the first returned entry, the stored
		// time in seconds.
		konnect.getRoomsInfo(new String[]{roomId}, new GetRoomsInfoCallback() {
			@Override
			public void onSuccess(RoomInfo[] info) {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetRoomsInfoResult","Success"+delimiter+info[0].getExtra());
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetRoomsInfoResult","Error");
			}

		});
	}

	public static void getRoomsInfoAll(String roomIdAll){
		// Room ids arrive joined by "/", for example "r1/r2".
		String[] roomIds = roomIdAll.split("/");
		konnect.getRoomsInfo(roomIds, new GetRoomsInfoCallback() {
			@Override
			public void onSuccess(RoomInfo[] info) {
				String extraResult = "";
				// Extras are joined by "/" in the order returned, and a null or empty extra is
				// reported as "1". Extras "12345" and "" give "Success;12345/1".
				for(int i=0; i < info.length; i++){
					if(info[i].getExtra() != null && info[i].getExtra().length() != 0){
						extraResult = extraResult + info[i].getExtra();
					}
					else
					{
						extraResult = extraResult + "1";
					}
					if(i < info.length - 1){
						extraResult = extraResult + "/";
					}
				}
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetRoomsInfoAllResult","Success"+delimiter+extraResult);
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","GetRoomsInfoAllResult","Error");
			}

		});
	}

	/**
	 * Synchronous; the count is returned directly instead of through a Unity message.
	 */
	public static int getUnreadCount(String room_id){
		return konnect.getRoomUnreadCount(room_id);
	}

	public static String getVersion(){
		return KONNECT.getVersion();
	}

	public static void initialize(Context context, String app_key, boolean isTest){
		// Registers the listener that forwards all server events; the fixed "" and true arguments
		// are passed unchanged on every call.
		konnect = KONNECT.initialize(context, app_key, getListener(), "", true, isTest, "");


	}

	public static void initialize2(){

	}

	public static void invite(String room_id, String user_id){

		// Invites one user and reports the first user id returned in the success callback.
		konnect.invite(room_id, new String[]{user_id}, new InviteCallback() {

			@Override
			public void onSuccess(String[] userIds, boolean[] memberOnlineStatus) {
				String id  = userIds[0];
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","InviteResult","Success"+delimiter+id);
			}

			@Override
			public void onError() {
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","InviteResult","Error");
			}
		});

	}

	public static void leave(String room_id){
		konnect.leave(room_id);
	}

	public static void logOut(){
		konnect.logout();
	}

	public static void offlineGetMsgs(){
	}

	public static void readMsgsInRoom(String room_id){
		// Both outcomes are ignored, so Unity gets no result message for this call.
		konnect.read(room_id, new Callback() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError() {
			}
		});

	}

	public static void resendPendingMsg(){


	}

	public static void roomWithRoomId(String room_id){
		// room_id is not used; this makes the same call as getAllRooms.
		konnect.getAllRooms();
	}

	public static void sendText(String room_id, String body, final String msg, final String username,  boolean isSystemMessage, boolean isLeaveMessage){

		// Enqueued before sending so that one of the three send callbacks can dequeue it.
		mRoomIdList.add(room_id);

		// Every current member of the room, as the client lists them, is passed as a recipient.
		final List<String> names = konnect.getRoomMembers(room_id);
		String[] memArray = names.toArray(new String[names.size()]);

		String systemFlag = userMessageFlag;
		if(isSystemMessage){
			systemFlag = systemMessageFlag;
		}

		String leaveFlag = "";
		if(isLeaveMessage){
			leaveFlag = LeaveMessageFlag;
		}

		// Extra layout is msg;username;systemFlag;leaveFlag. For example, "hi", "Ann", a user
		// message and a leave give "hi;Ann;User;Leave", which onMsg splits apart again.
		String extra = msg+delimiter+username+delimiter+systemFlag+delimiter+leaveFlag;

		konnect.sendTextMsg(body, room_id, memArray, "", msg, extra, new SendCallback(){

			@Override
			public void onSuccess(String msgId, int sendTime) {

				String appendString = msgId + delimiter + String.valueOf(sendTime);

				// Payload is "Success;msgId;sendTime", the send time in seconds.
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SendTextResult","Success"+delimiter+appendString);

				RoomInfo roomInfo = new RoomInfo();
				// The send time becomes the room's extra, replacing the creation time set when
				// the room was made.
				roomInfo.setExtra(String.valueOf(sendTime));

				// Removes the head of the queue, the oldest outstanding send. It names the right
				// room only when callbacks arrive in the order the sends were made.
				if(mRoomIdList.size() > 0){
					String roomId = mRoomIdList.get(0);
					mRoomIdList.remove(0);
					konnect.setRoomInfo(roomId, roomInfo, new SetRoomInfoCallback() {

						@Override
						public void onSuccess() {
							UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SetRoomsInfoResult","Success");
						}

						@Override
						public void onError() {
							UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SetRoomsInfoResult","Error");
						}

						@Override
						public void onErrorDueToContainingNGWord() {
							UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SetRoomsInfoResult","NGWord");
						}
					});
				}


			}

			@Override
			public void onError(long pendingMsgId) {
				// Failures also dequeue, keeping the queue length equal to the number of sends
				// still waiting for a callback.
				if(mRoomIdList.size() > 0){
					mRoomIdList.remove(0);
				}
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SendTextResult","Error");
			}

			@Override
			public void onErrorDueToContainingNGWord(long pendingMsgId) {
				// Send rejected for its content; the queue is advanced the same way and Unity
				// receives "NGWord".
				if(mRoomIdList.size() > 0){
					mRoomIdList.remove(0);
				}
				UnityPlayer.UnitySendMessage("KonnectChatResultReceiver","SendTextResult","NGWord");
			}

		});

	}

	public static void setAccount(String accountId, String password){
		// Credentials are handed straight to the client; this method sends nothing to Unity.
		konnect.setAccount(accountId, password);
	}
}
