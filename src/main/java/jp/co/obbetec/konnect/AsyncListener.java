package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.Date;
import java.util.List;

/**
 * The connection's state changes and the events the server sends without a request.
 */
interface AsyncListener {
    void onOpen();

    void onClose();

    void onChat(Msg msg);

    void onMsgReadMembersChanged(String roomId, String msgId, String readUpdateId, List<Pair<String, Date>> userIdAndDates);

    void onPrivateRoomInfoUpdated(String roomId, RoomInfo newRoomInfo);

    void onPrivateRoomMeAdded(String privateRoomId, boolean isGroupRoom, boolean promote, String world, String configOptions,
            List<String> members, List<Boolean> memberOnlineStatus, String me);

    void onPrivateRoomUserAdded(String privateRoomId, String userId, boolean onlineStatus, String message);

    void onPrivateRoomUserOnline(String privateRoomId, String userId);

    void onPrivateRoomUserOffline(String privateRoomId, String userId);

    void onPrivateRoomUserRemoved(String privateRoomId, String userId);
}
