/*
 * Builds the system message that reports a deletion, setting only its id, its room and the id of
 * the deleted message.
 */
package jp.co.obbetec.konnect;

/**
 * メッセージが削除されたことの通知。削除されたメッセージのIDはoriginMsgに入る。
 */
class DeletedMsg extends SystemMsg {
    DeletedMsg(String id, String roomId, String originMsg) {
        super(id, roomId, null, null, null, null, new String[0], null, Msg.SYSTEM_MSG_DELETED, 0, originMsg, 0, null);
    }
}
