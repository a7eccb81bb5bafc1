/*
 * A system message of the user-added kind with no type, data or recipients. Its body holds the
 * inviter's id, which getInviterId returns.
 */
package jp.co.obbetec.konnect;

public class JoinedMsg extends SystemMsg {
    JoinedMsg(String msgId, String roomId, String userId, String body) {
        super(msgId, roomId, userId, body, null, null, new String[]{}, null, Msg.SYSTEM_MSG_USER_ADDED, 0, null, 0, null);
    }

    public String getInviterId() { return this.body; }

    @Override
    public String getUserId() { return super.getUserId(); }
}
