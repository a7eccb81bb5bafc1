/*
 * Represents an edit notice for an earlier message: a system message whose userId and type are
 * null and whose read and readCount are zero.
 */
package jp.co.obbetec.konnect;

class ModifiedMsg extends SystemMsg {

    ModifiedMsg(String id, String roomId, String body, String data, String[] toUsers, String reMsg, String originMsg, String extra) {

        super(id, roomId, null, body, null, data, toUsers, reMsg, Msg.SYSTEM_MSG_MODIFIED, 0, originMsg, 0, extra);
    }
}
