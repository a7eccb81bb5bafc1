/*
 * Package-private callback interface through which the connection reports that it opened or
 * closed. It also passes on what the server pushes unprompted: chat messages, changes to who has
 * read a message, private-room info, members being added or removed, and members coming online or
 * going offline.
 */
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

    void onPrivateRoomMeAdded(String privateRoomId, boolean isPrivate, boolean isOneToOne, String world, String domainId,
            List<String> otherUserIds, List<Boolean> otherUserOnlines, String adderUserId);

    void onPrivateRoomUserAdded(String privateRoomId, String userId, boolean onlineStatus, String adderUserId);

    void onPrivateRoomUserOnline(String privateRoomId, String userId);

    void onPrivateRoomUserOffline(String privateRoomId, String userId);

    void onPrivateRoomUserRemoved(String privateRoomId, String userId);
}
